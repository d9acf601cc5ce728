/*
 * Checks the server for a newer build and, if the user agrees, downloads and installs it. doUpdate
 * sends the current versionCode to CheckUpdate; an update value of "1" stores the returned url and
 * shows a confirm dialog. Agreeing shows a spinner and starts a thread that streams the download
 * to a fixed file in external storage. When the copy ends, down posts back through handler, which
 * closes the spinner and opens the file with the package installer. Errors are only logged.
 */
package com.rallerel.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Offers a newer version of the app when the server has one, then downloads it into external
 * storage and hands it to the installer.
 */
public class UpdateClient {

    private static final String TAG = "UpdateClient";

    private final Activity activity;
    public ProgressDialog pBar;
    /**
     * new Handler() binds to the looper of the constructing thread, and down's Runnable runs
     * there. So build this object on the main thread.
     */
    private Handler handler = new Handler();
    /**
     * Set by doUpdate and read when the update button is tapped, so the download uses the url from
     * the latest check.
     */
    private String apkUrl = "";

    public UpdateClient(Activity activity) {
        this.activity = activity;
    }

  /**
   * 版本检测
   */
  public void doUpdate() {
    // Utils returns 0 when the package can't be read.
    int iCurVersion = Utils.getVerCode(activity);
    
    JSONObject args = new JSONObject();
    try {
      args.put("version", iCurVersion);
      
      JSONObject retJSON = DataExchangeUtil.getDataByMT2("updateService", "CheckUpdate", args);
      // Any code other than "0", including the "-1" of a failed request, ends the check without a
      // dialog. So does any update value other than "1".
      if("0".equals(retJSON.getString("code"))){
        JSONObject data = retJSON.getJSONObject("data");
        String update = data.getString("update");
        if("1".equals(update)) {//有新版本
          // url is read before the dialog is built, so a reply without it throws JSONException and
          // no dialog appears.
          apkUrl = data.getString("url");
          doNewVersionUpdate();
        }
      }
    }catch (JSONException e) {
      Log.e(TAG, e.getMessage(), e);
    }
  }
  /**
   * 更新提示
   */
  private void doNewVersionUpdate() {
    StringBuffer sb = new StringBuffer();
    sb.append("发现新版本是否更新?");
    
    Dialog dialog = new AlertDialog.Builder(activity)
      .setTitle("软件更新")
      .setMessage(sb.toString())
      .setPositiveButton("更新",new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            
            // pBar is created only here, when the button is tapped; downFile shows it and down
            // cancels it.
            pBar = new ProgressDialog(activity);
            pBar.setTitle("正在下载");
            pBar.setMessage("请稍候...");
            pBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            
            downFile(apkUrl);
          }
        })
        .setNegativeButton("暂不更新",new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            dialog.cancel();
          }
        }).create();
    dialog.show();
  }
  
  void downFile(final String url) {
        pBar.show();
        new Thread() {
            public void run() {
                HttpClient client = new DefaultHttpClient();
                HttpGet get = new HttpGet(url);
                HttpResponse response;
                try {
                    response = client.execute(get);
                    HttpEntity entity = response.getEntity();
                    long length = entity.getContentLength();
                    InputStream is = entity.getContent();
                    FileOutputStream fileOutputStream = null;
                    if (is != null) {
                        
                        // A fixed name in the external storage root. update opens the same path,
                        // so the two must change together.
                        File file = new File(
                                Environment.getExternalStorageDirectory(),
                                "12580bookplat.apk");
                        
                        fileOutputStream = new FileOutputStream(file);

                        // Copies in 1024-byte chunks until read returns -1.
                        byte[] buf = new byte[1024];
                        int ch = -1;
                        int count = 0;
                        while ((ch = is.read(buf)) != -1) {
                            fileOutputStream.write(buf, 0, ch);
                            count += ch;
                        }
                    }
                    fileOutputStream.flush();
                    if (fileOutputStream != null) {
                        fileOutputStream.close();
                    }
                    // Runs only after the file is closed, so the installer sees the whole
                    // download.
                    down();
                } catch (ClientProtocolException e) {
                  Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                  Log.e(TAG, e.getMessage(), e);
                }
            }
        }.start();
    }
    
    void down() {
        // The download thread must not touch views, so closing the spinner and launching the
        // installer are posted to handler's thread.
        handler.post(new Runnable() {
            public void run() {
                pBar.cancel();
                update();
            }
        });
    }
    
    void update() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The Android package MIME type, so the system offers its installer for the file.
        intent.setDataAndType(Uri.fromFile(new File(
                Environment.getExternalStorageDirectory(),
                "12580bookplat.apk")),
                "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }
    
}
