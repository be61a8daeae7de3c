/*
 * An Application subclass that owns the one shared SQLiteDatabase. onCreate stores the running
 * instance, takes the subclass's serializers and entity classes, then opens the database. Every
 * open creates missing tables and adds missing columns for each entity class. Records reach it
 * through getApplication, which prefers the context's application.
 */
package com.ralveto.appshared.activeandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Opens the app's database, creating the table of every entity class and adding any column an
 * older table lacks, and registers the type serializers.
 */
public class Application extends android.app.Application {
    private static final String DATABASE_NAME = "Application.db";
    private static final int DATABASE_VERSION = 1;

    private static Application sApplication;
    /**
     * Empty until onCreate replaces it. toColumn, fromColumn and sqlType all consult it.
     */
    static HashMap<Class<?>, TypeSerializer> sParsers = new HashMap<Class<?>, TypeSerializer>();

    private List<Class<?>> mEntityClasses;
    private SQLiteDatabase mDatabase;

    @Override
    public void onCreate() {
        super.onCreate();
        sApplication = this;
        sParsers = getParsers();
        // Serializers are loaded before the database opens, because createTable chooses column
        // types through sqlType, which reads sParsers.
        mEntityClasses = getEntityClasses();
        openDatabase();
    }

    /** Subclasses add their record classes to this list. */
    public List<Class<?>> getEntityClasses() {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        classes.add(Trash.class);
        return classes;
    }

    /** Subclasses put their serializers in this map, keyed by the deserialized type. */
    public HashMap<Class<?>, TypeSerializer> getParsers() {
        return new HashMap<Class<?>, TypeSerializer>();
    }

    /** The application of the given context; the running one for a null context. */
    public static Application getApplication(Context context) {
        Context application = context == null ? null : context.getApplicationContext();
        // When the context's application is not this class, or the context is null, this returns
        // the stored instance, which is null before onCreate.
        return application instanceof Application ? (Application) application : sApplication;
    }

    /** The shared database, reopened if it was closed. Callers do not close it. */
    public synchronized SQLiteDatabase openDatabase() {
        // The schema check runs on every reopen, not only the first.
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = openOrCreateDatabase(DATABASE_NAME, MODE_PRIVATE, null);
            for (Class<?> type : mEntityClasses) {
                createTable(mDatabase, type);
            }
            // The stored version is always DATABASE_VERSION; schema changes happen only through
            // the column additions in createTable.
            mDatabase.setVersion(DATABASE_VERSION);
        }
        return mDatabase;
    }

    public synchronized void closeDatabase() {
        if (mDatabase != null) {
            mDatabase.close();
            // Cleared so that the next openDatabase opens the database again.
            mDatabase = null;
        }
    }

    public File getDatabaseFile() {
        return getDatabasePath(DATABASE_NAME);
    }

    public void runBackground(Runnable runnable) {
        // Each job gets its own thread, with no pool and no ordering between jobs.
        new Thread(runnable).start();
    }

    private static void createTable(SQLiteDatabase db, Class<?> type) {
        String table = ReflectionUtils.getTableName(type);
        // A new table starts with only Id, so new and old tables get their other columns through
        // the same ALTER path below.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (Id INTEGER PRIMARY KEY AUTOINCREMENT)");
        Set<String> columns = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + table + ")", null);
        while (cursor.moveToNext()) {
            columns.add(cursor.getString(1));
        }
        cursor.close();
        for (Field f : ReflectionUtils.getColumnFields(type)) {
            String column = ReflectionUtils.getColumnName(f);
            // Compared case-insensitively, as SQLite compares column names. Columns are only ever
            // added, never removed or retyped.
            if (!columns.contains(column)) {
                db.execSQL("ALTER TABLE " + table + " ADD COLUMN " + column + " " + ActiveRecordBase.sqlType(f));
            }
        }
    }
}
