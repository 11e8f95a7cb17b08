/*
 * Outcome that a GenericTask's background work hands to its listener's onPostExecute.
 */
package com.calmenia.task;

public enum TaskResult {
	OK, FAILED, READ_LOCAL
}
