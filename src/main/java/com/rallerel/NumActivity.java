/*
 * Shows the numbered appointment slots for one schedule, date and period, and books the slot the
 * user picks. onCreate reads the schedule, date and hospital details from the intent, then
 * InitTask queries the slot list in the background. When that query succeeds, its listener fills
 * the grid. Tapping a cell stores that slot's id, time and number in fields and asks for
 * confirmation; OrderTask then submits the booking from those fields. On success, a summary dialog
 * shows the stored order id and take code and opens OrderActivity for the new order.
 */
package com.rallerel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 序号页面
 */
public class NumActivity extends BaseAuthActivity implements Refreshable {

	/**
	 * Identity and schedule values read from the intent; they are the request parameters for both
	 * the slot query and the booking.
	 */
	private String hospitalId = null;
	private String hospitalName = null;
	private String deptName = null;
	private String docName = null;
	private String schemeId = null;
	private String resDate = null;
	/**
	 * resTime, numResourceId and orderNumber stay null until a grid cell is tapped, and OrderTask
	 * sends whatever the last tap stored.
	 */
	private String resTime = null;
	private String resTimeSign = null;
	private String numResourceId = null;
	private String orderNumber = null;
	/**
	 * Filled by OrderTask from the booking response and read by onOrderSuccess and its confirm
	 * handler.
	 */
	private String orderId = null;
	private String takeCode = null;
	/**
	 * One map per slot built by getListViewData; it is assigned in the background task and indexed
	 * by grid position in the click handler.
	 */
	private List<Map<String, String>> numList = null;

	/**
	 * Labels for the period codes, indexed by resTimeSign parsed as an integer.
	 */
	private String[] time_sign = null;
	
