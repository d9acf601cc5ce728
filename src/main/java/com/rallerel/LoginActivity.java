/*
 * Shows the sign-in screen, pre-fills the last saved username, and wires links to registration,
 * password recovery, help, an external web page and the phone dialer. Pressing sign in calls
 * doLogin, which checks both fields and starts a LoginTask. Its listener sends the task's
 * lifecycle back to onLoginBegin, updateProgress, and then onLoginSuccess or onLoginFailure on the
 * UI side. The background task sends the credentials to the remote Login service and keeps the
 * returned token and patient object in static fields of BookPlatApplication. It also writes the
 * username, an optional password and the patient id to shared preferences. On success the activity
 * opens a screen chosen by the flag extra of its launching intent and finishes.
 */
package com.rallerel;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.rallerel.task.GenericTask;
import com.rallerel.task.TaskAdapter;
import com.rallerel.task.TaskFeedback;
import com.rallerel.task.TaskListener;
import com.rallerel.task.TaskParams;
import com.rallerel.task.TaskResult;
import com.rallerel.utils.DataExchangeUtil;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi") public class LoginActivity extends BaseMenuActivity {
    
    private static final String TAG = "LoginActivity";
    
    private SharedPreferences mPreferences;
    private TextView mProgressText;
    private Button mSigninButton;
    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private GenericTask mLoginTask;
    private String mUsername;
    private String mPassword;
    private CheckBox rememberCheckBox = null;
    
    /** Called when the activity is first created. */
    @Override 
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before super.onCreate and setContentView, because
        // requesting them once content is set throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE); //去掉标题栏
        requestWindowFeature(Window.FEATURE_PROGRESS);
        getWindow().setFormat(PixelFormat.RGBA_8888);  //使用带透明通道的像素格式
        super.onCreate(savedInstanceState);
        BookPlatApplication.res = this.getResources();   //取得应用中文本语言资源
        // This is the same default preference store that LoginTask writes username, password and
        // current_user_id into after a successful login.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.login);
        
        //注册
        TextView register = (TextView) findViewById(R.id.register_link);
        register.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, RegisterActivity.class);
                startActivity(intent);
            }
        });
      //找回密码
        TextView takePwd = (TextView) findViewById(R.id.getpwd_link);
        takePwd.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(LoginActivity.this, TakePwdActivity.class);
                startActivity(intent);
            }
        });
      //挂号小提示
        TextView wap = (TextView) findViewById(R.id.tishi_text2);
        wap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Uri uri = Uri.parse("http://wap.bookplat.example");
            	// Any app that handles ACTION_VIEW for an http link opens the page.
            	Intent it = new Intent(Intent.ACTION_VIEW, uri);
            	startActivity(it);
            }
        });
        //询问
        TextView phone = (TextView) findViewById(R.id.question_info);
        phone.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	Uri uri = Uri.parse("tel:12580");
            	// ACTION_DIAL only fills the number into the dialer; the user still places the
            	// call.
            	Intent intent = new Intent(Intent.ACTION_DIAL, uri);
            	startActivity(intent);
            }
        });
      //帮助按钮
        TextView help = (TextView) findViewById(R.id.help_link);
        help.setOnClickListener(new View.OnClickListener(){
        	public void onClick(View v){
        		Intent intent = new Intent();
        		intent.setClass(LoginActivity.this, HelpActivity.class);
        		startActivity(intent);
        	}
        });

        mProgressText = (TextView) findViewById(R.id.progress_text);
        // Freezing the text saves the status message in instance state, so it survives the
        // activity being recreated, for example on rotation.
        mProgressText.setFreezesText(true);
        
        mUsernameEdit = (EditText) findViewById(R.id.username_edit);
        mPasswordEdit = (EditText) findViewById(R.id.password_edit);
        mSigninButton = (Button) findViewById(R.id.signin_button);
        rememberCheckBox = (CheckBox) findViewById(R.id.remember_pwd_checkbox);

        mSigninButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                doLogin();
            }
        });
       
        
        // The empty default leaves the field blank until a first successful login has stored a
        // username; the stored password is never read back here.
        String username = mPreferences.getString("username", "");
        Log.d(TAG, "load Preferences.USERNAME_KEY:" + username);
        mUsernameEdit.setText(username);
    }
    
    /**
     * Copies the fields into mUsername and mPassword before starting the task, because LoginTask
     * later writes these outer fields, not its params, to preferences.
     */
    private void doLogin() {
        mUsername = mUsernameEdit.getText().toString();
        mPassword = mPasswordEdit.getText().toString();
        
        TaskParams params = new TaskParams();
        params.put("username", mUsername);
        params.put("password", mPassword);
        
        // A click while a login is still running is ignored; otherwise a fresh task is created,
        // since an AsyncTask instance can execute only once.
        if(mLoginTask == null || mLoginTask.getStatus() != AsyncTask.Status.RUNNING) {
            // Ensure username and password are filled
          boolean valid = (!TextUtils.isEmpty(mUsername)) & (!TextUtils.isEmpty(mPassword));
          // The non-short-circuit & evaluates both emptiness checks; if either field is empty,
          // only a message is shown and no task starts.
          if (!valid) {
            updateProgress(getString(R.string.login_status_null_username_or_password));
            return;
          }
          mLoginTask = new LoginTask();  
          mLoginTask.setListener(mLoginTaskListener);
          mLoginTask.execute(params);
        }
    }
    
    private void updateProgress(String progress){
      mProgressText.setText(progress);
    }

    private void enableLogin(){
      mUsernameEdit.setEnabled(true);
      mPasswordEdit.setEnabled(true);
      mSigninButton.setEnabled(true);
    }
    
    private void disableLogin(){
      mUsernameEdit.setEnabled(false);
      mPasswordEdit.setEnabled(false);
      mSigninButton.setEnabled(false);
    }
    
    /**
     * Runs from onPreExecute, so the inputs stay locked until onLoginFailure re-enables them or
     * success finishes the activity.
     */
    private void onLoginBegin(){
        disableLogin();
        TaskFeedback.getInstance(1, LoginActivity.this).start(getString(R.string.login_status_logging_in));
    }
    private void onLoginSuccess(){
    		TaskFeedback.getInstance(1, LoginActivity.this).success("");
        updateProgress("");
        mUsernameEdit.setText("");
        mPasswordEdit.setText("");
        Log.d(TAG, "Storing credentials.");
        
        //判断登录方式
        Intent inten = this.getIntent();
        String hospitalId = inten.getStringExtra("hospitalId");
        String hospitalName = inten.getStringExtra("hospitalName");
        String departId = inten.getStringExtra("departId");
        String departName = inten.getStringExtra("deptName");
        String  docName = inten.getStringExtra("docName");
        String docId = inten.getStringExtra("docId");
        String flag = inten.getStringExtra("flag"); 
        Intent intent = new Intent();
        // A missing or empty flag goes to MainActivity, and flags "1" to "4" forward the matching
        // hospital, department or doctor extras to their target screen. Any other value leaves the
        // intent without a target class.
        if (TextUtils.isEmpty(flag)) {
        	intent.setClass(getApplicationContext(), MainActivity.class);
        }else if (flag.equals("1")) {   //predept
        	intent.putExtra("hospitalId", hospitalId);
        	intent.putExtra("hospitalName", hospitalName);
        	intent.putExtra("deptName", departName);
        	intent.putExtra("departId", departId);
        	intent.setClass(getApplicationContext(), SchemeActivity.class);        	
        }else if (flag.equals("2")) {   //doc
        	intent.putExtra("docName", docName);
        	intent.putExtra("hospitalId", hospitalId);
        	intent.putExtra("hospitalName", hospitalName);
        	intent.setClass(getApplicationContext(), SearchSchemeActivity.class); 
        }else if (flag.equals("3")) {	//docInfo
        	intent.putExtra("docName", docName);
        	intent.putExtra("hospitalId", hospitalId);
        	intent.putExtra("hospitalName", hospitalName);
        	intent.setClass(getApplicationContext(), DocSchemeActivity.class); 
        }else if (flag.equals("4")) {	//doctorinfo
        	intent.putExtra("docId", docId);
        	intent.putExtra("docName", docName);
        	intent.putExtra("hospitalId", hospitalId);
        	intent.putExtra("hospitalName", hospitalName);
        	intent.setClass(getApplicationContext(), DoctorInfoActivity.class); 
        }
        startActivity(intent);
        // Finishing removes the login screen from the back stack, so pressing Back on the target
        // screen does not return here.
        finish();
    }
    
    private void onLoginFailure(String reason){
      // The reason is whatever LoginTask last stored in msg.
      TaskFeedback.getInstance(1, LoginActivity.this).failed(reason);
      enableLogin();
    }
    
    private class LoginTask extends GenericTask {

        public LoginTask() {
           // Starts with the generic failure text; each failure path below replaces it before
           // returning FAILED.
           msg = getString(R.string.login_status_failure);
        }
    	
        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            // Only the first TaskParams is read; doLogin always passes exactly one.
            TaskParams param = params[0];
            publishProgress(getString(R.string.login_status_logging_in) + "...");
            
            JSONObject args = new JSONObject();
            try{
                String username = param.getString("username");
                String password = param.getString("password");
                
                // The username field is sent to the service under the idcard key.
                args.put("idcard", username);
                args.put("password", password);
                
                JSONObject retJSON = DataExchangeUtil.getDataByMT2("patientService", "Login", args);
                // Only code "0" counts as success. For any other code, the server's message
                // becomes the failure reason and is shown through onLoginFailure rather than as
                // progress.
                if(!"0".equals(retJSON.getString("code"))){
                  msg = retJSON.getString("message");
                  return TaskResult.FAILED;
                }
                JSONObject data = retJSON.getJSONObject("data");
                // Token and patient are kept statically so other screens can use them after this
                // activity finishes.
                BookPlatApplication.token = data.getString("token");
                BookPlatApplication.user = data.getJSONObject("patient");
                Log.i(TAG, "token received");
                
            }catch (JSONException e) {
              // Also covers a reply that lacks code, data, token or patient, since the getters
              // throw JSONException for missing keys.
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

            // Reached only after a successful reply; mUsername and mPassword hold the same values
            // that were passed in params.
            SharedPreferences.Editor editor = mPreferences.edit();
            editor.putString("username", mUsername);
           // When the box is unchecked, nothing is written for password, so a password stored
           // earlier stays in place.
           if(rememberCheckBox.isChecked()) editor.putString("password", mPassword);
            try {
              // A missing patientId is only logged; the login still succeeds and the other values
              // are still committed.
              editor.putString("current_user_id", BookPlatApplication.user.getString("patientId"));
            } catch (JSONException e) {
              Log.e(TAG, e.getMessage(), e);
            }
            // commit writes synchronously, which is acceptable here because this runs on the
            // background thread.
            editor.commit();
            return TaskResult.OK;
        }
    };
    
    private TaskListener mLoginTaskListener = new TaskAdapter(){

        @Override
        public void onPreExecute(GenericTask task) {
            onLoginBegin();
        }
        
        @Override
        public void onProgressUpdate(GenericTask task, Object param){
          // Every progress value published by LoginTask is a String, so the cast holds.
          updateProgress((String)param);
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if(result == TaskResult.OK) {
                onLoginSuccess();
            }else{
                onLoginFailure(task.getMsg());
            }
        }

        @Override
        public String getName() {
            return "Login";
        }
    };

}
