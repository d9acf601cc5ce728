package com.rallerel.task;

/**
 * A TaskListener that does nothing, so that a screen overrides only the callbacks it needs.
 */
public abstract class TaskAdapter implements TaskListener {

	/**
	 * No-ops, so a screen overrides only what it needs; getName is not given here, so each
	 * listener names itself.
	 */
	public void onPreExecute(GenericTask task) {
	}

	public void onProgressUpdate(GenericTask task, Object param) {
	}

	public void onPostExecute(GenericTask task, TaskResult result) {
	}

	public void onCancelled(GenericTask task) {
	}
}
