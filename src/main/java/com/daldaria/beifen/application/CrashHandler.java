/*
 * Replaces the default uncaught-exception handler once init is called with a context. On a crash
 * it shows a toast from its own thread and gathers the app version and Build fields into infoMap.
 * It then appends the stack traces and posts the report as a form to the URL in the
 * crash_report_url string. Finally it finishes the tracked activities through
 * MyApplication.onTerminate, waits three seconds and ends the process.
 */
package com.daldaria.beifen.application;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;

import com.daldaria.beifen.R;
import com.daldaria.beifen.util.DebugLog;
import com.daldaria.beifen.util.SignUtil;
import com.hjq.toast.ToastUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private Thread.UncaughtExceptionHandler defaultHandler;
    /**
     * Created eagerly, and the private constructor makes getInstance the only way to reach it.
     */
    private static CrashHandler instance = new CrashHandler();
    private Context context;
    /**
     * Filled by collectDeviceInfo and read by buildCrashReport. Entries are overwritten by key and
     * never cleared.
     */
    private Map<String, String> infoMap = new HashMap<String, String>();
    /**
     * Used for the writeTime entry, formatted with Chinese year, month, day, hour, minute and
     * second labels.
     */
    private DateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH时mm分ss秒");

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * Returns false only for a null throwable, which makes uncaughtException hand it to the
     * previous handler.
     */
    private boolean handleException(final Throwable ex) {
        if (ex == null) {
            return false;
        }
        // Toasts need a thread with a Looper, so this thread prepares one and then loops, staying
        // alive until the process ends.
        new Thread() {
            @Override
            public void run() {
                Looper.prepare();
                ToastUtils.show("很抱歉,程序出现异常,我们将尽快处理.");
                Looper.loop();
            }
        }.start();
        // Runs synchronously. Only the upload in sendCrashReport is moved off this thread.
        collectDeviceInfo(context);
        buildCrashReport(ex);
        MyApplication.getInstance().onTerminate();
        return true;
    }

    private String buildCrashReport(Throwable ex) {
        StringBuffer sb = new StringBuffer();
        for (Map.Entry<String, String> entry : infoMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            sb.append(key + "=" + value + "\n");
        }
        // The trace of ex is written first, then each cause in the chain is printed in turn until
        // getCause returns null.
        StringWriter writer = new StringWriter();
        PrintWriter printWriter = new PrintWriter(writer);
        ex.printStackTrace(printWriter);
        Throwable cause = ex.getCause();
        while (cause != null) {
            cause.printStackTrace(printWriter);
            cause = cause.getCause();
        }
        printWriter.close();
        sb.append(writer.toString());
        sendCrashReport(sb.toString());
        return null;
    }

    private void sendCrashReport(final String error) {
        // The millisecond timestamp and the stored user id are both fed to SignUtil.sign to make
        // the token that is sent alongside them.
        final long timestamp = new Date().getTime();
        final Map<String, String> requestParams = new HashMap<String, String>();
        final String user_id = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE).getString(Constants.userId, "");
        requestParams.put("userid", user_id + "");
        requestParams.put("timestamp", timestamp + "");
        requestParams.put("token", SignUtil.sign(timestamp + "", user_id));
        requestParams.put("error", error);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = context.getString(R.string.crash_report_url);
                    HttpPost httpPost = new HttpPost(url);
                    httpPost.addHeader("User-Agent", "android_cxr");
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // Parameters with empty values are dropped. With no stored user id, for
                    // example, the form carries no userid field.
                    for (String str : requestParams.keySet()) {
                        if (!TextUtils.isEmpty(requestParams.get(str))) {// 其他参数不为空
                            params.add(new BasicNameValuePair(str, requestParams.get(str)));
                        }
                    }
                    DebugLog.log("url", url);
                    DebugLog.log("请求参数", requestParams.toString());
                    HttpEntity entity = new UrlEncodedFormEntity(params, "utf-8");
                    httpPost.setEntity(entity);
                    HttpParams httpParameters = new BasicHttpParams();
                    // Only the connection timeout is set, at 10 seconds. The status code is only
                    // logged, and any failure is printed and ignored.
                    HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
                    HttpClient client = new DefaultHttpClient(httpParameters);
                    HttpResponse httpResponse = client.execute(httpPost);
                    int code = httpResponse.getStatusLine().getStatusCode();
                    DebugLog.log("返回码", code + "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void collectDeviceInfo(Context ctx) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
            if (pi != null) {
                // A missing versionName is recorded as the text "null".
                String versionName = pi.versionName == null ? "null" : pi.versionName;
                String versionCode = pi.versionCode + "";
                String time = dateFormat.format(new Date());
                infoMap.put("versionName", versionName);
                infoMap.put("versionCode", versionCode);
                infoMap.put("writeTime", time);
                infoMap.put("sdkint", Build.VERSION.SDK_INT + "");
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("CrashHandler", "an error occured when collect package info", e);
        }
        // Each static field of Build is read by reflection with get(null). A field that throws,
        // such as one whose value is null when toString is called, is logged and skipped, so the
        // rest are still collected.
        Field[] fields = Build.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                field.setAccessible(true);
                infoMap.put(field.getName(), field.get(null).toString());
                Log.d("CrashHandler", field.getName() + " : " + field.get(null));
            } catch (Exception e) {
                Log.e("CrashHandler", "an error occured when collect crash info", e);
            }
        }
    }

    public void init(Context ctx) {
        context = ctx;
        // The previous handler is kept so uncaughtException can fall back to it.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // If handleException succeeds, or if it fails and there is no previous handler, the else
        // path runs. It sleeps three seconds, giving the toast and upload threads time to run,
        // then exits and kills the process.
        if (!handleException(ex) && defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        } else {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                Log.e("CrashHandler", "error : ", e);
            }
            System.exit(1);
            Process.killProcess(Process.myPid());
        }
    }
}
