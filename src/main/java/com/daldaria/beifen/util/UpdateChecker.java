package com.daldaria.beifen.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.VersionInfo;
import com.daldaria.beifen.service.VersionService;
import com.hjq.toast.ToastUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class UpdateChecker {

    /**
     * 是否是手动检测更新
     */
    private boolean manualCheck = false;
    private int currentVersion = 0;
    /**
     * 从服务器查出的版本信息
     */
    private static VersionInfo latestVersion;
    private String updateLog = "";
    private String downloadUrl = "";
    private VersionService.VersionBinder versionBinder;
    private ProgressBar progressBar;
    private TextView progressText;
    private Context context;
    AlertDialog progressDialog;
    private Dialog loadingDialog;

    public UpdateChecker(boolean isManual, Context context) {

        this.manualCheck = isManual;
        this.context = context;
        if (isManual) {
            // Only manual checks show a loading dialog; otherwise loadingDialog stays null.
            loadingDialog = AppUtils.showLoadingDialog(context);
        }
    }

    // 获取最新版本
    private void requestVersion() {
        // The same timestamp is sent and signed, so the map and the token must use one value.
        Long timestamp = new Date().getTime();
        Map<String, String> map = new HashMap<>();
        int type = 1;

        String userId = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).getString(Constants.userId, "");
        map.put("userid", "" + userId);
        map.put("timestamp", "" + timestamp);
        map.put("token", SignUtil.sign("" + timestamp, userId));
        map.put("phonetype", "" + type);
        currentVersion = AppUtils.getVersionCode(context);
        map.put("versionnum", "" + currentVersion);
        HttpUtils.request(context, "XMGetVersion.ashx", map, new HttpCallback() {

            @Override
            public void onResponse(String response) {
                try {
                    // Casts context to Activity. Any other context type throws, and the exception
                    // is caught here.
                    AppUtils.dismissDialog(loadingDialog, (Activity) context);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {

                    // If the body is not JSON, code stays -999 and the response is treated as no
                    // update. A missing "code" key defaults to 1, which counts as success.
                    int code = -999;
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = new JSONObject(response);
                        code = jsonObject.optInt("code", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (code > 0) {
                        latestVersion = JSON.parseObject(jsonObject.optString("result"), VersionInfo.class);

                        // Integer version numbers are compared. An equal or older version only
                        // produces a toast, and only on a manual check.
                        if (latestVersion.getVersionNum() > currentVersion) {
                            // 如果有新版本
                            String[] expression = latestVersion.getExpression();
                            updateLog = "";
                            for (int i = 0; i < expression.length; i++) {
                                // For example, ["a","b"] gives "1.a\n2.b\n".
                                updateLog += (i + 1) + "." + expression[i] + "\n";
                            }

                            downloadUrl = latestVersion.getDownUrl();


                            buildUpdateDialog().show();
                        } else if (manualCheck)
                            ToastUtils.show(R.string.version_already_latest);

                    } else if (manualCheck)
                        ToastUtils.show(R.string.version_already_latest);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * 下载进度监听器
     */
    private ProgressListener progressListener = new ProgressListener() {
        @Override
        public void onProgress(Object result) {
            // The service reports either the string "finish" or an Integer percent. Any other type
            // throws ClassCastException.
            if ("finish".equals(result)) {
                // 这个就是对话框，用于显示下载进度给用户知道
                progressDialog.dismiss();
            } else {
                int progress = (Integer) result;
                // The percent travels as msg.what, so the views are updated on the thread that
                // built this object, which must have a Looper.
                progressHandler.sendEmptyMessage(progress);
            }
        }
    };
    /**
     * 进度条进度改变handler
     */
    @SuppressLint("HandlerLeak")
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            // 在这里更新进度条进度
            progressText.setText(msg.what + "%");
            progressBar.setProgress(msg.what);
        }
    };

    /**
     * 用于与VersionService进行绑定
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The bound service must return a VersionBinder, or this cast throws.
            versionBinder = (VersionService.VersionBinder) service;
            // 将progressListener注册到VersionService中
            versionBinder.setProgressListener(progressListener);
            // The URL comes from the last version response; the listener is registered before it
            // is passed.
            versionBinder.setDownloadUrl(downloadUrl);
            // The started service keeps downloading without the binding.
            context.unbindService(this);
        }
    };

    /**
     * 开始下载新版本
     */
    public void startDownload() {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.dialog_update_progress, null);
        progressBar = (ProgressBar) linearLayout.findViewById(R.id.update_progress_bar);
        progressText = (TextView) linearLayout.findViewById(R.id.update_progress_text);

        // 构建进度对话框
        progressDialog = AppUtils.createDialogBuilder(context)
                .setCancelable(false)
                .setView(linearLayout)
                .setTitle(context.getResources().getString(R.string.downloading))
                .setNegativeButton(context.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Stopping the service ends the download.
                        context.stopService(new Intent(context, VersionService.class));
                        dialog.dismiss();
                    }
                })
                .create();
        progressDialog.show();

        Intent intent = new Intent(context, VersionService.class);
        // Starting before binding keeps the service alive after it is unbound, until it is done
        // or stopped.
        context.startService(intent);
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void checkUpdate() {
        requestVersion();

    }

    /**
     * 构造一个显示detail的更新对话框
     *
     * @return 更新对话框
     */
    @SuppressLint("NewApi")
    public Dialog buildUpdateDialog() {
        return AppUtils.createDialogBuilder(context)
                .setTitle(context.getResources().getString(R.string.update_version_available))
                .setMessage(updateLog).setCancelable(false)
                .setPositiveButton(context.getResources().getString(R.string.update), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startDownload();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(context.getResources().getString(R.string.update_later), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // 新版本不更新也没事啦
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * 下载进度监听器
     */
    public interface ProgressListener {
        void onProgress(Object progress);
    }
}
