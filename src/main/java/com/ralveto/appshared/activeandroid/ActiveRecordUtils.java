/*
 * Copies records field by field and converts records to and from CSV lines for a backup. toBackup
 * writes each field through ActiveRecordBase.toColumn and StringUtils.toCsv. restore parses a line
 * with StringUtils.fromCsvLine, saves it as a new row and records its backup Id in objects, where
 * later lines look up their references through getObject. So one instance must restore a record
 * after every record it references.
 */
package com.ralveto.appshared.activeandroid;

import android.content.Context;
import android.database.DatabaseUtils;

import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Record copies and the CSV backup. An instance restores one backup: it maps each backup Id to
 * the restored record, so later rows find the records they reference.
 */
public class ActiveRecordUtils {
    /**
     * Maps each class to its own backup-Id-to-record map, kept in restore order. A class with
     * nothing restored has no entry.
     */
    private final Map<Class<?>, Map<Long, ActiveRecordBase<?>>> objects =
            new HashMap<Class<?>, Map<Long, ActiveRecordBase<?>>>();

    /** A new, unsaved record with the same columns and context, but no serverId or syncTime. */
    public static <E extends ActiveRecordBase<?>> E clone(E record) {
        // The copy keeps the original's context and, lacking an Id, stays new until saved.
        E copy = (E) ActiveRecordBase.create(record.getClass(), record.getContext());
        copy(record, copy);
        // Clearing these makes the copy unknown to the server, so saving it does not overwrite the
        // original there.
        copy.serverId = null;
        copy.syncTime = null;
        return copy;
    }

    /** Copies every column, serverId and syncTime included; the target keeps its Id and context. */
    public static void copy(ActiveRecordBase<?> from, ActiveRecordBase<?> to) {
        // getColumnFields leaves out mId, so the target keeps its Id.
        for (Field f : ReflectionUtils.getColumnFields(from.getClass())) {
            ReflectionUtils.set(f, to, ReflectionUtils.get(f, from));
        }
    }

    /**
     * One CSV line of the given fields: Date as epoch ms, enum by name, boolean as true/false, a
     * record by its Id, null as an empty value.
     */
    public static String toBackup(Context context, ActiveRecordBase<?> record, List<Field> fields) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < fields.size(); i++) {
            Field f = fields.get(i);
            // Uses the same conversions as the database, but toColumn leaves booleans alone, so
            // they are written as true/false text.
            Object value = ActiveRecordBase.toColumn(f, ReflectionUtils.get(f, record));
            // Every field except the first gets a leading comma.
            line.append(i == 0 ? "" : ",").append(StringUtils.toCsv(value == null ? null : value.toString()));
        }
        return line.toString();
    }

    public static int getDBVersion(Context context) {
        return Application.getApplication(context).openDatabase().getVersion();
    }

    /**
     * Stores one backup line as a new row and returns it; null for an empty line. The backup's Id
     * is kept when no row has it yet. A reference is the record restored under that backup Id.
     */
    public ActiveRecordBase restore(Context context, String line, Class<?> type, List<Field> fields)
            throws IOException {
        if (StringUtils.isEmpty(line)) {
            return null;
        }
        List<String> values = StringUtils.fromCsvLine(line);
        // A line with a different number of values than fields does not match the backup's header.
        if (values.size() != fields.size()) {
            throw new IOException("Cannot restore " + type.getSimpleName() + ". Data corrupted.");
        }
        ActiveRecordBase<?> record = (ActiveRecordBase<?>) ActiveRecordBase.create(type, context);
        Long id = null;
        try {
            for (int i = 0; i < fields.size(); i++) {
                Field f = fields.get(i);
                // A null entry in fields skips the value at that position.
                if (f == null) {
                    continue;
                }
                f.setAccessible(true);
                String text = values.get(i);
                Class<?> t = f.getType();
                // Empty text becomes null. A reference resolves to the record already restored
                // under that backup Id, or null if there is none. int[] goes through toInts and
                // everything else through ObjectUtils.fromString.
                Object value = StringUtils.isEmpty(text) ? null
                        : ActiveRecordBase.class.isAssignableFrom(t) ? getObject(t, Long.valueOf(text))
                        : t == int[].class ? ActiveRecordBase.toInts(text) : ObjectUtils.fromString(text, t);
                // The Id is held back rather than set, so it can be checked against existing rows
                // below.
                if (f.getName().equals("mId")) {
                    id = (Long) value;
                } else if (value != null || !t.isPrimitive()) {
                    ReflectionUtils.set(f, record, value);
                }
            }
        } catch (RuntimeException e) {
            throw new IOException("Cannot restore " + type.getSimpleName() + ". Data corrupted.", e);
        }
        // The backup Id is reused only when it is free. For example, if row 5 already exists, the
        // record is saved under a new Id, and objects still maps 5 to it.
        if (id != null && DatabaseUtils.queryNumEntries(ActiveRecordBase.database(context),
                ReflectionUtils.getTableName(type), "Id = ?", new String[] {id.toString()}) == 0) {
            record.setId(id);
        }
        record.saveWithoutSync();
        if (id != null) {
            // Keyed by the backup Id, because later lines refer to records by that Id.
            putObject(id, record);
        }
        return record;
    }

    public Set<Long> getObjectIds(Class<?> type) {
        Map<Long, ActiveRecordBase<?>> map = objects.get(type);
        // Returns the live key set of the map, or a fresh empty set when nothing of that class was
        // restored.
        return map == null ? new HashSet<Long>() : map.keySet();
    }

    public ActiveRecordBase<?> getObject(Class<?> type, Long id) {
        Map<Long, ActiveRecordBase<?>> map = objects.get(type);
        return map == null ? null : map.get(id);
    }

    /** Maps a backup Id to a record, keyed by the record's class. */
    public void putObject(Long id, ActiveRecordBase<?> record) {
        Map<Long, ActiveRecordBase<?>> map = objects.get(record.getClass());
        if (map == null) {
            map = new LinkedHashMap<Long, ActiveRecordBase<?>>();
            objects.put(record.getClass(), map);
        }
        map.put(id, record);
    }
}
