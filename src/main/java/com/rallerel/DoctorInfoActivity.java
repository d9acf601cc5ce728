/*
 * Shows one doctor's details and patient reviews, and lets a logged-in patient post a new review.
 * onCreate reads the doctor and hospital values from the launching Intent, wires the views and
 * starts InitTask. InitTask queries the doctor service in the background and stores the doctor
 * JSON, the doctor's id and the mapped review list in fields that onInitSuccess later reads on the
 * UI thread to fill the texts and the review ListView. Reviews are paged on the device: MyAdapter
 * shows five rows at first, and the footer button raises that count after a two-second delay.
 * Posting goes through ReviewTask; success restarts this activity with the same extras so the new
 * review is loaded, while failure re-enables the input.
 */
package com.rallerel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.rallerel.ui.base.Refreshable;
import com.rallerel.ui.module.NavBar;
import com.rallerel.utils.DataExchangeUtil;
import com.rallerel.utils.Utils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Refreshable so doRetrieve can reload the page, and OnScrollListener for the onScroll
 * handler at the end of the class.
 */
public class DoctorInfoActivity extends BaseAuthActivity implements
        AbsListView.OnScrollListener, Refreshable {

    private static final String TAG = "DoctorInfoActivity";

    /**
     * Written by InitTask on its background thread and read by onInitSuccess once the task reports
     * OK; null until the first successful load.
     */
    private JSONObject doctor;
    /**
     * Starts as the "docId" Intent extra and is replaced by the server's docHisId after each
     * successful load, so reviews posted afterwards send the server's value.
     */
    private String docId = null;
    private String docName = null;
    private String hospitalId = null;
    /**
     * Fallback text shown in place of an empty doctor description.
     */
    private String mEmptyDocDesc = null;
    private String hospitalName = null;
    private TextView mDocNameText;
    private TextView mDocPropertyText;
    private TextView mDocDescText;
    private ImageButton mSchemeBtn;
    private EditText mReviewContent;
    private Button reviewButton;

    private ListView listView = null;
    /**
     * Index of the last visible row, updated on each onScroll call.
     */
    private int lastItem = 0;
    /**
     * Both stay null until a load returns reviews, and a later load whose review list is empty
     * keeps the previous values.
     */
    private MyAdapter adapter = null;
    private List<Map<String, String>> reviewList = null;
    /**
     * Footer holding the "more" button gx_btn, the progress bar pg and the text gx; it is attached
     * only when there are at least five reviews.
     */
    private View moreView;
    private TextView gx;
    private Button gxButton;
    private ProgressBar pg;
    private Handler handler;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.doctor_info);
        mNavbar = new NavBar(3, this);

        // Any extra the caller did not set is null here and is sent as is to the server and to the
        // activities started from this page.
        Intent intent = getIntent();
        docId = intent.getStringExtra("docId");
        docName = intent.getStringExtra("docName");
        hospitalId = intent.getStringExtra("hospitalId");
        hospitalName = intent.getStringExtra("hospitalName");

        mDocNameText = (TextView) findViewById(R.id.doctor_name);
        mDocDescText = (TextView) findViewById(R.id.doctor_desc);
        mDocPropertyText = (TextView) findViewById(R.id.doctor_property);
        mEmptyDocDesc = getString(R.string.empty_doctor_desc);
        mSchemeBtn = (ImageButton) findViewById(R.id.scheme_more);
        // 医生评论
        mReviewContent = (EditText) findViewById(R.id.review_input);
        reviewButton = (Button) findViewById(R.id.review_button);
        reviewButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveReview();
            }
        });

        // Inflated once with no parent, so the same footer view can be removed and added again on
        // every reload.
        moreView = getLayoutInflater().inflate(R.layout.moredata, null);
        pg = (ProgressBar) moreView.findViewById(R.id.pg);
        gx = (TextView) moreView.findViewById(R.id.gx);
        gxButton = (Button) moreView.findViewById(R.id.gx_btn);
        listView = (ListView) findViewById(R.id.list);
        handler = new Handler();

        gxButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Swaps the button for the progress bar and text while the delayed page step runs.
                gxButton.setVisibility(View.GONE);
                pg.setVisibility(View.VISIBLE);
                gx.setVisibility(View.VISIBLE);

                // Grows the shown row count after two seconds; the button is shown again only when
                // more rows remain, so it stays hidden once every review is visible.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // Example with 12 reviews: count 5 passes 5 <= 8 and 10 < 12, so it
                        // becomes 10 and the button returns; next tap 10 > 8 sets it to 12. With 9
                        // reviews 5 + 5 >= 9, so one tap goes straight to 9.
                        if (adapter.count <= (reviewList.size() - 4)) {
                            if (adapter.count + 5 >= reviewList.size()) {
                                adapter.count = reviewList.size();
                            } else {
                                adapter.count += 5;
                                gxButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            adapter.count = reviewList.size();
                        }

                        pg.setVisibility(View.GONE);
                        gx.setVisibility(View.GONE);
                        // Makes the ListView call getCount again, which now returns the new count.
                        adapter.notifyDataSetChanged();
                        Toast.makeText(getApplicationContext(), "数据已更新",
                                Toast.LENGTH_LONG).show();
                    }
                }, 2000);
            }
        });

        // Runs last because onInitSuccess uses the views assigned above.
        doInit();
    }

    /**
     * Asks for a login when no patient name is known; otherwise sends the typed text with the
     * doctor id through ReviewTask.
     */
    private void saveReview() {

        String userName = null;
        try {
            // If the user JSON has no patientName, the JSONException leaves userName null and the
            // login dialog is shown.
            userName = BookPlatApplication.user.getString("patientName");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if (userName == null) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(getString(R.string.dlg_title_tip))
                    .setMessage("您尚未登录，是否进行登录点评？")
                    .setPositiveButton(getString(R.string.btn_confirm),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    // Hands the current doctor and hospital values to
                                    // LoginActivity together with the flag value "4".
                                    Intent intent = new Intent();
                                    intent.putExtra("docId", docId);
                                    intent.putExtra("docName", docName);
                                    intent.putExtra("hospitalId", hospitalId);
                                    intent.putExtra("hospitalName", hospitalName);
                                    intent.putExtra("flag", "4");
                                    intent.setClass(getApplicationContext(),
                                            LoginActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(getString(R.string.btn_cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int which) {
                                    dialog.cancel();
                                }
                            }).create().show();
        } else {
            String reviewContent = mReviewContent.getText().toString();
            TaskParams params = new TaskParams();
            params.put("reviewContent", reviewContent);
            params.put("docId", docId);
            // A tap while a ReviewTask is still running is ignored without any message.
            if (mReviewTask == null
                    || mReviewTask.getStatus() != AsyncTask.Status.RUNNING) {
                // Empty text is reported as a failure without contacting the server.
                if (!TextUtils.isEmpty(reviewContent)) {
                    mReviewTask = new ReviewTask();
                    mReviewTask.setListener(mReviewTaskListener);
                    mReviewTask.execute(params);
                } else {
                    TaskFeedback.getInstance(1, this).failed(
                            "点评内容不能为空！");
                }
            }
        }
    }

    private void enableReview() {
        mReviewContent.setEnabled(true);
    }

    private void disableReview() {
        mReviewContent.setEnabled(false);
    }

    /**
     * Runs from the listener's onPreExecute; the input stays disabled until a failure re-enables
     * it or success replaces the activity.
     */
    private void onReviewBegin() {
        disableReview();
        TaskFeedback.getInstance(1, this).start(
                getString(R.string.review_status_reviewing_in));
    }

    /**
     * msg is the server's "data" text set by ReviewTask.
     */
    private void onReviewSuccess(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        mReviewContent.setText("");
        Intent intent = new Intent();
        intent.putExtra("docId", docId);
        intent.putExtra("docName", docName);
        intent.putExtra("hospitalId", hospitalId);
        intent.putExtra("hospitalName", hospitalName);
        // Starting a fresh copy of this page and finishing the current one reloads the doctor and
        // reviews, so the new review appears.
        intent.setClass(getApplicationContext(), DoctorInfoActivity.class);
        startActivity(intent);
        finish();
    }

    private void onReviewFailure(String reason) {
        TaskFeedback.getInstance(1, this).failed(reason);
        enableReview();
    }

    /**
     * Maps the task result to onReviewSuccess or onReviewFailure, passing the task's message
     * either way.
     */
    private TaskListener mReviewTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            onReviewBegin();
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {

        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                onReviewSuccess(task.getMsg());
            } else {
                onReviewFailure(task.getMsg());
            }

        }

        @Override
        public String getName() {
            return "DoctorInfo";
        }
    };

    /**
     * Posts one review in the background and leaves in msg the text that the listener shows.
     */
    private class ReviewTask extends GenericTask {

        public ReviewTask() {
            // Default text; each path of _doInBackground that returns sets msg to its own text.
            msg = getString(R.string.review_status_failure);
        }

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            // Only the first TaskParams is read, as saveReview passes exactly one.
            TaskParams param = params[0];

            publishProgress(getString(R.string.review_status_reviewing_in)
                    + "...");

            JSONObject args = new JSONObject();
            try {
                String reviewContent = param.getString("reviewContent");
                String docId = param.getString("docId");
                args.put("reviewContent", reviewContent);
                args.put("docId", docId);

                // A "code" of "0" means success with the reply text in "data"; any other code
                // carries the reason in "message".
                JSONObject retJSON = DataExchangeUtil.getDataByPC2(
                        "doctorService", "SaveReview", args);
                if (!"0".equals(retJSON.getString("code"))) {
                    msg = retJSON.getString("message");
                    return TaskResult.FAILED;
                } else {
                    msg = retJSON.getString("data");
                }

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

    /**
     * Kept so doInit and saveReview can refuse to start a second copy while one is running.
     */
    private GenericTask mReviewTask;
    private GenericTask mInitTask;

    private TaskListener mInitTaskListener = new TaskAdapter() {

        @Override
        public void onPreExecute(GenericTask task) {
            TaskFeedback.getInstance(1, DoctorInfoActivity.this)
                    .start(getString(R.string.activity_init));
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {

        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                TaskFeedback.getInstance(1, DoctorInfoActivity.this)
                        .success();
                // Views are filled only on OK; a failure shows the task's message and leaves the
                // page as it was.
                onInitSuccess();
            } else {
                TaskFeedback.getInstance(1, DoctorInfoActivity.this).failed(
                        task.getMsg());

            }
        }

        @Override
        public String getName() {
            return "DoctorInfo";
        }
    };

    /**
     * Called from onCreate and from doRetrieve; a request while a load is running is dropped.
     */
    private void doInit() {
        if (mInitTask == null
                || mInitTask.getStatus() != AsyncTask.Status.RUNNING) {
            mInitTask = new InitTask();
            mInitTask.setListener(mInitTaskListener);
            mInitTask.execute();
        }
    }

    private class InitTask extends GenericTask {

        /**
         * This field hides GenericTask's msg; the getMsg below returns it.
         */
        private String msg = getString(R.string.main_status_failure);

        public String getMsg() {
            return msg;
        }

        /**
         * Sends the hospital id and doctor values, then stores the reply in the activity's fields
         * for onInitSuccess.
         */
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                JSONObject paramJSON = new JSONObject();
                // The activity's docId is sent under the key "docHisId".
                paramJSON.put("hospitalId", hospitalId);
                paramJSON.put("docHisId", docId);
                paramJSON.put("docName", docName);

                JSONObject retJSON = DataExchangeUtil.getDataByMT2(
                        "doctorService", "QueryDoctorInfo", paramJSON);
                if (!"0".equals(retJSON.getString("code"))) {
                    msg = retJSON.getString("message");
                    return TaskResult.FAILED;
                }
                JSONObject data = retJSON.getJSONObject("data");

                // These fields are written off the UI thread; they are read only after
                // onPostExecute runs, once the background work has finished.
                doctor = data.getJSONObject("doctor");
                // Replaces docId with the server's value; then a "reviewList" value of "1" means
                // no reviews, and reviewList keeps whatever it held before.
                docId = doctor.getString("docHisId");
                // 判断有无评论数据
                if (!data.getString("reviewList").equals("1"))
                    reviewList = getListViewData(data.getJSONArray("reviewList"));
            } catch (JSONException e) {
                // Any missing field in the reply, including "doctor" or "docHisId", ends here with
                // the generic error text.
                msg = getString(R.string.activity_error);
                Log.e(TAG, e.getMessage(), e);
                return TaskResult.FAILED;
            }

            return TaskResult.OK;
        }

    }

    private void onInitSuccess() {
        try {
            // Both strings are read before any view changes, so a missing docDesc leaves even the
            // name unset; the JSONException is only logged.
            String rdocName = doctor.getString("docName");
            String rdocDesc = doctor.getString("docDesc");

            mDocNameText.setText(rdocName);

            // Fills the pattern's arguments with title, education and sex, in that order.
            mDocPropertyText.setText(MessageFormat.format(getString(R.string.doctor_info_property),
                    doctor.getString("docTitle"), doctor.getString("docEducation"), doctor.getString("docSex")));

            mDocDescText.setText(Utils.isEmpty(rdocDesc) ? mEmptyDocDesc : rdocDesc);

            // The scheme button gets its listener only after a successful load, and it passes the
            // docName from the Intent, not the one from the reply.
            mSchemeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    intent.putExtra("hospitalId", hospitalId);
                    intent.putExtra("hospitalName", hospitalName);
                    intent.putExtra("docName", docName);
                    intent.setClass(getApplicationContext(), DocSchemeActivity.class);
                    startActivity(intent);
                }
            });

            // 结果列表显示
            if (reviewList != null) {
                // A new adapter on each load resets the shown count to five.
                adapter = new MyAdapter(getApplicationContext(), reviewList);
                // A footer from before a refresh is removed first, and its button shown again.
                listView.removeFooterView(moreView);
                gxButton.setVisibility(View.VISIBLE);
                // The footer appears only with five or more reviews; it is added before
                // setAdapter, the order older ListView versions require.
                if (reviewList.size() >= 5) {
                    listView.addFooterView(moreView);
                }
                listView.setAdapter(adapter);
            }

        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);

        }
    }

    /**
     * Walks the array from its end, so the list comes out reversed: reviews [a, b, c] become [c,
     * b, a].
     */
    private List<Map<String, String>> getListViewData(JSONArray reviewArray)
            throws JSONException {
        List<Map<String, String>> list = new ArrayList<Map<String, String>>();
        for (int i = (reviewArray.length() - 1); i >= 0; i--) {
            JSONObject reviewJSON = reviewArray.getJSONObject(i);
            Map<String, String> item = new HashMap<String, String>();
            item.put("reviewContent", reviewJSON.getString("reviewContent"));

            // Keeps only the first character of the patient name, followed by two stars, after a
            // fixed prefix.
            item.put("patientName",
                    "网友" + reviewJSON.getString("patientName").substring(0, 1)
                            + "**");
            // Shows the first 3 and the last 3 characters of the card, with 12 stars between, so
            // an 18-character card keeps characters 0–2 and 15–17, and an older 15-character card
            // its first and last three.
            String patientCard = reviewJSON.getString("patientCard");
            item.put(
                    "patientCard",
                    "（"
                            + patientCard.substring(0,
                                    3)
                            + "************"
                            + patientCard.substring(patientCard.length() - 3) + "）");
            // Wraps the server's date text in fixed words before and after it, without parsing it.
            item.put("operDate", "于" + reviewJSON.getString("operDate") + "发表");
            list.add(item);
        }
        return list;
    }

    @Override
    public void doRetrieve() {
        doInit();
    }

    /**
     * Adapter over the mapped reviews that limits how many rows are shown through its count field.
     */
    public class MyAdapter extends BaseAdapter {

        /**
         * Rows shown once there are five or more reviews; raised by the footer button up to the
         * list size.
         */
        private int count = 5;
        private Context context = null;
        private List<Map<String, String>> data = null;

        public MyAdapter(Context context, List<Map<String, String>> data) {
            this.context = context;
            this.data = data;
        }

        @Override
        public int getCount() {
            // With fewer than five reviews every review is shown, for example 3 rows for 3
            // reviews; otherwise count decides, for example 10 of 12.
            return data.size() < 5 ? data.size()
                    : count;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position rather than the review map; getView reads the data list
            // directly.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(context);
            ViewHolder vh = null;
            // A new row inflates the layout and stores its views in a ViewHolder tag; a recycled
            // row reuses them, so findViewById runs once per row view.
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = inflater.inflate(R.layout.review_list_line, null);
                vh.reviewContent = (TextView) convertView
                        .findViewById(R.id.review_list_line_content);
                vh.patientName = (TextView) convertView
                        .findViewById(R.id.review_list_line_patient_name);
                vh.patientCard = (TextView) convertView
                        .findViewById(R.id.review_list_line_patient_card);
                vh.operDate = (TextView) convertView
                        .findViewById(R.id.review_list_line_oper_date);

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            Map<String, String> item = data.get(position);

            vh.reviewContent.setText(item.get("reviewContent"));
            vh.patientName.setText(item.get("patientName"));
            vh.patientCard.setText(item.get("patientCard"));
            vh.operDate.setText(item.get("operDate"));

            return convertView;
        }

        /**
         * Caches the four text views of one review row.
         */
        private class ViewHolder {
            TextView reviewContent;
            TextView patientName;
            TextView patientCard;
            TextView operDate;

        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        Log.i(TAG, "Scroll>>>first: " + firstVisibleItem + ", visible: " + visibleItemCount + ", total: "
                + totalItemCount);

        // For example, first visible 3 with 4 visible rows gives lastItem 6.
        lastItem = firstVisibleItem + visibleItemCount - 1;

        Log.i(TAG, "Scroll>>>lastItem:" + lastItem);
        // The footer is taken away only when count is above the number of reviews.
        if (adapter.count > reviewList.size()) {
            listView.removeFooterView(moreView);
        }

    }

}
