// Stand-in for the LitePal ORM (org.litepal.LitePal): a small ORM over android.database.sqlite.
// One table per model class (its simple name lower-cased), one column per non-static,
// non-transient field of type int/long/boolean/double/float/String/byte[] (the field name
// lower-cased) and an integer primary key "id". Tables are created, and missing columns added,
// on first use in each database. Where/order clauses are SQL; values go as selection arguments.
package org.litepal;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LitePal {

    private static String dbName = "litepal";
    private static final Map<String, SQLiteDatabase> databases = new HashMap<>();
    private static final Map<String, Set<Class<?>>> tables = new HashMap<>();
    private static final Map<Class<?>, List<Field>> fieldCache = new ConcurrentHashMap<>();

    /** Switches to the database file named by db (one file per name). */
    public static synchronized void use(LitePalDB db) {
        dbName = db.name;
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new FluentQuery().findFirst(modelClass);
    }

    public static int delete(Class<?> modelClass, long id) {
        return db(modelClass).delete(table(modelClass), "id = ?", new String[]{String.valueOf(id)});
    }

    /** conditions: a where clause followed by its arguments; none deletes every row. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return db(modelClass).delete(table(modelClass), clause(conditions), args(conditions));
    }

    public static <T extends LitePalSupport> boolean saveAll(Collection<T> models) {
        if (models.isEmpty()) {
            return true;
        }
        SQLiteDatabase db = db(models.iterator().next().getClass());
        db.beginTransaction();
        try {
            for (T model : models) {
                if (!model.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    // ---- internals shared with LitePalSupport and FluentQuery ----

    static synchronized SQLiteDatabase db(Class<?> modelClass) {
        // Keyed by the file's path, so a new application context (a new data folder) opens anew.
        String path = LitePalApplication.sContext.getDatabasePath(dbName + ".db").getPath();
        SQLiteDatabase db = databases.get(path);
        if (db == null) {
            db = LitePalApplication.sContext.openOrCreateDatabase(dbName + ".db", Context.MODE_PRIVATE, null);
            databases.put(path, db);
            tables.put(path, new HashSet<Class<?>>());
        }
        // Tables are made or extended here the first time each model class is used with a
        // database, so any class can be stored without being declared anywhere; LitePal itself
        // builds its tables from the mapping list in its configuration file when the database is
        // opened or upgraded.
        if (tables.get(path).add(modelClass)) {
            createOrAlter(db, modelClass);
        }
        return db;
    }

    static String table(Class<?> modelClass) {
        return modelClass.getSimpleName().toLowerCase(Locale.ROOT);
    }

    static String column(Field field) {
        return field.getName().toLowerCase(Locale.ROOT);
    }

    static String clause(String[] conditions) {
        return conditions == null || conditions.length == 0 ? null : conditions[0];
    }

    static String[] args(String[] conditions) {
        return conditions == null || conditions.length < 2 ? null : Arrays.copyOfRange(conditions, 1, conditions.length);
    }

    /**
     * Only primitive int, long, boolean, double and float fields, String and byte[] get a column
     * in this stub, and fields of other types are silently left out; LitePal also stores wrapper
     * types such as Integer and java.util.Date fields.
     */
    private static String sqlType(Class<?> type) {
        if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        } else if (type == double.class || type == float.class) {
            return "REAL";
        } else if (type == String.class) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        }
        return null;
    }

    static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = fieldCache.get(modelClass);
        if (fields == null) {
            fields = new ArrayList<>();
            for (Class<?> c = modelClass; c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int mod = field.getModifiers();
                    if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()
                            && sqlType(field.getType()) != null) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            fieldCache.put(modelClass, fields);
        }
        return fields;
    }

    /**
     * Columns are only ever added here. A field that is removed or changes type keeps its old
     * column as it was, whereas LitePal drops the columns of removed fields when the database
     * version is raised.
     */
    private static void createOrAlter(SQLiteDatabase db, Class<?> modelClass) {
        String table = table(modelClass);
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields(modelClass)) {
            if (!column(field).equals("id")) {
                sql.append(", ").append(column(field)).append(' ').append(sqlType(field.getType()));
            }
        }
        db.execSQL(sql.append(')').toString());
        Set<String> existing = new HashSet<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        try {
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(1).toLowerCase(Locale.ROOT));
            }
        } finally {
            cursor.close();
        }
        for (Field field : fields(modelClass)) {
            if (!existing.contains(column(field))) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column(field) + " " + sqlType(field.getType()));
            }
        }
    }

    static <T> T newInstance(Class<T> modelClass) {
        try {
            Constructor<T> constructor = modelClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The model's columns other than id. With changedOnly, only fields whose values differ from
     * those of a newly made instance (LitePal's update rule: default values are not written).
     */
    static ContentValues values(Object model, boolean changedOnly) {
        Object blank = changedOnly ? newInstance(model.getClass()) : null;
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields(model.getClass())) {
                String column = column(field);
                Object value = field.get(model);
                if (column.equals("id") || (changedOnly && Objects.equals(value, field.get(blank)))) {
                    continue;
                }
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Integer) {
                    values.put(column, (Integer) value);
                } else if (value instanceof Long) {
                    values.put(column, (Long) value);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Double) {
                    values.put(column, (Double) value);
                } else if (value instanceof Float) {
                    values.put(column, (Float) value);
                } else if (value instanceof String) {
                    values.put(column, (String) value);
                } else {
                    values.put(column, (byte[]) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    /** Sets the model's own id field (any case of "id"), if it has one. */
    static void setId(Object model, long id) {
        try {
            for (Field field : fields(model.getClass())) {
                if (column(field).equals("id")) {
                    if (field.getType() == int.class) {
                        field.setInt(model, (int) id);
                    } else if (field.getType() == long.class) {
                        field.setLong(model, id);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static <T> List<T> query(Class<T> modelClass, String where, String[] args, String order, String limit) {
        Cursor cursor = db(modelClass).query(table(modelClass), null, where, args, null, null, order, limit);
        List<T> result = new ArrayList<>();
        try {
            List<Field> fields = fields(modelClass);
            while (cursor.moveToNext()) {
                T model = newInstance(modelClass);
                for (Field field : fields) {
                    int i = cursor.getColumnIndex(column(field));
                    if (i < 0) {
                        continue;
                    }
                    Class<?> type = field.getType();
                    if (cursor.isNull(i)) {
                        if (!type.isPrimitive()) {
                            field.set(model, null);
                        }
                    } else if (type == int.class) {
                        field.setInt(model, cursor.getInt(i));
                    } else if (type == long.class) {
                        field.setLong(model, cursor.getLong(i));
                    } else if (type == boolean.class) {
                        field.setBoolean(model, cursor.getInt(i) != 0);
                    } else if (type == double.class) {
                        field.setDouble(model, cursor.getDouble(i));
                    } else if (type == float.class) {
                        field.setFloat(model, cursor.getFloat(i));
                    } else if (type == String.class) {
                        field.set(model, cursor.getString(i));
                    } else {
                        field.set(model, cursor.getBlob(i));
                    }
                }
                if (model instanceof LitePalSupport) {
                    ((LitePalSupport) model).baseObjId = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                }
                result.add(model);
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }
}
