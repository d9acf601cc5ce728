/*
 * Loads the scheme entries of one hospital department and lists them, letting the user open a
 * doctor's page or pass an entry on to NumActivity. onCreate reads the hospital and department
 * from the launching Intent and starts InitTask, which queries schemeService in the background and
 * fills schemeList. On success, mInitTaskListener builds a MyAdapter over that list. The list is
 * paged: the adapter shows 15 rows at first, the footer button raises adapter.count by up to 15
 * after a two-second delay, and onScroll drops the footer once count covers the list. doRetrieve
 * reruns the same load.
 */
package com.rallerel;

import android.annotation.SuppressLint;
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
import com.rallerel.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 号源界面
 */
@SuppressLint("NewApi")
public class SchemeActivity extends BaseAuthActivity implements AbsListView.OnScrollListener, Refreshable
{
	private static final String TAG = "SchemeActivity";

	/**
	 * Filled from the launching Intent's extras in onCreate (the department name arrives under the
	 * key "deptName"). They are sent with the query and passed on to the doctor, login and
	 * NumActivity screens.
	 */
	private String hospitalId = null;
	private String hospitalName = null;
	private String departId = null;
	private String departName = null;
	/**
	 * Text shown in place of an empty doctor name. It is loaded in onCreate before the load task
	 * starts, because getListViewData reads it.
	 */
	private String docEmptyName = null;

	/**
	 * Assigned by InitTask's background work and read by the adapter, the footer handler and
	 * onScroll. It is null until the first load succeeds and is replaced whole on each reload.
	 */
	private List<Map<String, String>> schemeList = null;

	/**
	 * Indexed by each row's "img" value, so that value must parse to 0..3. Only index 0 gets a
	 * click handler in getView.
	 */
	private int[] imgs = new int[] { R.drawable.pumch_yy, R.drawable.pumch_ym, R.drawable.pumch_tz, R.drawable.pumch_zt };

	private ListView listView = null;
	/**
	 * Footer inflated once, holding the progress bar, its label and the load-more button. It is
	 * added to the list only when at least 15 rows came back.
	 */
	private View moreView;
	private TextView gx;
	private Button gxButton;
	private Handler handler;
	private ProgressBar pg;
	/**
	 * Set by onScroll and passed to setSelection after more rows are revealed, so the list keeps
	 * its place.
	 */
	private int lastItem = 0; // 记录上一item
	/**
	 * Rebuilt on each successful load, so its count starts again at 15.
	 */
	private MyAdapter adapter = null;

