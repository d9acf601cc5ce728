/*
 * Lets a new patient register with card, password twice, name and mobile. doRegister checks the
 * inputs in a fixed order and shows the first problem in the progress text; only when all pass
 * does it start RegisterTask. That task sends the values to patientService RegPatient and, on
 * success, stores the returned token and patient in BookPlatApplication for other screens. The
 * listener disables the inputs while the request runs, re-enables them on failure, and on success
 * clears the fields, opens MainActivity and closes this screen.
 */
package com.rallerel;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskListener;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.utils.DataExchangeUtil;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description Allow the user to register a patient account. Upon success,
 *              the main screen is opened.
 */
public class RegisterActivity extends BaseMenuActivity {

	private static final String TAG = "RegisterActivity";

	private TextView mProgressText;
	private EditText mCardEdit;
	private EditText mPasswordEdit;
	private EditText mPassword2Edit;
	private EditText mNameEdit;
	private EditText mMobileEdit;
	private Button mRegisterButton;

	private String mCard;
	private String mPassword;
	private String mPassword2;
	private String mName;
	private String mMobile;
	private GenericTask mRegisterTask;
	public ProgressDialog pBar;

	private TaskListener mRegisterTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			onRegisterBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
			updateProgress((String) param);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				onRegisterSuccess();
			} else {
				onRegisterFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so these calls come before
		// super.onCreate and setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
		// Stores the resources in the application so code without an Activity can reach them.
		BookPlatApplication.res = getResources();

		setContentView(R.layout.register);

		mProgressText = (TextView) findViewById(R.id.progress_text);
		// Keeps the progress text across a saved and restored state, such as after rotation.
		mProgressText.setFreezesText(true);
		mCardEdit = (EditText) findViewById(R.id.card_edit);
		mPasswordEdit = (EditText) findViewById(R.id.password_edit);
		mPassword2Edit = (EditText) findViewById(R.id.password2_edit);
		mNameEdit = (EditText) findViewById(R.id.name_edit);
		mMobileEdit = (EditText) findViewById(R.id.mobile_edit);
		mRegisterButton = (Button) findViewById(R.id.register_button);
		mRegisterButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doRegister();
			}
		});

	}

	private void doRegister() {
		mCard = mCardEdit.getText().toString();
		mPassword = mPasswordEdit.getText().toString();
		mPassword2 = mPassword2Edit.getText().toString();
		mName = mNameEdit.getText().toString();
		mMobile = mMobileEdit.getText().toString();
		// The second password is not sent; it serves only the local match check below.
		TaskParams params = new TaskParams();
		params.put("card", mCard);
		params.put("password", mPassword);
		params.put("name", mName);
		params.put("mobile", mMobile);
		// While a task is running a tap does nothing, not even validation; otherwise only the
		// first failing check shows its message.
		if (mRegisterTask == null || mRegisterTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (TextUtils.isEmpty(mCard)) {
				updateProgress(getString(R.string.register_status_null_card));
			} else if (TextUtils.isEmpty(mPassword) || TextUtils.isEmpty(mPassword2)) {
				updateProgress(getString(R.string.register_status_null_password));
			} else if (!mPassword.equals(mPassword2)) {
				updateProgress(getString(R.string.register_status_differ_password));
			} else if (TextUtils.isEmpty(mName)) {
				updateProgress(getString(R.string.register_status_null_name));
			} else if (TextUtils.isEmpty(mMobile)) {
				updateProgress(getString(R.string.register_status_null_mobile));
			} else if (!(mMobile.matches("(^0?[1][358][0-9]{9}$)"))) {
				updateProgress(getString(R.string.register_status_error_mobile));
			} else {
				mRegisterTask = new RegisterTask();
				mRegisterTask.setListener(mRegisterTaskListener);
				mRegisterTask.execute(params);
			}
		}
	}

	/**
	 * Shows the given progress text on the screen.
	 * 
	 * @param progress
	 *            Progress to be updated.
	 */
	private void updateProgress(String progress) {
		mProgressText.setText(progress);
	}

	private void enableRegister() {
		mCardEdit.setEnabled(true);
		mPasswordEdit.setEnabled(true);
		mPassword2Edit.setEnabled(true);
		mNameEdit.setEnabled(true);
		mMobileEdit.setEnabled(true);
		mRegisterButton.setEnabled(true);
	}

	private void disableRegister() {
		mCardEdit.setEnabled(false);
		mPasswordEdit.setEnabled(false);
		mPassword2Edit.setEnabled(false);
		mNameEdit.setEnabled(false);
		mMobileEdit.setEnabled(false);
		mRegisterButton.setEnabled(false);
	}

	private void onRegisterBegin() {
		// The inputs stay disabled for the whole request; they are re-enabled only in
		// onRegisterFailure because success closes the screen.
		disableRegister();
		TaskFeedback.getInstance(1, this).start(getString(R.string.register_status_registering_in));
	}

	private void onRegisterSuccess() {
		TaskFeedback.getInstance(1, this).success();
		updateProgress("");

		mCardEdit.setText("");
		mPasswordEdit.setText("");
		mPassword2Edit.setText("");
		mNameEdit.setText("");
		mMobileEdit.setText("");
		
		Log.d(TAG, "Storing credentials.");

		Intent intent = new Intent();
		intent.setClass(getApplicationContext(), MainActivity.class);
		startActivity(intent);
		// Finishing removes the registration screen, so going back from the main screen does not
		// return here.
		finish();

	}

	private void onRegisterFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(reason);
		enableRegister();
	}

	/**
	 * Handle registration in a background thread. On success it keeps the
	 * returned token and patient in the application.
	 */
	private class RegisterTask extends GenericTask {
		public RegisterTask() {
			// Default failure text, kept unless a server reply or an exception replaces it.
			msg = getString(R.string.register_status_failure);
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			TaskParams param = params[0];
			// Published text reaches updateProgress on the UI thread through the listener's
			// onProgressUpdate.
			publishProgress(getString(R.string.register_status_registering_in) + "...");
			JSONObject args = new JSONObject();
			try {
				String card = param.getString("card");
				String password = param.getString("password");
				String name = param.getString("name");
				String mobile = param.getString("mobile");
				args.put("patientCard", card);
				args.put("password", password);
				args.put("patientName", name);
				args.put("patientMobile", mobile);
				
				
				JSONObject retJSON = DataExchangeUtil.getDataByMT2("patientService", "RegPatient", args);
				if (!"0".equals(retJSON.getString("code"))) {
					// Clears the progress line; the failure reason is shown instead by
					// TaskFeedback in onRegisterFailure.
					publishProgress("");
					// On a failed code the reason is read from the data field, not from a message
					// field.
					msg = retJSON.getString("data");
					return TaskResult.FAILED;
				}
				JSONObject data = retJSON.getJSONObject("data");
				// The token and patient are kept in static application fields; OrderListActivity
				// later reads patientCard from this user object.
				BookPlatApplication.token = data.getString("token");
				BookPlatApplication.user = data.getJSONObject("patient");
				Log.i(TAG, msg);
			} catch (JSONException e) {
				// Parse errors and network errors give different texts, each published and then
				// returned as FAILED so the listener shows it.
				msg = getString(R.string.activity_error);
				publishProgress(msg);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			} catch (HttpException e) {
				msg = getString(R.string.network_or_connection_error);
				publishProgress(msg);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}

	}

}
