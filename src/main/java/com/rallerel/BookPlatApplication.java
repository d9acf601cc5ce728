package com.rallerel;

import android.app.Application;
import android.content.res.Resources;

import org.json.JSONObject;

/**
 * Holds what every screen shares: the resources, and the signed-in patient with the token that
 * the server gave at sign-in. An empty user means that nobody is signed in.
 */
public class BookPlatApplication extends Application {

	public static Resources res;

	/**
	 * getDataByPC2 sends this with each call.
	 */
	public static String token;

	public static JSONObject user = new JSONObject();

	@Override
	public void onCreate() {
		super.onCreate();
		// Kept static so that code without a Context, such as DataExchangeUtil, can read strings.
		res = getResources();
	}
}
