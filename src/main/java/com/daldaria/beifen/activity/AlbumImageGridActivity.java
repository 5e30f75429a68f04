/*
 * Shows the device's images or videos from MediaStore in a grid, for one of two jobs chosen by the
 * launching intent. In picker mode, tapping an image returns its path to the caller. In upload
 * mode, taps toggle selection, and the upload button turns the selected items into LoadInfoForDB
 * records for the chosen folder. onCreate fills picList before findById builds the adapter and
 * setListeners wires the clicks. The folder comes back from ChooseFolderActivity and is kept in
 * preferences separately for images and videos. While the screen is resumed, a receiver reloads
 * the grid on media mount or scan broadcasts.
 */
package com.daldaria.beifen.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.PicInfoAdapter;
import com.daldaria.beifen.application.Constants;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.data.PicInfo;
import com.daldaria.beifen.service.UploadService;
import com.daldaria.beifen.util.AppUtils;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

@SuppressLint({"ShowToast", "NewApi"})
public class AlbumImageGridActivity extends BaseActivityForPrivacy {

    // Folder the selected items are uploaded into; 0 means none has been chosen, and the upload
    // button refuses to proceed then.
    private int folderId;
    private String folderName;
    private GridView gridView;
    private LinearLayout bottomLayout;
    private TextView folderText;
    private TextView uploadButton;
    private PicInfoAdapter adapter;
    // Both loaders clear and refill this same list in place, and the adapter is built from it.
    private ArrayList<PicInfo> picList = new ArrayList<>();
    private boolean isUpload;
    private BroadcastReceiver mediaReceiver = null;
    // 0 selects images and 1 selects videos; it is read from the intent only in upload mode, so
    // picker mode shows images.
    private int type = 0;
    // Number of currently selected items, raised and lowered by grid taps and reset to 0 when the
    // list is reloaded.
    private int selectedCount;

    // Must run after the media is loaded and after setContentView, which binds the toolbar fields
    // this method uses.
    private void findById() {
        gridView = findViewById(R.id.grid_gridview);
        adapter = new PicInfoAdapter(this, picList, type);
        gridView.setAdapter(adapter);

        toolbar_iv_left.setVisibility(View.VISIBLE);

        bottomLayout = findViewById(R.id.bottomLayout);
        folderText = findViewById(R.id.upload_folder_text);
        uploadButton = findViewById(R.id.upload_btn);
        if (isUpload) {
            bottomLayout.setVisibility(View.VISIBLE);
            if (type == 0) {
                toolbar_title.setText(R.string.choose_pic_title);
            } else if (type == 1) {
                toolbar_title.setText(R.string.choose_video_title);
            }
        } else {
            bottomLayout.setVisibility(View.GONE);
            toolbar_title.setText(R.string.choose_folder_label);
        }

        // Runs after folderText is bound, because loadFolder writes the folder label into it.
        loadFolder();

        // selectedCount is 0 on entry, so the button starts disabled with its plain label.
        updateUploadButton();
    }

    // Reads the folder saved for the current type; the defaults 0 and "" mean no folder is chosen,
    // and the label then asks the user to choose one.
    private void loadFolder() {
        if (type == 0) {
            folderId = mPreferences.getInt("pic_folderid", 0);
            folderName = mPreferences.getString("pic_foldername", "");
        } else if (type == 1) {
            folderId = mPreferences.getInt("video_folderid", 0);
            folderName = mPreferences.getString("video_foldername", "");
        }
        if (!TextUtils.isEmpty(folderName)) {
            folderText.setText(getResources().getString(R.string.upload_folder_label, folderName));
        } else {
            folderText.setText(R.string.choose_folder);
        }
    }

