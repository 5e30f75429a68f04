/*
 * Uploads queued file records one at a time from a foreground service and reports each finished
 * upload to the server. The queue is read from LitePal: records with loadtype 1 and status 2, 1 or
 * 7. Its head becomes currentLoad and passes through permission request, space check, key and
 * token selection, optional thumbnail upload, encryption into a per-user directory and the SDK
 * upload. A confirmed upload moves the source into that directory and saves a FileInfo. Every step
 * reports on the local broadcast action "com.daldaria.beifen.load", and an "intent_load_pause"
 * extra of 1 or 2 pauses or stops.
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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.daldaria.beifen.R;
import com.daldaria.beifen.activity.PrivacyFolderActivity;
import com.daldaria.beifen.application.MyApplication;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.FileInfo;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.data.UserInfo;
import com.daldaria.beifen.util.EncryptUtil;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.FileUtil;
import com.daldaria.beifen.util.BitmapUtil;
import com.daldaria.beifen.util.FileNameUtil;
import com.daldaria.beifen.util.HttpCallback;
import com.daldaria.beifen.util.HttpUtils;
import com.daldaria.beifen.util.PermissionConstants;
import com.daldaria.beifen.util.SignUtil;
import com.mylhyl.acp.Acp;
import com.mylhyl.acp.AcpListener;
import com.mylhyl.acp.AcpOptions;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.qiniu.android.storage.persistent.FileRecorder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Only currentLoad is worked on at a time. Callbacks that outlive a pause compare the record they
 * captured with currentLoad to tell whether the queue has moved on.
 */
public class UploadService extends Service {
    /**
     * Rebuilt by loadPendingList before each startNextTask and never trimmed. A finished, failed
     * or paused record drops out because its new status (6, 4 or 3) no longer matches the query,
     * so the head is always the next record to run.
     */
    private List<LoadInfoForDB> pendingLoads;
    private UploadManager uploadManager;

    /**
     * Taken from the record and sent as "uptokenid" when the upload is reported.
     */
    private String upTokenId;
    /**
     * The record's own token wins over the one stored in prefs. The thumbnail uploads read these
     * fields, so startUpload must set them first.
     */
    private String picUpToken;
    private String videoUpToken;

    /**
     * Replaced by startNextTask. The upload, encryption and report callbacks keep their own
     * reference and use it to detect that a pause has moved on.
     */
    private LoadInfoForDB currentLoad;

