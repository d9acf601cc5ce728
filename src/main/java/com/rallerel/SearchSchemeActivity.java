/*
 * Loads a hospital's scheme list through the schemeService QuerySchemeList call on a background
 * task and shows it in a ListView, fifteen rows at a time. onCreate reads hospitalId, hospitalName
 * and docName from the launching intent and starts the load. InitTask fills schemeList, and then
 * onInitSuccess builds MyAdapter over that list and attaches the paging footer. The footer button
 * shows more rows by raising the adapter's count after a two-second delay. onScroll records the
 * last visible position so the list can return to it, and it removes the footer once every row is
 * shown. Tapping the image of a row whose img value is 0 leads to login or to NumActivity.
 */
package com.rallerel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskListener;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.ui.base.Refreshable;
import com.rallerel.ui.module.NavBar;
import com.rallerel.utils.DataExchangeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Refreshable through doRetrieve, which reruns the same load, and OnScrollListener to
 * track the bottom row and to drop the footer.
 */
public class SearchSchemeActivity extends BaseAuthActivity implements
		AbsListView.OnScrollListener, Refreshable {

	private final static String TAG = "SearchSchemeActivity";

	private String hospitalId = null;
	private String hospitalName = null;
	private String docName = null;

	/**
	 * Built by getListViewData in reverse of the server's order. It is written by InitTask off the
	 * UI thread and read by the adapter, the footer button and onScroll. It stays null until the
	 * first successful load.
	 */
	private List<Map<String, String>> schemeList = null;

	private GenericTask mInitTask;

	/**
	 * Indexed by each row's img value, so that value must parse to an integer from 0 to 3.
	 */
	private int[] imgs = new int[] { R.drawable.pumch_yy, R.drawable.pumch_ym,
			R.drawable.pumch_tz, R.drawable.pumch_zt };

	private ListView listView = null;
	/**
	 * Adapter position of the bottom visible row, updated on every scroll and used to scroll back
	 * there after a page is added.
	 */
	private int lastItem = 0;
	private MyAdapter adapter = null;
	/**
	 * Footer inflated once in onCreate. It holds the more button, progress bar and text, which
	 * swap visibility while a page loads.
	 */
	private View moreView = null;
	private Button gxButton = null;
	private TextView gx = null;
	private ProgressBar pg = null;

	private Handler handler = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_scheme);
		mNavbar = new NavBar(3, this);

		LayoutInflater inflater = getLayoutInflater();
		moreView = inflater.inflate(R.layout.moredata, null);
		pg = (ProgressBar) moreView.findViewById(R.id.pg);
		gx = (TextView) moreView.findViewById(R.id.gx);
		gxButton = (Button) moreView.findViewById(R.id.gx_btn);
		handler = new Handler();

		Intent intent = this.getIntent();
		hospitalId = intent.getStringExtra("hospitalId");
		hospitalName = intent.getStringExtra("hospitalName");
		docName = intent.getStringExtra("docName");

		listView = (ListView) this.findViewById(R.id.list);

		gxButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Hides the button and shows the spinner until the delayed step decides whether
				// another page remains.
				gxButton.setVisibility(View.GONE);
				pg.setVisibility(View.VISIBLE);
				gx.setVisibility(View.VISIBLE);

				handler.postDelayed(new Runnable() {

					@Override
					public void run() {

						// show the next page of up to 15 entries
						if (adapter.count <= schemeList.size() - 14) {
							// With 40 rows and count 15, 15 <= 26 and 30 < 40, so count becomes 30
							// and the button returns. On the next tap 30 > 26 takes the outer
							// else, so count becomes 40 and the button stays hidden.
							if (adapter.count + 15 >= schemeList.size()) {
								adapter.count = schemeList.size();
							} else {
								adapter.count = adapter.count + 15;
								gxButton.setVisibility(View.VISIBLE);
							}
						} else {
							adapter.count = schemeList.size();
						}
						pg.setVisibility(View.GONE);
						gx.setVisibility(View.GONE);
						// notifyDataSetChanged makes the ListView call getCount again so the new
						// rows appear. setSelection then returns to the row that was last visible.
						adapter.notifyDataSetChanged();
						listView.setSelection(lastItem);

						Toast.makeText(getApplicationContext(), "数据已更新",
								Toast.LENGTH_LONG).show();
					}

				}, 2000);
			}
		});

		doInit();
	}

	/**
	 * Starts a new InitTask unless one is still running, so a refresh during a load is ignored,
	 * not queued. A finished task is replaced by a fresh one.
	 */
	private void doInit() {
		if (null == mInitTask
				|| mInitTask.getStatus() != AsyncTask.Status.RUNNING) {

			mInitTask = new InitTask();
			mInitTask.setListener(mInitTaskListener);
			mInitTask.execute();
		}
	}

	/**
	 * Routes the load's lifecycle into TaskFeedback: start before the query, then success or
	 * failure with the task's message.
	 */
	private TaskListener mInitTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {

			TaskFeedback
					.getInstance(1,
							SearchSchemeActivity.this)
					.start(getString(R.string.activity_init));
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@SuppressWarnings("deprecation")
		public void onPostExecute(GenericTask task, TaskResult result) {

			if (result == TaskResult.OK) {

				onInitSuccess();
			} else {
				onInitFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	@SuppressWarnings("deprecation")
	private void onInitSuccess() {

		TaskFeedback.getInstance(1, this).success("");

		// A new adapter on each load puts count back at 15, so a refresh returns to the first
		// page.
		adapter = new MyAdapter(getApplicationContext(), schemeList);

		// Lists shorter than one page get no footer, which matches MyAdapter.getCount showing all
		// rows in that case. A footer from before a refresh is removed first, its button shown again.
		listView.removeFooterView(moreView);
		gxButton.setVisibility(View.VISIBLE);
		if (schemeList.size() >= 15) {
			listView.addFooterView(moreView);
		}
		// The footer must be added before setAdapter, which is why the footer step above comes
		// first.
		listView.setAdapter(adapter);
		// The scroll listener is installed only here, after adapter and schemeList exist, so
		// onScroll can read both.
		listView.setOnScrollListener(this);
	}

	private void onInitFailure(String reason) {

		TaskFeedback.getInstance(1, this).failed(reason);
	}

	/**
	 * msg starts as the generic failure text. It is replaced by the server's message or by an
	 * error string, so onInitFailure always has something to show.
	 */
	private class InitTask extends GenericTask {

		private String msg = getString(R.string.activity_init_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {

			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("hospitalId", hospitalId);
				paramJSON.put("docName", docName);
				JSONObject retJSON = DataExchangeUtil.getDataByMT2(
						"schemeService", "QuerySchemeList", paramJSON);
				// A code of "0" means success. Any other code leaves schemeList as it was and
				// reports the server's message instead.
				if ("0".equals(retJSON.getString("code"))) {

					JSONObject data = retJSON.getJSONObject("data");
					schemeList = getListViewData(data.getJSONArray("dataList"));
				} else {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}
			} catch (JSONException e) {

				// Reached for a malformed reply or a missing key, including one missing from any
				// single scheme entry.
				msg = getString(R.string.activity_error);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

	/**
	 * Turns each JSON entry into a string map keyed by the names that getView and the booking
	 * intent read, with docHisId stored as docId. An entry missing any of the eight keys throws
	 * and fails the whole load.
	 */
	private List<Map<String, String>> getListViewData(JSONArray schemeArray)
			throws JSONException {

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = schemeArray.length() - 1; i >= 0; i--) {
			JSONObject schemeJSON = schemeArray.getJSONObject(i);
			Map<String, String> item = new HashMap<String, String>();
			item.put("docId", schemeJSON.getString("docHisId"));
			item.put("deptName", schemeJSON.getString("deptName"));
			item.put("docName", schemeJSON.getString("docName"));
			item.put("schemeId", schemeJSON.getString("schemeId"));

			item.put("date", schemeJSON.getString("date"));

			item.put("img", schemeJSON.getString("img"));

			item.put("resDate", schemeJSON.getString("resDate"));
			item.put("resTimeSign", schemeJSON.getString("resTimeSign"));

			list.add(item);
		}
		return list;
	}

	/**
	 * Shows the first count rows once data has 15 or more rows, otherwise all of them. count is
	 * raised by the footer button and read by onScroll.
	 */
	public class MyAdapter extends BaseAdapter {

		private Context context;

		private List<Map<String, String>> data;

		private int count = 15;

		public MyAdapter(Context context, List<Map<String, String>> data) {
			this.context = context;
			this.data = data;
		}

		public int getCount() {
			// With 7 rows this returns 7. With 40 rows it returns count, which is 15 at first.
			return data.size() < 15 ? data.size() : count;
		}

		public Object getItem(int position) {
			// Returns the position, not the row map. The click handler reads data directly.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder viewHolder = null;
			LayoutInflater mInflater = LayoutInflater.from(this.context);

			// A recycled row keeps its ViewHolder in its tag, so the findViewById lookups run only
			// when a row view is first inflated.
			if (convertView == null) {

				viewHolder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.search_scheme_list_line, null);
				viewHolder.docName = (TextView) convertView
						.findViewById(R.id.scheme_list_line_docname);
				viewHolder.deptName = (TextView) convertView
						.findViewById(R.id.scheme_list_line_deptname);
				viewHolder.date = (TextView) convertView
						.findViewById(R.id.scheme_list_line_date);
				viewHolder.img = (ImageView) convertView
						.findViewById(R.id.scheme_list_line_img);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> item = this.data.get(position);

			viewHolder.docName.setText(item.get("docName"));
			viewHolder.deptName.setText(item.get("deptName"));
			viewHolder.date.setText(item.get("date"));

			viewHolder.img.setImageResource(imgs[Integer.parseInt(item
					.get("img"))]);

			// Only rows whose image index is 0 get a click handler that leads to booking; the
			// others drop it so a reused row keeps none.
			if (Integer.parseInt(item.get("img")) == 0)
				viewHolder.img
						.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {

								// patientName stays null when the user object has no such key, and
								// the next check treats that as not logged in.
								String patientName = null;

								Intent intent = new Intent();

								try {
									patientName = BookPlatApplication.user.getString("patientName");
								} catch (JSONException e) {
									e.printStackTrace();
								}

								if (null == patientName) {
									AlertDialog.Builder dialog = new AlertDialog.Builder(
											SearchSchemeActivity.this);

									dialog.setTitle(
											getString(R.string.dlg_title_tip))
											.setMessage("您尚未登录，是否进行登录预约？")
											.setPositiveButton(
													getString(R.string.btn_confirm),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {

															Intent intent = new Intent();
															intent.putExtra(
																	"docName",
																	docName);
															intent.putExtra(
																	"hospitalId",
																	hospitalId);
															intent.putExtra(
																	"hospitalName",
																	hospitalName);
															intent.putExtra(
																	"flag", "2");
															intent.setClass(
																	context,
																	LoginActivity.class);
															startActivity(intent);
														}
													})
											.setNegativeButton(
													getString(R.string.btn_cancel),
													new DialogInterface.OnClickListener() {

														@Override
														public void onClick(
																DialogInterface dialog,
																int which) {
															dialog.cancel();
														}
													}).create().show();

								} else {
									// position is captured as final, so the handler books the row
									// it was bound to. A recycled view gets a new listener on each
									// getView call.
									Map<String, String> item = data
											.get(position);

									intent.putExtra("hospitalId", hospitalId);
									intent.putExtra("hospitalName",
											hospitalName);
									intent.putExtra("deptName",
											item.get("deptName"));
									intent.putExtra("docName",
											item.get("docName"));
									intent.putExtra("schemeId",
											item.get("schemeId"));
									intent.putExtra("resDate",
											item.get("resDate"));
									intent.putExtra("resTimeSign",
											item.get("resTimeSign"));
									intent.setClass(context, NumActivity.class);
									startActivity(intent);
								}
							}
						});
			else
				viewHolder.img.setOnClickListener(null);
			return convertView;
		}

		private class ViewHolder {

			TextView docName;
			TextView deptName;
			TextView date;
			ImageView img;
		}
	}

	/**
	 * Refreshable hook. A successful reload rebuilds the adapter and the footer.
	 */
	public void doRetrieve() {
		this.doInit();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		Log.i(TAG, "Scroll>>>first: " + firstVisibleItem + ", visible: "
				+ visibleItemCount + ", total: " + totalItemCount);
		// For example, a first visible row of 10 with 8 rows visible gives lastItem 17.
		// totalItemCount also counts the footer.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		Log.i(TAG, "Scroll>>>lastItem:" + lastItem);

		// Drops the footer once count reaches the list size, when every row is shown.
		if (adapter.count >= schemeList.size()) {
			listView.removeFooterView(moreView);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}
}
