package com.calmenia.task;

/**
 * Empty TaskListener, so a caller overrides only the events it needs.
 */
public abstract class TaskAdapter implements TaskListener {

	public abstract String getName();

	public void onPreExecute(GenericTask task) {
	}

	public void onProgressUpdate(GenericTask task, Object param) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}

	public void onCancelled(GenericTask task) {
	}
}
