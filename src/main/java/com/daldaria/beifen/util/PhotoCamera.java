package com.daldaria.beifen.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.Collections;
import java.util.List;

/**
 * 照相机
 */
public class PhotoCamera {

    /**
     * Wraps one android.hardware.Camera bound to a preview surface. Each picture is taken by
     * opening a camera, calling autoFocus, and then receiving JPEG bytes through PicCallback.
     */
    private Context context;
    private Camera camera;
    private SurfaceHolder surfaceHolder;
    private PicCallback picCallback;

    public PhotoCamera(SurfaceView preview, Context context) {
        this.context = context;
        surfaceHolder = preview.getHolder();
        // Older Android versions need push buffers for a camera preview surface. Newer versions
        // set this themselves and ignore the call.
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

    private void configureCamera() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // enableShutterSound exists only from API 17. It may return false on devices that
                // do not allow muting.
                camera.enableShutterSound(false);
            }
            Camera.Parameters params = camera.getParameters();
            params.setPictureFormat(ImageFormat.JPEG);
            List<Camera.Size> pictures = params.getSupportedPictureSizes();
            // SizeComparator sorts ascending by height, then width. The last entry is therefore
            // the tallest size: for 640x480, 1920x1080 and 4000x3000, 4000x3000 is picked.
            Collections.sort(pictures, new VideoCamera.SizeComparator());
            int last = pictures.size() - 1;
            params.setPictureSize(pictures.get(last).width, pictures.get(last).height);
            camera.setParameters(params);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, including an empty size list, frees the camera, so a later
            // autoFocus does nothing.
            releaseCamera();
        }
    }

    /**
     * Starts the whole capture: focus, then shoot, then hand the JPEG to picCallback, then release
     * the camera.
     */
    public void autoFocus() {
        try {
            if (camera != null) {
                camera.autoFocus(autoFocusCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void openBackCamera() {
        if (!hasCamera(context)) return;

        // A camera can be held by one client at a time, so any earlier instance is freed first.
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
        configureCamera();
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
        configureCamera();
    }


    private Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cameraDevice) {
            try {
                // Shoots whether or not focusing succeeded. Passing the callback in the JPEG slot
                // makes data compressed JPEG bytes.
                camera.takePicture(null, null, pictureCallback);
            } catch (Exception e) {
                e.printStackTrace();
                // No picture comes, so the camera is freed here as after a shot.
                releaseCamera();
            }
        }
    };


    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(byte[] data, Camera cameraDevice) {
            if (picCallback != null) {
                picCallback.onPictureTaken(data);
            }
            // The camera is freed after every shot. An open method must run again before the next
            // autoFocus.
            releaseCamera();
        }
    };

    public void setOnPicCallbackListener(PicCallback picCallback) {
        this.picCallback = picCallback;
    }

    public interface PicCallback {
        void onPictureTaken(byte[] data);
    }
}
