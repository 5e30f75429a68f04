// Stand-in for OkGo's DownloadManager: reads and writes the saved download tasks.
package com.lzy.okgo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lzy.okgo.model.Progress;

import java.util.ArrayList;
import java.util.List;

public class DownloadManager extends BaseDao {

    private static final DownloadManager instance = new DownloadManager();

    public static DownloadManager getInstance() {
        return instance;
    }

    public List<Progress> getAll() {
        List<Progress> list = new ArrayList<>();
        Cursor cursor = db().query("download", null, null, null, null, null, null);
        try {
            while (cursor.moveToNext()) {
                Progress progress = new Progress();
                progress.tag = cursor.getString(0);
                progress.url = cursor.getString(1);
                progress.folder = cursor.getString(2);
                progress.fileName = cursor.getString(3);
                progress.filePath = cursor.getString(4);
                progress.fraction = cursor.getFloat(5);
                progress.totalSize = cursor.getLong(6);
                progress.currentSize = cursor.getLong(7);
                progress.status = cursor.getInt(8);
                list.add(progress);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public void replace(Progress progress) {
        ContentValues values = new ContentValues();
        values.put("tag", progress.tag);
        values.put("url", progress.url);
        values.put("folder", progress.folder);
        values.put("filename", progress.fileName);
        values.put("filepath", progress.filePath);
        values.put("fraction", progress.fraction);
        values.put("totalsize", progress.totalSize);
        values.put("currentsize", progress.currentSize);
        values.put("status", progress.status);
        db().insertWithOnConflict("download", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void delete(String tag) {
        db().delete("download", "tag = ?", new String[]{tag});
    }
}
