/*
 * Reads table and column names from @Table and @Column and gets or sets field values by
 * reflection. Each class's column fields are found once and cached in COLUMNS. mId is reached
 * through ID_FIELD so it can lead the table's field list. Reflection failures are rethrown as
 * RuntimeException.
 */
package com.ralveto.appshared.activeandroid;

import android.content.Context;

import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the table layout of a record class from its annotations.
 */
public class ReflectionUtils {
    private static final Field ID_FIELD;
    /**
     * Guarded by the synchronized getColumnFields.
     */
    private static final Map<Class<?>, List<Field>> COLUMNS = new HashMap<Class<?>, List<Field>>();

    static {
        try {
            // mId is private to ActiveRecordBase; setAccessible lets get and set reach it.
            ID_FIELD = ActiveRecordBase.class.getDeclaredField("mId");
            ID_FIELD.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * mId followed by every @Column field of the class and its superclasses. The backup uses
     * these fields, headed by their Java names.
     */
    public static List<Field> getTableFields(Context context, Class<?> type) {
        List<Field> fields = new ArrayList<Field>();
        fields.add(ID_FIELD);
        fields.addAll(getColumnFields(type));
        return fields;
    }

    /** The @Column fields of the class and its superclasses, serverId and syncTime last. */
    static synchronized List<Field> getColumnFields(Class<?> type) {
        List<Field> fields = COLUMNS.get(type);
        if (fields == null) {
            fields = new ArrayList<Field>();
            // The class itself is walked before its superclasses, which puts ActiveRecordBase's
            // serverId and syncTime last. Within a class, the order is whatever getDeclaredFields
            // returns.
            for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (f.isAnnotationPresent(Column.class)) {
                        f.setAccessible(true);
                        fields.add(f);
                    }
                }
            }
            // The cached list itself is returned to every caller, so it must not be modified.
            COLUMNS.put(type, fields);
        }
        return fields;
    }

    static String getTableName(Class<?> type) {
        // The class must carry @Table; otherwise getAnnotation returns null and this throws
        // NullPointerException.
        return type.getAnnotation(Table.class).name();
    }

    /** The @Column name of the field; mId is the column Id. */
    static String getColumnName(Field field) {
        Column column = field.getAnnotation(Column.class);
        // Among the fields passed here, only mId lacks @Column.
        return column == null ? "Id" : column.name();
    }

    static Object get(Field field, Object object) {
        try {
            return field.get(object);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    static void set(Field field, Object object, Object value) {
        try {
            field.set(object, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
