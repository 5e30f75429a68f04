/*
 * Works through queued downloads one at a time as a foreground service, using LoadInfoForDB rows
 * as both the queue and the status record. onCreate restores the saved OkDownload tasks, builds
 * the queue with loadPendingList and calls startNextLoad, which requests permissions and then runs
 * startDownload on the head item. startDownload either completes an item whose local file already
 * exists, or creates a task whose DownloadListener writes progress, decrypts "DD." files on a
 * worker thread and records the result. When its item is still the current one, it then rebuilds
 * the queue and starts the next. Each item's new status is written before the queue is rebuilt,
 * and that write is what drops finished, failed or paused items from the queue. Start commands
 * carrying intent_load_pause either pause the current item and move on, or cancel and stop the
 * service.
 */
package com.daldaria.beifen.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.db.DownloadManager;
import com.lzy.okgo.model.Progress;
import com.lzy.okserver.OkDownload;
import com.lzy.okserver.download.DownloadTask;

import com.daldaria.beifen.R;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.FileInfo;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.EncryptUtil;
import com.daldaria.beifen.util.FileNameUtil;
import com.daldaria.beifen.util.FileUtil;
import com.daldaria.beifen.util.PermissionConstants;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.litepal.LitePal;

/**
 * 下载服务
 */
public class DownloadService extends Service {
    /**
     * Holds the last intent_load_pause value received. It is read only inside onStartCommand.
     */
    private int loadPauseMode;
    /**
     * Replaced wholesale by loadPendingList from the database rather than edited in place. Its
     * first element becomes the next item.
     */
    private List<LoadInfoForDB> pendingLoads;    // 等待中下载列表
    /**
     * The item being transferred. The download listener and the album copy keep the item they
     * started with, since a pause moves this field to the next item.
     */
    private LoadInfoForDB loadInfo;
    /**
     * The task of the most recent network download. It stays set after that download ends, and it
     * is null until one starts.
     */
    private DownloadTask downloader;

    /**
     * 设置为前台服务
     */
    private void showForegroundNotification() {
        // This channel id and the foreground id 2 differ from RecordService's "RECORD_01" and 3,
        // so the two notifications can be shown together.
        String channelId = "DOWNLOAD_01";
        String channelName = this.getResources().getString(R.string.download_manage);
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        notificationIntent.setComponent(new ComponentName(this.getPackageName(), AppUtils.getLauncherActivityName(this, getPackageName())));
        // Tapping the notification brings the app's launcher activity to the front. Request code 0
        // with FLAG_UPDATE_CURRENT reuses a single PendingIntent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;
        // From Android O a notification must name a channel, so the channel is created first.
        // Creating it again with the same id adds no second channel. Vibration and sound are off,
        // so the high importance does not make it noisy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.enableVibration(false);
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);

