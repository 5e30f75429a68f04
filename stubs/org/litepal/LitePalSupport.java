// Stand-in for LitePal's LitePalSupport (org.litepal): base of stored models; save, update and
// updateAll of the LitePal ORM stand-in. update/updateAll write only the fields whose values
// differ from a new instance's, as LitePal does.
package org.litepal;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class LitePalSupport {

    /** Row id once saved or loaded; 0 for a model not yet stored. */
    long baseObjId;

    /** Inserts the model (its id field gets the new row id), or rewrites its row if stored. */
    public boolean save() {
        SQLiteDatabase db = LitePal.db(getClass());
        ContentValues values = LitePal.values(this, false);
        if (baseObjId > 0) {
            return db.update(LitePal.table(getClass()), values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0;
        }
        long id = db.insert(LitePal.table(getClass()), null, values);
        if (id == -1) {
            return false;
        }
        baseObjId = id;
        LitePal.setId(this, id);
        return true;
    }

    public int update(long id) {
        return updateAll("id = ?", String.valueOf(id));
    }

    /** conditions: a where clause followed by its arguments; none updates every row. */
    public int updateAll(String... conditions) {
        ContentValues values = LitePal.values(this, true);
        if (values.size() == 0) {
            return 0;
        }
        return LitePal.db(getClass()).update(LitePal.table(getClass()), values, LitePal.clause(conditions), LitePal.args(conditions));
    }
}
