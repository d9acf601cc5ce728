/*
 * Shows a count fetched for the logged-in patient and sends a message request to a phone number
 * that is typed in or picked from the contacts. onCreate wires the send and pick buttons and
 * starts MainTask, which calls sendService GetTjxx with the patientId and, on success, shows the
 * count between two string resources. The pick button opens the contacts picker, and
 * onActivityResult looks up that contact's phone numbers to fill the field. doSendMsg reads the
 * field and runs SendTask, which passes the number to SendAndroidMsg. Its listener locks the
 * field, reports progress in the status line and through TaskFeedback, and unlocks the field when
 * the send ends.
 */
package com.rallerel;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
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

public class SendMsgActivity extends BaseAuthActivity {

	private EditText jsrdhEdit = null;

	private GenericTask mMainTask;
	private GenericTask mSendTask;

	private String jsrdh = null;

	private TextView mLeijiText;

	private String leftInfo;

	private String rightInfo;

	private TextView mProgressText;

	private final static String TAG = "SendMsgActivity";

	/**
	 * Written by MainTask on the background thread and shown by its listener only when the result
	 * is OK.
	 */
	private String count;

	private Button sendButton;

	private Button selectButton;

	private String contactId;

	private String phoneNumber;

	/**
	 * Request code that onActivityResult matches to recognise the contact pick.
	 */
	private final int REQUEST_CONTACT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.send_msg);

		jsrdhEdit = (EditText) findViewById(R.id.send_msg_edit);
		
		mProgressText = (TextView) findViewById(R.id.progress_text);
		// Makes the status line save its text in the view's saved state, so the text survives the
		// activity being recreated.
		mProgressText.setFreezesText(true);

		mLeijiText = (TextView) findViewById(R.id.send_text2);
		leftInfo = this.getString(R.string.send_info2);
		rightInfo = this.getString(R.string.send_info4);
		sendButton = (Button) findViewById(R.id.send_button);
		selectButton = (Button) findViewById(R.id.getPhone_button);

		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doSendMsg();
			}
		});

		selectButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				// Picking from the Contacts URI returns a contact URI whose last path segment is
				// the contact id used below.
				intent.setData(ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(intent, REQUEST_CONTACT);

			}
		});

		doInit();
	}

	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		// A cancelled pick or any other request code leaves the field unchanged.
		if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK
				&& data != null) {

			Uri result = data.getData();
			contactId = result.getLastPathSegment();
			Cursor c = managedQuery(result, null, null, null, null);
			c.moveToFirst();

			// The contact id is passed as a selection argument, so the query returns only that
			// contact's phone rows.
			Cursor phones = getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
					new String[] { contactId }, null);
			// If the contact has several numbers, each overwrites phoneNumber, so the last row
			// returned is used. If it has none, the field is emptied.
			phoneNumber = null;
			while (phones.moveToNext()) {

				phoneNumber = phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));

			}
			phones.close();
			jsrdhEdit.setText(phoneNumber);
		}
	}

	private void onInitFailure(String reason) {

		TaskFeedback.getInstance(1, this).failed(reason);
	}

	private TaskListener mMainTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {

		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		// The count is shown only on OK. A failure goes to TaskFeedback with the task's message.
		public void onPostExecute(GenericTask task, TaskResult result) {

			if (result == TaskResult.OK) {

				mLeijiText.setText(leftInfo + count + rightInfo);
			} else {
				onInitFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	/**
	 * Starts a fresh MainTask unless one is still running.
	 */
	private void doInit() {
		if (null == mMainTask
				|| mMainTask.getStatus() != AsyncTask.Status.RUNNING) {

			mMainTask = new MainTask();
			mMainTask.setListener(mMainTaskListener);
			mMainTask.execute();
		}
	}

	private class MainTask extends GenericTask {

		private String msg = getString(R.string.main_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			publishProgress(getString(R.string.activity_init) + "...");

			try {

				JSONObject paramJSON = new JSONObject();
				// If user has no patientId, getString throws and the catch below fails the task
				// with the default message.
				paramJSON.put("patientId", BookPlatApplication.user.getString("patientId"));

				JSONObject retJSON = DataExchangeUtil.getDataByMT2(
						"sendService", "GetTjxx", paramJSON);

				if ("0".equals(retJSON.getString("code"))) {
					JSONObject data = retJSON.getJSONObject("data");
					count = data.getString("count");
				} else {
					// The progress listener for this task does nothing; the user sees this
					// message through getMsg.
					msg = retJSON.getString("message");
					publishProgress(retJSON.getString("message"));
					return TaskResult.FAILED;
				}
			} catch (JSONException e) {

				e.printStackTrace();

				publishProgress(msg);

				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

	/**
	 * The running check comes first, so a tap during a send does nothing, not even the
	 * empty-number prompt. An empty field shows that prompt in the status line and starts no task.
	 */
	private void doSendMsg() {

		jsrdh = jsrdhEdit.getText().toString();

		TaskParams params = new TaskParams();
		params.put("jsrdh", jsrdh);

		if (null == mSendTask
				|| mSendTask.getStatus() != AsyncTask.Status.RUNNING) {

			if (!TextUtils.isEmpty(jsrdh)) {

				mSendTask = new SendTask();
				mSendTask.setListener(mSendTaskListener);
				mSendTask.execute(params);
			} else {
				updateProgress(getString(R.string.send_status_null_phone));
			}
		}
	}

	/**
	 * msg is inherited, not declared here. The constructor sets it to the default failure text,
	 * which the catches below may replace.
	 */
	private class SendTask extends GenericTask {

		public SendTask() {
			msg = getString(R.string.send_status_failure);

		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			TaskParams param = params[0];

			publishProgress(getString(R.string.send_status_sendding_in) + "...");

			JSONObject args = new JSONObject();

			try {
				// Reads the number from the TaskParams filled by doSendMsg.
				String jsrdh = param.getString("jsrdh");
				args.put("jsrdh", jsrdh);

				JSONObject retJSON = DataExchangeUtil.getDataByPC2(
						"sendService", "SendAndroidMsg", args);

				// On both success and failure the server's data string becomes msg. Only the
				// failure path shows it, because onSendSuccess uses fixed text.
				if ("0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("data");
				} else {
					msg = retJSON.getString("data");
					return TaskResult.FAILED;
				}
			} catch (JSONException e) {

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

	private TaskListener mSendTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {

			onSendBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

			// Strings published by SendTask, including its error texts, appear in the status line.
			updateProgress((String) param);
		}

		public void onPostExecute(GenericTask task, TaskResult result) {

			if (result == TaskResult.OK) {

				onSendSuccess();
			} else {

				onSendFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Send";
		}
	};

	private void updateProgress(String progress) {
		mProgressText.setText(progress);
	}

	private void enableMsg() {
		jsrdhEdit.setEnabled(true);
	}

	private void disableMsg() {
		jsrdhEdit.setEnabled(false);

	}

	private void onSendBegin() {
		// Locks the number field during the send. Its end, success or failure, unlocks it again.
		disableMsg();

		TaskFeedback.getInstance(1, this)
				.start(getString(R.string.send_status_sendding_in));
	}

	@SuppressWarnings("deprecation")
	private void onSendSuccess() {

		// Any message the server returned is not shown here. A fixed success text is used for both
		// the feedback and the status line.
		TaskFeedback.getInstance(1, this)
				.success("发送成功");
		updateProgress("发送成功！");
		// After a success the field is cleared and unlocked for the next number.
		jsrdhEdit.setText("");
		enableMsg();
	}

	private void onSendFailure(String reason) {

		TaskFeedback.getInstance(1, this).failed(reason);
		updateProgress(reason);
		enableMsg();
	}
}
