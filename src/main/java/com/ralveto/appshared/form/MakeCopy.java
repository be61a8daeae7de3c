/*
 * Plain value object that MakeCopyForm.save fills and hands to its listener; the fields are public
 * and unchecked, and the form's validate is what keeps nCopies at 1 or more.
 */
package com.ralveto.appshared.form;

import com.ralveto.type.Interval;

/**
 * How to copy a record: nCopies copies, one interval apart, weekend dates skipped if asked.
 */
public class MakeCopy {

    public int nCopies;
    public Interval interval;
    public boolean skipWeekends;

    public MakeCopy(int nCopies, Interval interval, boolean skipWeekends) {
        this.nCopies = nCopies;
        this.interval = interval;
        this.skipWeekends = skipWeekends;
    }
}
