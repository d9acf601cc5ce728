/*
 * Searches hospitals by doctor name and lists the matches; tapping a name opens
 * SearchSchemeActivity for that hospital. startSearch reads the search box and starts SearchTask,
 * which calls hospitalService and fills hospitalList. mSearchTaskListener then reports through
 * TaskFeedback and, on success, builds a MyAdapter over the list. A docName extra in the launching
 * Intent fills the box and searches at once. The list is paged: 10 rows show at first, the footer
 * button reveals up to 10 more after a three-second delay, and onScroll drops the footer once
 * every row is shown.
 */
package com.rallerel;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
 * 搜索基本信息的Activity
 * 
 */
public class SearchActivity extends BaseAuthActivity implements AbsListView.OnScrollListener
{
	private static final String TAG = "SearchActivity";

	/**
	 * Replaced by each successful search from the task's background work; null until then.
	 */
	private List<Map<String, String>> hospitalList = null;

	private EditText mSearchEdit = null;
	/**
	 * Set on every startSearch call, even one that starts no task. It is passed as the docName
	 * extra when a hospital row is tapped.
	 */
	private String mDoctorName = null;

	private ListView listView = null;

	private ImageButton mSearchButton = null;
	
	private View moreView;
	private TextView gx;
	private Button gxButton;
	private Handler handler;
	private ProgressBar pg;

	private int lastItem = 0; // 记录上一item
	private MyAdapter adapter = null;
	
	/**
	 * When this launching-Intent extra is not empty, it is copied into the search box and searched
	 * straight away.
	 */
	private String docName = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		mNavbar = new NavBar(4, this);
		moreView = getLayoutInflater().inflate(R.layout.moredata, null);
		pg = (ProgressBar)moreView.findViewById(R.id.pg);
		gx = (TextView)moreView.findViewById(R.id.gx);
		gxButton = (Button)moreView.findViewById(R.id.gx_btn);
		handler = new Handler();

		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchButton = (ImageButton) findViewById(R.id.search);
		listView = (ListView) findViewById(R.id.list);

		Intent intent = getIntent();
		docName = intent.getStringExtra("docName");
		if(!TextUtils.isEmpty(docName)){
			mSearchEdit.setText(docName);
			startSearch();
		}
		
		gxButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				gxButton.setVisibility(View.GONE);
				pg.setVisibility(View.VISIBLE);
				gx.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						
						// With 25 results and count 10: 10 <= 16 and 20 < 25, so count becomes 20
						// and the button returns. On the next press 20 > 16, so count becomes 25.
						// With 18 results, 10 <= 9 fails, so all 18 show at once.
						if(adapter.count <= hospitalList.size()-9){
							//剩余数据较多时，每次再加载10条数据
							if(adapter.count+10 >= hospitalList.size()){
								adapter.count = hospitalList.size();
							}else{
								adapter.count += 10;
								gxButton.setVisibility(View.VISIBLE);
							}
						}else{
							adapter.count = hospitalList.size();
						}
						
