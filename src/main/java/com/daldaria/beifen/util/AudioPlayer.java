package com.daldaria.beifen.util;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

/**
 * Plays one audio file and reports its position while playing, and its end.
 */
public class AudioPlayer {

    /**
     * Interval of the position reports while playing, in milliseconds.
     */
    private static final int PROGRESS_INTERVAL = 200;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private MediaPlayer mediaPlayer;
    private AudioPlayListener listener;

    public void setOnAudioPlayListener(AudioPlayListener listener) {
        this.listener = listener;
    }

    /**
     * Releases the player in use and prepares a new one for the file; returns it, so callers
     * can read the duration and seek.
     */
    public MediaPlayer prepare(String path) {
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                handler.removeCallbacks(progressTask);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        });
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaPlayer;
    }

    public void play() {
        mediaPlayer.start();
        handler.removeCallbacks(progressTask);
        handler.post(progressTask);
    }

    public void pause() {
        mediaPlayer.pause();
        handler.removeCallbacks(progressTask);
        if (listener != null) {
            listener.onPause();
        }
    }

    /**
     * Stops and releases the player; nothing happens when none is prepared.
     */
    public void stop() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.stop();
        release();
        if (listener != null) {
            listener.onStop();
        }
    }

    private void release() {
        handler.removeCallbacks(progressTask);
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private final Runnable progressTask = new Runnable() {
        @Override
        public void run() {
            if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
                return;
            }
            if (listener != null) {
                listener.onProgress(mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    public interface AudioPlayListener {
        void onComplete();

        /**
         * @param position the play position in milliseconds
         */
        void onProgress(int position);

        void onPause();

        void onStop();
    }
}
