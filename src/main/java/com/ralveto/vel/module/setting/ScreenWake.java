package com.ralveto.vel.module.setting;

import android.os.PowerManager;

import java.util.Calendar;

/**
 * How to keep the screen awake.
 */
public enum ScreenWake {
    Bright, Dim, Auto, Off;

    public int getScreenWakeLock() {
        switch (this) {
            case Bright:
                return PowerManager.SCREEN_BRIGHT_WAKE_LOCK;
            case Dim:
                return PowerManager.SCREEN_DIM_WAKE_LOCK;
            case Auto:
                // Bright during the day (6:00 - 18:00), dim otherwise.
                int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                // Uses the device's local hour: 6:00 through 17:59 is bright, and 18:00 is already
                // dim. The hour is read on every call.
                return 6 <= hour && hour < 18 ? PowerManager.SCREEN_BRIGHT_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;
            default:
                // Off maps to -1, which is not a wake lock flag; check for it before acquiring
                // one.
                return -1; // no wake lock
        }
    }

}
