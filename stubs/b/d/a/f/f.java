// Stand-in for the download library's record store (b.d.a.f.f, shortened name): the SQLite table
// of saved download tasks. t = the shared store, n = clear every saved task.
package b.d.a.f;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class f {

    private SQLiteDatabase db;

    public static f t() {
        return DownloadManager.t();
    }

    public void n() {
        db().delete("download", null, null);
    }

    synchronized SQLiteDatabase db() {
        if (db == null) {
            db = b.d.a.a_2.i().getContext().openOrCreateDatabase("download.db", Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE IF NOT EXISTS download (tag TEXT PRIMARY KEY, url TEXT, folder TEXT,"
                    + " filename TEXT, filepath TEXT, fraction REAL, totalsize INTEGER, currentsize INTEGER, status INTEGER)");
        }
        return db;
    }
}
