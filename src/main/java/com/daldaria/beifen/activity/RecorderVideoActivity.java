/*
 * Drives a VideoCamera over a VideoView preview: the camera opens once the preview surface exists,
 * the record button toggles between starting and finishing, and the switch button flips cameraType
 * and reopens the camera. Finishing, either from the button or from onPause, stops the camera and
 * closes the screen with RESULT_OK.
 */
package com.daldaria.beifen.activity;

import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.util.VideoCamera;
import com.hjq.toast.ToastUtils;

/**
 * Records a video with the front or back camera over a live preview. Stopping queues the video
 * (VideoCamera.stop does that) and returns RESULT_OK.
 */
public class RecorderVideoActivity extends BaseActivityForPrivacy {

    private VideoCamera videoCamera;
    private TextView recordButton, switchButton;
    /**
     * 0 front, 1 back, as VideoCamera.start takes it.
     */
    private int cameraType = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_video);
        VideoView preview = (VideoView) findViewById(R.id.recorder_preview);
        recordButton = (TextView) findViewById(R.id.recorder_record);
        switchButton = (TextView) findViewById(R.id.recorder_switch);
        videoCamera = new VideoCamera(preview, mContext);
        // The camera opens only after the surface is created, since the preview needs it.
        preview.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                openCamera();
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoCamera.isRecording()) {
                    finishRecording();
                } else if (videoCamera.start(cameraType) && videoCamera.isRecording()) {
                    // Reached only when start reports success and the camera then says it is
                    // recording; in any other case a toast reports the failure.
                    recordButton.setText(R.string.recorder_stop);
                    // The switch button is hidden while recording, so the camera cannot change in
                    // the middle of a recording.
                    switchButton.setVisibility(View.GONE);
                } else {
                    ToastUtils.show(R.string.recorder_failed);
                }
            }
        });
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips between 0 and 1, then reopens the camera on the new side.
                cameraType = 1 - cameraType;
                openCamera();
            }
        });
    }

    private void openCamera() {
        if (cameraType == 0) {
            videoCamera.openFrontCamera();
        } else {
            videoCamera.openBackCamera();
        }
    }

    /** Stops (VideoCamera.stop queues the recording) and returns RESULT_OK. */
    private void finishRecording() {
        videoCamera.stop();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen ends the recording the same way the stop button does.
        if (videoCamera.isRecording()) {
            finishRecording();
        }
    }
}
