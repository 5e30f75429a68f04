package com.daldaria.beifen.util;

import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.daldaria.beifen.application.Constants;

import java.io.File;

/**
 * One recorder for the app: records audio from the microphone into Constants.recordDir and
 * reports the level and time while recording, and the file when done. Also opens and releases
 * the camera for the availability probe of the settings.
 */
public class CameraHelper {

    private static CameraHelper instance;

    /**
     * Interval of the level and time reports while recording, in milliseconds.
     */
    private static final int UPDATE_INTERVAL = 100;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaRecorder mediaRecorder;
    private Camera camera;
    private String filePath;
    private long startTime;
    private AudioRecordListener listener;

    public static synchronized CameraHelper getInstance() {
        if (instance == null) {
            instance = new CameraHelper();
        }
        return instance;
    }

    public void setOnAudioStatusUpdateListener(AudioRecordListener listener) {
        this.listener = listener;
    }

    /**
     * Starts a new recording into a file named after the current time, unless one is running.
     */
    public void startRecording() {
        if (mediaRecorder != null) {
            return;
        }
        new File(Constants.recordDir).mkdirs();
        filePath = Constants.recordDir + System.currentTimeMillis() + ".m4a";
        mediaRecorder = new MediaRecorder();
        try {
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            mediaRecorder.setOutputFile(filePath);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            mediaRecorder.release();
            mediaRecorder = null;
            return;
        }
        startTime = System.currentTimeMillis();
        handler.post(updateTask);
    }

    private final Runnable updateTask = new Runnable() {
        @Override
        public void run() {
            if (mediaRecorder == null) {
                return;
            }
            // The amplitude runs from 0 to 32767; 20·log10 of it gives the level in dB.
            int amplitude = mediaRecorder.getMaxAmplitude();
            double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
            if (listener != null) {
                listener.onUpdate(db, (int) (System.currentTimeMillis() - startTime));
            }
            handler.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    /**
     * Ends the recording and reports the file with its length in milliseconds.
     */
    public void stopRecord() {
        if (mediaRecorder == null) {
            return;
        }
        int time = (int) (System.currentTimeMillis() - startTime);
        release();
        if (listener != null) {
            listener.onFinish(filePath, time);
        }
    }

    /**
     * Ends the recording and deletes its file; nothing is reported.
     */
    public void cancelRecord() {
        if (mediaRecorder == null) {
            return;
        }
        release();
        new File(filePath).delete();
    }

    private void release() {
        handler.removeCallbacks(updateTask);
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop throws when nothing was recorded yet; the recorder is released all the same.
            e.printStackTrace();
        }
        mediaRecorder.release();
        mediaRecorder = null;
    }

    public void openCamera() {
        camera = Camera.open();
    }

    /**
     * Releases the camera opened by openCamera; throws when none was opened.
     */
    public void releaseCamera() {
        camera.release();
        camera = null;
    }

    public interface AudioRecordListener {
        /**
         * @param db   the current level in dB
         * @param time milliseconds since the start
         */
        void onUpdate(double db, int time);

        /**
         * @param path the recorded file
         * @param time its length in milliseconds
         */
        void onFinish(String path, int time);
    }
}
