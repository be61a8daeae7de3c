/*
 * Keeps a record of server-known records that were deleted so the deletes can be sent later. add
 * stores the deleted record's simple class name and serverId, and remove deletes the matching row.
 * Trash rows are never synced themselves.
 */
package com.ralveto.appshared.activeandroid;

import android.content.Context;

import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;

import java.util.Date;

/**
 * A deleted record the server still has: its class's simple name, its serverId and the time of
 * the delete. Sync sends these as deletes; remove clears one once the server confirms it.
 */
@Table(name = "Trash")
public class Trash extends ActiveRecordBase<Trash> {
    @Column(name = "className")
    public String className;

    public Trash() {
    }

    public Trash(Context context) {
        super(context);
    }

    @Override
    public boolean isGoodToSync() {
        // Trash rows themselves are never synced.
        return false;
    }

    static void add(Context context, Class<?> type, Long serverId) {
        Trash trash = new Trash(context);
        // Only the simple name is kept, so classes with the same simple name in different packages
        // share entries.
        trash.className = type.getSimpleName();
        trash.serverId = serverId;
        trash.syncTime = new Date();
        // saveWithoutSync, so adding a Trash row starts no sync of its own.
        trash.saveWithoutSync();
    }

    public static void remove(Context context, ActiveRecordBase<?> record) {
        // A record whose serverId is null gives "null", which matches no row.
        database(context).delete("Trash", "className = ? AND serverId = ?",
                new String[] {record.getClass().getSimpleName(), String.valueOf(record.serverId)});
    }
}
