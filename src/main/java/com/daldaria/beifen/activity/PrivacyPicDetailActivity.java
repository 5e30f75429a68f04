/*
 * Lists one folder's FileInfo rows in a grid and lets the user view them or queue them for
 * download. onCreate reads the folder id and type, loads the rows from the current LitePal
 * database into FileListAdapter and wires the listeners. A tap either toggles a file's selection
 * in edit mode or opens a viewer with paths from pathOf. Both download buttons pass the selected
 * files to download, which saves one LoadInfoForDB row for each, leaves edit mode, starts
 * DownloadService and sends a local broadcast. Selection is held on the FileInfo objects
 * themselves, and setEditMode clears it on every switch.
 */
package com.daldaria.beifen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.daldaria.beifen.R;
import com.daldaria.beifen.adapter.FileListAdapter;
import com.daldaria.beifen.data.FileInfo;
import com.daldaria.beifen.data.LoadInfoForDB;
import com.daldaria.beifen.service.DownloadService;
import com.daldaria.beifen.util.AppUtils;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.litepal.LitePal;

/**
 * One folder's files as saved locally after their upload: pictures for intent_type 0, videos and
 * audio for 1. A tap opens a picture full screen or plays an audio file; in edit mode taps select
 * files, which are then queued for download to the album or into the app's cache.
 */
public class PrivacyPicDetailActivity extends BaseActivityForPrivacy {

    private int folderId;
    private int type;
    private boolean editMode;
    private GridView gridView;
    private View editBar;
    private FileListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_pic_detail);
        folderId = getIntent().getIntExtra("intent_folderid", 0);
        type = getIntent().getIntExtra("intent_type", 0);
        // The folder list reloads whenever this screen closes.
        setResult(RESULT_OK);
        toolbar_title.setText(getIntent().getStringExtra("intent_title"));
        toolbar_iv_left.setVisibility(View.VISIBLE);
        toolbar_tv_right.setVisibility(View.VISIBLE);
        toolbar_tv_right.setText(R.string.detail_edit);
        gridView = (GridView) findViewById(R.id.detail_grid);
        editBar = findViewById(R.id.detail_edit_bar);
        // Rows are matched on the folderid column, with the id passed as a string argument.
        adapter = new FileListAdapter(mContext,
                LitePal.where("folderid = ?", "" + folderId).find(FileInfo.class), type);
        gridView.setAdapter(adapter);
        onClickListener();
    }

    private void onClickListener() {
        toolbar_iv_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        toolbar_tv_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!editMode);
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped FileInfo's own flag holds the selection, and the adapter redraws from
                // it.
                FileInfo file = adapter.getItems().get(position);
                if (editMode) {
                    file.setSelect(!file.isSelect());
                    adapter.notifyDataSetChanged();
                } else if (type == 0) {
                    // The pager gets every file's path and the tapped index, so it can page
                    // through the whole folder.
                    List<FileInfo> files = adapter.getItems();
                    String[] paths = new String[files.size()];
                    for (int i = 0; i < paths.length; i++) {
                        paths[i] = pathOf(files.get(i));
                    }
                    Intent intent = new Intent(mContext, GestureImagePagerActivity.class);
                    intent.putExtra("intent_images", paths);
                    intent.putExtra("intent_position", position);
                    startActivity(intent);
                } else if (file.getType() != 0) {
                    // Reached in a video and audio folder only for rows with a nonzero type;
                    // outside edit mode, a tap on a type 0 row does nothing.
                    Intent intent = new Intent(mContext, RecordSoundActivity.class);
                    intent.putExtra("intent_record_type", 1);
                    intent.putExtra("intent_path", pathOf(file));
                    startActivity(intent);
                }
            }
        });
        findViewById(R.id.detail_download_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(false);
            }
        });
        findViewById(R.id.detail_download_cache).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                download(true);
            }
        });
    }

    /**
     * The kept copy in the app when it is still there, otherwise the stored file's URL.
     */
    private String pathOf(FileInfo file) {
        // The local copy is used only when its name is set and the file still exists; otherwise
        // the stored new name is returned.
        String local = file.getSaveLocalName();
        return !TextUtils.isEmpty(local) && new File(local).exists() ? local : file.getFileNameNew();
    }

    private void setEditMode(boolean mode) {
        editMode = mode;
        // Selections are cleared both on entering and on leaving edit mode, so Cancel discards
        // them and each edit starts empty.
        for (FileInfo file : adapter.getItems()) {
            file.setSelect(false);
        }
        toolbar_tv_right.setText(mode ? R.string.detail_cancel : R.string.detail_edit);
        editBar.setVisibility(mode ? View.VISIBLE : View.GONE);
        // The adapter is told as well, so the grid can draw the edit state.
        adapter.setEditMode(mode);
    }

    /**
     * Queues one download row per selected file and starts DownloadService on them.
     */
    private void download(boolean onlyAppCache) {
        List<FileInfo> selected = new ArrayList<>();
        for (FileInfo file : adapter.getItems()) {
            if (file.isSelect()) selected.add(file);
        }
        // With nothing selected only a toast appears; no row is saved and the service is not
        // started.
        if (selected.isEmpty()) {
            ToastUtils.show(R.string.detail_select_first);
            return;
        }
        for (FileInfo file : selected) {
            LoadInfoForDB loadInfo = new LoadInfoForDB();
            loadInfo.setFileID(file.getFileID());
            loadInfo.setFolderID(folderId);
            loadInfo.setFileName(file.getLocalName());
            loadInfo.setFilePath(pathOf(file));
            loadInfo.setLoadType(2);//下载
            // Picture folders always give 0; in the other folder a type 0 file gives 1 and any
            // other file gives 2.
            loadInfo.setPicType(type == 0 ? 0 : (file.getType() == 0 ? 1 : 2));
            loadInfo.setStatus(1);
            // FileSize is in KB.
            loadInfo.setSize(file.getFileSize() * 1024);
            loadInfo.setCreateTime(new Date().getTime());
            // true for the cache button and false for the album button.
            loadInfo.setOnlyAppCache(onlyAppCache);
            // Every row is saved before the service starts, so the service can find each queued
            // download.
            loadInfo.save();
        }
        // Leaving edit mode also clears the selection on the files just queued.
        setEditMode(false);
        AppUtils.startServiceCompat(mContext, new Intent(mContext, DownloadService.class));
        // Receivers registered in this process for the "com.daldaria.beifen.load" action are told
        // of the new rows, with intent_broadcast set to 0.
        Intent intent = new Intent("com.daldaria.beifen.load");
        intent.putExtra("intent_broadcast", 0);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
        ToastUtils.show(R.string.detail_download_queued);
    }
}