	private GenericTask mInitTask;
	/**
	 * Turns InitTask's lifecycle into TaskFeedback calls: a start message before the work, then
	 * success or the task's failure text when it ends.
	 */
	private TaskListener mInitTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			TaskFeedback.getInstance(1, SchemeActivity.this).start(getString(R.string.activity_init));
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK)
				onInitSuccess();
			else {
				// getMsg returns the default failure text, the server's message or the generic
				// error text, depending on where InitTask stopped.
				onInitFailure(task.getMsg());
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

		setContentView(R.layout.scheme);
		mNavbar = new NavBar(3, this);
		// Inflated with no parent, so findViewById on it reaches only the footer's own widgets.
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar)moreView.findViewById(R.id.pg);
		gx = (TextView)moreView.findViewById(R.id.gx);
		gxButton = (Button)moreView.findViewById(R.id.gx_btn);
		handler = new Handler();

		Intent intent = getIntent();
		hospitalId = intent.getStringExtra("hospitalId");
		hospitalName = intent.getStringExtra("hospitalName");
		departId = intent.getStringExtra("departId");
		departName = intent.getStringExtra("deptName");

		docEmptyName = getString(R.string.empty_doctor_name);

		listView = (ListView) findViewById(R.id.list);
		TextView departText = (TextView) findViewById(R.id.order_scheme_input);
		departText.setText(departName);
		
		// The button is hidden and the progress shown right away; the page only grows when the
		// delayed runnable fires 2000 ms later.
		gxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				gxButton.setVisibility(View.GONE);
				pg.setVisibility(View.VISIBLE);
				gx.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// With 40 items and count 15: 15 <= 26 and 30 < 40, so count becomes 30
						// and the button returns. On the next press 30 > 26, so count becomes 40.
						// With 29 items: 15 <= 15 but 30 >= 29, so count becomes 29 and the button
						// stays hidden.
						if(adapter.count <= schemeList.size()-14){
							//剩余数据较多时，每次再加载15条数据
							if(adapter.count+15 >= schemeList.size()){
								adapter.count = schemeList.size();
							}else{
								adapter.count += 15;
								gxButton.setVisibility(View.VISIBLE);
							}
						}else{
							adapter.count = schemeList.size();
						}
						
						pg.setVisibility(View.GONE);
						gx.setVisibility(View.GONE);
						// notifyDataSetChanged makes the list call getCount again; setSelection
						// then jumps back to the row that was last on screen.
						adapter.notifyDataSetChanged();
						listView.setSelection(lastItem);
						Toast.makeText(SchemeActivity.this.getApplicationContext(), "数据已更新", Toast.LENGTH_LONG).show();
					}
				}, 2000);
			}
		});

		doInit();
	}

	private void doInit() {
		// A call made while the task is still running is ignored, so a refresh never starts a
		// second concurrent load.
		if (mInitTask == null || mInitTask.getStatus() != AsyncTask.Status.RUNNING) {
			mInitTask = new InitTask();
			mInitTask.setListener(mInitTaskListener);
			mInitTask.execute();
		}
	};

	private void onInitSuccess() {

		TaskFeedback.getInstance(1, this).success("");
		adapter = new MyAdapter(getApplicationContext(), schemeList);
		//有更多数据时，才加载moreView
		// A footer from before a refresh is removed first, and its button shown again.
		listView.removeFooterView(moreView);
		gxButton.setVisibility(View.VISIBLE);
		// Fewer than 15 rows all fit on the first page, so no footer is needed. With exactly 15
		// rows the footer is added, then removed by onScroll because count already covers the
		// list.
		if(schemeList.size()>=15){
			listView.addFooterView(moreView);
		}
		listView.setAdapter(adapter);
		//加载滚动监听
		listView.setOnScrollListener(this);
	}

	private void onInitFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(reason);
	}

	private class InitTask extends GenericTask {
		/**
		 * Default failure text, kept when the task fails without a server message.
		 */
		private String msg = getString(R.string.activity_init_failure);

		@Override
		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("hospitalId", hospitalId);
				paramJSON.put("hisDepartmentId", departId);
				// Any "code" other than "0" counts as failure, and the server's "message" becomes
				// the task message.
				JSONObject retJSON = DataExchangeUtil.getDataByMT2("schemeService", "QuerySchemeList", paramJSON);
				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}
				JSONObject data = retJSON.getJSONObject("data");
				// Assigned only after the whole array parses, so a JSONException leaves the
				// previous list in place.
				schemeList = getListViewData(data.getJSONArray("dataList"));
			} catch (JSONException e) {
				msg = getString(R.string.activity_error);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}

	/**
	 * Walks the array from its last element to its first, so rows appear in reverse of the
	 * server's order. A missing key makes getString throw, which InitTask turns into a failed
	 * load.
	 */
	private List<Map<String, String>> getListViewData(JSONArray schemeArray) throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = schemeArray.length() - 1; i >= 0; i--) {
			JSONObject schemeJSON = schemeArray.getJSONObject(i);

			String docName = schemeJSON.getString("docName");
			Map<String, String> item = new HashMap<String, String>();
			item.put("docId", schemeJSON.getString("docHisId"));
			item.put("docName", Utils.isEmpty(docName) ? docEmptyName : docName);
			item.put("schemeId", schemeJSON.getString("schemeId"));
			item.put("date", schemeJSON.getString("date"));
			item.put("img", schemeJSON.getString("img"));
			item.put("resDate", schemeJSON.getString("resDate"));
			item.put("resTimeSign", schemeJSON.getString("resTimeSign"));
			list.add(item);
		}

		return list;
	}

	public class MyAdapter extends BaseAdapter {
		private Context context;
		private List<Map<String, String>> data;
		/**
		 * Number of rows shown once the list holds 15 or more items. The footer handler raises it
		 * in steps, capped at data.size().
		 */
		private int count = 15;

		public MyAdapter(Context context, List<Map<String, String>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			// Lists under 15 show every row; longer ones show count rows. For example, 40 items
			// show 15 until the button is pressed.
			return data.size()<15 ? data.size():count;//默认展示15条
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row's map; getView reads the row data from data
			// directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			LayoutInflater inflater = LayoutInflater.from(context);
			// A row layout is inflated only when the list has no view to recycle; otherwise the
			// ViewHolder stored in the tag saves the findViewById lookups.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.scheme_list_line, null);
				vh.docName = (TextView) convertView.findViewById(R.id.scheme_list_line_docname);
				vh.date = (TextView) convertView.findViewById(R.id.scheme_list_line_date);
				vh.img = (ImageView) convertView.findViewById(R.id.scheme_list_line_img);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final Map<String, String> item = data.get(position);
			vh.docName.setPadding(0, 10, 0, 10);
			vh.date.setPadding(10, 10, 0, 10);
			vh.img.setPadding(0,5,0,5);
			vh.docName.setText(item.get("docName"));
			vh.date.setText(item.get("date"));
			vh.img.setImageResource(imgs[Integer.parseInt(item.get("img"))]);

			// Doctor names link to the doctor page only when the entry has a doctor id.
			if (!Utils.isEmpty(item.get("docId"))) {
				vh.docName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						goDoctorInfo(v.getContext(), hospitalId, hospitalName, item.get("docId"), item.get("docName"));
					}
				});
			} else {
				// 复用的行不能保留上一条数据的点击事件
				vh.docName.setOnClickListener(null);
			}
			// Only entries whose img value is 0 respond to taps. A tap either offers a login
			// dialog or opens NumActivity.
			if (Integer.parseInt(item.get("img")) == 0) {
				vh.img.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {

						Intent intent = new Intent();
						String patientName = null;
						// A missing patientName makes getString throw, which leaves patientName
						// null and leads to the login dialog.
						try {
							patientName = BookPlatApplication.user.getString("patientName");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (patientName == null) {
							AlertDialog.Builder dialog = new AlertDialog.Builder(SchemeActivity.this);
							dialog.setTitle(getString(R.string.dlg_title_tip)).setMessage("您尚未登录，是否进行登录预约？")
									.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Intent intent = new Intent();
											intent.putExtra("hospitalId", hospitalId);
											intent.putExtra("hospitalName", hospitalName);
											intent.putExtra("deptName", departName);
											intent.putExtra("departId", departId);
											intent.putExtra("flag", "1");
											intent.setClass(context, LoginActivity.class);
											startActivity(intent);
										}
									}).setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									}).create().show();
						} else {
							// Re-reads the same map for this position; its scheme id, reservation
							// date and time sign are what NumActivity receives.
							Map<String, String> item = data.get(position);
							intent.putExtra("hospitalId", hospitalId);
							intent.putExtra("hospitalName", hospitalName);
							intent.putExtra("deptName", departName);
							intent.putExtra("docName", item.get("docName"));
							intent.putExtra("schemeId", item.get("schemeId"));
							intent.putExtra("resDate", item.get("resDate"));
							intent.putExtra("resTimeSign", item.get("resTimeSign"));
							intent.setClass(context, NumActivity.class);
							startActivity(intent);
						}
					}
				});

			} else {
				// 不可预约的号源不响应点击
				vh.img.setOnClickListener(null);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView docName;
			TextView date;
			ImageView img;
		}
	}

	@Override
	public void doRetrieve() {
		// Reruns the load; the new adapter replaces the old one, so paging restarts at 15 rows.
		doInit();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.i(TAG, "Scroll>>>first: "+firstVisibleItem+", visible: "+visibleItemCount+", total: "+totalItemCount);
		// For example, first 3 with 10 visible gives lastItem 12.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		Log.i(TAG, "Scroll>>>lastItem:"+lastItem);
		// Drops the footer once every row is shown.
		if (adapter.count >= schemeList.size()) {
			listView.removeFooterView(moreView);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
