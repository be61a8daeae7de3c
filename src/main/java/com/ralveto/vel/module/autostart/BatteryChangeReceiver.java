/*
 * Handles battery, plug and battery-saver broadcasts. It starts background services, runs a daily
 * backup and a user-info send off the main thread, warns when battery saver turns on, and turns
 * the plug state into a tri-state pluggedIn flag. That flag goes to AutoStartService only when
 * auto-start follows power. register and unregister keep at most one runtime-registered instance
 * in the static INSTANCE, under the class lock.
 */
package com.ralveto.vel.module.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;
import android.widget.Toast;

import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.domain.AutoStartPowerSource;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.module.main.MainActivity;
import com.ralveto.vel.module.reminder.Reminder;
import com.ralveto.vel.module.transfer.BackupRestore;

public class BatteryChangeReceiver extends BroadcastReceiver {
    /**
     * In EXTRA_PLUGGED, 0 means the device runs on battery and 4 is the platform's wireless
     * charging value.
     */
    private static final int BATTERY_UNPLUGGED = 0;
    private static final int BATTERY_PLUGGED_WIRELESS = 4;
    private static BatteryChangeReceiver INSTANCE;

    public synchronized static void register(Context context) {
        // The null check prevents a second registration; because the battery-changed broadcast is
        // sticky, registering also delivers the current battery state at once.
        if (INSTANCE == null) {
            INSTANCE = new BatteryChangeReceiver();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
            intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
            context.registerReceiver(INSTANCE, intentFilter);
            LogUtils.log(context, "BatteryChangeReceiver.register INSTANCE=" + INSTANCE);
        }
    }

    public synchronized static void unregister(Context context) {
        if (INSTANCE != null) {
            // If unregisterReceiver throws, the exception is swallowed and INSTANCE stays set;
            // only on success is it cleared, so register can add a fresh instance.
            try {
                LogUtils.log(context, "BatteryChangeReceiver.unregister INSTANCE=" + INSTANCE);
                context.unregisterReceiver(INSTANCE);
                INSTANCE = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        // Runs on every broadcast, even those dropped by the install-age check below.
        VelApplication.startBackgroundServices(context);
        // Do nothing during the first ten minutes after install
        if (System.currentTimeMillis() - AndroidUtils.getAppInstallTime(context) < 10 * 60 * 1000L) {
            return;
        }

        ViewUtils.runBackground(context, new Runnable() {
            @Override
            public void run() {
                // Exceptions from the backup or the user-info send are dropped inside the
                // background task, so the rest of onReceive carries on.
                try {
                    BackupRestore.dailyBackup(context);
                    MainActivity.sendMobileUserInfo(context);
                } catch (Exception e) {
                }
            }
        });

        String action = intent.getAction();
        // Battery-saver changes only show the warning and never reach AutoStartService.
        if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals(action)) {
            if (AndroidUtils.isPowerSaveMode(context)) {
                ViewUtils.toast(context, POWER_SAVE_WARNING, Toast.LENGTH_LONG);
            }
            return;
        }

        // null means the plug state is unknown; it stays null for any unmatched EXTRA_PLUGGED
        // value, including the default -1.
        Boolean pluggedIn = null;
        if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
            int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            switch (plugged) {
                // AC always counts as plugged in, and every plugged source triggers the reminder.
                case BatteryManager.BATTERY_PLUGGED_AC:
                    pluggedIn = Boolean.TRUE;
                    Reminder.remind(context);
                    break;
                case BatteryManager.BATTERY_PLUGGED_USB:
                    // With any power-source setting other than ALL, USB is reported as FALSE, the
                    // same as unplugged.
                    pluggedIn = Preferences.getAutoStartPowerSource(context) == AutoStartPowerSource.ALL;
                    Reminder.remind(context);
                    break;
                case BATTERY_PLUGGED_WIRELESS:
                    // Wireless charging follows the same rule as USB.
                    pluggedIn = Preferences.getAutoStartPowerSource(context) == AutoStartPowerSource.ALL;
                    Reminder.remind(context);
                    break;
                case BATTERY_UNPLUGGED:
                    pluggedIn = Boolean.FALSE;
                    break;
            }
        } else if (Preferences.getAutoStartPowerSource(context) == AutoStartPowerSource.ALL) {
            if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                pluggedIn = Boolean.TRUE;
            } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                pluggedIn = Boolean.FALSE;
            }
        }

        LogUtils.log(context, "BatteryChangeReceiver pluggedIn=" + pluggedIn + ", action=" + intent.getAction() + ", plugged=" + intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) +
                    ", status=" + intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1));

        if (Preferences.getAutoStartOption(context) == AutoStartOption.Power) {
            // pluggedIn may be null when it reaches the service extra.
            VelApplication.startService(context, new Intent(context, AutoStartService.class).putExtra("EVENT_PLUGGED_IN", pluggedIn));
        }
    }

    public static final String POWER_SAVE_WARNING = "TripLog may not work in Battery Saver mode.";
}
