/*
 * Loads one order by id, shows its details and lets the user cancel it while that is still
 * allowed. onCreate reads the order id, hospital id and state from the intent, binds the views and
 * the cancel confirmation, and then starts InitTask. InitTask stores the queried order JSON in
 * order; onInitSuccess renders it, and CancelTask later reads the take code from it. After any
 * cancel attempt, a dialog reports the result, and its confirm button opens OrderListActivity and
 * closes this screen.
 */
package com.rallerel;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskListener;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.ui.base.Refreshable;
import com.rallerel.ui.module.NavBar;
import com.rallerel.utils.DataExchangeUtil;
import com.rallerel.utils.DateUtil;
import com.rallerel.utils.Utils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单详情页面
 */
public class OrderActivity extends BaseAuthActivity implements Refreshable {

	private String TAG = "OrderActivity";

	private TextView mHospitalText;
	private TextView mDepartText;
	private TextView mDoctorText;
	private TextView mDateText;
	private TextView mNumText;
	private TextView mStateText;
	private Button mCancelButton;
	private TextView mPassText;

	/**
	 * The order id passed as "orderId"; it is the query key and is sent again as platOrderId when
	 * cancelling.
	 */
	private String platOrderId = null;
	private String hospitalId = null;
	/**
	 * Index into order_state for the status label; it comes from the intent (-1 when absent), not
	 * from the queried order.
	 */
	private int orderState = 0;
	/**
	 * Set by InitTask; null until the query succeeds.
	 */
	private JSONObject order = null;

	private String[] time_sign = null;
	private String[] order_state = null;
	