    private String userId;
    private File cacheDir;
    /**
     * Read by the SDK's cancellation signal. Pause, stop and a lack of space set it; uploadFile
     * clears it before each new upload.
     */
    private boolean cancelled;
    private int pauseMode;
    /**
     * Time of the previous progress callback, the base for the speed calculation.
     */
    private long lastProgressTime;
    private SharedPreferences prefs;
    /**
     * Key returned by the finished main upload, sent under a type-specific name in the report.
     */
    private String uploadedKey;
    /**
     * Set by the video thumbnail upload, or reused when that thumbnail already succeeded; cleared
     * on each server response so the next video cannot inherit it.
     */
    private String uploadedThumbKey;

    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service can only be started, not bound.
        return null;
    }

    @Override
    public void onCreate() {
        // Order matters: the foreground notification comes first, userId must be read before the
        // directory named after it is made, and both the upload manager and pendingLoads must
        // exist before startNextTask uses them.
        super.onCreate();

        startForegroundNotification();

        prefs = getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        userId = prefs.getString(Constants.userId, "");

        // Encrypted copies and moved originals live here, one directory per user under the app's
        // files directory.
        cacheDir = new File(getFilesDir() + "/" + userId + "/");
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        initUploadManager();
        loadPendingList();
        startNextTask();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The true argument also removes the upload notification.
        stopForeground(true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }

        pauseMode = intent.getIntExtra("intent_load_pause", 0);

        if (pauseMode == 1) { //暂停
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            // The Handler binds to the calling thread's looper, the main thread here, so the
            // reload runs there after the delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadPendingList();
                    startNextTask();
                }
            }, 100);
        } else if (pauseMode == 2) { //停止
            if (currentLoad != null) {
                currentLoad.setStatus(3);
                currentLoad.setUploadSpeed("");
                currentLoad.update(currentLoad.getId());
            }
            cancelled = true;
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Both branches post notification id 1 with the same texts. From Android O on, a channel must
     * exist first, so "UPLOAD_01" is created with vibration and sound turned off.
     */
    private void startForegroundNotification() {
        String channelName = getResources().getString(R.string.app_name);

        // Tapping the notification relaunches the app's launcher activity, resolved at run time by
        // AppUtils, without stacking a second copy.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(
                this.getPackageName(),
                AppUtils.getLauncherActivityName(this, this.getPackageName())));
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Notification notification;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("UPLOAD_01", channelName, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableVibration(false);
            notificationChannel.setSound(null, null);
            notificationManager.createNotificationChannel(notificationChannel);
            Notification.Builder builder = new Notification.Builder(this, "UPLOAD_01")
                    .setContentText(getResources().getString(R.string.upload_uploading))
                    .setContentTitle(getResources().getString(R.string.upload_alert_title))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent);
            notification = builder.build();
            startForeground(1, notification);
        } else {
            Notification.Builder builder = new Notification.Builder(this.getApplicationContext())
                    .setContentText(getResources().getString(R.string.upload_uploading))
                    .setContentTitle(getResources().getString(R.string.upload_alert_title))
                    .setSmallIcon(getApplicationInfo().icon)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(pendingIntent);
            notification = builder.build();
            startForeground(1, notification);
        }


    }

    /**
     * The order of the three queries decides the run order: status 2 first, then 1, then 7. For
     * example, A with status 1 and B with status 2 give [B, A], so B runs first.
     */
    private void loadPendingList() {
        pendingLoads = new ArrayList<>();
        pendingLoads.addAll(LitePal.where("loadtype = ? and status = ?", "1", "2").find(LoadInfoForDB.class));
        pendingLoads.addAll(LitePal.where("loadtype = ? and status = ?", "1", "1").find(LoadInfoForDB.class));
        pendingLoads.addAll(LitePal.where("loadtype = ? and status = ?", "1", "7").find(LoadInfoForDB.class));
    }

    /**
     * The temp file is created only to learn the temp directory, which holds the FileRecorder's
     * resume records for chunked uploads. If that throws, the recorder stays null and the
     * configuration gets null.
     */
    private void initUploadManager() {
        FileRecorder fileRecorder = null;
        try {
            File tempFile = File.createTempFile("load_cache", ".tmp");
            String recorderPath = tempFile.getParent();
            if (!new File(recorderPath).exists()) {
                new File(recorderPath).mkdirs();
            }
            fileRecorder = new FileRecorder(recorderPath);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Chunk size and put threshold are both 2 * 1024 * 1024 = 2,097,152 bytes, and the zone
        // comes from HttpUtils.
        Configuration config = new Configuration.Builder()
                .recorder(fileRecorder, null)
                .chunkSize(2 * 1024 * 1024)
                .putThreshhold(2 * 1024 * 1024)
                .zone(HttpUtils.uploadZone(this)).useHttps(false)
                .build();

        uploadManager = new UploadManager(config);
    }

    /**
     * Marks the record 2 and announces it with space type 0, also stored in prefs to undo an
     * earlier no-space state. It then uploads the encrypted copy under the record's key. On
     * success the key is kept and reportUploadResult is called. On a failure that is not a
     * cancellation the record becomes 4, a broadcast goes out and the queue moves on. A cancelled
     * failure returns without changes, since pause or stop has already written status 3.
     */
    private void uploadFile(String upToken) {
        // Reset so the first speed sample measures from the start of this upload.
        lastProgressTime = new Date().getTime();
        currentLoad.setStatus(2);
        currentLoad.update(currentLoad.getId());

        Intent intentPrepare = new Intent("com.daldaria.beifen.load");
        intentPrepare.putExtra("intent_broadcast", 1);
        intentPrepare.putExtra("intent_space_type", 0);
        intentPrepare.putExtra("intent_typeid", currentLoad.getId());
        prefs.edit().putInt(Constants.spaceType, 0).commit();
        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intentPrepare);

        // Cleared here so a flag left by an earlier pause does not abort this upload.
        cancelled = false;
        // Captured so the completion can tell whether a pause has already replaced currentLoad.
        final LoadInfoForDB uploading = currentLoad;
        uploadManager.put(currentLoad.getFileEncryptPath(), currentLoad.getQiuNiuKey(), upToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                        // A pause has already moved on to the next record; this one stays paused.
                        if (uploading != currentLoad) {
                            return;
                        }
                        if (info.isOK()) {
                            uploadedKey = key;
                            reportUploadResult();
                        } else {
                            if (cancelled) {
                                return;
                            }
                            currentLoad.setStatus(4);
                            currentLoad.setFailedReason(info.error);
                            currentLoad.update(currentLoad.getId());

                            Intent i = new Intent("com.daldaria.beifen.load");
                            i.putExtra("intent_broadcast", 1);
                            i.putExtra("intent_typeid", currentLoad.getId());
                            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(i);

                            loadPendingList();
                            startNextTask();
                        }
                    }
                },
                new UploadOptions(null, null, false, new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        Log.i("qiniu", key + ": " + percent);
                        // The fraction 0..1 becomes per-mille 0..1000, for example 0.4567 gives
                        // 456.
                        int progress = (int) (percent * 1000);
                        long timeDiff = new Date().getTime() - lastProgressTime;
                        lastProgressTime = new Date().getTime();
                        // Speed is updated only when at least 200 ms have passed and progress
                        // rose; otherwise the previous speed text stays. The time base moves on
                        // every callback.
                        if (timeDiff >= 200 && progress > currentLoad.getProgress()) {
                            // size × per-mille gain ÷ ms gives bytes per second. For example,
                            // 10,000,000 bytes going from 100 to 150 in 500 ms gives 10,000,000 ×
                            // 50 / 500 = 1,000,000 B/s, which is 500,000 bytes in half a second.
                            long speed = currentLoad.getSize() * (progress - currentLoad.getProgress()) / timeDiff;
                            currentLoad.setUploadSpeed(FileUtil.formatSize(speed) + "/s");
                        }
                        // Progress is saved and broadcast on every callback, throttled or not.
                        currentLoad.setProgress(progress);
                        currentLoad.update(currentLoad.getId());
                        Intent intentProgress = new Intent("com.daldaria.beifen.load");
                        intentProgress.putExtra("intent_broadcast", 1);
                        intentProgress.putExtra("intent_typeid", currentLoad.getId());
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intentProgress);
                    }
                }, new UpCancellationSignal() {
                    @Override
                    public boolean isCancelled() {
                        // Polled by the SDK, so setting the shared flag is how pause and stop
                        // reach a running upload.
                        return cancelled;
                    }
                })
        );
    }

    /**
     * Checks space first, then fixes the key and token, starts a thumbnail upload for pictures and
     * videos, and then uploads. The upload either reuses an existing encrypted copy, fails on a
     * missing source, or encrypts on a worker thread and then uploads.
     */
    private void startUpload() {
        //查询可用空间
        UserInfo userInfo = LitePal.findFirst(UserInfo.class);
        // available is multiplied by 1024 before comparing with the byte size. For example, 5000
        // allows 5,120,000 bytes, so a 6,000,000-byte file fails. With no UserInfo row, any file
        // larger than zero bytes fails.
        long available = userInfo != null ? userInfo.getAvailable() : 0;
        if (available * 1024 < currentLoad.getSize()) {
            LoadInfoForDB failDB = new LoadInfoForDB();
            failDB.setStatus(4);
            failDB.setFailedReason(getResources().getString(R.string.load_failed_no_space));
            // One updateAll marks every loadtype 1 record with status 2 or 1 as failed, not only
            // the current one, and then the service stops.
            failDB.updateAll("loadtype = ? and (status = ? or status = ?)", "1", "2", "1");
            cancelled = true;
            stopSelf();
            Intent intentNoSpace = new Intent("com.daldaria.beifen.load");
            intentNoSpace.putExtra("intent_broadcast", 1);
            intentNoSpace.putExtra("intent_space_type", 1);
            prefs.edit().putInt(Constants.spaceType, 1).commit();
            intentNoSpace.putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intentNoSpace);

            return;
        }

        // The key is made once and saved, so a retry reuses it and the same encrypted path. For
        // example, "clip.mp4" gives "DD.<id>.mp4", and a name with no dot gives "DD.<id>".
        if (TextUtils.isEmpty(currentLoad.getQiuNiuKey())) {
            int dotIndex = currentLoad.getFileName().lastIndexOf(".");
            String extension = "";
            if (dotIndex >= 0) {
                extension = currentLoad.getFileName().substring(dotIndex);
            }
            String prefix = "DD." + AppUtils.generateId();
            currentLoad.setQiuNiuKey(prefix + extension);
            currentLoad.update(currentLoad.getId());
        }
        if (!TextUtils.isEmpty(currentLoad.getUpTokenPic())) {
            picUpToken = currentLoad.getUpTokenPic();
        } else {
            picUpToken = prefs.getString(Constants.uptokenPicKey, "");
        }
        if (!TextUtils.isEmpty(currentLoad.getUpTokenVideo())) {
            videoUpToken = currentLoad.getUpTokenVideo();
        } else {
            videoUpToken = prefs.getString(Constants.uptokenVideoKey, "");
        }
        upTokenId = currentLoad.getUpTokenID();
        // Type 0 uses the picture token with an image thumbnail, type 1 the video token with a
        // frame thumbnail, and type 2 the video token with no thumbnail. Any other type keeps the
        // picture token and sends no thumbnail.
        String upToken = picUpToken;
        if (currentLoad.getPicType() == 0) {
            upToken = picUpToken;
            //上传缩略图
            uploadThumbnail();
        } else if (currentLoad.getPicType() == 1) {
            upToken = videoUpToken;
            //上传缩略图
            uploadVideoThumbnail();
        } else if (currentLoad.getPicType() == 2) {
            upToken = videoUpToken;
        }

        //加密文件
        final String upTokenTemp = upToken;
        // The encrypted copy is named after the key inside the user's directory.
        final String encryptPath = cacheDir.getAbsolutePath() + "/" + currentLoad.getQiuNiuKey();
        // An encrypted copy left by an earlier attempt is uploaded without encrypting again.
        if (new File(currentLoad.getFileEncryptPath()).exists()) {
            uploadFile(upTokenTemp);
        } else if (!(new File(currentLoad.getFilePath()).exists())) {
            //原文件不存在
            currentLoad.setStatus(4);
            currentLoad.setFailedReason(getResources().getString(R.string.load_failed_file_not_exist));
            currentLoad.update(currentLoad.getId());

            Intent intentNoFile = new Intent("com.daldaria.beifen.load");
            intentNoFile.putExtra("intent_broadcast", 1);
            intentNoFile.putExtra("intent_typeid", currentLoad.getId());
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intentNoFile);

            loadPendingList();
            startNextTask();
        } else {
            // Status 7 marks encryption in progress; it is also one of the statuses
            // loadPendingList requeues.
            currentLoad.setStatus(7);
            currentLoad.update(currentLoad.getId());

            Intent intent = new Intent("com.daldaria.beifen.load");
            intent.putExtra("intent_broadcast", 1);
            intent.putExtra("intent_space_type", 0);
            intent.putExtra("intent_typeid", currentLoad.getId());
            prefs.edit().putInt(Constants.spaceType, 0).commit();
            LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intent);

            // A pause or stop while this runs saves status 3 on this record and may already start
            // the next one, so the thread keeps to its own record and then leaves it paused.
            final LoadInfoForDB encrypting = currentLoad;
            // Encryption runs off the main thread, so uploadFile is then called from this worker
            // thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        EncryptUtil.encryptFile(new File(encrypting.getFilePath()), new File(encryptPath));
                        // A pause or stop has rewritten this same object's status, so the copy is
                        // kept and the record stays paused.
                        if (encrypting.getStatus() != 7) {
                            return;
                        }
                        currentLoad.setFileEncryptPath(encryptPath);
                        uploadFile(upTokenTemp);
                    } catch (Exception e) {
                        Intent intentEncryptionFailed = new Intent("com.daldaria.beifen.load");
                        encrypting.setStatus(4);
                        encrypting.setFailedReason(getResources().getString(R.string.load_failed_file_encryption_failed));
                        encrypting.update(encrypting.getId());

                        intentEncryptionFailed.putExtra("intent_broadcast", 1);
                        intentEncryptionFailed.putExtra("intent_typeid", encrypting.getId());
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(intentEncryptionFailed);

                        if (encrypting == currentLoad) {
                            loadPendingList();
                            startNextTask();
                        }
                    }
                }
            }).start();
        }
    }

    /**
     * Takes the head of the queue and asks for permissions before each record. Grant starts it,
     * denial stops the service. An empty queue also stops the service, which is how it ends after
     * the last record.
     */
    private void startNextTask() {
        if (pendingLoads.size() > 0) {
            //开始上传
            currentLoad = pendingLoads.get(0);

            request(PermissionConstants.PERMISSIONS,
                    new AcpListener() {
                        @Override
                        public void onGranted() {
                            startUpload();
                        }

                        @Override
                        public void onDenied(List<String> permissions) {
                            stopSelf();
                        }
                    });
        } else {
            stopSelf();
        }
    }

    /**
     * Acp shows the rationale text and, after a denial, the settings hint, both from resources.
     */
    private void request(String[] permissions, AcpListener listener) {
        Acp acp = Acp.getInstance(UploadService.this);
        AcpOptions.Builder options = new AcpOptions.Builder();
        options
                .setPermissions(permissions)
                .setRationalMessage(getResources().getString(R.string.permission_denied_tips))
                .setDeniedMessage(getResources().getString(R.string.app_setting_tips));
        acp.request(options.build(), listener);
    }

    /**
     * Skipped when the record's flag says an earlier attempt succeeded. Otherwise a 320 thumbnail
     * is made from the source, JPEG-encoded at quality 60, encrypted and uploaded with the picture
     * token. A null bitmap ends it silently with the flag unchanged.
     */
    private void uploadThumbnail() {
        //上传缩略图
        if (currentLoad.isThumb_Success()) {
            return;
        }
        String thumbnailKey = currentLoad.getQiuNiuKey();
        // replace changes every "DD.", so the generated key "DD.abc.jpg" becomes "DD.320abc.jpg".
        thumbnailKey = thumbnailKey.replace("DD.", "DD.320");
        Bitmap decoded = BitmapUtil.decodeFile(currentLoad.getFilePath());
        final Bitmap bitmap = BitmapUtil.scaleBitmap(decoded, 320);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (null == bitmap) {
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        uploadManager.put(EncryptUtil.encryptBytes(bos.toByteArray()), thumbnailKey, picUpToken, new UpCompletionHandler() {
            @Override
            public void complete(String s, ResponseInfo responseInfo, JSONObject jsonObject) {
                if (responseInfo.isOK()) {
                    // Sets the flag in memory on whatever record is current when the callback
                    // fires; it is saved by that record's next update.
                    currentLoad.setThumb_Success(true);
                    bitmap.recycle();
                }
            }
        }, null);
    }

    /**
     * Builds the signed report for the uploaded file and handles the server's answer. Sizes are
     * sent in whole kilobytes, so 1,500,000 bytes gives 1464. Durations go from ms to seconds with
     * 0 raised to 1, so 800 ms is sent as 1. Each type uses its own endpoint and its own name for
     * the key.
     */
    private void reportUploadResult() {
        long timeStamp = new Date().getTime();
        Map<String, String> params = new HashMap<>();
        String url = "";
        params.put("timestamp", timeStamp + "");
        params.put("userid", userId);
        params.put("key1", currentLoad.getFileName());
        params.put("folderid", currentLoad.getFolderID() + "");
        params.put("uptokenid", upTokenId);
        // The signature is computed from the timestamp and userId, so both must match the values
        // sent.
        params.put("token", SignUtil.sign("" + timeStamp, userId));
        if (currentLoad.getPicType() == 0) {
            params.put("key", uploadedKey);
            params.put("picsize", (currentLoad.getSize() / 1024) + "");
            url = "DDAXMAddPic.ashx";
        } else if (currentLoad.getPicType() == 1) {
            params.put("key", uploadedThumbKey);
            params.put("key2", uploadedKey);
            params.put("videosize", (currentLoad.getSize() / 1024) + "");
            int videoTime = currentLoad.getDuration() / 1000;
            params.put("videosec", (videoTime == 0 ? 1 : videoTime) + "");
            url = "DDAXMAddVideo.ashx";
        } else if (currentLoad.getPicType() == 2) {
            params.put("key3", uploadedKey);
            params.put("audiosize", (currentLoad.getSize() / 1024) + "");
            int audioTime = currentLoad.getDuration() / 1000;
            params.put("audiosec", (audioTime == 0 ? 1 : audioTime) + "");
            url = "DDAXMAddAudio.ashx";
        }

        HttpUtils.request(UploadService.this, url, params, new HttpCallback() {
            /** The reported record, kept since a pause during the request moves the service's field. */
            private final LoadInfoForDB currentLoad = UploadService.this.currentLoad;

            @Override
            public void onResponse(String result) {
                uploadedThumbKey = "";
                int code = -999;
                long available = 0;
                String picNew = "";
                String fileNameNew = "";
                String availableToken = "";
                int folderID = 0, fileID = 0;
                String des = "";

                // an unparsable response keeps code -999 and is handled as a failure
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // A response without "code" defaults to 1, which counts as success below.
                    code = jsonObject.optInt("code", 1);
                    des = jsonObject.optString("des");
                    JSONObject resultJson = null;
                    if (null != (resultJson = jsonObject.optJSONObject("result"))) {
                        available = resultJson.optLong("Available");
                        availableToken = resultJson.optString("AvailableToken");
                        fileID = resultJson.optInt("FileID");
                        folderID = resultJson.optInt("FolderID");
                        fileNameNew = resultJson.optString("FileName");
                        picNew = resultJson.optString("Pic");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // On success the record becomes 6 and the list screens are flagged for
                    // refresh. The encrypted copy is deleted and the source copied into the user's
                    // directory. The original is deleted, with a media scan broadcast, when the
                    // global "is_del_pic" pref or the record asks for it.
                    if (code > 0) {
                        currentLoad.setStatus(6);
                        currentLoad.update(currentLoad.getId());

                        if (currentLoad.getPicType() == 0) {
                            PrivacyFolderActivity.picNeedRefresh = true;
                        } else if (currentLoad.getPicType() == 1 || currentLoad.getPicType() == 2) {
                            PrivacyFolderActivity.videoNeedRefresh = true;
                        }

                        //删除加密文件
                        if (new File(currentLoad.getFileEncryptPath()).exists()) {
                            new File(currentLoad.getFileEncryptPath()).delete();
                        }
                        //移动文件到私密文件夹

                        String filePath = cacheDir.toString() + FileNameUtil.buildSavedName(currentLoad.getFileName());
                        if (FileUtil.copyFile(currentLoad.getFilePath(), filePath)) {
                            // The original is deleted only after a successful copy, so a failed
                            // copy never loses the file.
                            if (getSharedPreferences("pre_calc", MODE_PRIVATE).getBoolean("is_del_pic", false) ||
                                    currentLoad.isMustDelLocalPath()) {
                                if (new File(currentLoad.getFilePath()).delete()) {
                                    // 最后通知图库更新
                                    UploadService.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                                            Uri.parse("file://" + currentLoad.getFilePath())));
                                }
                            }
                            // A failed copy keeps the original path, the only file there is.
                            currentLoad.setFilePath(filePath);
                        }
                        currentLoad.update(currentLoad.getId());

                        //更新可用空间记录
                        String availableTokenTemp = SignUtil.sign(userId, "" + available);
                        // Local available space changes only when the server's AvailableToken
                        // equals the signature of userId and the returned amount; otherwise the
                        // old value stays.
                        if (availableTokenTemp.equals(availableToken)) {
                            UserInfo userInfo = LitePal.findFirst(UserInfo.class);
                            userInfo.setAvailable(available);
                            userInfo.update(userInfo.getID());
                        }

                        FileInfo fileInfo = new FileInfo();
                        fileInfo.setFileID(fileID);
                        fileInfo.setFileNameNew(fileNameNew);
                        fileInfo.setPicNew(picNew);
                        fileInfo.setFolderID(folderID);
                        fileInfo.setFileSize(currentLoad.getSize() / 1024);
                        fileInfo.setLocalName(currentLoad.getFileName());
                        fileInfo.setSaveLocalName(currentLoad.getFilePath());
                        // Audio (type 2) is stored as type 1, pictures and videos as 0.
                        fileInfo.setType(currentLoad.getPicType() == 2 ? 1 : 0);
                        fileInfo.save();

                        // Pictures load FileName and videos load Pic; audio keeps an empty URL.
                        String fileUrl = "";
                        if (currentLoad.getPicType() == 0) {
                            fileUrl = fileInfo.getFileNameNew();
                        } else if (currentLoad.getPicType() == 1) {
                            fileUrl = fileInfo.getPicNew();
                        } else if (currentLoad.getPicType() == 2) {

                        }

                        Glide.with(MyApplication.getInstance())
                                .load(fileUrl)
                                .asBitmap()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {

                                    }
                                });

                        // Type 2 with no record id announces a finished upload, unlike the
                        // per-record type 1.
                        Intent i = new Intent("com.daldaria.beifen.load");
                        i.putExtra("intent_broadcast", 2);
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(i);

                        // Only the still-current record moves the queue on; after a pause the
                        // queue has already moved.
                        if (currentLoad == UploadService.this.currentLoad) {
                            loadPendingList();
                            startNextTask();
                        }
                        return;

                    } else if (code <= 0) {
                        // The server's "des" text is preferred as the failure reason, with a
                        // generic message as the fallback.
                        currentLoad.setStatus(4);
                        if (!TextUtils.isEmpty(des)) {
                            currentLoad.setFailedReason(des);
                        } else {
                            currentLoad.setFailedReason(getResources().getString(R.string.load_failed_upload));
                        }
                        currentLoad.update(currentLoad.getId());

                        Intent i = new Intent("com.daldaria.beifen.load");
                        i.putExtra("intent_broadcast", 1);
                        i.putExtra("intent_typeid", currentLoad.getId());
                        LocalBroadcastManager.getInstance(UploadService.this).sendBroadcast(i);

                        if (currentLoad == UploadService.this.currentLoad) {
                            loadPendingList();
                            startNextTask();
                        }

                        if (code == -999) {
                        } else if (TextUtils.isEmpty(des)) {
                        }

                        return;
                    }
                } catch (Exception e) {
                    // Any exception in the handling above is only printed.
                    e.printStackTrace();
                }


            }
        });


    }

    /**
     * The thumbnail key swaps the key's last extension for ".jpg", for example "DD.abc.mp4"
     * becomes "DD.abc.jpg". It is uploaded encrypted with the video token and its key fills
     * uploadedThumbKey for the video report.
     */
    private void uploadVideoThumbnail() {
        //上传视频缩略图
        String thumbnailKey = currentLoad.getQiuNiuKey();
        int dotIndex = thumbnailKey.lastIndexOf(".");
        if (dotIndex > 0) {
            thumbnailKey = thumbnailKey.substring(0, dotIndex) + ".jpg";
        }
        // An earlier success still sets uploadedThumbKey, since each server response clears it and
        // the report needs it.
        if (currentLoad.isThumb_Success()) {
            uploadedThumbKey = thumbnailKey;
            return;
        }

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // A mini-kind frame is taken from the video. A null result skips the thumbnail and leaves
        // uploadedThumbKey unchanged.
        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(currentLoad.getFilePath(), MediaStore.Images.Thumbnails.MINI_KIND);
        if (null == bitmap) {
            return;
        }
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, bos);
        uploadManager.put(EncryptUtil.encryptBytes(bos.toByteArray()), thumbnailKey, videoUpToken,
                new UpCompletionHandler() {
                    @Override
                    public void complete(String key, ResponseInfo info, JSONObject res) {
                        Log.i("qiniu", key + ",\r\n " + info + ",\r\n " + res);
                        if (info.isOK()) {
                            uploadedThumbKey = key;
                            currentLoad.setThumb_Success(true);
                        }
                    }
                },
                null);
    }
}
