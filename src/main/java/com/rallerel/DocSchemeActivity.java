/*
 * Shows a doctor's schedule list for one hospital. onCreate reads hospitalId, hospitalName and
 * docName from the launching intent and starts InitTask, which posts them to the scheme service in
 * the background. On success the listener fills the ListView through MyAdapter. The shared field
 * schemeList is written by the background task and read on the UI thread only after it finishes.
 * Tapping the image of a bookable row either opens NumActivity with that scheme's details or
 * offers LoginActivity when no patient name is available, and doRetrieve reruns the same load.
 */
package com.rallerel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DocSchemeActivity extends BaseAuthActivity implements Refreshable {
	
	private static final String TAG = "DocSchemeActivity";

	private String hospitalId = null;
	private String hospitalName = null;
	private String docName = null;
	
	private TextView mDocNameText;
	private List<Map<String, String>> schemeList = null;
	/**
	 * Indexed by each row's "img" value parsed as an int, so "0" to "3" select these four
	 * drawables in order; for example "2" picks the third one.
	 */
	private int[] imgs = {R.drawable.pumch_yy, R.drawable.pumch_ym, R.drawable.pumch_tz, R.drawable.pumch_zt};
	
	private ListView listView = null;
	
	private GenericTask mInitTask;
	/**
	 * Shows progress in feedback slot 1 before the task runs. Afterwards it routes an OK result to
	 * onInitSuccess and any other result to onInitFailure, passing the task's message.
	 */
	private TaskListener mInitTaskListener = new TaskAdapter() {

		@Override
		public void onPreExecute(GenericTask task) {
			TaskFeedback.getInstance(1, DocSchemeActivity.this).start(getString(R.string.activity_init));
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
	
	private class InitTask extends GenericTask {
		/**
		 * Starts as the generic failure text and is replaced by the server's message or the error
		 * text, so the listener reads whichever reason applied through getMsg once the task ends.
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
				paramJSON.put("docName", docName);
				// The response must carry "code", plus "message" on failure or "data.dataList" on
				// success; a missing key raises JSONException and is handled below.
				JSONObject retJSON = DataExchangeUtil.getDataByMT2("schemeService", "QuerySchemeList", paramJSON);
				String code = retJSON.getString("code");
				// Any code other than "0" is a failure; for example, code "1" copies the server's
				// "message" into msg and leaves schemeList unchanged.
				if (!"0".equals(code)) {
					msg = retJSON.getString("message");
					return TaskResult.FAILED;
				}
				JSONObject data = retJSON.getJSONObject("data");
				// Assigned off the UI thread; onInitSuccess reads it only after the task
				// completes, so the adapter sees the finished list.
				schemeList = getListViewData(data.getJSONArray("dataList"));
			} catch (JSONException e) {
				// A missing key or wrong type anywhere in the response ends up here and shows the
				// generic error text instead of a server message.
				msg = getString(R.string.activity_error);
				Log.e(TAG, e.getMessage(), e);
				return TaskResult.FAILED;
			}
			return TaskResult.OK;
		}

		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.doc_scheme);
		mNavbar = new NavBar(3, this);
		
        Intent intent = getIntent();  
        // Extras absent from the intent stay null and are forwarded as-is to the request and to
        // the intents built later.
        hospitalId = intent.getStringExtra("hospitalId");
        hospitalName = intent.getStringExtra("hospitalName");
        docName = intent.getStringExtra("docName");
        
        
        mDocNameText = (TextView)findViewById(R.id.order_scheme_input); 
        mDocNameText.setText(docName);

        listView = (ListView)findViewById(R.id.list);
        
        doInit();
	}

	private void doInit() {
		// A call while a load is still running is ignored, so doRetrieve cannot start overlapping
		// requests. A finished task is replaced with a new one because an AsyncTask instance can
		// execute only once.
		if (mInitTask == null || mInitTask.getStatus() != AsyncTask.Status.RUNNING) {
			mInitTask = new InitTask();
			mInitTask.setListener(mInitTaskListener);
			mInitTask.execute();
		}
	}
	
	private void onInitSuccess() {
		TaskFeedback.getInstance(1, this).success("");
		
		// A fresh adapter is set on each success so the list reflects the newest schemeList.
		listView.setAdapter(new MyAdapter(getApplicationContext(),schemeList));
	}

	private void onInitFailure(String reason) {
		TaskFeedback.getInstance(1, this).failed(reason);
	}
	
	// Builds the list rows in reverse order of the server's array
	private List<Map<String, String>> getListViewData(JSONArray schemeArray) throws JSONException {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// For example, an array [A, B, C] yields rows C, B, A. Every field is read with getString,
		// so one entry lacking any key fails the whole load.
		for (int i = (schemeArray.length()-1); i >= 0; i--) {
			JSONObject schemeJSON = schemeArray.getJSONObject(i);
			Map<String, String> item = new HashMap<String, String>();
			// The server key "docHisId" is stored under "docId".
			item.put("docId", schemeJSON.getString("docHisId"));
			item.put("deptName", schemeJSON.getString("deptName"));
			item.put("schemeId", schemeJSON.getString("schemeId"));
			item.put("date", schemeJSON.getString("date"));
			item.put("img", schemeJSON.getString("img"));
			item.put("resDate", schemeJSON.getString("resDate"));
			item.put("resTimeSign", schemeJSON.getString("resTimeSign"));
			list.add(item);
		}
		return list;
	}

	@Override
	public void doRetrieve() {
		doInit();
	}
	
	public class MyAdapter extends BaseAdapter{

		private List<Map<String, String>> data;
		private Context context;
		
		public MyAdapter(Context context, List<Map<String, String>> data) {
			this.context = context;
			this.data = data;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position rather than the row's map; callers needing data must index the
			// adapter's list themselves.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = LayoutInflater.from(context);  
			final ViewHolder vh;
			// Reuses a recycled row through the ViewHolder kept in its tag, so findViewById runs
			// only when a row is first inflated.
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.doc_scheme_list_line,null);
				vh.deptName = (TextView)convertView.findViewById(R.id.scheme_list_line_deptname);
				vh.date = (TextView)convertView.findViewById(R.id.scheme_list_line_date);
				vh.img = (ImageView)convertView.findViewById(R.id.scheme_list_line_img);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			
			Map<String, String> item = data.get(position);
			vh.deptName.setText(item.get("deptName"));
			vh.date.setText(item.get("date"));
			vh.img.setImageResource(imgs[Integer.parseInt(item.get("img"))]);
			
			// Only schemes with image state 0 can be booked
			if (Integer.parseInt(item.get("img")) == 0) {
				vh.img.setOnClickListener(new View.OnClickListener() {
	        		
    				@Override  
                    public void onClick(View v) { 
    					Intent intent = new Intent();
    					// Stays null when the user object lacks "patientName"; getString throws
    					// rather than returning null, so the catch leaves patientName null and the
    					// login prompt is shown.
    					String patientName=null;
    					try {
    						patientName=BookPlatApplication.user.getString("patientName");
    					} catch (JSONException e) {
    						e.printStackTrace();
    					}
    					if (patientName==null) {
    						  AlertDialog.Builder dialog = new AlertDialog.Builder(DocSchemeActivity.this);
  					        dialog.setTitle(DocSchemeActivity.this.getString(R.string.dlg_title_tip))
  					        .setMessage("您尚未登录，是否进行登录预约？")
  					        .setPositiveButton(DocSchemeActivity.this.getString(R.string.btn_confirm), 
  					        	new DialogInterface.OnClickListener() {
  					        	@Override
  					        	public void onClick(DialogInterface dialog, int which) {
  					        		Intent intent = new Intent();
  					        		intent.putExtra("hospitalId",hospitalId);
  					        		intent.putExtra("hospitalName",hospitalName);
  					        		intent.putExtra("docName",docName);
  					        		intent.putExtra("flag", "3");
  					        		intent.setClass(context, LoginActivity.class);
  					        		startActivity(intent);
  					            	
  					        }})
  					        .setNegativeButton(DocSchemeActivity.this.getString(R.string.btn_cancel),
  					        	new DialogInterface.OnClickListener() {
  					        	@Override
  					        	public void onClick(DialogInterface dialog, int which) {
  					        		dialog.cancel();
  					        }})
  					        .create().show();
    					} else {
    						// Reads the row again at click time through the captured position,
    						// shadowing the outer item.
    						Map<String, String> item = data.get(position);
        					intent.putExtra("hospitalId",hospitalId);
        		    		intent.putExtra("hospitalName",hospitalName);
        		    		intent.putExtra("deptName",item.get("deptName"));
        		    		intent.putExtra("docName",docName);
        		    		intent.putExtra("schemeId",item.get("schemeId"));
        		    		intent.putExtra("resDate",item.get("resDate"));
        		    		intent.putExtra("resTimeSign",item.get("resTimeSign"));
        					intent.setClass(context, NumActivity.class);
        					startActivity(intent);
    					}
    				}
    				
    			});
			} else {
				// Recycled rows may still hold a listener from an earlier bookable scheme, so it
				// is cleared here; otherwise a non-bookable row could open booking.
				vh.img.setOnClickListener(null);
			}
			return convertView;
		}
		
		private class ViewHolder {
			TextView deptName;
			TextView date;
			ImageView img;
		}
	}
	

}
