/*
 * Base class for a sync payload. Sync sets command, prevSyncTime, userId and batch, then calls
 * prepare with given records or prepareBatch to load a batch itself. It uses getSubset to split a
 * SAVE and checkGoodToSync to decide whether a subset is sent.
 */
package com.ralveto.appshared.web;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;

import java.util.Date;
import java.util.List;

public abstract class AbstractSyncRequest {

    public enum SyncCommand {
        SAVE, DELETE, SYNC, PUSH
    }

    public SyncCommand command;
    public Date prevSyncTime;
    public Long userId;
    public Integer batch;

    public boolean isSync() {
        return isSync(command);
    }

    /**
     * SYNC and PUSH are the batched full transfers in Sync; SAVE, DELETE and null all give false.
     */
    public static boolean isSync(final SyncCommand command) {
        return command == SyncCommand.SYNC || command == SyncCommand.PUSH;
    }

    public abstract void prepare(List<ActiveRecordBase<?>> list) throws Exception;

    public abstract boolean checkGoodToSync();

    public abstract void addToRetry(SyncRetry syncRetry);

    public abstract void append(AbstractSyncRequest subset);

    /**
     * Copies only the four base fields, not any subclass data.
     */
    protected void copyFrom(final AbstractSyncRequest from) {
        this.command = from.command;
        this.prevSyncTime = from.prevSyncTime;
        this.userId = from.userId;
        this.batch = from.batch;
    }

    public abstract AbstractSyncRequest getSubset(final int batch);

    public abstract boolean prepareBatch(final Context context, final int batch) throws Exception;

}
