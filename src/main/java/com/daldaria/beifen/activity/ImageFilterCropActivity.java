/*
 * Crops an image given by "intent_path" and returns the saved crop to the caller. loadImage
 * decodes the file into bitmap and shows it in the crop view; if it is null or decoding throws,
 * the screen shows a toast and finishes with RESULT_CANCELED. Done saves the crop on a background
 * thread under a new "crop" plus current-millis name, then the handler closes the progress dialog
 * and returns the new path as "intent_path" with RESULT_OK. Back or the toolbar arrow asks for
 * confirmation before cancelling.
 */
package com.daldaria.beifen.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import com.daldaria.beifen.R;
import com.daldaria.beifen.util.AppUtils;
import com.daldaria.beifen.util.BitmapUtil;
import com.daldaria.beifen.view.cropper.CropImageView;
import com.hjq.toast.ToastUtils;

/**
 *
 * 裁剪图片
 */
@SuppressLint({ "NewApi", "HandlerLeak" })
public class ImageFilterCropActivity extends BaseActivityForPrivacy {

    private CropImageView cropView;
    // 当前裁剪的图片路径
    private String cropImagePath;
    private Bitmap bitmap;
    // This default is replaced by a timestamped name before every save.
    private String fileName = "pic.jpg";

    // Created when Done is tapped and dismissed by the handler once saving ends.
    private ProgressDialog progressDialog = null;

    // 退出确认对话框
    private void showExitConfirm() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        builder.setTitle(getResources().getString(R.string.progress_view_title));
        builder.setMessage(getResources().getString(R.string.no_save_exit));
        builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                // Leaving through this dialog always reports RESULT_CANCELED, so the caller gets
                // no path.
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 初始化
     */
    private void setupViews() {
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        toolbar_title.setText(getResources().getString(R.string.title_crop_image));
        toolbar_tv_right.setText(getResources().getString(R.string.ok));
        cropView = (CropImageView) findViewById(R.id.crop_image_view);
    }

    private void loadImage() {
        cropImagePath = getIntent().getStringExtra("intent_path");
        // 加载图片
        try {
            // A null bitmap and an exception take the same path: a toast, RESULT_CANCELED and
            // finish.
            bitmap = BitmapUtil.loadBitmap(cropImagePath);
            if (bitmap == null) {
                ToastUtils.show(R.string.none_photo);
                setResult(RESULT_CANCELED);
                finish();
            } else {
                setCropBitmap(bitmap);
            }
        } catch (Exception e) {
            ToastUtils.show(R.string.none_photo);
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private void setCropBitmap(Bitmap b) {
        cropView.setDrawable(new BitmapDrawable(bitmap), 320, 320);
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                progressDialog = AppUtils.showProgress(mContext, mContext.getResources().getString(R.string.task_running), false);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh millisecond-based name per save keeps a later crop from
                        // overwriting an earlier file.
                        fileName = "crop" + System.currentTimeMillis() + ".jpg";
                        // Cropping and saving run off the main thread; cropImagePath is replaced
                        // by the saved file's path before the handler reads it.
                        cropImagePath = BitmapUtil.saveBitmap(cropView.getCropImage(), 60, fileName);
                        handler.sendEmptyMessage(0);
                    }
                }).start();
            }
        });
    }

    // A Handler built without a Looper binds to the thread that creates it, here the main thread,
    // so dismissing the dialog and finishing happen on the UI thread.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            progressDialog.dismiss();
            Intent intent = new Intent();
            intent.putExtra("intent_path", cropImagePath);
            setResult(RESULT_OK, intent);
            ImageFilterCropActivity.this.finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The source bitmap is recycled only once the screen, and the crop view showing it, is gone.
        if (bitmap != null)
            bitmap.recycle();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_filter_crop);
        setupViews();
        setListeners();
        // loadImage runs last because it needs cropView from setupViews and may finish the screen
        // straight away.
        loadImage();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back press shows the dialog; repeats from a held key go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            showExitConfirm();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
