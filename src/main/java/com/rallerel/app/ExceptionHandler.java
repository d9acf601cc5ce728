/*
 * Holds the activity it was built with; handle takes an HttpException and reads its cause.
 */
package com.rallerel.app;

import android.app.Activity;

import org.apache.http.HttpException;

public class ExceptionHandler {

	private Activity mActivity;

	public ExceptionHandler(Activity activity){
		this.mActivity = activity;
	}

	public void handle(HttpException ex) {
		ex.getCause();
	}
	
	private void handleCause() {
		
	}
}
