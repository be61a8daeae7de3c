/*
 * Remembers which records failed to save to the server and folds them into the next SAVE. persist
 * takes a failed SAVE request and adds its records' class and id to the stored set. recreate takes
 * a request and, for a SAVE, reloads those records from the database, empties the store, and
 * builds a new request from them with the given request appended. Both methods are synchronized on
 * the class, so a read, change and write of the store never interleave.
 */
package com.ralveto.appshared.web;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.web.AbstractSyncRequest.SyncCommand;
import com.ralveto.type.Persistable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The records of a SAVE that did not reach the server, kept as class and id and merged into the
 * next SAVE request as they are stored then. Only SAVE requests are kept and merged: a SYNC or
 * PUSH sends every record anyway, and a DELETE is retried from Trash, so their records must not
 * come back as saves.
 */
public class SyncRetry extends Persistable {
    private static final long serialVersionUID = 1L;

    /**
     * Keyed by record class, each with a set of ids, so a record that fails twice is stored once;
     * e.g. two failed saves of one record with id 7 leave that class mapped to {7}.
     */
    private final Map<Class, Set<Long>> ids = new HashMap<Class, Set<Long>>();

    public void add(final List records) {
        for (Object record : records) {
            Set<Long> set = ids.get(record.getClass());
            if (set == null) {
                set = new HashSet<Long>();
                ids.put(record.getClass(), set);
            }
            // Every element must be a non-null ActiveRecordBase, or this cast or getClass above
            // throws.
            set.add(((ActiveRecordBase<?>) record).getId());
        }
    }

    /**
     * Returns a SAVE request holding the stored records followed by those of the given request,
     * and clears the store: if this request fails too, persist stores the merged records again.
     * Any other request, or nothing stored, returns the given request.
     */
    public static synchronized AbstractSyncRequest recreate(final Context context, final AbstractSyncRequest request)
            throws Exception {
        // Requests other than SAVE skip the load altogether.
        final SyncRetry retry = request.command == SyncCommand.SAVE ? load(context) : null;
        if (retry == null || retry.ids.isEmpty()) {
            return request;
        }
        store(context, new SyncRetry());
        final List<ActiveRecordBase<?>> records = new ArrayList<ActiveRecordBase<?>>();
        for (Map.Entry<Class, Set<Long>> entry : retry.ids.entrySet()) {
            for (Long id : entry.getValue()) {
                // a record deleted since is left out
                final ActiveRecordBase<?> record = ActiveRecordBase.load(context, entry.getKey(), id);
                if (record != null) {
                    records.add(record);
                }
            }
        }
        // newInstance needs Sync.syncRequestClass to have an accessible no-argument constructor.
        final AbstractSyncRequest merged = Sync.syncRequestClass.newInstance();
        merged.prepare(records);
        merged.append(request);
        return merged;
    }

    /**
     * Adds the records of a failed SAVE request to the stored ones.
     */
    public static synchronized void persist(final Context context, final AbstractSyncRequest request) {
        if (request.command != SyncCommand.SAVE) {
            return;
        }
        // A missing or unreadable store starts a fresh one, so an unreadable store is replaced on
        // the next failure.
        SyncRetry retry = load(context);
        if (retry == null) {
            retry = new SyncRetry();
        }
        request.addToRetry(retry);
        store(context, retry);
    }

    /** A store that cannot be read (e.g. written by an older app version) counts as empty. */
    private static SyncRetry load(final Context context) {
        try {
            // Calls the inherited recreate(Context, Class) to read the stored copy, not the
            // request overload above.
            return recreate(context, SyncRetry.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static void store(final Context context, final SyncRetry retry) {
        retry.forcePersist = true;
        retry.persist(context);
    }
}
