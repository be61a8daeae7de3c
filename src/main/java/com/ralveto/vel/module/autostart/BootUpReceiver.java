/*
 * After boot, starts MagicTripService and AutoStartService, each with the EVENT_BOOT_UP flag set.
 */
package com.ralveto.vel.module.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ralveto.vel.VelApplication;

public class BootUpReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The received Intent is not inspected.
        VelApplication.startService(context, new Intent(context, MagicTripService.class).putExtra("EVENT_BOOT_UP", true));
        VelApplication.startService(context, new Intent(context, AutoStartService.class).putExtra("EVENT_BOOT_UP", true));
    }
}
