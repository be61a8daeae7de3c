/*
 * Decides whether the current moment counts as business hours, using stored day-of-week,
 * day-of-month and time-of-day preferences, and maps that answer to a trip Category.
 * isBusinessHours passes only when all three checks pass on one Calendar snapshot.
 * getCurrentCategory uses that result to choose the business-hours or after-hours lookup. Each
 * lookup reads a stored activity name and returns null for its sentinel value; if the name matches
 * no category, it falls back to a category with the matching purpose.
 */
package com.ralveto.vel.module.autostart;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Purpose;

import java.util.Calendar;

public class AutoStartSettings {
    /**
     * Sentinel value for the business-hours activity meaning no fixed category;
     * getBusinessHoursCategory returns null for it.
     */
    public final static String LAST_TRIP_ACTIVITY = "Last trip activity";
    /**
     * Sentinel value for the after-hours activity; getAfterHoursCategory returns null for it.
     */
    public final static String DO_NOT_RECORD = "Do not record";
    /**
     * Fixed cutoff compared with the app's install time to choose the after-hours default.
     */
    private final static long AfterHoursPersonalTime = DateUtils.getDate(2015, 7, 15).getTime();

    public static boolean isBusinessHours(Context context) {
        // One Calendar instance is shared so all three checks see the same moment.
        Calendar calendar = Calendar.getInstance();
        return isDayOfWeekEnabled(context, calendar) && isDayOfMonthEnabled(context, calendar) && isTimeEnabled(context, calendar);
    }

    public static boolean isDayOfWeekEnabled(Context context, Calendar calendar) {
        int day = calendar.get(Calendar.DAY_OF_WEEK);

        int resId;
        boolean defaultEnabled;
        switch (day) {
            // Day values that match no case use Monday's key and default; weekdays default to
            // enabled and weekends to disabled when nothing is stored.
            default:
            case Calendar.MONDAY:
                resId = R.string.auto_start_mon;
                defaultEnabled = true;
                break;
            case Calendar.TUESDAY:
                resId = R.string.auto_start_tue;
                defaultEnabled = true;
                break;
            case Calendar.WEDNESDAY:
                resId = R.string.auto_start_wed;
                defaultEnabled = true;
                break;
            case Calendar.THURSDAY:
                resId = R.string.auto_start_thu;
                defaultEnabled = true;
                break;
            case Calendar.FRIDAY:
                resId = R.string.auto_start_fri;
                defaultEnabled = true;
                break;
            case Calendar.SATURDAY:
                resId = R.string.auto_start_sat;
                defaultEnabled = false;
                break;
            case Calendar.SUNDAY:
                resId = R.string.auto_start_sun;
                defaultEnabled = false;
                break;
        }
        // The preference key is the string resource's text, not its id.
        return Preferences.getBoolean(context, context.getString(resId), defaultEnabled);
    }

    private static boolean isTimeEnabled(Context context, Calendar calendar) {
        String start = Preferences.getAutoStartStartTime(context);
        String end = Preferences.getAutoStartEndTime(context);
        String now = DateFormat.format("kk:mm", calendar).toString();
        // The times are compared as strings, and equal start and end times enable the whole day.
        if (start.compareTo(end) == 0) {
            return true;
        } else if (start.compareTo(end) < 0) {
            // Half-open window: the start minute is included and the end minute is excluded.
            return now.compareTo(start) >= 0 && now.compareTo(end) < 0;
        } else {
            // Range wraps past midnight
            return !(now.compareTo(start) < 0 && now.compareTo(end) >= 0);
        }
    }

    public static boolean isDayOfMonthEnabled(Context context, Calendar calendar) {
        int start = Preferences.getInt(context, R.string.auto_start_start_day, 1);
        int end = Preferences.getInt(context, R.string.auto_start_end_day, 31);
        int now = calendar.get(Calendar.DAY_OF_MONTH);
        // With the defaults 1 and 31 every day is enabled, and both ends are inclusive.
        if (start <= end) {
            return start <= now && now <= end;
        } else {
            // Range wraps past the end of the month
            return !(start > now && now > end);
        }
    }

    public static Category getBusinessHoursCategory(Context context) {
        String name = Preferences.getBusinessHoursDefaultActivity(context);
        if (LAST_TRIP_ACTIVITY.equals(name)) {
            return null;
        } else {
            Category category = Category.findByName(context, name);
            if (category == null) {
                String purpose = Purpose.Business.name();
                // The fallback takes a single category whose purpose is Business, and it may still
                // return null.
                category = Category.querySingle(context, Category.class, null, "purpose = '" + purpose + "'");
            }
            return category;
        }
    }

    public static Category getAfterHoursCategory(Context context) {
        // Installs after AfterHoursPersonalTime default to recording after-hours trips as personal
        String name = Preferences.getString(context, R.string.after_hours_default_activity,
                AndroidUtils.getAppInstallTime(context) > AfterHoursPersonalTime ? Purpose.Personal.name() : DO_NOT_RECORD);
        // The same lookup as the business-hours case, with the fallback going to the Personal
        // purpose.
        if (DO_NOT_RECORD.equals(name)) {
            return null;
        } else {
            Category category = Category.findByName(context, name);
            if (category == null) {
                String purpose = Purpose.Personal.name();
                category = Category.querySingle(context, Category.class, null, "purpose = '" + purpose + "'");
            }
            return category;
        }
    }

    public static Category getCurrentCategory(Context context) {
        // The category depends on the moment of the call, so two calls either side of a boundary
        // can differ.
        return isBusinessHours(context) ? getBusinessHoursCategory(context) : getAfterHoursCategory(context);
    }
}
