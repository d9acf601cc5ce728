/*
 * Shows the departments of one hospital, which is named by the launching Intent's hospitalId and
 * hospitalName. onCreate wires the header and the list, then doInit starts an InitTask. The task
 * asks the server on a background thread and fills departList; on the main thread, the listener
 * then binds that list to the ListView or shows the failure message. The header's refresh, through
 * Refreshable, calls doInit again, which does nothing while a load is still running. A tap hands
 * the hospital and the tapped department to SchemeActivity.
 */
package com.rallerel;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

/**
 * 科室列表: a hospital's departments; a tap opens the department's sessions.
 */
public class DepartActivity extends BaseAuthActivity implements Refreshable {
    private static final String TAG = "DepartActivity";
    /**
     * The last load that was started, kept so that doInit can tell whether one is still running.
     */
    private GenericTask mMainTask;
    private String hospitalId = null;
    private String hospitalName = null;

    /**
     * InitTask writes this in the background; the adapter and the click handler read it. Each
     * entry maps departId and deptName. It stays null until the first successful load.
     */
    private List<Map<String, String>> departList = null;
    private ListView listView = null;

    /**
     * Before the load, shows a progress dialog. After it, binds the list on OK or shows the task's
     * msg for any other result.
     */
    private TaskListener mMainTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            TaskFeedback.getInstance(1, DepartActivity.this).start(getString(R.string.activity_init));
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                onInitSuccess();
            } else {
                TaskFeedback.getInstance(1, DepartActivity.this).failed(task.getMsg());
            }
        }

        @Override
        public String getName() {
            return "Depart";
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.depart);

        // Must come after setContentView, because NavBar looks up the header views in the layout
        // that is already set.
        mNavbar = new NavBar(3, this);

        Intent intent = getIntent();
        hospitalId = intent.getStringExtra("hospitalId");
        hospitalName = intent.getStringExtra("hospitalName");

        listView = (ListView) findViewById(R.id.list);
        ((TextView) findViewById(R.id.order_hospital_input)).setText(hospitalName);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list that the adapter was built from, so row i is
                // departList entry i.
                Map<String, String> itemMap = departList.get(position);
                Intent intent = new Intent();
                intent.putExtra("hospitalId", hospitalId);
                intent.putExtra("hospitalName", hospitalName);
                intent.putExtra("departId", itemMap.get("departId"));
                intent.putExtra("deptName", itemMap.get("deptName"));
                intent.setClass(getApplicationContext(), SchemeActivity.class);
                startActivity(intent);
            }
        });

        doInit();
    }

    @Override
    public void doRetrieve() {
        doInit();
    }

    private void doInit() {
        // Stops a second load from starting while one runs, for example on a double tap of
        // refresh. A finished task is replaced by a new one, since an AsyncTask can run only once.
        if ((this.mMainTask != null)
                && (this.mMainTask.getStatus() == AsyncTask.Status.RUNNING))
            return;
        this.mMainTask = new InitTask();
        this.mMainTask.setListener(this.mMainTaskListener);
        // The params array is empty because the task reads hospitalId from the activity instead.
        this.mMainTask.execute(new TaskParams[0]);
    }

    private void onInitSuccess() {
        // Empty text closes the dialog without showing a toast.
        TaskFeedback.getInstance(1, this).success("");
        // Each row shows only deptName, in the name view of the depart_list_line layout.
        listView.setAdapter(new SimpleAdapter(this, departList, R.layout.depart_list_line,
                new String[] { "deptName" }, new int[] { R.id.depart_list_line_name }));
    }

    private class InitTask extends GenericTask {

        public InitTask() {
            // Default failure text. Both failure returns below replace it with a more specific
            // message.
            msg = getString(R.string.main_status_failure);
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                JSONObject paramJSON = new JSONObject();
                paramJSON.put("hospitalId", hospitalId);
                JSONObject retJSON = DataExchangeUtil.getDataByMT2("departService", "QueryDepartList", paramJSON);
                // Any code other than "0" ends the load with the server's message. That includes
                // the "-1" that DataExchangeUtil builds when the request itself fails.
                if (!"0".equals(retJSON.getString("code"))) {
                    msg = retJSON.getString("message");
                    return TaskResult.FAILED;
                }
                // Expects {data:{dataList:[{departId, deptName}, …]}}; a missing key throws
                // JSONException and lands in the catch. An empty dataList still counts as OK and
                // gives an empty screen.
                JSONArray jsArry = retJSON.getJSONObject("data").getJSONArray("dataList");
                List<Map<String, String>> list = new ArrayList<Map<String, String>>();
                for (int i = 0; i < jsArry.length(); i++) {
                    JSONObject departJSON = jsArry.getJSONObject(i);
                    Map<String, String> item = new HashMap<String, String>();
                    item.put("departId", departJSON.getString("departId"));
                    item.put("deptName", departJSON.getString("deptName"));
                    list.add(item);
                }
                // Published only after the whole reply has parsed, so a load that fails midway
                // leaves the earlier list in place.
                departList = list;
            } catch (JSONException e) {
                msg = getString(R.string.activity_error);
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }
    }
}
