// Stand-in for OkGo's BaseDao: the SQLite table of saved download tasks.
package com.lzy.okgo.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.lzy.okgo.OkGo;

public class BaseDao {

    private SQLiteDatabase db;

    /** Clears every saved task. */
    public void clear() {
        db().delete("download", null, null);
    }

    synchronized SQLiteDatabase db() {
        if (db == null) {
            db = OkGo.getInstance().getContext().openOrCreateDatabase("download.db", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS download (tag TEXT PRIMARY KEY, url TEXT, folder TEXT,"
                    + " filename TEXT, filepath TEXT, fraction REAL, totalsize INTEGER, currentsize INTEGER, status INTEGER)");
        }
        return db;
    }
}
