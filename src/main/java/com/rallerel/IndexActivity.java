/*
 * Serves as the entry screen: it checks for an app update, then either logs in with saved
 * credentials or shows a searchable table of areas. With a stored username and password, login
 * runs on a new thread and moves on to MainActivity or LoginActivity, and none of the index views
 * are set up. Otherwise MainTask calls the "patientService"/"Index" service, asking for the area
 * list only when none is cached, and its listener then builds the area table through doInitArea.
 * Area taps go through the static goQueryHospital, which depends on the static ctx set in
 * onCreate.
 */
package com.rallerel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableLayout;
import android.widget.TableRow;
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
import com.rallerel.utils.Installation;
import com.rallerel.utils.UpdateClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class IndexActivity extends BaseAuthActivity implements Refreshable {

	private static final String TAG = "IndexActivity";
	
	/**
	 * Set to this activity only on the non-login path of onCreate; goQueryHospital uses it to
	 * start HospitalActivity.
	 */
	private static Context ctx;

	private GenericTask mMainTask;

	private JSONArray areaArray = null;

	private TableLayout tableLayout = null;

	private EditText docText = null;

	private ImageButton searchBtn = null;

	/**
	 * True when the area list came from the cache; MainTask then sends loadArea false and keeps
	 * areaArray as loaded.
	 */
	private boolean bHasCacheArea = true;

	private CacheService cacheService = null;

	private SharedPreferences mPreferences;

	private TaskListener mMainTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			onMainBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				TaskFeedback.getInstance(1, IndexActivity.this).success("");
				doInitArea();
			} else {
				onInitFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so these calls come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		getWindow().setFormat(PixelFormat.RGBA_8888);

		super.onCreate(savedInstanceState);

		setContentView(R.layout.index);

		if (NetWorkStatus()) {
			UpdateClient update = new UpdateClient(this);
			update.doUpdate();
		}

		cacheService = new CacheService();

		this.mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		String username = mPreferences.getString("username", "");
		String password = mPreferences.getString("password", "");

		// Both values must be non-empty; then the rest of the setup is skipped because login
		// finishes this activity either way.
		if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
			new Thread() {
				public void run() {
					IndexActivity.this.login(username, password);
				}
			}.start();
		} else {
			bHasCacheArea = cacheService.hasCacheArea(mPreferences);

			if (bHasCacheArea)
				areaArray = cacheService.getCacheArea(mPreferences);

			mNavbar = new NavBar(0, this);

			ctx = this;
			tableLayout = (TableLayout) findViewById(R.id.area_table);

			docText = (EditText) findViewById(R.id.search_edit);
			searchBtn = (ImageButton) findViewById(R.id.search);
			searchBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();

					intent.setClass(IndexActivity.this, SearchActivity.class);
					intent.putExtra("docName", docText.getText().toString());

					startActivity(intent);

				}

			});

			tableLayout.setStretchAllColumns(true);

			TextView phone = (TextView) findViewById(R.id.question_info);
			phone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse("tel:12580");
					Intent intent = new Intent(Intent.ACTION_DIAL, uri);
					startActivity(intent);

				}

			});

			// Without a network connection no task starts, so the table stays empty even when
			// areas are cached, since doInitArea runs only after MainTask succeeds.
			if (NetWorkStatus()) {
				doInit();
			}
		}

	}

	private void onInitFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(reason);
	}

	/**
	 * Returns early while an earlier MainTask is still running, so doRetrieve cannot start
	 * overlapping requests.
	 */
	private void doInit() {
		if (mMainTask != null
				&& mMainTask.getStatus() == AsyncTask.Status.RUNNING)
			return;

		mMainTask = new MainTask();
		mMainTask.setListener(mMainTaskListener);

		mMainTask.execute(new TaskParams[0]);
	}

	/**
	 * Runs on the thread started in onCreate and blocks on the service call; on code "0" it stores
	 * the token and patient record in the application's static fields before opening MainActivity.
	 */
	private void login(String username, String password) {
		JSONObject args = new JSONObject();

		try {
			args.put("idcard", username);
			args.put("password", password);

			JSONObject retJSON = DataExchangeUtil.getDataByMT2(
					"patientService", "Login", args);

			if ("0".equals(retJSON.getString("code"))) {
				JSONObject data = retJSON.getJSONObject("data");

				BookPlatApplication.token = data.getString("token");
				BookPlatApplication.user = data.getJSONObject("patient");

				Intent intent = new Intent();

				intent.setClass(this, MainActivity.class);
				startActivity(intent);
				finish();

				Log.i(TAG, "login succeeded");
			} else {

				// A rejected login clears every key in the default preferences, including the
				// saved username and password, so the next launch takes the area-screen path.
				SharedPreferences.Editor editor = PreferenceManager
						.getDefaultSharedPreferences(this).edit();
				editor.clear();
				editor.commit();

				finish();

				Intent intent = new Intent();

				intent.setClass(this, LoginActivity.class);
				startActivity(intent);
			}
		} catch (Exception e) {
			// Any other failure, such as a network or JSON error, also ends in LoginActivity.
			Log.e(TAG, e.getMessage(), e);
			finish();
			startActivity(new Intent(this, LoginActivity.class));
		}
	}

	private void onMainBegin() {
		TaskFeedback.getInstance(1, this).start(getString(R.string.activity_init));
	}

	private class MainTask extends GenericTask {
		/**
		 * Default failure text, replaced by the server's message when the reply code is not "0".
		 */
		private String msg = getString(R.string.main_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			publishProgress(getString(R.string.activity_init) + "...");

			try {

				JSONObject paramJSON = new JSONObject();
				// loadArea is true only when no list is cached, so the server's areaList is read
				// and cached just in that case.
				paramJSON.put("loadArea", !bHasCacheArea);
				paramJSON.put("uuid",
						Installation.id(IndexActivity.this.getApplicationContext()));

				JSONObject retJSON = DataExchangeUtil.getDataByMT2(
						"patientService", "Index", paramJSON);

				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					publishProgress(retJSON.getString("message"));

					return TaskResult.FAILED;
				}

				JSONObject data = retJSON.getJSONObject("data");

				if (!bHasCacheArea) {
					areaArray = data.getJSONArray("areaList");
					// cache area array
					cacheService.setCacheArea(mPreferences,
							areaArray.toString());
				}

			} catch (JSONException e) {

				e.printStackTrace();
				publishProgress(msg);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}

	}

	public static void goQueryHospital(String areaCode, String areaName) {

		Intent intent = new Intent();

		intent.setClass(ctx, HospitalActivity.class);
		intent.putExtra("areaCode", areaCode);
		intent.putExtra("areaName", areaName);

		ctx.startActivity(intent);
	}

	@Override
	public void doRetrieve() {
		doInit();
	}

	/**
	 * Lays areas out six per row: a new TableRow starts at indexes 0, 6, 12 and so on and is added
	 * to the table at once, so later items still land in it; with 8 areas, the rows hold 6 and 2
	 * labels. A malformed entry is logged and skipped.
	 */
	public void doInitArea() {

		TableRow tableRow = null;
		tableLayout.removeAllViews();

		for (int i = 0; i < areaArray.length(); i++) {
			try {
				final JSONObject item = areaArray.getJSONObject(i);

				if (i % 6 == 0) {
					tableRow = new TableRow(this);
				}

				TextView tv = new TextView(this);
				tv.setPadding(0, 0, 5, 10);
				tv.setText(item.getString("areaName"));
				tv.setTextAppearance(this, R.style.LinkText);

				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							// The code and name are read again at click time from the captured
							// item.
							goQueryHospital(item.getString("areaCode"),
									item.getString("areaName"));
						} catch (JSONException e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				});

				tableRow.addView(tv);

				if (i % 6 == 0) {
					tableLayout.addView(tableRow, new TableLayout.LayoutParams(
							TableLayout.LayoutParams.FILL_PARENT,
							TableLayout.LayoutParams.WRAP_CONTENT));
				}

			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("data", 1);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		savedInstanceState.getInt("data");
	}

}
