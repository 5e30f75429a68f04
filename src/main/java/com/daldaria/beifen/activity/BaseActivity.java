/*
 * Base screen for the app's activities. onCreate sets the display-cutout mode, registers the
 * activity with MyApplication, and loads the "pre_calc" preferences along with the stored user id
 * and VIP value. Calling setContentView also binds the shared toolbar views and, by default, tints
 * the status bar. Pause and resume are forwarded to MobclickAgent. onStart and onStop keep an
 * app-wide count of started activities in Constants, and the empty forPrivacy hook runs when an
 * activity starts while that count is 0 or below.
 */
package com.daldaria.beifen.activity;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.application.MyApplication;
import com.githang.statusbar.StatusBarCompat;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class BaseActivity extends FragmentActivity {

    protected Context mContext;
    protected SharedPreferences mPreferences;

    /**
     * These toolbar fields stay null until setContentView(int) binds them; any that the layout
     * lacks stay null.
     */
    protected ImageView toolbar_iv_left;
    protected ImageView toolbar_iv_right;
    protected ImageView toolbar_iv_right1;
    protected TextView toolbar_tv_left;
    protected TextView toolbar_tv_right;
    protected TextView toolbar_tv_right1;
    protected TextView toolbar_title;
    /**
     * When true, setToolBar tints the status bar; subclasses can clear it before calling
     * setContentView.
     */
    protected boolean mIsStatusBar = true;
    protected String mUserId;
    protected int mUserVip;
    /**
     * Static flag shared by all activities; BaseActivityForPrivacy skips the privacy screen while
     * it is true.
     */
    public static boolean mIsPausePrivate = false;

    /**
     * Returns true only if a running process with this app's package name reports
     * IMPORTANCE_FOREGROUND; a null process list gives false.
     */
    public boolean isAppOnForeground() {
        //应用之间通过Activity任务栈来管理互相的交换及启动，android提供了ActivityManager来对Activity及任务进行管理；
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName)
                    && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Android P and later, the window is allowed to lay out into the short-edge display
        // cutout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
        // mContext and mPreferences are set here, so subclasses can use them after calling
        // super.onCreate.
        mContext = this;
        MyApplication.getInstance().addActivity(this);
        mPreferences = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        mUserId = mPreferences.getString(Constants.userId, "");
        mUserVip = mPreferences.getInt(Constants.userVip, 0);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MyApplication.getInstance().removeActivity(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first back press finishes the screen; held-key repeats (repeat count above 0) go to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // startedActivityCount counts started activities across the app. Starting while it is 0 or below means
        // no other screen was visible, so the privacy hook runs. Negative values are reset to 0
        // first.
        if (Constants.startedActivityCount <= 0) {
            Constants.startedActivityCount = 0;
            forPrivacy();
        }
        Constants.startedActivityCount++;
    }

    /**
     * Undoes the increment from onStart, so the count falls back to 0 once every started activity
     * has stopped.
     */
    protected void onStop() {
        super.onStop();
        Constants.startedActivityCount--;
    }

    /**
     * Hook for subclasses; it does nothing here.
     */
    public void forPrivacy() {
    }

    /**
     * Only this layout-id overload binds the toolbar, so other setContentView overloads leave the
     * toolbar fields unset.
     */
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        setToolBar();
    }

    protected void setToolBar() {
        toolbar_iv_left = findViewById(R.id.toolbar_iv_left);
        toolbar_iv_right = findViewById(R.id.toolbar_iv_right);
        toolbar_iv_right1 = findViewById(R.id.toolbar_iv_right1);
        toolbar_title = findViewById(R.id.toolbar_title);
        toolbar_tv_left = findViewById(R.id.toolbar_tv_left);
        toolbar_tv_right = findViewById(R.id.toolbar_tv_right);
        toolbar_tv_right1 = findViewById(R.id.toolbar_tv_right1);
        if (mIsStatusBar) {
            StatusBarCompat.setStatusBarColor(this, getResources().getColor(R.color.main_bg_color));
        }
    }
}
