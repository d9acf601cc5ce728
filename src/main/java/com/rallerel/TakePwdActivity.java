/*
 * Implements the forgotten-password screen: the user enters card, name and mobile number, and a
 * click checks them in order before sending them in the background. The click handler shows the
 * first failed check in the status text, or starts a GetPwdTask that sends the three values as
 * JSON to the TakePassword call of patientService. The task's callbacks reach the UI through
 * mGetPwdTaskListener, and the task's msg field carries the server or error text back to it. On
 * success the fields are cleared and LoginActivity opens two seconds later; on failure the inputs
 * are enabled again.
 */
package com.rallerel;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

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

@SuppressLint("NewApi")
public class TakePwdActivity extends BaseMenuActivity {

	private static final String TAG = "TakePwdActivity";

	private EditText mCardEdit;	
    private EditText mNameEdit;	
	private EditText mMobileEdit;
	private String mCard;
    private String mPassword;
    private String mPassword2;
    private String mName;
    private String mMobile;

	private Button mGetPwdButton;

	private GenericTask mGetPwdTask;
	private TextView mProgressText;
	public ProgressDialog pBar;

	/**
	 * Connects the task's lifecycle to this screen: the start disables the inputs, progress text
	 * goes to the status line, and the TaskResult picks the success or failure handler, each
	 * getting the task's msg.
	 */
	private TaskListener mGetPwdTaskListener = new TaskAdapter() 
	{

		@Override
		public void onPreExecute(GenericTask task) 
		{
			onGetPwdBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) 
		{
			updateProgress((String) param);
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) 
		{
			if (result == TaskResult.OK) 
			{
				onGetPwdSuccess(task.getMsg());
			} else 
			{
				onGetPwdFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "GetPwd";
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before content is added, so these calls come before
		// setContentView below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);

		setContentView(R.layout.take_pwd);


		mProgressText = (TextView) findViewById(R.id.progress_text);
		// Saves the status text in instance state, so a message such as a validation error
		// survives the activity being recreated.
		mProgressText.setFreezesText(true);

		mCardEdit = (EditText) findViewById(R.id.card_edit);
		mNameEdit = (EditText) findViewById(R.id.name_edit);
		mMobileEdit = (EditText) findViewById(R.id.mobile_edit);

		mGetPwdButton = (Button) findViewById(R.id.getpwd_button);
		mGetPwdButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				doGetPwd();
			}
		});
		
		TextView wapLink = (TextView) findViewById(R.id.tishi_text2);
		wapLink.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Uri uri = Uri.parse("http://wap.portal.example");
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(it);				
			}
		});		
	}

	private void doGetPwd() 
	{

		mCard = mCardEdit.getText().toString();
		mName = mNameEdit.getText().toString();
		mMobile = mMobileEdit.getText().toString();

		TaskParams params = new TaskParams();
		params.put("card", mCard);
		params.put("name", mName);
		params.put("mobile", mMobile);

		// Clicks are ignored while a request is running, so only one request is in flight at a
		// time.
		if (mGetPwdTask != null && mGetPwdTask.getStatus() == AsyncTask.Status.RUNNING)
		{
			// a request is already in progress
		}
		else if (TextUtils.isEmpty(mCard))
		{
			updateProgress(getString(R.string.register_status_null_card));
		}	
		else if (TextUtils.isEmpty(mName))
		{
			updateProgress(getString(R.string.register_status_null_name));
		}	
		else if (TextUtils.isEmpty(mMobile))
		{
			updateProgress(getString(R.string.register_status_null_mobile));
		}	
		else if (!mMobile.matches("(^0?[1][358][0-9]{9}$)"))
		{
			updateProgress(getString(R.string.register_status_error_mobile));
		} 
		else 
		{

			// A new task is made for each request, and the listener is attached before execute.
			mGetPwdTask = new GetPwdTask();
			mGetPwdTask.setListener(mGetPwdTaskListener);
			mGetPwdTask.execute(params);
		}
	}

	private void updateProgress(String progress) 
	{
		mProgressText.setText(progress);
	}

	/**
	 * Undoes disableGetPwd; only the failure path calls it, because on success the screen leaves.
	 */
	private void enableGetPwd() 
	{
		mCardEdit.setEnabled(true);
		mNameEdit.setEnabled(true);
		mMobileEdit.setEnabled(true);
		mGetPwdButton.setEnabled(true);
	}

	private void disableGetPwd() 
	{
		mCardEdit.setEnabled(false);
		mNameEdit.setEnabled(false);
		mMobileEdit.setEnabled(false);
		mGetPwdButton.setEnabled(false);
	}

	private void onGetPwdBegin() 
	{
		disableGetPwd();
		// Shows the sending message through TaskFeedback; failures are reported later through the
		// same getInstance call.
		TaskFeedback.getInstance(1, this).start(getString(R.string.send_status_sendding_in));
	}
	/**
	 * Opens the login screen and finishes this activity, so Back does not return to the password
	 * form.
	 */
	class GoLogin implements Runnable
	{
		public void run()
		{
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), LoginActivity.class);
			startActivity(intent);
			TakePwdActivity.this.finish();
		}
	}

	private void onGetPwdSuccess(String msg) 
	{

		Toast.makeText(this,msg,Toast.LENGTH_LONG).show();
		
		updateProgress("");
		mCardEdit.setText("");
		mNameEdit.setText("");
		mMobileEdit.setText("");

		Log.d(TAG, "Storing credentials.");

		// The Handler is created on the UI thread, so GoLogin runs there after 2000 ms, while the
		// long toast is still showing.
		new Handler().postDelayed(new GoLogin(), 2000); //延时2秒

	}

	private void onGetPwdFailure(String reason) 
	{
		TaskFeedback.getInstance(1, this).failed(reason);
		enableGetPwd();
	}

	private class GetPwdTask extends GenericTask 
	{	
		public  GetPwdTask()
		{
			// msg starts as a generic failure text; every return path below overwrites it before
			// returning.
			msg = getString(R.string.getpwd_status_failure);
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) 
		{

			// Only the first TaskParams is read, matching the single params object passed to
			// execute.
			TaskParams param = params[0];

			publishProgress(getString(R.string.send_status_sendding_in) + "...");

			JSONObject args = new JSONObject();
			try
			{

				String card = param.getString("card");
				String name = param.getString("name");
				String mobile = param.getString("mobile");

				args.put("patientCard", card);
				args.put("patientName", name);
				args.put("patientMobile", mobile);

				JSONObject retJSON = DataExchangeUtil.getDataByMT2("patientService", "TakePassword", args);

				// Any code other than "0" is a failure, with the reply's data string as the
				// message. A missing code or data key throws JSONException and is handled below.
				if (!"0".equals(retJSON.getString("code")))
				{

					// errors
					publishProgress("");
					msg = retJSON.getString("data");
					return TaskResult.FAILED;
				} else
				{		
					msg = retJSON.getString("data");
					Log.i(TAG,msg);
				}

			} catch (JSONException e)
			{
				// Parse errors and HTTP errors each get their own message, which is both published
				// as progress and kept in msg for the failure handler.
				msg = getString(R.string.activity_error);
				publishProgress(msg);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			} catch (HttpException e)
			{
				msg = getString(R.string.network_or_connection_error);
				publishProgress(msg);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}
}
