/*
 * Holds messages the user wrote while they wait to be sent to the server. newMessage stores one
 * with the current time without syncing it, and toMessages wraps every stored one as a pending
 * Message for display. sendAll posts them on a background thread and deletes each one once it is
 * sent. isGoodToSync returning false keeps these rows out of sync.
 */
package com.ralveto.vel.domain;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Api;
import com.ralveto.web.Message;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's pending messages to be sent to the server.
 *
 */
@Table(name = "PendingMessage")
public class PendingMessage extends ActiveRecordBase<PendingMessage> {

	@Column(name = "text")
	public String text;

	@Column(name = "time")
	public Date time;

	/** Default constructor for activeandroid */
	public PendingMessage() {
		super();
	}

	public PendingMessage(Context context) {
		super(context);
	}

	public static PendingMessage newMessage(Context context, String newMessage) {
		PendingMessage message = new PendingMessage(context);
		message.text = newMessage;
		message.time = new Date();
		message.saveWithoutSync();
		return message;
	}

	public Message toMessage() {
		Message message = new Message();
		message.setText(text);
		message.setTime(time);
		message.setPending(true);
		return message;
	}

	public static List<Message> toMessages(Context context) {
		List<Message> results = new ArrayList<Message>();
		List<PendingMessage> pendingMessages = query(context, PendingMessage.class);
		for (PendingMessage pendingMessage : pendingMessages) {
			results.add(pendingMessage.toMessage());
		}
		return results;
	}

	/**
	 * Each message is deleted only after its send returns. The first exception stops the loop, so
	 * unsent messages stay for the next call. after runs on the background thread whatever the
	 * outcome.
	 */
	public static void sendAll(final Context c, final Runnable after) {
		ViewUtils.runBackground(c, new Runnable() {
			@Override public void run() {
				try {
					List<PendingMessage> pendingMessages = PendingMessage.query(c, PendingMessage.class);
					for (PendingMessage pendingMessage : pendingMessages) {
						Api.sendMessage(c, pendingMessage.toMessage());
						pendingMessage.deleteWithoutSync();
					}
				} catch (Exception e) {
					//Ignore.
				}
				if (after != null) {
					after.run();
				}
			}
		});
	}

	@Override
	public boolean isGoodToSync() {
		return false;
	}

}
