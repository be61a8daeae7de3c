/*
 * Pairs each repeat unit with a Calendar field and a label; next steps a date by that field
 * through DateUtils, and the two toString forms build the plural picker label and a count phrase.
 */
package com.ralveto.type;

import com.ralveto.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/**
 * A calendar unit for repeating reminders. Stored and synced by name; toString is the label the
 * picker shows.
 */
public enum Interval {
    Day(Calendar.DATE, "Day"),
    Week(Calendar.WEEK_OF_YEAR, "Week"),
    Month(Calendar.MONTH, "Month"),
    Year(Calendar.YEAR, "Year");

    private final int calendarField;
    private final String label;

    Interval(int calendarField, String label) {
        this.calendarField = calendarField;
        this.label = label;
    }

    /** The date n of these units after from. */
    public Date next(Date from, int n) {
        return DateUtils.add(from, calendarField, n);
    }

    /** For example "1 Month" or "3 Months". */
    public String toString(int n) {
        // Only exactly 1 is singular, so 0 gives "0 Weeks" and 2 gives "2 Weeks".
        return n + " " + label + (n == 1 ? "" : "s");
    }

    @Override
    public String toString() {
        // Always plural, for example "Months", unlike toString(int) called with 1.
        return label + "s";
    }
}
