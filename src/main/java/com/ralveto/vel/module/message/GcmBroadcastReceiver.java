/*
 * Sends each received intent on to GcmIntentService by setting its component, then starts that
 * service through WakefulBroadcastReceiver so a wake lock covers the hand-off.
 */
package com.ralveto.vel.module.message;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM pushes and hands each one, with a wake lock held, to GcmIntentService, which
 * releases it through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// setComponent changes the received intent itself and returns it, so the service gets the
		// pushed extras unchanged.
		startWakefulService(context, intent.setComponent(new ComponentName(context, GcmIntentService.class)));
	}
}
