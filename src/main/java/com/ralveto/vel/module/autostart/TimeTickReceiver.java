/*
 * Runs once a minute on the system time tick to drive time-based auto-start. With the Magic option
 * it asks MagicTripService to update the location. With the Time option, on enabled days, it opens
 * TripsActivity when the current minute equals the stored start or end time and the tracking
 * status fits.
 */
package com.ralveto.vel.module.autostart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.format.DateFormat;

import com.ralveto.appshared.util.LogUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.trip.TripsActivity;

import java.util.Calendar;

public class TimeTickReceiver extends BroadcastReceiver {
    private static TimeTickReceiver INSTANCE;

    /**
     * The time tick is delivered only to receivers registered at runtime, so the per-minute checks
     * depend on this call.
     */
    public synchronized static void register(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new TimeTickReceiver();
            context.registerReceiver(INSTANCE, new IntentFilter(Intent.ACTION_TIME_TICK));
            LogUtils.log(context, "TimeTickReceiver.register INSTANCE=" + INSTANCE);
        }
    }

    public synchronized static void unregister(Context context) {
        if (INSTANCE != null) {
            try {
                context.unregisterReceiver(INSTANCE);
                INSTANCE = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log(context, "TimeTickReceiver.onReceive " + intent);
        if (Preferences.getAutoStartOption(context) == AutoStartOption.Magic) {
            VelApplication.startService(context, new Intent(context, MagicTripService.class).putExtra(GPSTrackingService.Command.class.getName(), GPSTrackingService.Command.UPDATE_LOCATION));
        }

        Calendar calendar = Calendar.getInstance();
        // Only the day checks apply here; the time-of-day window is not used, because start and
        // end are matched exactly below.
        if (Preferences.getAutoStartOption(context) != AutoStartOption.Time || !AutoStartSettings.isDayOfWeekEnabled(context, calendar) || !AutoStartSettings.isDayOfMonthEnabled(context, calendar)) {
            return;
        }

        String now = DateFormat.format("kk:mm", calendar).toString();
        GPSTracking tracking = new GPSTracking(context);
        // Example with start "08:00": a tick at 08:00 while STOPPED opens the activity, and a tick
        // at 08:01 does nothing; the end time triggers only while TRACKING.
        if ((now.equals(Preferences.getAutoStartStartTime(context)) && tracking.getStatus() == GPSTrackingStatus.STOPPED) ||
                (now.equals(Preferences.getAutoStartEndTime(context)) && tracking.getStatus() == GPSTrackingStatus.TRACKING)) {
            // NEW_TASK is required to start an activity from a receiver's context, and the extras
            // mark the launch as auto-start with GPS and auto-save.
            context.startActivity(new Intent(context, TripsActivity.class).putExtra("EXTRA_FROM_APP_WIDGET", true).putExtra("EXTRA_FROM_AUTO_START", true).
                        putExtra("EXTRA_AUTO_START_GPS", true).putExtra("EXTRA_AUTO_SAVE_TRIP", true).
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
        }
    }
}
