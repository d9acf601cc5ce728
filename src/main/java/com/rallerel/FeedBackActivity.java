/*
 * Shows a feedback screen with a text box and send button above a list of earlier feedback from
 * the server. On create, InitTask fetches the list in the background. On success its listener
 * builds MyAdapter over the masked entries from getListViewData. The list starts with five rows,
 * and a footer button reveals up to five more per tap after a two-second wait. Sending runs
 * FeedBackTask: its listener locks the input, then on success restarts this activity so the list
 * is fetched again, or on failure shows the reason and unlocks the input.
 */
package com.rallerel;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
@TargetApi(Build.VERSION_CODES.ECLAIR)
public class FeedBackActivity extends BaseAuthActivity {
    private static final String TAG = "FeedBackActivity";
    private EditText mFeedBackEdit = null; //意见输入框
    /**
     * Written by InitTask on its worker thread and read on the main thread by onInitSuccess and
     * the load-more step; it stays null until a load succeeds.
     */
    private List<Map<String, String>> feedBackList = null;//意见数据集合
    private ListView listView = null;//ListView
    /**
     * Created only in onInitSuccess; the load-more runnable changes its count field directly.
     */
    private MyAdapter adapter = null;

    private Button sendButton;

    /**
     * Kept so saveFeedBack can refuse to start a second submission while one is still RUNNING.
     */
    private GenericTask mFeedBackTask;
    private GenericTask mInitTask;
    /**
     * onPreExecute locks the input, and onPostExecute chooses success or failure by TaskResult and
     * passes along the task's message. onProgressUpdate is empty, so text that FeedBackTask
     * publishes is not shown.
     */
    private TaskListener mFeedBackTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            onFeedBackBegin();
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                onFeedbackSuccess(task.getMsg());
            } else {
                onFeedBackFailure(task.getMsg());
            }
        }

        @Override
        public String getName() {
            return "FeedBack";
        }
    };
    /**
     * Drives the load indicator through TaskFeedback. Only an OK result reaches onInitSuccess; on
     * failure the list stays unbound.
     */
    private TaskListener mInitTaskListener = new TaskAdapter() {
        @Override
        public void onPreExecute(GenericTask task) {
            TaskFeedback.getInstance(1, FeedBackActivity.this).start(
                    getString(R.string.activity_init));
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                TaskFeedback.getInstance(1, FeedBackActivity.this).success();
                onInitSuccess();
            } else {
                TaskFeedback.getInstance(1, FeedBackActivity.this).failed(task.getMsg());
            }
        }

        @Override
        public String getName() {
            return "FeedBack";
        }
    };

    /**
     * Footer row holding the load-more button, its progress bar and its status text; it is
     * attached only when at least five entries arrived.
     */
    private View moreView;//加载更多view
    private ProgressBar pg;//进度
    private TextView gx;
    private Button gxButton;
    //返回主线程更新数据
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_back);

        //添加顶部公共栏
        mNavbar = new NavBar(3, this);

        // 意见输入框
        mFeedBackEdit = (EditText) findViewById(R.id.feedback_input);

        //提交按钮
        sendButton = (Button) findViewById(R.id.feedback_button);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveFeedBack();
            }
        });

        //实例化加载更多view
        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
        pg = (ProgressBar) moreView.findViewById(R.id.pg);
        gx = (TextView) moreView.findViewById(R.id.gx);
        gxButton = (Button) moreView.findViewById(R.id.gx_btn);
        //ListView
        listView = (ListView) findViewById(R.id.list);
        // Created in onCreate on the main thread, so the delayed runnable below also runs there
        // and may touch views.
        handler = new Handler();
        gxButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button stays hidden during the wait and is shown again below only when rows
                // remain beyond the new count.
                gxButton.setVisibility(View.GONE);
                pg.setVisibility(View.VISIBLE);
                gx.setVisibility(View.VISIBLE);
                // After 2000 ms the count grows. With 12 entries and count 5: 5 <= 8 and 5 + 5 <
                // 12, so count becomes 10 and the button returns. On the next tap 10 > 8, so count
                // becomes 12 and the button stays hidden. With 9 entries: 5 <= 5 but 5 + 5 >= 9,
                // so all 9 show at once.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //当索引值小于等于数据长度减4
                        if (adapter.count <= feedBackList.size() - 4) {
                            //当超过数据长度时全部展示,并隐藏更多按钮
                            if ((adapter.count + 5) >= feedBackList.size()) {
                                adapter.count = feedBackList.size();
                            } else {
                                adapter.count += 5;
                                gxButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Reached when count is above size minus 4, so at most three rows are
                            // still hidden; all of them are shown.
                            adapter.count = feedBackList.size();
                        }
                        pg.setVisibility(View.GONE);
                        gx.setVisibility(View.GONE);
                        // getCount reads the new count, so this redraw adds the revealed rows.
                        adapter.notifyDataSetChanged();//数据适配
                        Toast.makeText(getApplicationContext(), "数据已更新", Toast.LENGTH_LONG).show();
                    }
                }, 2000);
            }
        });
        // Runs after every view is found, because the task callbacks use listView and the footer.
        doInit();
    }

    /**
     * 提交反馈
     */
    private void saveFeedBack() {
        String feedBackContent = mFeedBackEdit.getText().toString();
        TaskParams params = new TaskParams();
        params.put("feedBackContent", feedBackContent);

        // A tap during a running submission is ignored with no message. Only zero-length text
        // counts as empty, so text made only of spaces is sent.
        if ((this.mFeedBackTask == null)
                || (this.mFeedBackTask.getStatus() != AsyncTask.Status.RUNNING)) {
            // 校验反馈意见
            if (!TextUtils.isEmpty(feedBackContent)) {
                this.mFeedBackTask = new FeedBackTask();
                this.mFeedBackTask.setListener(this.mFeedBackTaskListener);
                // saveFeedBack passes exactly one TaskParams, which FeedBackTask reads as
                // params[0].
                this.mFeedBackTask.execute(params);

            } else {
                TaskFeedback.getInstance(1, FeedBackActivity.this).failed("意见内容不能为空！");
            }
        }
    }

    /**
     * 启用输入框
     */
    private void enableFeedBack() {
        mFeedBackEdit.setEnabled(true);
    }

    /**
     * 禁用输入框
     */
    private void disableFeedBack() {
        mFeedBackEdit.setEnabled(false);
    }

    /**
     * 意见提交事件
     */
    private void onFeedBackBegin() {
        disableFeedBack();
        TaskFeedback.getInstance(1, this).start(getString(R.string.feedback_status_reviewing_in));
    }

    /**
     * 意见提交成功事件
     */
    private void onFeedbackSuccess(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        mFeedBackEdit.setText("");
        // Starting a fresh copy of this screen and finishing this one makes onCreate run again, so
        // the list is loaded anew.
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), FeedBackActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * 意见提交失败事件
     */
    private void onFeedBackFailure(String reason) {
        TaskFeedback.getInstance(1,
                this).failed(reason);
        enableFeedBack();
    }

    private void doInit() {
        // A finished AsyncTask can't be executed again, so each load that is not blocked by a
        // running one builds a new InitTask.
        if ((this.mInitTask != null)
                && (this.mInitTask.getStatus() == AsyncTask.Status.RUNNING))
            return;
        this.mInitTask = new InitTask();
        this.mInitTask.setListener(this.mInitTaskListener);
        this.mInitTask.execute(new TaskParams[0]);
    }

    private void onInitSuccess() {
        if (null != feedBackList) {
            adapter = new MyAdapter(getApplicationContext(), this.feedBackList);
            if (this.feedBackList.size() >= 5) {//当数据大于等于5时，显示加载更多
                // The footer is added before setAdapter because older Android releases accept
                // footers only before an adapter is set.
                listView.addFooterView(moreView);
            }
            listView.setAdapter(adapter);
        }
    }

    /**
     * Fetches every entry through getDataByMT2 with an empty request. A code of "0" means success;
     * any other code puts the server's message into msg, which this task keeps for its own getMsg.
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
                JSONObject retJSON = DataExchangeUtil.getDataByMT2("feedBackService", "QueryFeedBack", paramJSON);
                if (!"0".equals(retJSON.getString("code"))) {
                    msg = retJSON.getString("message");
                    return TaskResult.FAILED;
                }

                JSONObject data = retJSON.getJSONObject("data");
                // 意见列表
                FeedBackActivity.this.feedBackList = getListViewData(data.getJSONArray("FeedBackList"));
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


    // 设置适配器 自定义适配器
    public class MyAdapter extends BaseAdapter {

        private Context context;
        private List<Map<String, String>> data;
        /**
         * Rows shown once five or more entries exist. It starts at 5 and is raised only by the
         * load-more runnable, which never sets it above the list size.
         */
        private int count = 5;//默认加载数量

        public MyAdapter(Context context, List<Map<String, String>> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // A list with fewer than five entries shows them all and ignores count; for example, 3
            // entries give 3 rows.
            if (this.data.size() < 5) {
                return this.data.size();
            } else {
                return count;
            }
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
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder holder;
            // A row is inflated, with its four TextViews cached in a ViewHolder tag, only when
            // convertView is null; otherwise the cached holder is reused.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.feedback_list_line, null);
                holder.feedBackContent = (TextView) convertView
                        .findViewById(R.id.feedback_list_line_content);
                holder.patientName = (TextView) convertView
                        .findViewById(R.id.feedback_list_line_patient_name);
                holder.patientCard = (TextView) convertView
                        .findViewById(R.id.feedback_list_line_patient_card);
                holder.operDate = (TextView) convertView
                        .findViewById(R.id.feedback_list_line_oper_date);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Every field is set on each bind, so a recycled row keeps no text from its earlier
            // entry.
            Map<String, String> item = this.data.get(position);
            holder.feedBackContent.setText(item.get("feedBackContent"));
            holder.patientName.setText(item.get("patientName"));
            holder.patientCard.setText(item.get("patientCard"));
            holder.operDate.setText(item.get("operDate"));

            return convertView;
        }

        private class ViewHolder {
            TextView feedBackContent; //意见内容
            TextView patientName;   // 患者姓名
            TextView patientCard; //证件号
            TextView operDate;  //提交时间

        }

    }

    /**
     * 往ListView中添加数据
     */
    private List<Map<String, String>> getListViewData(JSONArray jsArry)
            throws JSONException {
        // Each element needs feedBackContent, patientName, patientCard and operDate; a missing key
        // throws JSONException and the load fails. Elements a, b, c become rows c, b, a.
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        // 倒向遍历以求按时间降序排列
        for (int i = jsArry.length() - 1; i >= 0; i--) {
            JSONObject feedBackJSON = jsArry.getJSONObject(i);
            // Names become 网友 plus their first character and two stars, so ABC shows as 网友A**; the
            // name must not be empty for substring(0, 1).
            Map<String, String> item = new HashMap<String, String>();
            item.put("feedBackContent", feedBackJSON.getString("feedBackContent"));

            // 将姓名、身份证号隐藏处理，以保护患者隐私
            item.put("patientName", "网友" + feedBackJSON.getString("patientName").substring(0, 1) + "**");
            // The card keeps its first 3 and last 3 characters with 12 stars between them: an
            // 18-character value keeps characters 0–2 and 15–17, an older 15-character one its
            // first and last three, and the output is 18 characters inside the brackets.
            String patientCard = feedBackJSON.getString("patientCard");
            item.put("patientCard", "（" + patientCard.substring(0, 3) +
                            "************" + patientCard.substring(patientCard.length() - 3) + "）"
            );

            // 意见反馈日期
            item.put("operDate", "于" + feedBackJSON.getString("operDate") + "反馈");

            list.add(item);
        }

        return list;
    }

    /**
     * Sends one feedback text through getDataByPC2; on success the server's data string becomes
     * the message shown in the toast. msg is inherited from GenericTask and starts as the feedback
     * failure text, so every failure path carries a reason.
     */
    private class FeedBackTask extends GenericTask {
        public FeedBackTask() {
            this.msg = getString(R.string.feedback_status_failure);
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            TaskParams param = params[0];
            publishProgress(getString(R.string.feedback_status_reviewing_in) + "...");

            JSONObject paramJSON = new JSONObject();
            try {
                String feedBackContent = param.getString("feedBackContent");
                paramJSON.put("feedBackContent", feedBackContent);

                JSONObject retJSON = DataExchangeUtil.getDataByPC2("feedBackService", "SaveFeedBack", paramJSON);
                // Any code other than "0" means the server refused, and its message becomes the
                // reason.
                if (!"0".equals(retJSON.getString("code"))) {
                    msg = retJSON.getString("message");
                    return TaskResult.FAILED;
                }
                msg = retJSON.getString("data");
            } catch (JSONException e) {
                msg = getString(R.string.activity_error);
                publishProgress(msg);
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.FAILED;
            } catch (HttpException e) {
                msg = getString(R.string.network_or_connection_error);
                publishProgress(msg);
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }
    }
}
