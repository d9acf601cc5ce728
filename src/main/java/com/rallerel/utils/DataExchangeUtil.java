package com.rallerel.utils;

import android.util.Log;

import com.rallerel.BookPlatApplication;
import com.rallerel.R;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the booking server: one JSON POST a call, {service, method, args} and, for the calls
 * that need a signed-in patient, the token. The reply is {code, message, data}; code "0" is
 * success.
 */
public class DataExchangeUtil {

	private static final String TAG = "DataExchangeUtil";

	/** The booking server's address: this machine unless a setting points elsewhere. */
	public static String serverUrl = "http://localhost:8080/bookplat";

	/** A call that needs no sign-in. */
	public static JSONObject getDataByMT2(String service, String method, JSONObject args) throws JSONException {
		return post(service, method, args, null);
	}

	/** A call on behalf of the signed-in patient: it carries the token. */
	public static JSONObject getDataByPC2(String service, String method, JSONObject args) throws JSONException {
		return post(service, method, args, BookPlatApplication.token);
	}

	/**
	 * Network and reply-parse failures never throw: they come back as code "-1" with the error
	 * text in message and data, so callers only check code.
	 */
	private static JSONObject post(String service, String method, JSONObject args, String token) throws JSONException {
		JSONObject request = new JSONObject();
		request.put("service", service);
		request.put("method", method);
		request.put("args", args == null ? new JSONObject() : args);
		// A null token, as in getDataByMT2, leaves the key out, since org.json drops null values.
		request.put("token", token);
		try {
			// serverUrl is read on each call, so changing it redirects later calls, as the tests
			// do.
			HttpPost post = new HttpPost(serverUrl);
			post.setEntity(new StringEntity(request.toString(), "UTF-8"));
			post.setHeader("Content-Type", "application/json; charset=UTF-8");
			HttpResponse response = new DefaultHttpClient().execute(post);
			return new JSONObject(EntityUtils.toString(response.getEntity(), "UTF-8"));
		} catch (Exception e) {
			Log.e(TAG, service + "/" + method + ": " + e, e);
			String text = BookPlatApplication.res.getString(R.string.network_or_connection_error);
			JSONObject failed = new JSONObject();
			failed.put("code", "-1");
			failed.put("message", text);
			failed.put("data", text);
			return failed;
		}
	}
}
