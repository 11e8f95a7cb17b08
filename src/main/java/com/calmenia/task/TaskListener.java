/*
 * Callbacks a GenericTask sends its lifecycle events to, each given the task itself.
 */
package com.calmenia.task;

public interface TaskListener {
	String getName();

	void onPreExecute(GenericTask task);

	void onProgressUpdate(GenericTask task, Object param);

	void onPostExecute(GenericTask task, TaskResult result);

	void onCancelled(GenericTask task);
}