            Notification.Builder builder = new Notification.Builder(this, channelId);
            notification = builder.setContentText(getResources().getString(R.string.is_downloading))
                    .setContentTitle(getResources().getString(R.string.download_service))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            notification = new Notification.Builder(this.getApplicationContext())
                    .setContentText(getResources().getString(R.string.is_downloading))
                    .setContentTitle(getResources().getString(R.string.download_service))
                    .setSmallIcon(this.getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent)
                    .build();
        }
        this.startForeground(2, notification);
    }

    /**
     * 开始下载
     */
    private void startDownload() {
        // 设置为下载中状态
        loadInfo.setStatus(2);
        // The status is stored before the broadcast goes out, because the broadcast carries only
        // the item id. A receiver that reloads the row therefore already sees status 2.
        loadInfo.update(loadInfo.getId());

        // 发送广播
        Intent updateIntent = new Intent("com.daldaria.beifen.load");
        updateIntent.putExtra("intent_broadcast", 1);
        updateIntent.putExtra("intent_typeid", loadInfo.getId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(updateIntent);

        // 如果本地已有文件，直接完成或导出到相册
        if (loadInfo.getFilePath() != null && new File(loadInfo.getFilePath()).exists()) {
            if (loadInfo.isOnlyAppCache()) {
                // 缓存到app中
                loadInfo.setStatus(6);
                // Status 6 must be stored before loadPendingList runs. Otherwise the item would
                // still match status 2 and would be picked up again.
                loadInfo.update(loadInfo.getId());
                // 发送广播
                Intent finishedIntent = new Intent("com.daldaria.beifen.load");
                finishedIntent.putExtra("intent_broadcast", 2);
                LocalBroadcastManager.getInstance(this).sendBroadcast(finishedIntent);
                loadPendingList();
                startNextLoad();
            } else {
                // 导出到相册
                File cameraPath = new File(Constants.dcimCameraDir);
                if (!cameraPath.exists()) {
                    cameraPath.mkdirs();
                }
                // For file id 42 and name "a.jpg" this gives "42_a.jpg". The directory constant is
                // concatenated directly, so it must end with a separator.
                String fileName = loadInfo.getFileID() + "_" + loadInfo.getFileName();
                final String albumPath = Constants.dcimCameraDir + fileName;
                // The copy runs off the main thread, so the list reload and the next start also
                // happen on this worker thread, unless a pause has started another item meanwhile.
                final LoadInfoForDB copying = loadInfo;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // 把缓存文件复制到相册
                        if (FileUtil.copyFile(copying.getFilePath(), albumPath)) {
                            copying.setFilePath(albumPath);
                            // 通知相册
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + albumPath)));
                            copying.setStatus(6);
                        } else {
                            // A failed copy marks the item status 4 with a reason. That status
                            // also keeps it out of the rebuilt queue.
                            copying.setStatus(4);
                            copying.setFailedReason(getResources().getString(R.string.download_failed));
                        }
                        copying.update(copying.getId());
                        // 发送广播
                        Intent finishedIntent = new Intent("com.daldaria.beifen.load");
                        finishedIntent.putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(finishedIntent);
                        if (copying == loadInfo) {
                            loadPendingList();
                            startNextLoad();
                        }
                    }
                }).start();
            }
            return;
        }

        // 准备下载
        String targetName;
        String targetPath;
        if (loadInfo.isOnlyAppCache()) {
            // 缓存到app中
            targetName = FileNameUtil.toCacheName(loadInfo.getFileID() + "_" + loadInfo.getFileName());
            // App-cache downloads go into a per-user folder under the app's files directory. The
            // user id comes from the "pre_calc" preferences, defaulting to "".
            SharedPreferences preferences = getSharedPreferences("pre_calc", Activity.MODE_PRIVATE);
            final String userID = preferences.getString(Constants.userId, "");
            targetPath = getFilesDir() + "/" + userID + '/';
        } else {
            // 导出到相册
            targetName = loadInfo.getFileID() + "_" + loadInfo.getFileName();
            targetPath = Constants.dcimCameraDir;
        }
        // The URL doubles as the task tag. onError relies on this to find the same task again
        // through getTask(loadInfo.getFilePath()).
        DownloadTask task = OkDownload.request(loadInfo.getFilePath(), OkGo.get(loadInfo.getFilePath()));
        task.fileName(targetName);
        task.folder(targetPath);
        // Saving stores the task in OkGo's database, which is where onCreate's OkDownload.restore
        // reads tasks back from.
        task.save();
        // The "DesListener" tag must match the string passed to unRegister() in onStartCommand and
        // onDestroy.
        task.register(new DownloadListener("DesListener"));
        downloader = task;
        // An existing file with the target name sends the task through restart() instead of
        // start().
        if (!new File(targetPath, targetName).exists()) {
            downloader.start();
        } else {
            downloader.restart();
        }
    }

    /**
     * Turns OkDownload callbacks for one item into database updates and local broadcasts. onFinish
     * chooses between app cache and album, and between plain and "DD." files needing decryption.
     * Both the worker threads and the direct paths end in finishLoad.
     */
    private class DownloadListener extends com.lzy.okserver.download.DownloadListener {
        /**
         * The item this download is for. It hides the service's field, which a pause moves to the
         * next item while this one may still be decrypting.
         */
        private final LoadInfoForDB loadInfo = DownloadService.this.loadInfo;

        public DownloadListener(Object tag) {
            super(tag);
        }

        @Override
        public void onStart(Progress progress) {
        }

        @Override
        public void onProgress(Progress progress) {
            // Progress is kept in thousandths; for example, a fraction of 0.4567 is stored as 456
            // because the cast truncates.
            loadInfo.setProgress((int) (progress.fraction * 1000));
            loadInfo.setCurrentSize(progress.currentSize);
            loadInfo.setSize(progress.totalSize);
            // The speed in bytes per second is formatted and given a "/s" suffix. The pause
            // handler later clears it to "".
            loadInfo.setUploadSpeed(FileUtil.formatSize(progress.speed) + "/s");
            loadInfo.update(loadInfo.getId());
            // 发送广播
            Intent intent = new Intent("com.daldaria.beifen.load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_typeid", loadInfo.getId());
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
        }

        /**
         * 把下载好的文件存到数据库中
         * @param file 本地文件
         */
        private void saveDownloadedFile(File file) {
            SharedPreferences preferences = getSharedPreferences("pre_calc", Activity.MODE_PRIVATE);
            final String userID = preferences.getString(Constants.userId, "");
            // The album file is also copied into the per-user cache folder, under the same name
            // the app-cache branch would use.
            File cacheDir = new File(getFilesDir() + "/" + userID);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            String targetName = cacheDir.toString() + "/" + FileNameUtil.toCacheName(loadInfo.getFileID() + "_" + loadInfo.getFileName());
            // If the copy fails, FileInfo is left unchanged, but finishLoad still marks the item
            // finished.
            if (FileUtil.copyFile(file.getAbsolutePath(), targetName)) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.setSaveLocalName(targetName);
                fileInfo.setDownloadPath(file.getAbsolutePath());
                // updateAll changes every FileInfo row whose fileid matches, which may be none.
                // Only the fields set on this object are written.
                fileInfo.updateAll("fileid= ?", "" + loadInfo.getFileID());
            }
        }

        /**
         * 加载完成
         * @param file 文件
         */
        private void finishLoad(File file) {
            loadInfo.setStatus(6);
            // Storing the local path here is what lets a later startDownload for this item take
            // the existing-file shortcut.
            loadInfo.setFilePath(file.getAbsolutePath());
            loadInfo.update(loadInfo.getId());
            // The media scanner is told about the file in both branches, including the app-cache
            // one.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + file.getAbsolutePath())));
            // 发送广播
            Intent finishedIntent = new Intent("com.daldaria.beifen.load");
            finishedIntent.putExtra("intent_broadcast", 2);
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(finishedIntent);
            // After a pause the next item is already running.
            if (loadInfo == DownloadService.this.loadInfo) {
                loadPendingList();
                startNextLoad();
            }
        }

        @Override
        public void onFinish(final File file, Progress progress) {
            if (loadInfo.isOnlyAppCache()) {
                // 缓存到app中
                if (loadInfo.getFilePath().contains("DD.")) {
                    // 设置为解密中状态
                    loadInfo.setStatus(8);
                    loadInfo.update(loadInfo.getId());
                    Intent intent = new Intent("com.daldaria.beifen.load");
                    intent.putExtra("intent_broadcast", 1);
                    intent.putExtra("intent_typeid", loadInfo.getId());
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
                    // Decryption runs off the callback thread. Because status 8 is among the
                    // statuses loadPendingList collects, an item still in this state is queued
                    // again the next time the queue is rebuilt.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 解密文件
                            EncryptUtil.decryptFile(file);
                            // For app-cache items the downloaded file itself is recorded as the
                            // local copy; no extra copy is made.
                            FileInfo fileInfo = new FileInfo();
                            fileInfo.setSaveLocalName(file.getAbsolutePath());
                            fileInfo.updateAll("fileid= ?", "" + loadInfo.getFileID());
                            finishLoad(file);
                        }
                    }).start();
                } else {
                    FileInfo fileInfo = new FileInfo();
                    fileInfo.setSaveLocalName(file.getAbsolutePath());
                    fileInfo.updateAll("fileid= ?", "" + loadInfo.getFileID());
                    finishLoad(file);
                }
            } else {
                // 导出到相册
                // 加密文件的解密
                if (loadInfo.getFilePath().contains("DD.")) {
                    // 设置为解密中状态
                    loadInfo.setStatus(8);
                    loadInfo.update(loadInfo.getId());
                    Intent intent = new Intent("com.daldaria.beifen.load");
                    intent.putExtra("intent_broadcast", 1);
                    intent.putExtra("intent_typeid", loadInfo.getId());
                    LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(intent);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 解密文件
                            EncryptUtil.decryptFile(file);
                            // Album items are decrypted first, so the cache copy made by
                            // saveDownloadedFile is taken from the decrypted file.
                            saveDownloadedFile(file);
                            finishLoad(file);
                        }
                    }).start();
                } else {
                    saveDownloadedFile(file);
                    finishLoad(file);
                }
            }
        }

        @Override
        public void onRemove(Progress progress) {

        }

        @Override
        public void onError(Progress progress) {
            // Pausing the task found by its URL tag leaves it in OkDownload's records rather than
            // removing it.
            OkDownload.getInstance().getTask(loadInfo.getFilePath()).pause();
            // Status 4 is not one of loadPendingList's statuses, so the failed item drops out
            // before the next one is chosen.
            loadInfo.setStatus(4);
            loadInfo.setFailedReason(getResources().getString(R.string.download_failed));
            loadInfo.update(loadInfo.getId());
            // 发送广播
            Intent updateIntent = new Intent("com.daldaria.beifen.load");
            updateIntent.putExtra("intent_broadcast", 1);
            updateIntent.putExtra("intent_typeid", loadInfo.getId());
            LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(updateIntent);
            loadPendingList();
            startNextLoad();
        }
    }

    /**
     * 开始下一个传输
     */
    private void startNextLoad() {
        // An empty queue stops the service. Otherwise the head is taken, and loadPendingList's
        // order puts status 2 items ahead of status 1 and then status 8.
        if (pendingLoads.size() > 0) {
            loadInfo = pendingLoads.get(0);
            Acp acp = Acp.getInstance(this);
            AcpOptions.Builder options = new AcpOptions.Builder();
            options.setPermissions(PermissionConstants.PERMISSIONS);
            options.setRationalMessage(getResources().getString(R.string.reason));
            options.setDeniedMessage(getResources().getString(R.string.no_permission));
            // The permission request answers later through the listener. A denial stops the
            // service and leaves the head item's stored status unchanged.
            acp.request(options.build(), new AcpListener() {
                @Override
                public void onGranted() {
                    startDownload();
                }

                @Override
                public void onDenied(List<String> deniedPermissions) {
                    stopSelf();
                }
            });
        } else {
            this.stopSelf();
        }
    }

    /**
     * 加载等待列表
     */
    private void loadPendingList() {
        // Each call starts from an empty list and queries the database again, so only statuses
        // already stored decide what is queued. loadtype "2" limits it to this service's rows.
        pendingLoads = new ArrayList<>();
        List<LoadInfoForDB> found = LitePal.where("loadtype = ? and status = ?", "2", "2").find(LoadInfoForDB.class);
        pendingLoads.addAll(found);
        found = LitePal.where("loadtype = ? and status = ?", "2", "1").find(LoadInfoForDB.class);
        pendingLoads.addAll(found);
        found = LitePal.where("loadtype = ? and status = ?", "2", "8").find(LoadInfoForDB.class);
        pendingLoads.addAll(found);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.showForegroundNotification();
        // Tasks saved by earlier runs are restored before any new task is created.
        OkDownload.restore(DownloadManager.getInstance().getAll());
        loadPendingList();
        this.startNextLoad();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        // downloader is null if no network download has started, for example when the queue was
        // empty or only local files were handled.
        if (downloader != null) {
            downloader.unRegister("DesListener");
        }
        this.stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the service. onCreate has already resumed
        // the queue in that case, so there is nothing more to do.
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        // Without the extra the value is 0 and neither branch runs, so a plain start command
        // leaves the current transfer alone.
        loadPauseMode = intent.getIntExtra("intent_load_pause", 0);
        if (loadPauseMode == 1) {
            // 暂停当前传输，继续下一个
            if (downloader != null) {
                if (loadInfo != null) {
                    // Status 3 is outside loadPendingList's set, so once the delay below runs the
                    // paused item is skipped and the next one starts.
                    loadInfo.setStatus(3);
                    loadInfo.setUploadSpeed("");
                    loadInfo.update(loadInfo.getId());
                }
                // The listener is detached before the pause, so this task's later callbacks no
                // longer reach it.
                downloader.unRegister("DesListener");
                downloader.pause();
            }
            // 100毫秒后加载下一个
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPendingList();
                    startNextLoad();
                }
            }, 100);
        } else if (loadPauseMode == 2) {
            // 取消传输
            if (downloader != null) {
                if (loadInfo != null) {
                    // Cancelling stores the same status 3 as pausing, but then stops the service
                    // instead of moving to the next item.
                    loadInfo.setStatus(3);
                    loadInfo.setUploadSpeed("");
                    loadInfo.update(loadInfo.getId());
                }
                downloader.unRegister("DesListener");
                downloader.pause();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
