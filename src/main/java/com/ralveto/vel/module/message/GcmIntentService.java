/*
 * Background worker for incoming GCM intents handed over by GcmBroadcastReceiver. For ordinary
 * data messages it builds a Message from the intent's string extras and posts a notification that
 * opens TripsActivity. It then reports receipt through Api.messageReceived. After any message
 * handling, it completes the wakeful intent.
 */
package com.ralveto.vel.module.message;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Api;
import com.ralveto.vel.R;
import com.ralveto.vel.module.trip.TripsActivity;
import com.ralveto.web.Message;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Date;

public class GcmIntentService extends IntentService {
	public GcmIntentService() {
		super(GcmIntentService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Intents that are not MESSAGE_TYPE_MESSAGE, and intents with empty extras, skip straight
		// to completing the wakeful intent.
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			String messageType = GoogleCloudMessaging.getInstance(this).getMessageType(intent);
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				final Message message = toMessage(extras);

				// Location messages say "sent you an address"; all others say "sent you a
				// message", both followed by the sender and text.
				sendNotification((message.isLocation()
					? message.getSender() + " sent you an address: " + message.getText()
					: message.getSender() + " sent you a message: " + message.getText()), message.getTime());

				// A failed receipt report is swallowed so the method still reaches
				// completeWakefulIntent.
				try {
					Api.messageReceived(this, message);
				} catch (Exception ignored) {
				}
			}
		}

		// Releases the wake lock that the receiver's wakeful start holds for this intent.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Every extra arrives as a string. A missing id or time becomes "0", giving server id 0 or the
	 * epoch time. A missing or non-"true" isLocation parses as false, with any letter case
	 * accepted. A non-numeric id or time throws NumberFormatException.
	 */
	private static Message toMessage(final Bundle extras) {
		final Message message = new Message();
		message.setServerId(Long.parseLong(extras.getString("id", "0")));
		message.setSender(extras.getString("sender"));
		message.setTime(new Date(Long.parseLong(extras.getString("time", "0"))));
		message.setText(extras.getString("text"));
		message.setLocation(Boolean.parseBoolean(extras.getString("isLocation")));
		return message;
	}

	/**
	 * Uses the message time as the notification's timestamp, or the current time when none is
	 * given; tapping opens TripsActivity and dismisses the notification.
	 */
	private void sendNotification(String msg, Date time) {
		Intent intent = new Intent(this, TripsActivity.class);
		PendingIntent contentIntent = ViewUtils.pendingIntentForActivity(this, intent);
		NotificationCompat.Builder mBuilder =
			new NotificationCompat.Builder(this, "NOTIFICATION_CHANNEL_ID")
				.setSmallIcon(R.drawable.ic_notification)
				.setTicker("GCM Notification")
				.setContentTitle("GCM Notification")
				.setContentText(msg)
				.setStyle(new NotificationCompat.BigTextStyle()
					.bigText(msg))
				.setDefaults(Notification.DEFAULT_ALL)
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setLights(Color.RED, 1000, 1000)
				.setVibrate(new long[]{0, 500})
				.setAutoCancel(true)
				.setWhen(time == null ? System.currentTimeMillis() : time.getTime())
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(contentIntent);

		// The fixed id makes each new GCM notification replace the previous one instead of
		// stacking.
		NotificationManagerCompat.from(this).notify(NOTIFICATION_ID_GCM, mBuilder.build());
	}

	private static final int NOTIFICATION_ID_GCM = 6;
}
