/*
 * Base for requests posted by Sync. Sync creates the registered subclass, sets command,
 * prevSyncTime, userId and sometimes batch, then calls prepareBatch or prepare.
 */
package com.ralveto.web;

import android.content.Context;

import com.activeandroid.ActiveRecordBase;

import java.util.Date;
import java.util.List;

public abstract class AbstractSyncRequest {
	public static enum SyncCommand {
		SAVE,
		DELETE,
		SYNC,
		PUSH
	}

	public SyncCommand command;
	
	public Date prevSyncTime;

	/**
	 * Batch index for sync and push; -1 or null when not batched.
	 */
	public Integer batch;
	/**
	 * User Id from server.
	 * 
	 * @see {@link CommonPreferences#getServerUserId(android.content.Context)}
	 */
	public Long userId;

	/**
	 * Sync passes -1 for the unbatched and delete requests and posts those only when this returns
	 * true.
	 */
	public abstract boolean prepareBatch(Context context, int batch) throws Exception;

	public abstract boolean prepare(List<ActiveRecordBase<?>> entities) throws Exception;
}