	private GridView gridView = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.num);

		mNavbar = new NavBar(3, this);

		Resources res = getResources();
		time_sign = res.getStringArray(R.array.time_sign);

		Intent intent = getIntent();
		hospitalId = intent.getStringExtra("hospitalId");
		hospitalName = intent.getStringExtra("hospitalName");
		deptName = intent.getStringExtra("deptName");
		docName = intent.getStringExtra("docName");
		schemeId = intent.getStringExtra("schemeId");
		resDate = intent.getStringExtra("resDate");
		// resTimeSign selects the period; onOrderSuccess treats "0" as morning and any other value
		// as afternoon.
		resTimeSign = intent.getStringExtra("resTimeSign");

		gridView = (GridView) findViewById(R.id.gridview);
		// The query starts only after gridView is bound, because onInitSuccess sets the adapter on
		// it.
		doInit();
	}

	private GenericTask mInitTask;
	private TaskListener mInitTaskListener = new TaskAdapter() {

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
				String msg = task.getMsg();
				onInitFailure(msg);
			}
		}

		@Override
		public String getName() {
			return "Login";
		}
	};

	private void doInit() {
		// A new InitTask starts only when none is running, so repeated refreshes do not send
		// parallel queries. A finished task is replaced because an AsyncTask can execute only
		// once.
		if (mInitTask == null
				|| mInitTask.getStatus() != AsyncTask.Status.RUNNING) {
			mInitTask = new InitTask();
			mInitTask.setListener(mInitTaskListener);
			mInitTask.execute();
		}
	}

	private void onInitBegin() {
		TaskFeedback.getInstance(1, this).start(
				getString(R.string.activity_init));
	}

	private void onInitSuccess() {
		TaskFeedback.getInstance(1, this).success(
				"");

		// 加载GridView
		SimpleAdapter adapter = new SimpleAdapter(this, numList,
				R.layout.num_list_line,
				new String[] { "text" },
				new int[] { R.id.num_list_line_seq });
		// Each cell shows the map's "text" value in the num_list_line_seq view.
		gridView.setAdapter(adapter);
		
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// position indexes numList directly, which holds because the adapter was built
				// from this same list.
				Map<String, String> item = numList.get(position);
				numResourceId = item.get("numId");
				resTime = item.get("resTime");
				orderNumber = item.get("resNumber");
				// resTime is an HHmm string, so "0930" appears as "09:30" next to the slot number
				// in the confirmation text.
				String tips = MessageFormat.format(getString(R.string.order_status_tips), orderNumber, resTime.substring(0,2) + ":" 
				     + resTime.substring(2,4));
				AlertDialog.Builder dialog = new AlertDialog.Builder(NumActivity.this);
				dialog.setTitle(getString(R.string.dlg_title_tip))
					.setMessage(tips)
					.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
							   // Confirming books the slot whose values the tap just stored in the
							   // fields.
							   public void onClick(DialogInterface dialog, int which) {
								   // 执行预约
									doOrder();
								}
						
							})
					.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   	// 取消预约
								    dialog.cancel();
								}
						
							})
					.create()
					.show();
			}			
		});
	}

	private void onInitFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(
				reason);
	}

	private class InitTask extends GenericTask {

		/**
		 * Default failure text; it is replaced by the server message when the response code is not
		 * "0".
		 */
		private String msg = getString(R.string.activity_init_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("schemeId", schemeId);
				paramJSON.put("resDate", resDate);
				paramJSON.put("resTimeSign", resTimeSign);
				
				// 查询放号资源列表
				JSONObject retJSON = DataExchangeUtil.getDataByPC2("numResourceService",
						"QueryNumResourceList", paramJSON);

				// Any code other than "0" counts as failure; the server message is kept for the
				// listener's getMsg and also published as progress.
				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					publishProgress(retJSON.getString("message"));
					return TaskResult.FAILED;
				}

				JSONObject data = retJSON.getJSONObject("data");
				JSONArray numArray = data.getJSONArray("dataList");
				// numList is written here off the UI thread and read only after the listener
				// reports OK.
				numList = getListViewData(numArray);
			} catch (JSONException e) {
				// A missing or mistyped field fails the whole load and keeps the current msg text.
				e.printStackTrace();
				publishProgress(msg);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
	
	// GridView显示"序号"及时间
	private List<Map<String, String>> getListViewData(JSONArray numArray)
				throws JSONException {
		// An empty dataList yields an empty list and therefore an empty grid.
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (int i = 0; i < numArray.length(); i++) {
			JSONObject numJSON = numArray.getJSONObject(i);
			Map<String, String> item = new HashMap<String, String>();
			String numId = numJSON.getString("numId");
			String resTime = numJSON.getString("resTime");
			String resNumber = numJSON.getString("resNumber");
			item.put("numId", numId);
			item.put("resNumber", resNumber);
			item.put("resTime", numJSON.getString("resTime"));
			// The label joins the number with resTime as HH:mm; for example, resNumber "5" and
			// resTime "0930" give "序号5(09:30)". The substring calls need at least four characters.
			item.put("text", "序号" + resNumber + "(" + resTime.substring(0,2) + ":" + resTime.substring(2,4) + ")");
			list.add(item);
		}

		return list;
	}

	private GenericTask mOrderTask;
	private TaskListener mOrderListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			// Cleared before each attempt so that a failed booking leaves no order id from an
			// earlier one.
			orderId = null;
			TaskFeedback.getInstance(1, 
					NumActivity.this).start(getString(R.string.order_status_ordering));
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
				
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			if (result == TaskResult.OK) {
				onOrderSuccess();
			} else {
				String msg = task.getMsg();
				TaskFeedback.getInstance(1, 
						NumActivity.this).failed(msg);
			}
		}

		@Override
		public String getName() {
			return "Order";
		}
	};
	
	private void doOrder() {
		// Same guard as doInit: a second confirm while a booking is still running is ignored.
		if (mOrderTask == null || mOrderTask.getStatus() != AsyncTask.Status.RUNNING) {
			mOrderTask = new OrderTask();
			mOrderTask.setListener(mOrderListener);
			mOrderTask.execute();
		}
	}
	
	private class OrderTask extends GenericTask {

		/**
		 * Used for failures, including JSON parse errors; a non-"0" code replaces it with the
		 * server message.
		 */
		private String msg = getString(R.string.order_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("numResourceId", numResourceId);
				paramJSON.put("resDate", resDate);
				// Sends the HHmm time and number chosen in the grid together with the schedule
				// values from the intent.
				paramJSON.put("orderTime", resTime);
				paramJSON.put("hospitalId", hospitalId);
				paramJSON.put("orderTimeSign", resTimeSign);
				paramJSON.put("orderNumber", orderNumber);
				paramJSON.put("schemeId", schemeId);

				JSONObject retJSON = DataExchangeUtil.getDataByPC2("orderService",
						"RegisterOrder", paramJSON);

				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}
				JSONObject data = retJSON.getJSONObject("data");
				// Both values are stored for onOrderSuccess; a response without either of them
				// raises JSONException and the booking is reported as failed.
				orderId = data.getString("orderId");
				takeCode = data.getString("takeCode");
			} catch (JSONException e) {
				e.printStackTrace();
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
	
	private void onOrderSuccess() {
		TaskFeedback.getInstance(1, 
				NumActivity.this).success("预约成功");
		String mResTime = null;
		// Builds the take-time value. For morning ("0"), "0930" gives "09:30", while any value
		// above 1000, such as "1030", gives "10". For other periods, "1430" gives "14:30" and
		// anything above 1500 gives "3". resTime must parse as an integer.
		if("0".equals(this.resTimeSign)) {
			// 上午
			if(Integer.parseInt(this.resTime)>1000) {
				mResTime = "10";
			} else {
				mResTime = this.resTime.substring(0,2) + ":"
				      + this.resTime.substring(2,4);
			}
		} else {
			// 下午
			if(Integer.parseInt(this.resTime)>1500) {
				mResTime = "3";
			} else {
				mResTime = this.resTime.substring(0,2) + ":"
				      + this.resTime.substring(2,4);
			}
		}
		// takeTime
		mResTime = MessageFormat.format(getString(R.string.order_take_time), mResTime);
		// A null or blank doctor name is replaced by the resource text before the summary is
		// formatted.
		if (docName==null || docName.trim().length()==0) {
			docName = getString(R.string.empty_doctor_name);
		}
		
		// resTimeSign must be a numeric string within the bounds of time_sign.
		String mTimeSign = time_sign[Integer.parseInt(this.resTimeSign)];
		
		// The formatted summary is passed through Html.fromHtml, so the template may contain
		// markup.
		String msg = MessageFormat.format(getString(R.string.order_status_success), 
				hospitalName, deptName, docName, 
				Utils.getCnDateStr(this.resDate), 
				mTimeSign, this.orderNumber, this.takeCode, mResTime);
				
		AlertDialog.Builder dialog = new AlertDialog.Builder(NumActivity.this);
		dialog.setTitle(getString(R.string.dlg_title_tip))
			.setMessage(Html.fromHtml(msg))
			.setPositiveButton(getString(R.string.btn_confirm), 
					new DialogInterface.OnClickListener() {
				   public void onClick(DialogInterface dialog, int which) {
					   // 显示订单详情
					   Intent intent=new Intent();
			    	   intent.putExtra("orderId", orderId);
			    	   // orderState 0 is passed on; OrderActivity shows its cancel button only for
			    	   // state 0.
			    	   intent.putExtra("orderState", 0);
			    	   intent.putExtra("hospitalId", hospitalId);
			    	   intent.setClass(getApplicationContext(), OrderActivity.class);
					   startActivity(intent);
					   // Finishing this activity means back navigation does not return to the slot
					   // grid after a booking.
					   NumActivity.this.finish();
				   }
			
				})
			.create()
			.show();
	}
	
	
	@Override
	public void doRetrieve() {
		// A refresh reruns the slot query through the same running-task guard.
		doInit();
	}

}
