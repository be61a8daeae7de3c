/*
 * Lets the user pick a time for a TextView through a managed TimePickerDialog, keeping the time
 * only as that TextView's text. The Activity routes onCreateDialog and onPrepareDialog for
 * getDialogId() to onCreate and onPrepare, which read the text. onTimeSet formats the pick back
 * into the text.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.widget.TextView;
import android.widget.TimePicker;

import com.ralveto.Constants;
import com.ralveto.util.DateUtils;

import java.util.Calendar;

/**
 * Time picker for a TextView holding its time in SHORT_TIME_FORMAT. Other text, such as
 * "Not Set", starts the picker on the current time.
 */
public class TimeForm implements TimePickerDialog.OnTimeSetListener {

    private final Activity activity;
    private final TextView timeText;

    public TimeForm(Activity activity, TextView timeText) {
        this.activity = activity;
        this.timeText = timeText;
    }

    public int getDialogId() {
        return Constants.Dialog.TIME.ordinal();
    }

    /** Drops the cached dialog, whose listener may be an older form bound to an older view. */
    public void show() {
        activity.removeDialog(getDialogId());
        activity.showDialog(getDialogId());
    }

    public Dialog onCreate() {
        Calendar c = getCalendar();
        // Constants.isUse24Hour() is read only when the dialog is built. show() removes the cached
        // dialog first, so a changed setting takes effect on the next show.
        return new TimePickerDialog(activity, this, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), Constants.isUse24Hour());
    }

    public void onPrepare(Dialog dialog) {
        // Called on every show, so the picker starts from the current text even when the dialog
        // object is reused.
        Calendar c = getCalendar();
        ((TimePickerDialog) dialog).updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Writes the text before returning; overriders read it right after the super call. */
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Starts from now rather than the parsed text; only hour and minute reach the text, so the
        // date part does not matter.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hourOfDay);
        c.set(Calendar.MINUTE, minute);
        timeText.setText(Constants.SHORT_TIME_FORMAT.format(c.getTime()));
    }

    private Calendar getCalendar() {
        Calendar c = DateUtils.getCalendar(Constants.SHORT_TIME_FORMAT, timeText.getText());
        return c == null ? Calendar.getInstance() : c;
    }
}