	/**
	 * Shown in place of the doctor when the order's docName is empty.
	 */
	private String defaultDeptDocName = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.order);

		mNavbar = new NavBar(1, this);
		
		try {
			// The header shows the patient name from the user JSON; a missing field is only
			// logged.
			mNavbar.setHeaderTitle(BookPlatApplication.user.getString("patientName"));
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
		
		Intent intent = getIntent();
		platOrderId = intent.getStringExtra("orderId");
		hospitalId = intent.getStringExtra("hospitalId");
		orderState = intent.getIntExtra("orderState", -1);

		Resources res = getResources();
		time_sign = res.getStringArray(R.array.time_sign);
		order_state = res.getStringArray(R.array.order_state);

		defaultDeptDocName = getString(R.string.empty_doctor_name);
		
		mHospitalText = (TextView) findViewById(R.id.order_hospital);
		mDepartText = (TextView) findViewById(R.id.order_depart);
		mDoctorText = (TextView) findViewById(R.id.order_doctor);
		mDateText = (TextView) findViewById(R.id.order_date);
		mNumText = (TextView) findViewById(R.id.order_num);
		mStateText = (TextView) findViewById(R.id.order_state);
		mPassText = (TextView) findViewById(R.id.order_pass);
		
		// 取消预约Button
		mCancelButton = (Button) findViewById(R.id.cancel_btn);
		// Cancelling goes through a confirmation dialog, and only its positive button calls
		// doCancelOrder.
		mCancelButton.setOnClickListener(new View.OnClickListener()
        { 
			@Override
            public void onClick(View v)
            {
				AlertDialog.Builder dialog = new AlertDialog.Builder(OrderActivity.this);
				dialog.setTitle(getString(R.string.dlg_title_tip))
					.setMessage(getString(R.string.cancel_order_confirm))
					.setPositiveButton(getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								   doCancelOrder();
								}
						
							})
					.setNegativeButton(getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
							   public void onClick(DialogInterface dialog, int which) {
								    dialog.cancel();
								}
						
							})
					.create()
					.show();
            }
        });

		// Runs after every view is bound, because onInitSuccess writes into them.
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
		// A new InitTask starts only when none is running; a finished task is replaced because an
		// AsyncTask can execute only once.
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

		try {
			// Nothing is rendered while order is null.
			if(order!=null) {
				String orderDate = this.order.getString("orderDate");
				// Any missing key here throws JSONException, which skips the rest of the rendering
				// and is only logged below.
				String docName = Utils.isEmpty(this.order.getString("docName"))?this.defaultDeptDocName : this.order.getString("docName");
				
				mHospitalText.setText(this.order.getString("hospitalName"));
				mDepartText.setText(this.order.getString("deptName"));
				mDoctorText.setText(docName);
				// orderTimeSign is read as an int and used directly as an index into time_sign.
				mDateText.setText(Utils.getCnDateStr(orderDate) + " " + 
						time_sign[this.order.getInt("orderTimeSign")]);
				
				mNumText.setText(this.order.getString("orderNumber"));
				mStateText.setText(order_state[this.orderState]);
				mPassText.setText(this.order.getString("takeCode"));
				Log.i(TAG, "orderState["+this.orderState+"]");
				// 当天早上七点前，可取消预约
				Date dExpiredDate = DateUtil.getDate(orderDate + "070000", "yyyyMMddHHmmss", null);
				// The button is made visible only for state 0 with a parsable deadline that is
				// still in the future; otherwise its layout visibility is left unchanged.
				if(0==this.orderState && dExpiredDate!=null && dExpiredDate.after(new Date()))
					mCancelButton.setVisibility(View.VISIBLE);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.getMessage(), e);
		}
	}

	private void onInitFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(
				reason);
	}

	private class InitTask extends GenericTask {

		/**
		 * Default failure text; a non-"0" response code replaces it with the server message.
		 */
		private String msg = getString(R.string.main_status_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("orderId", platOrderId);
				// 查询订单
				JSONObject retJSON = DataExchangeUtil.getDataByPC2("orderService",
						"QueryOrder", paramJSON);

				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					publishProgress(retJSON.getString("message"));
					return TaskResult.FAILED;
				}

				JSONObject data = retJSON.getJSONObject("data");
				// Assigned off the UI thread; onInitSuccess reads it only after the listener
				// receives OK.
				order = data.getJSONObject("order");
				
			} catch (JSONException e) {
				e.printStackTrace();
				publishProgress(msg);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
	
	private GenericTask mCancelTask;
	private TaskListener mCancelTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			TaskFeedback.getInstance(1, OrderActivity.this).start(getString(R.string.cancel_order_ing));
		}

		@Override
		public void onProgressUpdate(GenericTask task, Object param) {
		}

		@Override
		public void onPostExecute(GenericTask task, TaskResult result) {
			// The progress feedback ends before the result dialog, whichever way the task
			// finished.
			TaskFeedback.getInstance(1, OrderActivity.this).cancel();
			String msg = null;
			if (result == TaskResult.OK) {
				msg = getString(R.string.cancel_order_success);
			} else {
				msg = task.getMsg();
			}
			
			// Success and failure share this dialog, and confirming it always returns to the order
			// list and finishes this activity.
			new AlertDialog.Builder(OrderActivity.this).setTitle("提示")
							.setMessage(msg)
							.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												Intent intent = new Intent();
												intent.setClass(getApplicationContext(), OrderListActivity.class);
										        startActivity(intent);
										        OrderActivity.this.finish();
											}
		
							}).create().show();
						

		}

		@Override
		public String getName() {
			return "CancelOrder";
		}
	};
	
	private void doCancelOrder() {
		// A second confirm while a cancellation is running starts no new task.
		if (mCancelTask == null || mCancelTask.getStatus() != AsyncTask.Status.RUNNING) {
			mCancelTask = new CancelTask();
			mCancelTask.setListener(mCancelTaskListener);
			mCancelTask.execute();
		}
	}
	
	private class CancelTask extends GenericTask {

		private String msg = getString(R.string.cancel_order_failure);

		public String getMsg() {
			return msg;
		}

		@Override
		protected TaskResult _doInBackground(TaskParams... params) {
			try {
				JSONObject paramJSON = new JSONObject();
				paramJSON.put("platOrderId", platOrderId);
				// The take code comes from the order loaded by InitTask, so cancelling depends on
				// a successful load; the button is shown only after one.
				paramJSON.put("takeCode", order.getString("takeCode"));
				paramJSON.put("hospitalId", hospitalId);
				
				// 取消预约
				JSONObject retJSON = DataExchangeUtil.getDataByPC2("orderService",
						"CancelOrder", paramJSON);

				// A non-"0" code replaces msg with the server message, while JSON errors keep the
				// default text and are logged.
				if (!"0".equals(retJSON.getString("code"))) {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				Log.e(TAG, e.getMessage(), e);
				publishProgress(msg);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}
	}
	
	
	@Override
	public void doRetrieve() {
		// A refresh reloads the order through the same running-task guard.
		doInit();
	}

}
