package com.daldaria.beifen.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.widget.VideoView;

import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

import org.litepal.LitePal;
import org.litepal.LitePalDB;

/**
 * 摄影机
 */
public class VideoCamera {

    /**
     * Becomes true only after MediaRecorder.start returns without throwing.
     */
    private boolean recording;
    private SurfaceHolder surfaceHolder;
    private Context context;
    private Camera camera;
    private PowerManager.WakeLock wakeLock;
    private MediaRecorder mediaRecorder;

    private long startTime;
    private long stopTime;
    private String filePath;
    private String fileName;

    public VideoCamera(VideoView preview, Context context) {
        this.context = context;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Keeps the screen on while recording. The lock is reference counted, so every release in
        // stop must follow an acquire in start.
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "video");
        surfaceHolder = preview.getHolder();
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        surfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                onSurfaceCreated();
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // Losing the surface frees the camera, so a camera must be opened again after the
                // surface comes back.
                releaseCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Keeps the latest holder so the next open binds the preview to it.
                surfaceHolder = holder;
            }
        });
    }


    // 判断设备是否有摄像头的副法
    private boolean hasCamera(Context context) {
        if (context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) return true;
        else return false;
    }

    private void onSurfaceCreated() {

    }

    /**
     * 创建目录
     *
     * @param path 目录路径
     * @return 返回目录
     */
    private File ensureDirectory(String path) {
        File directory = new File(path);
        if (directory.exists()) return directory;
        // Also creates any missing parent directories.
        directory.mkdirs();
        return directory;
    }

    /**
     * 释放相机
     */
    private void releaseCamera() {
        try {
            // 释放Camera对象
            if (camera != null) {
                camera.stopPreview();
                camera.release();
                camera = null;
            }
        } catch (Exception e) {

        }
    }

    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {

        }
    };

    private void autoFocus() {
        try {
            if (camera != null) {
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failed focus request frees the camera, so start then returns false at its null
            // check.
            releaseCamera();
        }
    }

    public boolean isRecording() {
        return recording;
    }

    public void openBackCamera() {
        if (!hasCamera(context)) return;

        releaseCamera();
        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                try {
                    camera = Camera.open(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Only the first back-facing camera is tried, even if opening it failed.
                break;
            }
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        autoFocus();
    }

    public void openFrontCamera() {
        if (!hasCamera(context)) return;

        releaseCamera();

        Camera.CameraInfo info = new Camera.CameraInfo();
        int cameraCount = Camera.getNumberOfCameras();
        for (int i = 0; i < cameraCount; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                try {
                    camera = Camera.open(i);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        try {
            camera.setPreviewDisplay(surfaceHolder);
            camera.startPreview();
        } catch (Exception e) {
            e.printStackTrace();
        }
        autoFocus();
    }


    /**
     * A type of 0 records from the front camera; any other value uses the back camera. Returns
     * false when no camera ended up open or the recorder could not start.
     */
    public boolean start(int type) {
        try {
            if (type == 0) {
                openFrontCamera();
            } else {
                openBackCamera();
            }
            if (camera == null) return false;

            // MediaRecorder needs the preview stopped and the camera unlocked before setCamera.
            camera.stopPreview();
            mediaRecorder = new MediaRecorder();

            camera.unlock();
            wakeLock.acquire();

            // MediaRecorder enforces this order: camera and sources, then output format, then
            // encoders and size, then output file, prepare and start.
            mediaRecorder.setCamera(camera);
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);

            if (type == 0) {
                // The rotation is stored in the file's metadata, with a fixed value per facing
                // rather than one read from CameraInfo.
                mediaRecorder.setOrientationHint(270);
            }else{
                mediaRecorder.setOrientationHint(90);
            }

            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            // 5 * 1024 * 1024 = 5,242,880 bits per second.
            mediaRecorder.setVideoEncodingBitRate(5 * 1024 * 1024);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);


            // A fixed size that is not checked against the camera's supported video sizes.
            mediaRecorder.setVideoSize(1280, 720);

            // The file name uses epoch milliseconds, so two starts in the same millisecond would
            // share a file.
            fileName = "video_" + new Date().getTime() + ".mp4";
            File file = new File(ensureDirectory(Constants.videoDir),
                    fileName);
            filePath = file.getAbsolutePath();
            mediaRecorder.setOutputFile(file.getAbsolutePath());
            mediaRecorder.prepare();
            mediaRecorder.start();
            // Taken after start, so the recorded duration excludes prepare time.
            startTime = System.currentTimeMillis();
            recording = true;
        } catch (Exception e) {
            e.printStackTrace();
            // Nothing records, so what start took is given back.
            if (mediaRecorder != null) mediaRecorder.release();
            if (wakeLock.isHeld()) wakeLock.release();
            releaseCamera();
            return false;
        }
        return true;
    }


    public void stop() {
        stopTime = System.currentTimeMillis();
        recording = false;
        wakeLock.release();
        try {

            if (mediaRecorder != null) {
                // MediaRecorder.stop throws when no valid data was recorded. It is caught so the
                // recorder and the camera are still released and the record still saved.
                try {
                    mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaRecorder.reset();
                mediaRecorder.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Takes the camera back from MediaRecorder before releasing it.
        if (camera != null) camera.lock();
        releaseCamera();

        LoadInfoForDB loadInfoForDB = new LoadInfoForDB();

        SharedPreferences preferences = context.getSharedPreferences("pre_calc", Context.MODE_PRIVATE);
        // The shown name is a running counter, e.g. stored 4 gives "5.mp4". The actual file keeps
        // its timestamp name at filePath.
        int videoNumber = preferences.getInt("video_name_num", 0)+1;
        loadInfoForDB.setFileName(videoNumber+ ".mp4");
        preferences.edit().putInt("video_name_num",videoNumber).commit();

        loadInfoForDB.setFolderID(0);
        loadInfoForDB.setFilePath(filePath);
        loadInfoForDB.setLoadType(1);
        loadInfoForDB.setPicType(1);
        loadInfoForDB.setStatus(1);
        loadInfoForDB.setSize(new File(filePath).length());

        // Milliseconds between start and stop. An int holds about 24 days of them.
        loadInfoForDB.setDuration((int) (stopTime - startTime));
        loadInfoForDB.setCreateTime(new Date().getTime());
        loadInfoForDB.setIsMustDelLocalPath(true);
        loadInfoForDB.setUpTokenPic(preferences.getString(Constants.uptokenPicKey, ""));
        loadInfoForDB.setUpTokenVideo(preferences.getString(Constants.uptokenVideoKey, ""));
        loadInfoForDB.setUpTokenID(preferences.getString(Constants.uptokenIdKey, ""));

        String userId = preferences.getString(Constants.userId, "");
        // The record is saved to the database named with userIdTrue, then the one named with
        // userId is selected again. save must stay between the two calls.
        LitePal.use(LitePalDB.fromDefault("xm_safe" + preferences.getString(Constants.userIdTrue, "")));

        loadInfoForDB.save();
        LitePal.use(LitePalDB.fromDefault("xm_safe" + userId));

        // Tells in-process receivers of this action that a new item is queued.
        Intent queuedIntent = new Intent("com.daldaria.beifen.load");
        queuedIntent.putExtra("intent_broadcast", 0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(queuedIntent);


    }


    /**
     * Ascending by height, then by width. Subtraction cannot overflow for camera dimensions.
     */
    public static class SizeComparator implements Comparator<Camera.Size> {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs) {
            if (lhs.height != rhs.height)
                return lhs.height - rhs.height;
            else
                return lhs.width - rhs.width;
        }
    }
}
