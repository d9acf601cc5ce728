package com.rallerel.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Shows a task's progress to the user. Type 1 is a progress dialog: start shows it, success and
 * cancel close it, and failed closes it and shows the reason.
 */
public class TaskFeedback {

	/**
	 * One shared instance for every screen; getInstance swaps in the context of the screen that
	 * asked last.
	 */
	private static TaskFeedback sInstance = new TaskFeedback();

	private Context mContext;

	private ProgressDialog mDialog;

	/**
	 * type is not read, so every caller gets the same dialog behaviour.
	 */
	public static TaskFeedback getInstance(int type, Context context) {
		sInstance.mContext = context;
		return sInstance;
	}

	public void start(String text) {
		// Closes a dialog still open, so two starts never stack dialogs.
		cancel();
		mDialog = ProgressDialog.show(mContext, "", text, true);
	}

	public void cancel() {
		if (mDialog != null) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
			mDialog = null;
		}
	}

	public void success() {
		success("");
	}

	public void success(String text) {
		cancel();
		if (!TextUtils.isEmpty(text)) {
			Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show();
		}
	}

	public void failed(String text) {
		cancel();
		// Shown long, even when the text is empty.
		Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
	}
}