    // Queries all image columns sorted by DATE_MODIFIED descending, so the newest files come
    // first. If the query returns null or throws, a toast is shown and picList stays empty.
    private void loadImages() {
        picList.clear();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor == null) {
                ToastUtils.show(R.string.mediastore_fail);
                return;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            ToastUtils.show(R.string.mediastore_fail);
            return;
        }
        PicInfo picInfo;
        int id;
        long size;
        String title;
        String path;
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE));
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));

                // Rows whose DATA path is missing on disk or is a directory are skipped; images
                // get duration 0.
                if (new File(path).exists() && !new File(path).isDirectory()) {
                    picInfo = new PicInfo(id, path, size, 0);
                    picList.add(picInfo);
                }

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    // Same flow as loadImages but for videos, with duration taken from the DURATION column; rows
    // are added without the file-existence check.
    private void loadVideos() {
        picList.clear();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null,
                    MediaStore.Images.Media.DATE_MODIFIED + " desc ");
            if (cursor == null) {
                ToastUtils.show(R.string.mediastore_fail);
                return;
            }
        } catch (Exception e) {
            if (cursor != null) {
                cursor.close();
            }
            ToastUtils.show(R.string.mediastore_fail);
            return;
        }
        PicInfo picInfo;
        int id;
        long size;
        String path;
        int duration;
        if (cursor.moveToFirst()) {
            do {
                id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                picInfo = new PicInfo(id, path, size, duration);
                picList.add(picInfo);

            } while (cursor.moveToNext());

        }
        if (cursor != null) {
            cursor.close();
        }
    }

    private void setListeners() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Sends a synthetic back key-down with repeat count 0, which
                // BaseActivity.onKeyDown turns into finish().
                KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
                onKeyDown(KeyEvent.KEYCODE_BACK, event);
            }

        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PicInfo picInfo = adapter.getItems().get(position);

                // Upload mode toggles the tapped item's selection and adjusts the count to match.
                // Picker mode returns the item's path under "intent_image" with RESULT_OK and
                // closes.
                if (isUpload) {
                    picInfo.setSelect(!picInfo.isSelect());
                    adapter.setItem(position, picInfo);
                    if (picInfo.isSelect()) {
                        selectedCount++;
                    } else {
                        selectedCount--;
                    }
                    updateUploadButton();
                } else {
                    Intent intent = new Intent();
                    intent.putExtra("intent_image", picInfo.getLocalPath());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });

        folderText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The chosen folder comes back in onActivityResult under request code 104, and the
                // current type tells the chooser whether it is picking for images or videos.
                Intent intent = new Intent(mContext, ChooseFolderActivity.class);
                intent.putExtra("intent_type", type);
                startActivityForResult(intent, 104);
            }
        });

        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order: a folder must be chosen, a network must be connected, then
                // wifi or prior consent is needed before uploading.
                if (folderId == 0) {
                    ToastUtils.show(R.string.upload_folder_empty);
                    return;
                }
                //判断网络是否可用
                if (!AppUtils.isNetworkConnected(mContext)) {
                    AppUtils.showNetworkUnavailable(mContext);
                    return;
                }

                //判断是否为wifi环境
                if (!AppUtils.isWifiConnected(mContext)) {
                    // Once the user accepts a non-wifi upload, the static mobileUploadAccepted stays true,
                    // so later non-wifi uploads skip the dialog.
                    if (!Constants.mobileUploadAccepted) {
                        // Without wifi and without earlier consent, the upload continues only
                        // through the dialog's positive button.
                        showUploadConfirm();
                        return;
                    }
                }
                uploadSelected();

            }
        });
    }

    // For example, with 3 selected items the label is upload_count_btn formatted with 3 and the
    // button is enabled; at 0 or below it shows the plain label and is disabled.
    private void updateUploadButton() {
        if (selectedCount > 0) {
            uploadButton.setText(getResources().getString(R.string.upload_count_btn, selectedCount));
            uploadButton.setEnabled(true);
        } else {
            uploadButton.setText(R.string.upload_btn);
            uploadButton.setEnabled(false);
        }
    }

    // The positive button records consent in Constants.mobileUploadAccepted and uploads at once;
    // the negative button only closes the dialog and keeps the selection.
    private void showUploadConfirm() {
        AlertDialog.Builder builder = AppUtils.createDialogBuilder(mContext);
        builder.setMessage(R.string.nowifi_upload_ok_info)
                .setPositiveButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Constants.mobileUploadAccepted = true;
                        uploadSelected();
                    }
                })
                .setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    // Builds one record per selected adapter item, with load type 1, status 1, the current media
    // type and the chosen folder.
    private void uploadSelected() {
        final List<LoadInfoForDB> dbList = new ArrayList<>();
        for (PicInfo pic : adapter.getItems()) {
            if (pic.isSelect()) {
                LoadInfoForDB loadInfoForDB = new LoadInfoForDB();
                loadInfoForDB.setFileName(pic.getFileName());
                loadInfoForDB.setFolderID(folderId);
                loadInfoForDB.setFilePath(pic.getLocalPath());
                loadInfoForDB.setLoadType(1);
                loadInfoForDB.setPicType(type);
                loadInfoForDB.setStatus(1);
                // A MediaStore size of 0 falls back to the file's length on disk.
                if (pic.getSize() == 0) {
                    loadInfoForDB.setSize(new File(pic.getLocalPath()).length());
                } else {
                    loadInfoForDB.setSize(pic.getSize());
                }
                loadInfoForDB.setDuration(pic.getDuration());
                loadInfoForDB.setCreateTime(new Date().getTime());
                // Upload tokens come from preferences and default to "" when absent.
                loadInfoForDB.setUpTokenPic(mPreferences.getString(Constants.uptokenPicKey, ""));
                loadInfoForDB.setUpTokenVideo(mPreferences.getString(Constants.uptokenVideoKey, ""));
                loadInfoForDB.setUpTokenID(mPreferences.getString(Constants.uptokenIdKey, ""));

                dbList.add(loadInfoForDB);
            }
        }
        // With nothing selected, nothing is saved and the screen stays open.
        if (dbList.size() > 0) {
            // The Handler is created on the main thread, so the save runs after this click handler
            // returns, which is after the setResult and finish calls below. runOnUiThread then
            // runs its block immediately, because the save already runs on the main thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    LitePal.saveAll(dbList);
                    AlbumImageGridActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The service is started only after saveAll has returned.
                            Intent intent = new Intent(mContext, UploadService.class);
                            AppUtils.startServiceCompat(mContext, intent);

                            // Listeners of "com.daldaria.beifen.load" get intent_broadcast 0 once
                            // the records are saved.
                            Intent broadcastIntent = new Intent("com.daldaria.beifen.load");
                            broadcastIntent.putExtra("intent_broadcast", 0);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(broadcastIntent);
                        }
                    });

                }
            });

            // The caller gets RESULT_OK with no data as soon as records were built.
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    // Acts only on RESULT_OK from the folder chooser with non-null data. The folder is stored
    // under the keys for the current type, and commit writes them synchronously before loadFolder
    // reads them back to refresh the label.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 104:
                    if (null != data) {
                        folderId = data.getIntExtra("intent_folderid", 0);
                        // Null if the chooser left this extra out; loadFolder then shows the
                        // choose-folder label.
                        folderName = data.getStringExtra("intent_foldername");

                        SharedPreferences.Editor editor = mPreferences.edit();
                        if (type == 0) {
                            editor.putInt("pic_folderid", folderId);
                            editor.putString("pic_foldername", folderName);
                        } else if (type == 1) {
                            editor.putInt("video_folderid", folderId);
                            editor.putString("video_foldername", folderName);
                        }
                        editor.commit();

                        loadFolder();
                    }
                    break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.album_grid);
        //是否为上传到文件夹，否则是选择相册
        isUpload = getIntent().getBooleanExtra("intent_is_upload", false);
        if (isUpload) {
            // Outside upload mode, type keeps its initial value 0, so only images are loaded.
            type = getIntent().getIntExtra("intent_type", 0);
        }
        // Loading comes before findById because the adapter is built from picList.
        if (type == 0) {
            loadImages();
        } else if (type == 1) {
            loadVideos();
        }
        findById();
        setListeners();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the list and grid only when the grid was built and the list has items.
        int count = picList.size();
        if (gridView != null && count > 0) {
            picList.clear();
            adapter.notifyDataSetChanged();
            gridView = null;
            picList = null;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is created and registered on every onResume, so it is unregistered and
        // cleared here to keep only one registration at a time.
        if (mediaReceiver != null) {
            unregisterReceiver(mediaReceiver);
            mediaReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media mount, eject and scan broadcasts carry file: URIs, and without this data scheme
        // the filter would not match them.
        intentFilter.addDataScheme("file");
        mediaReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    if (type == 0) {
                        loadImages();
                    } else if (type == 1) {
                        loadVideos();
                    }
                    // Hands the refilled list back to the adapter so the grid redraws. Its items
                    // come unselected, so the count starts again.
                    adapter.setItems(picList);
                    // Set directly to 0 because the reloaded items are unselected.
                    selectedCount = 0;
                    updateUploadButton();
                } catch (Exception e) {
                    e.printStackTrace();
                    ToastUtils.show(R.string.mediastore_fail);
                }
            }
        };
        registerReceiver(mediaReceiver, intentFilter);
    }

}