						pg.setVisibility(View.GONE);
						gx.setVisibility(View.GONE);
						adapter.notifyDataSetChanged();
						listView.setSelection(lastItem);
						Toast.makeText(SearchActivity.this.getApplicationContext(), "数据已更新", Toast.LENGTH_LONG).show();
					}
				}, 3000);
			}
		});

		mSearchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
	}

	private void startSearch() {
		
		mDoctorName = mSearchEdit.getText().toString();

		TaskParams params = new TaskParams();
		params.put("docName", mDoctorName);

		// While a search is running, another press does nothing. An empty name shows an error
		// instead of starting a task.
		if (mMainTask == null || mMainTask.getStatus() != AsyncTask.Status.RUNNING) {
			if (!TextUtils.isEmpty(mDoctorName)) {
				mMainTask = new SearchTask();
				mMainTask.setListener(mSearchTaskListener);
				mMainTask.execute(params);
			} else {
				TaskFeedback.getInstance(1, this).failed("医生名称不能为空");
			}
		}
	};

	private class SearchTask extends GenericTask
	{

		public SearchTask() {
			// msg is a field inherited from GenericTask; this default stays if the task fails
			// without a server message.
			msg = getString(R.string.search_status_failure);
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			TaskParams param = params[0];

			publishProgress(getString(R.string.search_status_searching_in) + "...");

			try {
				String docName = param.getString("docName");
				JSONObject args = new JSONObject();
				args.put("docName", docName);
				JSONObject retJSON = DataExchangeUtil.getDataByMT2("hospitalService", "QueryHospitalInfoByDoc", args);

				if (!"0".equals(retJSON.getString("code"))) {
					// The server message replaces the default text set in the constructor.
					msg = retJSON.getString("message");
					publishProgress(retJSON.getString("message"));
					return TaskResult.FAILED;
				}
				JSONObject data = retJSON.getJSONObject("data");

				// Assigned only after parsing completes. Any exception, not only a JSON one, ends
				// as a failure with the generic error text and leaves the previous list in place.
				hospitalList = getListViewData(data.getJSONArray("dataList"));

			} catch (Exception e) {
				this.msg = getString(R.string.activity_error);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	};

	/**
	 * Keeps the server's order and copies only name, level and id. A missing key throws and fails
	 * the search.
	 */
	private List<Map<String, String>> getListViewData(JSONArray hospitalArray) throws JSONException {

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		for (int i = 0; i < hospitalArray.length(); i++) {
			JSONObject hospitalJSON = hospitalArray.getJSONObject(i);

			Map<String, String> item = new HashMap<String, String>();
			item.put("hospitalName", hospitalJSON.getString("hospitalName"));
			item.put("hospitalLevel", hospitalJSON.getString("hospitalLevel"));
			item.put("hospitalId", hospitalJSON.getString("hospitalId"));

			list.add(item);
		}
		return list;
	}

	/**
	 * Called after a failed search so the user can edit the name and try again.
	 */
	private void enableSearch() {
		mSearchEdit.setEnabled(true);
		mSearchButton.setEnabled(true);
	}

	private void disableSearch() {
	}

	private GenericTask mMainTask;
	/**
	 * Maps SearchTask's lifecycle onto the screen: onSearchBegin before it runs, then
	 * onSearchSuccess or onSearchFailure with the task's message.
	 */
	private TaskListener mSearchTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			onSearchBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {

			if (result == TaskResult.OK) {
				onSearchSuccess();
			} else {
				onSearchFailure(task.getMsg());
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	private void onSearchBegin() {
		disableSearch();
		TaskFeedback.getInstance(1, this).start(getString(R.string.search_status_searching_in));
	}

	private void onSearchSuccess() {
		// 查询成功，显示输入控件
		findViewById(R.id.search_hospital_input).setVisibility(View.VISIBLE);

		TaskFeedback.getInstance(1, this).success("");
		// A new adapter for each search resets paging to 10 rows.
		adapter = new MyAdapter(getApplicationContext(), hospitalList);
		//有更多数据时，才加载moreView
		// A footer from the last search is removed first, and its button shown again.
		listView.removeFooterView(moreView);
		gxButton.setVisibility(View.VISIBLE);
		// Under 10 results all rows fit with no footer. With exactly 10 the footer is added, then
		// removed by onScroll because count already covers the list.
		if(hospitalList.size()>=10){
			listView.addFooterView(moreView);
		}
		listView.setAdapter(adapter);
		//加载滚动监听
		listView.setOnScrollListener(this);
	}

	private void onSearchFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(reason);
		enableSearch();
	}

	public class MyAdapter extends BaseAdapter
	{
		private Context context;
		private List<Map<String, String>> data;
		/**
		 * Rows shown once the list holds 10 or more. The footer handler raises it in steps, capped
		 * at data.size().
		 */
		private int count = 10;

		public MyAdapter(Context context, List<Map<String, String>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			// For example, 7 results show 7 rows, while 25 results show 10 until more are
			// revealed.
			return data.size()<10 ? data.size():count;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh = null;
			LayoutInflater inflater = LayoutInflater.from(context);
			// Inflates a row only when none can be recycled; reused rows keep their ViewHolder in
			// the tag.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.hospital_list_line, null);
				vh.hospitalName = (TextView) convertView.findViewById(R.id.hospital_list_line_name);
				vh.hospitalLevel = (TextView) convertView.findViewById(R.id.hospital_list_line_level);

				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			final Map<String, String> item = data.get(position);
			vh.hospitalName.setText(item.get("hospitalName"));
			vh.hospitalLevel.setText(item.get("hospitalLevel"));
			// A fresh listener is set on every bind, so a recycled row always opens the hospital
			// it now shows.
			vh.hospitalName.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("docName", mDoctorName);
					intent.putExtra("hospitalId", item.get("hospitalId"));
					intent.putExtra("hospitalName", item.get("hospitalName"));
					intent.setClass(getApplicationContext(), SearchSchemeActivity.class);
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			TextView hospitalName;
			TextView hospitalLevel;
		}

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		Log.i(TAG, "Scroll>>>first: "+firstVisibleItem+", visible: "+visibleItemCount+", total: "+totalItemCount);
		// For example, first 4 with 8 visible gives lastItem 11, which setSelection uses after
		// more rows appear.
		lastItem = firstVisibleItem + visibleItemCount - 1;
		Log.i(TAG, "Scroll>>>lastItem:"+lastItem);
		// Drops the footer once every row is shown.
		if (adapter.count >= hospitalList.size()) {
			listView.removeFooterView(moreView);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
