/*
 * Shows the details of one hospital, whose id arrives in the "hospitalId" intent extra. onCreate
 * first looks the hospital up in the preference-backed cache, then starts InitTask. InitTask calls
 * the "hospitalService"/"QueryHospitalInfo" service only when the cache had nothing, and stores
 * the reply back in the cache. The task's listener reports progress through TaskFeedback; on
 * success, onInitSuccess fills the text views from the hospital JSON object and wires the
 * department button. The hospital field is written in onCreate or in the background task and read
 * on the UI thread afterwards.
 */
package com.rallerel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rallerel.cache.CacheService;
import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskListener;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.ui.base.Refreshable;
import com.rallerel.ui.module.NavBar;
import com.rallerel.utils.DataExchangeUtil;

import java.text.MessageFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class HospitalInfoActivity extends BaseAuthActivity implements
		Refreshable {
	private String TAG = "HospitalInfoActivity";

	private TextView mNameTitleText;

	private TextView mDetailText;

	private TextView mProperty2Text;

	private GenericTask mInitTask;

	private String hospitalId = null;

	private ImageButton mDepartBtn;
	
	private SharedPreferences mPreferences;
	
	/**
	 * Parsed hospital record, null until it is found in the cache or fetched; onInitSuccess
	 * expects it to be set once the task returns OK.
	 */
	private JSONObject hospital = null;
	
	private CacheService cacheService = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.hospital_info);

		mNavbar = new NavBar(3, this);

		this.hospitalId = this.getIntent().getStringExtra("hospitalId");
		
		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		cacheService = new CacheService();

		// Looking in the cache before doInit lets InitTask skip the network call for a hospital id
		// seen before.
		hospital = cacheService.getCacheHospital(mPreferences, hospitalId);
		
		mNameTitleText = (TextView) findViewById(R.id.name_title);
		mDetailText = (TextView) findViewById(R.id.detail_text);

		mProperty2Text = (TextView) findViewById(R.id.address_title);

		mDepartBtn = (ImageButton) findViewById(R.id.depart_more);

		doInit();
	}

	private void doInit() {
		// Returns early while an earlier InitTask is still running, so repeated doRetrieve calls
		// never start a second request.
		if (mInitTask != null
				&& mInitTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		mInitTask = new InitTask();
		mInitTask.setListener(mInitTaskListener);

		mInitTask.execute(new TaskParams[0]);
	}

	private TaskListener mInitTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			TaskFeedback.getInstance(1, HospitalInfoActivity.this)
					.start(getString(R.string.activity_init));
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				TaskFeedback.getInstance(1, HospitalInfoActivity.this).success();

				onInitSuccess();
			} else {
				TaskFeedback.getInstance(1, HospitalInfoActivity.this)
						.failed(task.getMsg());
			}
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	private void onInitSuccess() {
		try {

			// Any missing key throws JSONException, which skips every later step, including the
			// button listener; the name is final so the click handler can pass it on.
			final String hospitalName = hospital.getString("hospitalName");
			mNameTitleText.setText(hospitalName);

			mDetailText.setText(hospital.getString("hospitalDesc"));

			// The five values fill the format string's arguments 0 to 4 by position: quality,
			// level, address, phone, then URL.
			mProperty2Text
					.setText(MessageFormat.format(
							getString(R.string.hospital_info_property2),
							hospital.getString("hospitalQuality"),
							hospital.getString("hospitalLevel"),
							hospital.getString("hospitalAddr"),
							hospital.getString("hospitalTele"),
							hospital.getString("hospitalUrl")

					));

			mDepartBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Intent intent = new Intent();
					
					intent.setClass(HospitalInfoActivity.this.getApplicationContext(), DepartActivity.class);

					intent.putExtra("hospitalId", hospitalId);
					intent.putExtra("hospitalName", hospitalName);

					startActivity(intent);

				}
			});
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
			e.printStackTrace();
		}

	}

	private class InitTask extends GenericTask {
		/**
		 * Default failure text, replaced by the server's message or by a parse-error string before
		 * FAILED is returned; the listener shows it through getMsg.
		 */
		private String msg = getString(R.string.main_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			try {
				if (hospital == null  ) {
					JSONObject paramJSON = new JSONObject();
					paramJSON.put("hospitalId", hospitalId);
					
					JSONObject retJSON = DataExchangeUtil.getDataByMT2(
							"hospitalService", "QueryHospitalInfo", paramJSON);

					// A reply code other than "0" marks a service failure; a successful reply
					// carries the record at data.hospital.
					if (!"0".equals(retJSON.getString("code"))) {
						msg = retJSON.getString("message");

						return TaskResult.FAILED;
					}

					JSONObject data = retJSON.getJSONObject("data");

					hospital = data.getJSONObject("hospital");
					
					// Stores the record as a JSON string so the next visit to the same hospital id
					// loads it from the cache in onCreate.
					cacheService.setCacheHospital(mPreferences, hospitalId, hospital.toString());
				}
				
			} catch (JSONException e) {

				msg = getString(R.string.activity_error);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}

	}

	public void doRetrieve() {
		doInit();
	}

}
