/*
 * Builds the signed-in home screen: a header titled with the patient's name, four links to the
 * patient's own screens, a doctor search box and a table of areas. The areas come from the
 * preferences cache when it holds them. Otherwise an AreaTask fetches them from the server and
 * stores them in that cache, and the listener then draws the table from the cache. Either way, the
 * table is drawn from the stored copy.
 */
package com.rallerel;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rallerel.cache.CacheService;
import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.ui.module.NavBar;
import com.rallerel.utils.DataExchangeUtil;
import com.rallerel.utils.Installation;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页 of a signed-in patient: the patient's own screens, and booking as on the start screen,
 * by area or by a doctor's name.
 */
public class MainActivity extends BaseAuthActivity {

	private static final String TAG = "MainActivity";

	private SharedPreferences mPreferences;

	private CacheService cacheService = new CacheService();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		mNavbar = new NavBar(1, this);
		// optString gives an empty title when the user object has no patientName, as with the
		// empty object nobody is signed in to.
		mNavbar.setHeaderTitle(BookPlatApplication.user.optString("patientName"));

		// Each open call binds one view to start one screen, with no extras.
		open(R.id.text1, OrderListActivity.class);
		open(R.id.text2, PatientInfoActivity.class);
		open(R.id.text3, SendMsgActivity.class);
		open(R.id.item_text, FeedBackActivity.class);

		final EditText docText = (EditText) findViewById(R.id.search_edit);
		findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				// The box's text is passed as it is, empty or not, under docName.
				intent.putExtra("docName", docText.getText().toString());
				startActivity(intent);
			}
		});

		// Assigned before the cache check because AreaTask writes through it in the background.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (cacheService.hasCacheArea(mPreferences)) {
			showAreas(cacheService.getCacheArea(mPreferences));
		} else {
			GenericTask task = new AreaTask();
			task.setListener(new TaskAdapter() {
				@Override
				public void onPreExecute(GenericTask task) {
					TaskFeedback.getInstance(1, MainActivity.this).start(getString(R.string.activity_init));
				}

				@Override
				public void onPostExecute(GenericTask task, TaskResult result) {
					if (result == TaskResult.OK) {
						TaskFeedback.getInstance(1, MainActivity.this).success();
						// Reads the list back from the cache that AreaTask has just filled, rather
						// than receiving it from the task.
						showAreas(cacheService.getCacheArea(mPreferences));
					} else {
						TaskFeedback.getInstance(1, MainActivity.this).failed(task.getMsg());
					}
				}

				@Override
				public String getName() {
					return "Area";
				}
			});
			task.execute();
		}
	}

	/**
	 * screen is final so that the click listener can capture it.
	 */
	private void open(int id, final Class<?> screen) {
		findViewById(id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(MainActivity.this, screen));
			}
		});
	}

	/** Six areas a row; a tap opens the area's hospitals. */
	private void showAreas(JSONArray areaArray) {
		TableLayout tableLayout = (TableLayout) findViewById(R.id.area_table);
		tableLayout.setStretchAllColumns(true);
		TableRow tableRow = null;
		for (int i = 0; i < areaArray.length(); i++) {
			final JSONObject item = areaArray.optJSONObject(i);
			// A new row starts at i = 0, 6, 12, …; for example, 14 areas give rows of 6, 6 and 2.
			// Because i = 0 always creates a row, tableRow is set before its first use.
			if (i % 6 == 0) {
				tableRow = new TableRow(this);
				tableLayout.addView(tableRow);
			}
			TextView tv = new TextView(this);
			tv.setPadding(0, 0, 5, 10);
			tv.setText(item.optString("areaName"));
			tv.setTextAppearance(this, R.style.LinkText);
			// item is a fresh final for each iteration, so each cell opens its own area.
			tv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(MainActivity.this, HospitalActivity.class);
					intent.putExtra("areaCode", item.optString("areaCode"));
					intent.putExtra("areaName", item.optString("areaName"));
					startActivity(intent);
				}
			});
			tableRow.addView(tv);
		}
	}

	/** Asks the server for the areas, and caches them. */
	private class AreaTask extends GenericTask {

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			// Set first so that the JSONException path, which does not touch msg, still has this
			// text to show.
			msg = getString(R.string.main_status_failure);
			try {
				JSONObject paramJSON = new JSONObject();
				// The request carries a loadArea flag and this installation's id from
				// Installation.
				paramJSON.put("loadArea", true);
				paramJSON.put("uuid", Installation.id(getApplicationContext()));
				JSONObject retJSON = DataExchangeUtil.getDataByMT2("patientService", "Index", paramJSON);
				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}
				// Stores the raw areaList JSON text. A reply that fails to parse throws before
				// this line, so it stores nothing and the task reports FAILED.
				cacheService.setCacheArea(mPreferences, retJSON.getJSONObject("data").getJSONArray("areaList").toString());
			} catch (JSONException e) {
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
}
