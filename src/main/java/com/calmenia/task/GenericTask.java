/*
 * Runs a subclass's _doInBackground off the main thread through AsyncTask and forwards each
 * lifecycle event, on the main thread, to the one listener given by setListener. Every forward is
 * skipped while no listener is set, and only the first value of each publishProgress call is
 * passed on.
 */
package com.calmenia.task;

import android.os.AsyncTask;

/**
 * An AsyncTask whose work is _doInBackground and whose events go to one TaskListener. The first
 * value handed to publishProgress reaches the listener's onProgressUpdate.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	private TaskListener mListener = null;

	/**
	 * Set by subclasses and read through getErrorMessage; it stays null until a subclass sets it.
	 */
	protected String mErrorMessage = null;

	protected abstract TaskResult _doInBackground(TaskParams... params);

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// A publishProgress call with no values is dropped here rather than indexed.
		if (mListener != null && values != null && values.length > 0) {
			mListener.onProgressUpdate(this, values[0]);
		}
	}

	@Override
	protected void onPostExecute(TaskResult result) {
		if (mListener != null) {
			mListener.onPostExecute(this, result);
		}
	}

	@Override
	protected void onCancelled() {
		if (mListener != null) {
			mListener.onCancelled(this);
		}
	}
}
