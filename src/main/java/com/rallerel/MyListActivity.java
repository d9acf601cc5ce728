/*
 * Lists the signed-in user's appointment orders and opens OrderActivity for the row the user taps.
 * doInit clears the list and runs a MainTask, which queries the remote QueryOrderList service in
 * the background and fills orderList with one string map per order. On success the listener binds
 * orderList to the ListView through a SimpleAdapter; on failure it shows the reason. doRetrieve,
 * from Refreshable, reloads by calling doInit again.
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
 * 已预约订单列表
 *
 */
public class MyListActivity extends BaseAuthActivity implements Refreshable {
   
  
  private GenericTask mMainTask;
  /**
   * Filled by MainTask in the background and read by the adapter and the click handler, so list
   * positions match orderList indices.
   */
  private List<Map<String, String>> orderList = new ArrayList<Map<String, String>>();
  private ListView listView = null;
  /**
   * Fallback text shown for orders whose docName is null or empty.
   */
  private String defaultDeptDocName = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mylistview);
    // 命令条
    mNavbar = new NavBar(3, this);
    defaultDeptDocName = getString(R.string.empty_doctor_name);
    listView = (ListView) this.findViewById(R.id.list);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Map<String, String> itemMap = orderList.get(position);
        Intent intent = new Intent();
        intent.putExtra("orderId", itemMap.get("orderId"));
        // orderState is kept as a string in the map and parsed here; a non-numeric value throws
        // NumberFormatException.
        intent.putExtra("orderState", Integer.parseInt(itemMap.get("orderState")));
        intent.putExtra("hospitalId", itemMap.get("hospitalId"));
        intent.setClass(getApplicationContext(), OrderActivity.class);
        startActivity(intent);
      }
    });
    doInit();
  }
  
  private void doInit(){
    // A reload while a task runs is ignored. Otherwise the list is cleared and the adapter
    // detached first, so old rows are not mixed with the new task's entries.
    if(mMainTask == null || mMainTask.getStatus() != AsyncTask.Status.RUNNING) {
      orderList.clear();
      listView.setAdapter(null);
      mMainTask = new MainTask();
      mMainTask.setListener(mMainTaskListener);
      // An empty params array is passed because MainTask reads no parameters.
      mMainTask.execute(new TaskParams[0]);
    }
  }
  
  private void onInitBegin(){
    TaskFeedback.getInstance(1, MyListActivity.this).start(getString(R.string.activity_init));
  }
  private void onInitSuccess(){
       TaskFeedback.getInstance(1, MyListActivity.this).success("");

      // Each map key in the String array fills the view id at the same index in the int array.
      SimpleAdapter adapter = new SimpleAdapter(
          this,
          orderList,
          R.layout.order_list_line,
          new String[]{"docName", "deptName", "orderDate", "hospitalName"},
          new int[]{R.id.order_list_line_doctor, R.id.order_list_line_depart, R.id.order_list_line_date, R.id.order_list_line_hospital}
      );
      listView.setAdapter(adapter);
  }
  private void onInitFailure(String reason){
    TaskFeedback.getInstance(1, MyListActivity.this).failed(reason);
  }
  
  private class MainTask extends GenericTask {
    /**
     * This task keeps its own msg and overrides getMsg, so onInitFailure receives the value held
     * here.
     */
    private String msg = getString(R.string.main_status_failure);

    @Override
    public String getMsg() {
      return msg;
    }
    @Override
    protected TaskResult _doInBackground(TaskParams... params) {
        try {
            JSONObject retJSON = DataExchangeUtil.getDataByPC2("orderService", "QueryOrderList", null);
            if(!"0".equals(retJSON.getString("code"))){
              msg = retJSON.getString("message");
              // The published message is dropped by the listener's empty onProgressUpdate; the
              // user sees msg only through onInitFailure.
              publishProgress(retJSON.getString("message"));
              return TaskResult.FAILED;
            }
            JSONArray orderArray = retJSON.getJSONObject("data").getJSONArray("datalist");
            for(int i = 0; i < orderArray.length(); i ++){
              JSONObject order = orderArray.getJSONObject(i);
              String docName = order.isNull("docName") ? null : order.getString("docName");
              Map<String, String> item = new HashMap<String, String>();
              item.put("hospitalId", order.getString("hospitalId"));
              item.put("orderId", order.getString("orderId"));
              item.put("docName", Utils.isEmpty(docName)?defaultDeptDocName:docName);
              item.put("deptName", order.getString("deptName"));
              String orderDate = order.getString("orderDate");
              // Expects at least eight characters; for example "12345678" becomes "1234.56.78". A
              // shorter string throws StringIndexOutOfBoundsException, which the JSONException
              // handler does not catch.
              orderDate = orderDate.substring(0, 4)+"."+orderDate.substring(4, 6)+"."+orderDate.substring(6, 8);
              item.put("orderDate", orderDate);
              item.put("orderState", order.getString("orderState"));
              item.put("hospitalName", order.getString("hospitalName"));
              orderList.add(item);
            }
        } catch (JSONException e) {
          e.printStackTrace();
          // Rows already added before the error stay in orderList, but the adapter is only
          // attached on success.
          publishProgress(msg);
          return TaskResult.FAILED;
        }
        return TaskResult.OK;
    }
  }
  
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
  public void doRetrieve() {
    doInit();
  }
  
}
