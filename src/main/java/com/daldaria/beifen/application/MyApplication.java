/*
 * Application entry point that publishes a static instance and installs CrashHandler. It also sets
 * up toasts, analytics, and OkGo with a shared User-Agent header and three retries. A synchronized
 * list holds registered activities, which onTerminate finishes one by one. CrashHandler calls
 * onTerminate directly when it handles a crash.
 */
package com.daldaria.beifen.application;

import android.app.Activity;
import android.content.Context;

import com.hjq.toast.ToastUtils;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.HttpHeaders;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.OkHttpClient;

import org.litepal.LitePalApplication;

public class MyApplication extends LitePalApplication {

    private static MyApplication instance;
    /**
     * Collections.synchronizedList makes each add and remove atomic, but iteration must hold the
     * list's lock, as onTerminate does.
     */
    private List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());

    public static MyApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        activities.add(activity);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    public String getCurrentUserId() {
        // Returns an empty string when no user id has been stored.
        return getSharedPreferences("pre_calc", Activity.MODE_PRIVATE).getString(Constants.userId, "");
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before anything else here runs, since Constants and CrashHandler reach the app
        // through getInstance().
        instance = MyApplication.this;
        CrashHandler crashHandler = CrashHandler.getInstance();
        crashHandler.init(getApplicationContext());
        ToastUtils.init(this);

        UMConfigure.init(this, UMConfigure.DEVICE_TYPE_PHONE, "");
        MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        HttpHeaders headers = new HttpHeaders();// 设置 Header
        headers.put("User-Agent", "android_cxr");

        OkGo manager = OkGo.getInstance();
        manager.init(this);
        manager.setOkHttpClient(builder.build());
        manager.setRetryCount(3);
        manager.addCommonHeaders(headers);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        synchronized (activities) {
            for (Activity activity : activities) {
                activity.finish();
            }
        }
    }
}
