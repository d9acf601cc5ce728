/*
 * Loads the signed-in patient's bookings from the order service on a background task and shows
 * them as a list, where tapping a row opens that order's details. onCreate wires the row click and
 * calls doInit, which empties orderList, detaches the adapter and starts MainTask. MainTask fills
 * orderList off the UI thread, and the listener reports start, success or failure through
 * TaskFeedback. Only on success is a new adapter bound to the filled list. doRetrieve, from
 * Refreshable, repeats the whole load.
 */
package com.rallerel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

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
 * @description Manage MainTask lifecycle and build the order list based on
 *              the data returned by the order service.
 */
public class OrderListActivity extends BaseAuthActivity implements Refreshable {

	/**
	 * Shared between MainTask, which appends one map per order, and the adapter and click handler,
	 * which read it by position; row positions match list indexes because the adapter is built
	 * straight from this list.
	 */
	private List<Map<String, String>> orderList = new ArrayList<Map<String, String>>();
	private ListView listView = null;
	private String defaultDeptDocName = null;
	private GenericTask mMainTask;
	private TaskListener mMainTaskListener = new TaskAdapter() {
		@Override
		public void onPreExecute(GenericTask task) {
			onInitBegin();
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {

		}

		@Override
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

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.orderlist);

		mNavbar = new NavBar(3, this);
		// Row text shown in place of a doctor name when an order has none; loaded here so MainTask
		// can use it from its background thread.
		defaultDeptDocName = getString(R.string.empty_doctor_name);
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The map's keys are the ones MainTask writes; orderState is stored as text and
				// turned back into an int for OrderActivity.
				Map<String, String> itemMap = orderList.get(position);
				Intent intent = new Intent();
				intent.putExtra("orderId", itemMap.get("orderId"));
				intent.putExtra("orderState", Integer.parseInt(itemMap.get("orderState")));
				intent.putExtra("hospitalId", itemMap.get("hospitalId"));
				intent.setClass(getApplicationContext(), OrderActivity.class);
				startActivity(intent);
			}
		});

		doInit();
	}

	private void doInit() {
		// Only one load runs at a time. A call made while a load is running changes nothing.
		if (mMainTask == null || mMainTask.getStatus() != AsyncTask.Status.RUNNING) {
			// The list is cleared and the adapter removed together, so the view shows nothing
			// stale while MainTask refills the same list; a new adapter is bound only in
			// onInitSuccess.
			orderList.clear();
			listView.setAdapter(null);
			mMainTask = new MainTask();
			mMainTask.setListener(mMainTaskListener);
			mMainTask.execute();
		}
	}

	private void onInitBegin() {
		TaskFeedback.getInstance(1, this).start(getString(R.string.activity_init));
	}

	private void onInitSuccess() {
		TaskFeedback.getInstance(1, this).success("");
		// Each key in the from array fills the view id at the same index, so docName goes to the
		// doctor field and hospitalName to the hospital field.
		SimpleAdapter adapter = new SimpleAdapter(this, orderList, R.layout.order_list_line, new String[] { "docName", "deptName", "orderDate", "hospitalName" }, new int[] { R.id.order_list_line_doctor, R.id.order_list_line_depart, R.id.order_list_line_date, R.id.order_list_line_hospital });
		listView.setAdapter(adapter);
	}

	private void onInitFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(reason);
	}

	public void doRetrieve() {
		doInit();
	}

	/**
	 * Initialize : get my bookings list.
	 */
	private class MainTask extends GenericTask {
		/**
		 * Default failure text passed to onInitFailure. A server-side failure replaces it with its
		 * message.
		 */
		private String msg = getString(R.string.main_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("user", BookPlatApplication.user.getString("patientCard"));
				// The request carries only the patient card read from the user object that
				// registration or login stored in BookPlatApplication.user.
				JSONObject retJSON = DataExchangeUtil.getDataByMT2("orderService", "QueryOrderList", paramJSON);
				// A code of "0" means success; any other code puts the server message into msg,
				// which the listener passes to onInitFailure.
				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					publishProgress(retJSON.getString("message"));
					return TaskResult.FAILED;
				}
				
				JSONArray orderArray = retJSON.getJSONObject("data").getJSONArray("datalist");
				for (int i = 0; i < orderArray.length(); i++) {
					JSONObject order = orderArray.getJSONObject(i);
					// A JSON null is read as a missing name, so it also falls back to
					// defaultDeptDocName.
					String docName = order.isNull("docName") ? null : order.getString("docName");
					Map<String, String> item = new HashMap<String, String>();
					item.put("hospitalId", order.getString("hospitalId"));
					item.put("orderId", order.getString("orderId"));
					item.put("docName", Utils.isEmpty(docName) ? defaultDeptDocName : docName);
					item.put("deptName", order.getString("deptName"));
					String orderDate = order.getString("orderDate");
					// Splits the compact date into year, month and day with dots, so an
					// eight-character value abcdefgh becomes abcd.ef.gh.
					orderDate = orderDate.substring(0, 4) + "." + orderDate.substring(4, 6) + "." + orderDate.substring(6, 8);
					item.put("orderDate", orderDate);
					item.put("orderState", order.getString("orderState"));
					item.put("hospitalName", order.getString("hospitalName"));
					orderList.add(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// On a parse failure msg keeps its default failure text, which the listener shows.
				publishProgress(msg);
				return TaskResult.FAILED;
			}

			return TaskResult.OK;
		}
	}

}
