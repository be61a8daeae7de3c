/*
 * Models a half-open span of dates whose two bounds are fixed at construction; the last-day and
 * membership answers both delegate to DateUtils, so a change there changes this type too.
 */
package com.ralveto.type;

import com.ralveto.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

/** The dates from start (inclusive) to end (exclusive). */
public class DateRange {

    private final Date startInclusive;
    private final Date endExclusive;

    public DateRange(Date startInclusive, Date endExclusive) {
        this.startInclusive = startInclusive;
        this.endExclusive = endExclusive;
    }

    public Date getStartInclusive() {
        return startInclusive;
    }

    public Date getEndExclusive() {
        return endExclusive;
    }

    /** The last day in the range: the end less one calendar day. */
    public Date getEndInclusive() {
        // With an exclusive end of March 1 the result is February 28, or February 29 in a leap
        // year.
        return DateUtils.add(endExclusive, Calendar.DATE, -1);
    }

    /** start &lt;= date &lt; end; a null bound is open. */
    public boolean includes(Date date) {
        return DateUtils.isWithin(date, startInclusive, endExclusive);
    }
}
