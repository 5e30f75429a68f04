/*
 * Keeps recording running as a foreground service. onCreate posts a notification on the service's
 * own channel, and each start command asks the CameraHelper singleton to start recording.
 */
package com.daldaria.beifen.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.daldaria.beifen.R;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.CameraHelper;

/**
 * 录像服务
 */
public class RecordService extends Service {

    /**
     * 设置为前台服务
     */
    private void showForegroundNotification() {
        // This channel id and the foreground id 3 differ from DownloadService's "DOWNLOAD_01" and
        // 2, so both notifications can be shown together.
        String channelId = "RECORD_01";
        String channelName = this.getResources().getString(R.string.record_manage);
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The notification opens the launcher activity, whose name is looked up at runtime.
        // SINGLE_TOP brings an existing instance forward rather than stacking a new one.
        notificationIntent.setComponent(new ComponentName(this.getPackageName(), AppUtils.getLauncherActivityName(this, getPackageName())));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // From Android O a notification must name a channel, so the channel is created before
        // building. Vibration and sound are off, so high importance does not make it noisy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, channelId);
            notification = builder.setContentText(getResources().getString(R.string.is_record))
                    .setContentTitle(getResources().getString(R.string.record_service))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = new Notification.Builder(this.getApplicationContext())
                    .setContentText(getResources().getString(R.string.is_record))
                    .setContentTitle(getResources().getString(R.string.record_service))
                    .setSmallIcon(this.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        }
        // Entering the foreground from onCreate means the notification is up before the first
        // start command begins recording.
        this.startForeground(3, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.showForegroundNotification();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true also removes the notification that onCreate posted.
        this.stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on every start command, with or without an intent, so each start of the
        // service calls startRecording again.
        CameraHelper.getInstance().startRecording();
        return super.onStartCommand(intent, flags, startId);
    }
}
