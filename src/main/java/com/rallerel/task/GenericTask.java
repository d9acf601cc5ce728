package com.rallerel.task;

import android.os.AsyncTask;

/**
 * An AsyncTask that reports each step to its TaskListener; subclasses do their work in
 * _doInBackground and leave the reason of a failure in msg.
 */
public abstract class GenericTask extends AsyncTask<TaskParams, Object, TaskResult> {

	/**
	 * A subclass sets this before returning FAILED; listeners read it through getMsg.
	 */
	protected String msg = null;

	private TaskListener mListener = null;

	public void setListener(TaskListener listener) {
		mListener = listener;
	}

	public String getMsg() {
		return msg;
	}

	/**
	 * Runs on the background thread, so it must not touch views.
	 */
	protected abstract TaskResult _doInBackground(TaskParams... params);

	@Override
	protected TaskResult doInBackground(TaskParams... params) {
		return _doInBackground(params);
	}

	@Override
	protected void onPreExecute() {
		// Each callback is skipped when no listener is set.
		if (mListener != null) {
			mListener.onPreExecute(this);
		}
	}

	@Override
	protected void onProgressUpdate(Object... values) {
		// Only the first progress value is passed on; an update with none is dropped.
		if (mListener != null && values.length > 0) {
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
