/*
 * Maps record objects to SQLite rows by reflection. Writes go through saveWithoutSync, which
 * builds one INSERT OR REPLACE over Id and every @Column field, converting each value with
 * toColumn. Reads go through find, which maps cursor columns back onto fields with fromColumn and
 * loads referenced records through a cache that lasts for one query. save and delete add a
 * background sync job to the local write when CommonPreferences allows it. Deleting a record the
 * server knows leaves a Trash row. The database always comes from the Application of the given
 * context, or else from the running application.
 */
package com.ralveto.appshared.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncJob;
import com.ralveto.util.ObjectUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * A record stored in the table named by its @Table, one column per @Column field plus Id,
 * serverId and syncTime. Dates are stored as epoch milliseconds, booleans as 0/1, enums by name
 * (or through a registered TypeSerializer) and references to other records by their Id. Records
 * are equal when they have the same class and Id.
 */
public abstract class ActiveRecordBase<T> implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Context of records built without one, e.g. by Jackson while a sync response is read. */
    public static final ThreadLocal<Context> threadLocalContext = new ThreadLocal<Context>();

    /**
     * Null until the first saveWithoutSync. isNew, equals and hashCode all key on it, and the
     * column Id maps to it.
     */
    private Long mId;
    /**
     * Transient, so a deserialized record has no context and falls back through getContext.
     */
    private transient Context mContext;
    protected transient Application mApplication;

    @Column(name = "serverId")
    public Long serverId;

    @Column(name = "syncTime")
    public Date syncTime;

    public ActiveRecordBase() {
        // mContext stays null here, so getContext falls back to the thread's context and then to
        // the running application.
        mApplication = Application.getApplication(null);
    }

    public ActiveRecordBase(Context context) {
        // Also sets mApplication from this context, which save and delete use to start their
        // background jobs.
        setContext(context);
    }

    public Long getId() {
        return mId;
    }

    public void setId(Long id) {
        mId = id;
    }

    /**
     * Null-safe; a null record and an unsaved record both give null.
     */
    public static Long getId(ActiveRecordBase<?> record) {
        return record == null ? null : record.mId;
    }

    /** Falls back to the sync thread's context, then to the application. */
    @JsonIgnore
    public Context getContext() {
        Context context = mContext != null ? mContext : threadLocalContext.get();
        return context != null ? context : Application.getApplication(null);
    }

    public void setContext(Context context) {
        mContext = context;
        mApplication = Application.getApplication(context);
    }

    @JsonIgnore
    public boolean isNew() {
        return mId == null;
    }

    @JsonIgnore
    public boolean isNotNew() {
        return mId != null;
    }

    @JsonIgnore
    public abstract boolean isGoodToSync();

    /** Stamps syncTime, stores the record and, when sync is on, sends it in the background. */
    public void save() {
        // Stamped before the write, so the stored row already carries the time of this save.
        syncTime = new Date();
        saveWithoutSync();
        if (CommonPreferences.canSync()) {
            // Application.runBackground starts a new thread for each call, so several saves can
            // sync concurrently and in no fixed order.
            mApplication.runBackground(new SyncJob() {
                @Override
                public void run() {
                    try {
                        Sync.save(ActiveRecordBase.this);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /** Inserts the row, or replaces the one with this Id. A new record gets its Id here. */
    public void saveWithoutSync() {
        // Id is always the first name and marker, so below it binds at position 1 and field i
        // binds at i + 2. For example, fields [name, serverId, syncTime] give
        // "Id,name,serverId,syncTime" and "?,?,?,?".
        List<Field> fields = ReflectionUtils.getColumnFields(getClass());
        StringBuilder names = new StringBuilder("Id");
        StringBuilder marks = new StringBuilder("?");
        for (Field f : fields) {
            names.append(',').append(ReflectionUtils.getColumnName(f));
            marks.append(",?");
        }
        // A null Id binds NULL, so SQLite assigns a new Id. An existing Id replaces that whole row
        // rather than updating it.
        SQLiteStatement statement = database(getContext()).compileStatement("INSERT OR REPLACE INTO "
                + ReflectionUtils.getTableName(getClass()) + " (" + names + ") VALUES (" + marks + ")");
        try {
            // bindObjectToProgram binds null as NULL, integral numbers as long, Boolean as 1/0,
            // byte[] as a blob and anything else as its text.
            DatabaseUtils.bindObjectToProgram(statement, 1, mId);
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                DatabaseUtils.bindObjectToProgram(statement, i + 2, toColumn(f, ReflectionUtils.get(f, this)));
            }
            // executeInsert returns the rowid, which is the Id column here. After a replace it is
            // the same Id that was bound.
            mId = statement.executeInsert();
        } finally {
            // Closed in finally, so the compiled statement is released even when a bind throws.
            statement.close();
        }
    }

    /**
     * Deletes the row. A record known to the server leaves a Trash row behind; when sync is on,
     * the delete is also sent in the background.
     */
    public void delete() {
        // The row is removed first. Only a record with a serverId leaves a Trash row, because the
        // server holds nothing for the others.
        deleteWithoutSync();
        if (serverId != null) {
            Trash.add(getContext(), getClass(), serverId);
        }
        if (CommonPreferences.canSync()) {
            mApplication.runBackground(new SyncJob() {
                @Override
                public void run() {
                    try {
                        Sync.delete(ActiveRecordBase.this);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public void deleteWithoutSync() {
        // For a new record String.valueOf(null) gives "null", which matches no integer Id, so
        // nothing is deleted.
        database(getContext()).delete(ReflectionUtils.getTableName(getClass()), "Id = ?",
                new String[] {String.valueOf(mId)});
    }

    /** Reads the row back into this record; does nothing for a new or deleted record. */
    public void reload() {
        // The raw Class cast lets getClass() pass as Class<E>. load returns null for a null Id, so
        // a new record is left unchanged.
        ActiveRecordBase<?> stored = load(getContext(), (Class) getClass(), mId);
        if (stored != null) {
            // Only column fields are copied, so this record keeps its own Id and context.
            ActiveRecordUtils.copy(stored, this);
        }
    }

    /** The records of the given class whose column foreignKey holds this record's Id. */
    protected <E extends ActiveRecordBase<?>> List<E> getMany(Class<E> type, String foreignKey) {
        // The cache is seeded with this record under the key fromColumn uses, its class name
        // followed by '#' and the Id (for example, Id 7 gives "…#7"). Each child's reference back
        // to this record then resolves to this same object instead of a fresh load.
        Map<String, Object> cache = new HashMap<String, Object>();
        cache.put(getClass().getName() + '#' + mId, this);
        return find(getContext(), type, null, foreignKey + " = ?", new String[] {String.valueOf(mId)}, null,
                null, null, null, cache);
    }

    protected <E extends ActiveRecordBase<?>> E findByServerId(Class<E> type, Long serverId) {
        // A null serverId returns null without querying; otherwise at most one row is read.
        return serverId == null ? null : single(find(getContext(), type, null, "serverId = ?",
                new String[] {String.valueOf(serverId)}, null, null, null, "1", new HashMap<String, Object>()));
    }

    protected static Long getServerId(ActiveRecordBase<?> record) {
        return record == null ? null : record.serverId;
    }

    @Override
    public boolean equals(Object o) {
        // A new record equals only itself. Saved records must have the exact same class and Id, so
        // a subclass instance never equals a base instance.
        return mId == null ? this == o
                : o != null && o.getClass() == getClass() && mId.equals(((ActiveRecordBase<?>) o).mId);
    }

    @Override
    public int hashCode() {
        // Matches equals. A new record hashes by identity, so its hash changes once save assigns
        // an Id, and a HashSet that took it before saving no longer finds it.
        return mId == null ? super.hashCode() : getClass().hashCode() * 31 + mId.hashCode();
    }

    // *** Queries: the column, where, group by, having and order by strings are used as given ***

    public static <E extends ActiveRecordBase<?>> List<E> query(Context context, Class<E> type) {
        return query(context, type, null, null, null, null, null, null);
    }

    public static <E extends ActiveRecordBase<?>> List<E> query(Context context, Class<E> type, String[] columns) {
        return query(context, type, columns, null, null, null, null, null);
    }

    public static <E extends ActiveRecordBase<?>> List<E> query(Context context, Class<E> type, String[] columns,
            String where) {
        return query(context, type, columns, where, null, null, null, null);
    }

    public static <E extends ActiveRecordBase<?>> List<E> query(Context context, Class<E> type, String[] columns,
            String where, String orderBy) {
        return query(context, type, columns, where, null, null, orderBy, null);
    }

    /** Null columns select every column; any other null part is left out. Never returns null. */
    public static <E extends ActiveRecordBase<?>> List<E> query(Context context, Class<E> type, String[] columns,
            String where, String groupBy, String having, String orderBy, String limit) {
        // Each call gets a fresh cache, so referenced records are shared only within this one
        // query.
        return find(context, type, columns, where, null, groupBy, having, orderBy, limit,
                new HashMap<String, Object>());
    }

    public static <E extends ActiveRecordBase<?>> E querySingle(Context context, Class<E> type, String[] columns) {
        return querySingle(context, type, columns, null, null);
    }

    public static <E extends ActiveRecordBase<?>> E querySingle(Context context, Class<E> type, String[] columns,
            String where) {
        return querySingle(context, type, columns, where, null);
    }

    /** The first row, or null when nothing matches. */
    public static <E extends ActiveRecordBase<?>> E querySingle(Context context, Class<E> type, String[] columns,
            String where, String orderBy) {
        // The limit of "1" means only the first row is read.
        return single(query(context, type, columns, where, null, null, orderBy, "1"));
    }

    /** The same, with the where clause's ? marks taking args. */
    public static <E extends ActiveRecordBase<?>> E querySingle(Context context, Class<E> type, String[] columns,
            String where, String[] args, String orderBy) {
        return single(find(context, type, columns, where, args, null, null, orderBy, "1", new HashMap<String, Object>()));
    }

    public static <E extends ActiveRecordBase<?>> E load(Context context, Class<E> type, Long id) {
        // A null Id returns null without a query.
        return id == null ? null : single(find(context, type, null, "Id = ?", new String[] {String.valueOf(id)},
                null, null, null, "1", new HashMap<String, Object>()));
    }

    public static <E extends ActiveRecordBase<?>> E first(Context context, Class<E> type) {
        // Ascending Id gives the lowest Id, and last uses DESC for the highest. Both are null on
        // an empty table.
        return querySingle(context, type, null, null, "Id");
    }

    public static <E extends ActiveRecordBase<?>> E last(Context context, Class<E> type) {
        return querySingle(context, type, null, null, "Id DESC");
    }

    public static void delete(Context context, Class<? extends ActiveRecordBase<?>> type) {
        delete(context, type, null);
    }

    /** Deletes the matching rows, leaving a Trash row for each one known to the server. */
    public static void delete(Context context, Class<? extends ActiveRecordBase<?>> type, String where) {
        // Only serverId is selected, because these records are used only to write Trash rows. This
        // must run before the delete, while the rows still exist.
        for (ActiveRecordBase<?> record : query(context, type, new String[] {"serverId"}, where)) {
            if (record.serverId != null) {
                Trash.add(context, type, record.serverId);
            }
        }
        // Unlike the instance delete, nothing is sent to the server here.
        deleteWithoutSync(context, type, where);
    }

    /** A null where deletes every row. */
    public static void deleteWithoutSync(Context context, Class<? extends ActiveRecordBase<?>> type, String where) {
        // The where clause takes no arguments, so it must be complete as given; a null where
        // deletes every row.
        database(context).delete(ReflectionUtils.getTableName(type), where, null);
    }

    // *** Mapping ***

    static SQLiteDatabase database(Context context) {
        // Each call asks the Application for the shared database, which reopens it if it was
        // closed.
        return Application.getApplication(context).openDatabase();
    }

    static <E> E create(Class<E> type, Context context) {
        try {
            // Needs a public no-arg constructor. setContext then replaces the application that
            // constructor picked with the one from context. Any failure becomes a
            // RuntimeException.
            E record = type.newInstance();
            ((ActiveRecordBase<?>) record).setContext(context);
            return record;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <E> E single(List<E> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Maps each result column to the field of that column name (Id to mId), skipping columns
     * without a field and NULLs for primitive fields. References are loaded through the cache,
     * so a record referenced twice is loaded once.
     */
    static <E> List<E> find(Context context, Class<E> type, String[] columns, String where, String[] args,
            String groupBy, String having, String orderBy, String limit, Map<String, Object> cache) {
        // Case-insensitive, so a cursor column named "ID" or "SERVERID" still finds its field.
        // getTableFields puts mId first, under the name Id.
        Map<String, Field> fields = new TreeMap<String, Field>(String.CASE_INSENSITIVE_ORDER);
        for (Field f : ReflectionUtils.getTableFields(context, type)) {
            fields.put(ReflectionUtils.getColumnName(f), f);
        }
        List<E> list = new ArrayList<E>();
        // Null columns select every column. A narrower list leaves the other fields at their
        // constructor values.
        Cursor cursor = database(context).query(ReflectionUtils.getTableName(type), columns, where, args, groupBy,
                having, orderBy, limit);
        try {
            String[] names = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                E record = create(type, context);
                for (int i = 0; i < names.length; i++) {
                    // A result column with no matching field, such as a computed expression, is
                    // skipped.
                    Field f = fields.get(names[i]);
                    Object value = f == null ? null : fromColumn(cursor, i, f.getType(), context, cache);
                    // A NULL is never set into a primitive field, because Field.set would throw;
                    // the field keeps its default value.
                    if (f != null && (value != null || !f.getType().isPrimitive())) {
                        ReflectionUtils.set(f, record, value);
                    }
                }
                list.add(record);
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    private static Object fromColumn(Cursor cursor, int i, Class<?> type, Context context,
            Map<String, Object> cache) {
        if (cursor.isNull(i)) {
            return null;
        }
        // A registered serializer takes priority. The cursor's storage type picks the getter:
        // INTEGER gives Long, FLOAT gives Double, BLOB gives byte[] and anything else gives
        // String.
        TypeSerializer serializer = Application.sParsers.get(type);
        if (serializer != null) {
            int t = cursor.getType(i);
            return serializer.deserialize(t == Cursor.FIELD_TYPE_INTEGER ? (Object) cursor.getLong(i)
                    : t == Cursor.FIELD_TYPE_FLOAT ? (Object) cursor.getDouble(i)
                    : t == Cursor.FIELD_TYPE_BLOB ? cursor.getBlob(i) : cursor.getString(i));
        }
        // The column holds the referenced Id. The nested find shares the same cache, so the same
        // record referenced twice in one query is loaded once. A missing row is cached as null,
        // and the field ends up null.
        if (ActiveRecordBase.class.isAssignableFrom(type)) {
            String key = type.getName() + '#' + cursor.getLong(i);
            if (!cache.containsKey(key)) {
                cache.put(key, single(find(context, type, null, "Id = ?", new String[] {cursor.getString(i)}, null,
                        null, null, "1", cache)));
            }
            return cache.get(key);
        }
        if (type == Date.class) {
            // Stored as epoch milliseconds.
            return new Date(cursor.getLong(i));
        }
        if (type == boolean.class || type == Boolean.class) {
            // Any nonzero value reads as true.
            return cursor.getLong(i) != 0;
        }
        if (type == int.class || type == Integer.class) {
            return cursor.getInt(i);
        }
        if (type == long.class || type == Long.class) {
            return cursor.getLong(i);
        }
        if (type == float.class || type == Float.class) {
            return cursor.getFloat(i);
        }
        if (type == double.class || type == Double.class) {
            return cursor.getDouble(i);
        }
        if (type.isEnum()) {
            // The stored text is the enum constant's name and goes through ObjectUtils.valueOf.
            return ObjectUtils.valueOf((Class) type, cursor.getString(i));
        }
        // int[] is parsed from its text by toInts; any other type gets the column as a String.
        return type == int[].class ? toInts(cursor.getString(i)) : cursor.getString(i);
    }

    /**
     * The value stored for a field: Date as epoch ms, enum by name, a record by its Id, int[] as
     * text; a registered serializer goes first. Numbers, strings and booleans stay as they are.
     */
    static Object toColumn(Field field, Object value) {
        TypeSerializer serializer = Application.sParsers.get(field.getType());
        // Null always stays NULL, even when a serializer is registered. A serializer's result is
        // bound exactly as it returns it.
        if (value == null || serializer != null) {
            return value == null ? null : serializer.serialize(value);
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        if (value instanceof ActiveRecordBase) {
            // Stored by Id, which is null for a record never saved; the referenced record is not
            // saved here.
            return ((ActiveRecordBase<?>) value).mId;
        }
        // Arrays.toString gives text such as "[1, 2]". Numbers, strings and booleans are bound as
        // they are.
        return value instanceof int[] ? Arrays.toString((int[]) value) : value;
    }

    /** Parses int[] text as written by toColumn, e.g. "[1, 2]". */
    static int[] toInts(String text) {
        // Strips brackets and spaces, so "[1, 2]" becomes "1,2" and then {1, 2}. "[]" becomes "",
        // and the length check returns an empty array, because "".split gives [""] and parseInt
        // would throw.
        String list = text.replaceAll("[\\[\\] ]", "");
        String[] items = list.length() == 0 ? new String[0] : list.split(",");
        int[] ints = new int[items.length];
        for (int i = 0; i < items.length; i++) {
            ints[i] = Integer.parseInt(items[i]);
        }
        return ints;
    }

    /** The column type of a field. */
    static String sqlType(Field field) {
        Class<?> type = field.getType();
        TypeSerializer serializer = Application.sParsers.get(type);
        if (serializer != null) {
            // The enum name is used directly as the column type, for example TEXT.
            return serializer.getSerializedType().name();
        }
        if (type == float.class || type == Float.class || type == double.class || type == Double.class) {
            return "REAL";
        }
        // Everything else becomes INTEGER, including booleans, dates and references.
        return type == String.class || type.isEnum() || type == int[].class ? "TEXT" : "INTEGER";
    }
}
