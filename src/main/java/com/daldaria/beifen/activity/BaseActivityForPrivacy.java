/*
 * Adds two triggers that open CalcActivity. The first is the foreground hook from BaseActivity's
 * onStart. The second is a shake read from the accelerometer while the "shake_to_calc" preference
 * is on. forPrivacy does nothing while the shared pause flag is set or when no user id is stored.
 */
package com.daldaria.beifen.activity;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * Activity基类，监听摇动手机功能
 */
public class BaseActivityForPrivacy extends BaseActivity implements SensorEventListener {

    /**
     * Minimum milliseconds between two sensor samples that are measured.
     */
    private final static int UPDATE_INTERVAL_TIME = 100;
    /**
     * Static, so a raised value stays in effect for every later instance in the process.
     */
    private static int SPEED_THRESHOLD = 1000;
    private Sensor sensor;
    private SensorManager sensorManager;
    private long lastUpdateTime;
    private float lastX;
    private float lastY;
    private float lastZ;

    @Override
    public void forPrivacy() {
        super.forPrivacy();
        if (mIsPausePrivate) {
            return;
        }
        if (TextUtils.isEmpty(mUserId)) {
            return;
        }
        Intent intent = new Intent(mContext, CalcActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Devices whose brand string contains the checked name need twice the shake speed.
        if (Build.BRAND.toLowerCase().contains("oppo")) {
            SPEED_THRESHOLD = 2000;
        }
        sensorManager = (SensorManager) mContext.getSystemService(Service.SENSOR_SERVICE);
        if (sensorManager != null) {
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        sensorManager.unregisterListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        //判断本地记录是否开启摇一摇功能，如果开启，则注册监听器
        if (mPreferences.getBoolean("shake_to_calc", false)) {
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        } else {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long currentTime = System.currentTimeMillis();
        // lastUpdateTime starts at 0, so the first sample passes the throttle with a huge time
        // value and a speed near zero.
        long time = currentTime - lastUpdateTime;
        if (time < UPDATE_INTERVAL_TIME) {
            return;
        }
        lastUpdateTime = currentTime;
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        float deltaX = x - lastX;
        float deltaY = y - lastY;
        float deltaZ = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // Change in acceleration divided by elapsed milliseconds, scaled by 10000. With a change
        // of (6, 8, 0) over 100 ms this gives 10 / 100 * 10000 = 1000, which meets the default
        // threshold, while (3, 4, 0) gives 500, which does not.
        double speed = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / time * 10000;
        if (speed >= SPEED_THRESHOLD) {
            forPrivacy();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}
