/*
 * Stores plain objects in SQLite by reflection. Each class gets a table named after its full class
 * name, and each non-static, non-transient field of a primitive, String, Number or Boolean type
 * becomes a column. Each public method first calls checkTable, which finds the key field (throwing
 * if there is none) and creates the table once per process. toValues turns an object into column
 * values for writes, and query rebuilds objects from a cursor. All public methods synchronize on
 * the single instance.
 */
package org.brinovio.master;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.brinovio.master.annotation.sqlite.Id;

/**
 * SQLite 对象存储: 每个实体类一张表, 每个字段一列 (String, int, long, boolean, float, double)。
 * 主键为 @Id 字段, 否则为名为 id 的字段; int 主键自增, 保存后回写到对象; 保存已有主键的对象时替换该行。
 */
public class BrinovioDb {

    private static BrinovioDb instance;
    private final SQLiteDatabase db;
    /**
     * Tables already created in this process, so the CREATE statement runs once per table rather
     * than on every call.
     */
    private final Set<String> createdTables = new HashSet<>();

    private BrinovioDb(Context context) {
        // Version 1 with empty callbacks: tables come from checkTable, and getWritableDatabase
        // opens or creates the file on the calling thread.
        db = new SQLiteOpenHelper(context, "brinovio.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase sqLiteDatabase) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
    }

    public static synchronized BrinovioDb create(Context context) {
        if (instance == null) {
            instance = new BrinovioDb(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void save(Object entity) {
        Field id = checkTable(entity.getClass());
        ContentValues values = toValues(entity);
        // A key is new when it is int or Integer and holds 0, a negative value or null, which
        // readInt maps to 0.
        boolean newAutoId = isAutoId(id) && readInt(id, entity) <= 0;
        if (newAutoId) {
            // Leaving the key out lets SQLite pick it; for an INTEGER PRIMARY KEY that value is
            // the rowid that insert returns.
            values.remove(id.getName());
        }
        // CONFLICT_REPLACE makes a save with an existing key overwrite that row, e.g. saving id 5
        // twice leaves one row with the second values.
        long rowId = db.insertWithOnConflict(tableName(entity.getClass()), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newAutoId) {
            try {
                id.setInt(entity, (int) rowId);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public synchronized void update(Object entity) {
        Field id = checkTable(entity.getClass());
        // Rewrites every stored column of the row whose key matches the object's key; nothing
        // changes if no row matches.
        db.update(tableName(entity.getClass()), toValues(entity), id.getName() + "=?",
                new String[]{String.valueOf(read(id, entity))});
    }

    public synchronized <T> T findById(Object idValue, Class<T> clazz) {
        Field id = checkTable(clazz);
        // The key is bound as text; against an INTEGER column, SQLite's affinity still compares
        // "5" as 5. Returns null when nothing matches.
        List<T> list = query(clazz, id.getName() + "=?", new String[]{String.valueOf(idValue)});
        return list.isEmpty() ? null : list.get(0);
    }

    public synchronized <T> List<T> findAll(Class<T> clazz) {
        checkTable(clazz);
        return query(clazz, null, null);
    }

    public synchronized void deleteAll(Class<?> clazz) {
        checkTable(clazz);
        db.delete(tableName(clazz), null, null);
    }

    private <T> List<T> query(Class<T> clazz, String where, String[] args) {
        List<T> result = new ArrayList<>();
        List<Field> fields = fields(clazz);
        Cursor cursor = db.query(tableName(clazz), null, where, args, null, null, null);
        try {
            while (cursor.moveToNext()) {
                // Needs a no-argument constructor; any reflection failure is rethrown as
                // IllegalStateException, and the finally block closes the cursor first.
                T entity = clazz.newInstance();
                for (Field f : fields) {
                    int col = cursor.getColumnIndex(f.getName());
                    // Missing or NULL columns leave the field as the constructor set it.
                    if (col < 0 || cursor.isNull(col)) {
                        continue;
                    }
                    Class<?> t = f.getType();
                    if (t == String.class) {
                        f.set(entity, cursor.getString(col));
                    } else if (t == int.class || t == Integer.class) {
                        f.set(entity, cursor.getInt(col));
                    } else if (t == long.class || t == Long.class) {
                        f.set(entity, cursor.getLong(col));
                    } else if (t == boolean.class || t == Boolean.class) {
                        // toValues stores booleans as 1 or 0, so any non-zero value reads back as
                        // true.
                        f.set(entity, cursor.getInt(col) != 0);
                    } else if (t == float.class || t == Float.class) {
                        f.set(entity, cursor.getFloat(col));
                    } else {
                        f.set(entity, cursor.getDouble(col));
                    }
                }
                result.add(entity);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    private ContentValues toValues(Object entity) {
        ContentValues values = new ContentValues();
        for (Field f : fields(entity.getClass())) {
            Object v = read(f, entity);
            if (v == null) {
                values.putNull(f.getName());
            } else if (v instanceof Boolean) {
                values.put(f.getName(), (Boolean) v ? 1 : 0);
            } else if (v instanceof Float || v instanceof Double) {
                // Float and Double go in as double for the REAL column; other Numbers go in as
                // long for INTEGER.
                values.put(f.getName(), ((Number) v).doubleValue());
            } else if (v instanceof Number) {
                values.put(f.getName(), ((Number) v).longValue());
            } else {
                values.put(f.getName(), v.toString());
            }
        }
        return values;
    }

    private Field checkTable(Class<?> clazz) {
        Field id = idField(clazz);
        String table = tableName(clazz);
        if (!createdTables.contains(table)) {
            // IF NOT EXISTS keeps a table from an earlier run as it is; fields int id and String
            // name give the columns id INTEGER PRIMARY KEY AUTOINCREMENT and name TEXT.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            for (Field f : fields(clazz)) {
                Class<?> t = f.getType();
                String type = t == String.class ? "TEXT" : (t == float.class || t == double.class
                        || t == Float.class || t == Double.class) ? "REAL" : "INTEGER";
                sql.append(f.getName()).append(' ').append(type);
                if (f.equals(id)) {
                    sql.append(isAutoId(id) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
                }
                sql.append(',');
            }
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
            createdTables.add(table);
        }
        return id;
    }

    private static String tableName(Class<?> clazz) {
        // Turns a class such as org.example.Outer$Inner into the plain name
        // org_example_Outer_Inner.
        return clazz.getName().replace('.', '_').replace('$', '_');
    }

    private static List<Field> fields(Class<?> clazz) {
        List<Field> list = new ArrayList<>();
        // getDeclaredFields leaves out inherited fields, so only the class's own fields are
        // stored.
        for (Field f : clazz.getDeclaredFields()) {
            int m = f.getModifiers();
            Class<?> t = f.getType();
            if (Modifier.isStatic(m) || Modifier.isTransient(m)
                    || !(t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class)) {
                continue;
            }
            f.setAccessible(true);
            list.add(f);
        }
        return list;
    }

    private static Field idField(Class<?> clazz) {
        Field named = null;
        for (Field f : fields(clazz)) {
            // An @Id field wins as soon as it is reached; otherwise the last field named id or _id
            // is used.
            if (f.isAnnotationPresent(Id.class)) {
                return f;
            }
            if (f.getName().equals("id") || f.getName().equals("_id")) {
                named = f;
            }
        }
        if (named == null) {
            throw new IllegalStateException(clazz.getName() + " has no id field");
        }
        return named;
    }

    private static boolean isAutoId(Field id) {
        // Only int and Integer keys auto-increment; a long or String key is stored as the object
        // holds it.
        return id.getType() == int.class || id.getType() == Integer.class;
    }

    private static Object read(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int readInt(Field f, Object entity) {
        Object v = read(f, entity);
        return v == null ? 0 : ((Number) v).intValue();
    }
}
