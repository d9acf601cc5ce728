/*
 * Lists the hospitals of one area. onCreate reads areaCode and areaName from the launching intent,
 * shows the area heading and starts InitTask. InitTask posts the area code to the hospital query
 * in the background and stores the parsed rows in hospitalList, and the listener then binds
 * MyAdapter and a row click handler. Tapping a row or a hospital name opens DepartActivity with
 * that hospital's id and name, while the fixed [介绍] label calls goHospitalInfo. doRetrieve, from
 * Refreshable, reruns the same load.
 */
package com.rallerel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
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

/**
 * 医院列表
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class HospitalActivity extends BaseAuthActivity implements Refreshable {
    private static final String TAG = "HospitalActivity";
    /**
     * Kept so doInit can skip starting a load while one is RUNNING.
     */
    private GenericTask mMainTask;
    private String areaCode = null;//地区编号
    private String areaName = null;//地区名称

    /**
     * Written by InitTask on its worker thread and read by onInitSuccess and the row click
     * handler; it is null until a load succeeds.
     */
    private List<Map<String, String>> hospitalList = null;
    private ListView listView = null;

    /**
     * Used only by InitTask.
     */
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
                // A non-"0" server code shows the server's message as the reason.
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
        setContentView(R.layout.hospital);

        //添加顶部公共栏
        mNavbar = new NavBar(3, this);

        //获取父Activity传来的查询关键字参数
        Intent intent = getIntent();
        // areaCode goes into the request, and areaName is used only in the heading.
        areaCode = intent.getStringExtra("areaCode");
        areaName = intent.getStringExtra("areaName");

        listView = (ListView) findViewById(R.id.list);
        TextView areaText = (TextView) findViewById(R.id.order_hospital_input);
        areaText.setText(areaName + "地区医院");

        doInit();
    }

    @Override
    public void doRetrieve() {
        doInit();
    }

    private void doInit() {
        // A finished AsyncTask can't be executed again, so each load builds a new InitTask.
        if ((this.mMainTask != null)
                && (this.mMainTask.getStatus() == AsyncTask.Status.RUNNING))
            return;
        this.mMainTask = new InitTask();
        this.mMainTask.setListener(this.mMainTaskListener);
        this.mMainTask.execute(new TaskParams[0]);
    }

    private void onInitBegin() {
        TaskFeedback.getInstance(1, this).start(
                getString(R.string.activity_init));
    }

    /**
     * 初始化成功
     */
    private void onInitSuccess() {

        TaskFeedback.getInstance(1, this).success("");

        // 填充医院信息列表内容
        MyAdapter adapter = new MyAdapter(getApplicationContext(), hospitalList);
        // Each successful load replaces the adapter and the click listener, so a refresh shows the
        // new list.
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //点击查看科室
                Map<String, String> itemMap = hospitalList.get(position);
                // position indexes hospitalList directly, which holds because the list has no
                // header rows and the adapter shows every entry in order.
                Intent intent = new Intent();
                intent.putExtra("hospitalId", itemMap.get("hospitalId"));
                intent.putExtra("hospitalName", itemMap.get("hospitalName"));
                intent.setClass(getApplicationContext(), DepartActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 初始化失败
     */
    private void onInitFailure(String reason) {
        TaskFeedback.getInstance(1, this).failed(reason);
    }

    /**
     * Keeps its own msg, returned by getMsg and starting as the general failure text; the listener
     * shows it when the load fails.
     */
    private class InitTask extends GenericTask {
        private String msg = getString(R.string.main_status_failure);

        @Override
        public String getMsg() {
            return msg;
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                // 调用接口参数
                JSONObject paramJSON = new JSONObject();
                // With a null areaCode, JSONObject.put removes the key, so the request is sent
                // without it.
                paramJSON.put("areaCode", areaCode);
                JSONObject retJSON = DataExchangeUtil.getDataByMT2("hospitalService", "QueryHospitalList", paramJSON);
                if (!"0".equals(retJSON.getString("code"))) {
                    msg = retJSON.getString("message");
                    // The message is also published as progress, which the listener's empty
                    // onProgressUpdate drops.
                    publishProgress(retJSON.getString("message"));
                    return TaskResult.FAILED;
                }

                JSONObject data = retJSON.getJSONObject("data");
                //医院列表
                hospitalList = getListViewData(data.getJSONArray("dataList"));
            } catch (JSONException e) {
                // A missing or malformed field gives a generic error text, and the exception is
                // logged.
                msg = getString(R.string.activity_error);
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }
    }

    //设置适配器 自定义适配器
    public class MyAdapter extends BaseAdapter {

        private Context context;
        private List<Map<String, String>> data;

        public MyAdapter(Context context, List<Map<String, String>> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // data is never null here, because the adapter is built only after getListViewData has
            // returned a list.
            return this.data.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId both return the position; getView takes the row map from data.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder holder;
            // A row is inflated, with its TextViews cached in a ViewHolder tag, only when
            // convertView is null; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.hospital_list_line,
                        null);
                holder.hospitalName = (TextView) convertView
                        .findViewById(R.id.hospital_list_line_name);
                holder.description = (TextView) convertView
                        .findViewById(R.id.hospital_list_line_description);
                holder.hospitalLevel = (TextView) convertView
                        .findViewById(R.id.hospital_list_line_level);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Declared final so the click listeners can capture it. They are set again on every
            // bind, so a recycled row opens its current hospital and not the one it first showed.
            final Map<String, String> item = this.data.get(position);
            holder.hospitalName.setText(item.get("hospitalName"));
            holder.description.setText("[介绍]");
            holder.hospitalLevel.setText(item.get("hospitalLevel"));

            holder.hospitalName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("hospitalId", item.get("hospitalId"));
                    intent.putExtra("hospitalName", item.get("hospitalName"));
                    // context is the application context passed in, while startActivity here is
                    // the enclosing activity's method.
                    intent.setClass(context, DepartActivity.class);
                    startActivity(intent);
                }
            });

            holder.description.setOnClickListener(new View.OnClickListener() {
                // goHospitalInfo is inherited by this activity; it receives the clicked view's
                // context and the row's hospital id.
                @Override
                public void onClick(View v) {
                    //点击查看医院介绍
                    goHospitalInfo(v.getContext(), item.get("hospitalId"));
                }
            });
            return convertView;
        }

        private class ViewHolder {
            TextView hospitalName;
            TextView description;
            TextView hospitalLevel;

        }
    }

    /**
     * 往ListView中添加数据
     */
    private List<Map<String, String>> getListViewData(JSONArray jsArry)
            throws JSONException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // Keeps the server's order and copies only name, level and id; a missing key throws
        // JSONException and the load fails. An empty array gives an empty list and no rows.
        for (int i = 0; i < jsArry.length(); i++) {
            JSONObject hospitalJSON = jsArry.getJSONObject(i);
            Map<String, String> item = new HashMap<String, String>();
            item.put("hospitalName", hospitalJSON.getString("hospitalName"));
            item.put("hospitalLevel", hospitalJSON.getString("hospitalLevel"));
            item.put("hospitalId", hospitalJSON.getString("hospitalId"));
            list.add(item);
        }

        return list;
    }
}
