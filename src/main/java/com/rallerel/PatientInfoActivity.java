/*
 * Shows the signed-in patient's name, card and mobile, read from BookPlatApplication.user when the
 * screen is created. It also holds an InitTask that asks the doctor service for details, replaces
 * the patient field with the returned doctor object, and lets onInitSuccess write that doctor's
 * name and a formatted title, education and sex line into the same views. doInit starts that task
 * only when none is running, and the listener routes the result through TaskFeedback before
 * onInitSuccess runs.
 */
package com.rallerel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskListener;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.ui.module.NavBar;
import com.rallerel.utils.DataExchangeUtil;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class PatientInfoActivity extends BaseAuthActivity {

	private static final String TAG = "PatientInfoActivity";
	private JSONObject patient;
	private TextView mPatientNameText;
	private TextView mPatientIdCardText;
	private TextView mPatientMobileText;
	private TextView mPatientPropertyText;
	private GenericTask mInitTask;
	private TaskListener mInitTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			TaskFeedback.getInstance(1, PatientInfoActivity.this).start(getString(R.string.activity_init));
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				TaskFeedback.getInstance(1, PatientInfoActivity.this).success();
				onInitSuccess();
			} else {
				TaskFeedback.getInstance(1, PatientInfoActivity.this).failed(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.patient_info);
		
		mNavbar = new NavBar(3, this);

		mPatientNameText = (TextView) findViewById(R.id.patient_name);
		mPatientIdCardText = (TextView) findViewById(R.id.patient_idcard);
		mPatientMobileText = (TextView) findViewById(R.id.patient_mobile);
		mPatientPropertyText = (TextView) findViewById(R.id.patient_property);
		// The field refers to the application's user object; InitTask later points the field at a
		// different object without changing BookPlatApplication.user.
		patient = BookPlatApplication.user;
		try {
			mPatientNameText.setText(patient.getString("patientName"));
			mPatientIdCardText.setText(patient.getString("patientCard"));
			mPatientMobileText.setText(patient.getString("patientMobile"));
		} catch (JSONException e) {
			// A missing key stops the remaining setText calls, so later fields keep their layout
			// text.
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void doInit() {
		if (mInitTask == null || mInitTask.getStatus() != AsyncTask.Status.RUNNING) {
			mInitTask = new InitTask();
			mInitTask.setListener(mInitTaskListener);
			mInitTask.execute();
		}
	}

	private void onInitSuccess() {
		try {
			String name = patient.getString("docName");
			// The value is discarded, but a missing docDesc still throws and skips both view
			// updates.
			patient.getString("docDesc");
	
			mPatientNameText.setText(name);
			// The three values fill the placeholders of the doctor_info_property string in the
			// order title, education, sex.
			mPatientPropertyText.setText(MessageFormat.format(getString(R.string.doctor_info_property), patient.getString("docTitle"), patient.getString("docEducation"), patient.getString("docSex")));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private class InitTask extends GenericTask {
		private String msg = getString(R.string.main_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				JSONObject retJSON = DataExchangeUtil.getDataByPC2("doctorService", "QueryDoctorInfo", paramJSON);
				// A code other than "0" makes the server message the failure text shown by the
				// listener.
				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}
				JSONObject data = retJSON.getJSONObject("data");
				// Assigned on the background thread and read by onInitSuccess only after
				// onPostExecute reports OK.
				patient = data.getJSONObject("doctor");
			} catch (JSONException e) {
				// A parse error replaces any earlier text with the generic error string.
				msg = getString(R.string.activity_error);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

}
