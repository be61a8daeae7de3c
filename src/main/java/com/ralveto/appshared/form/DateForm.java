/*
 * Lets the user pick a date for a TextView through a managed DatePickerDialog, keeping the date
 * only as that TextView's text. The Activity must route onCreateDialog and onPrepareDialog for
 * getDialogId() to onCreate and onPrepare, and both read the current text. onDateSet writes the
 * picked date back as text, so the view is the only state and nothing else needs updating.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.widget.DatePicker;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.util.DateUtils;

import java.util.Calendar;

/**
 * Date picker for a TextView holding its date in MEDIUM_DATE_FORMAT, the format every reader
 * parses. Text that does not parse starts the picker on today.
 */
public class DateForm implements DatePickerDialog.OnDateSetListener {

    private final Activity activity;
    private final TextView dateText;

    public DateForm(Activity activity, TextView dateText) {
        this.activity = activity;
        this.dateText = dateText;
    }

    public int getDialogId() {
        return Constants.Dialog.DATE.ordinal();
    }

    /** Drops the cached dialog, whose listener may be an older form bound to an older view. */
    public void show() {
        activity.removeDialog(getDialogId());
        activity.showDialog(getDialogId());
    }

    public Dialog onCreate() {
        Calendar c = getCalendar();
        return new DatePickerDialog(activity, this, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Called every time the dialog is shown, after onCreate for a fresh one, so the picker matches
     * the text at that moment rather than when the dialog was built.
     */
    public void onPrepare(Dialog dialog) {
        Calendar c = getCalendar();
        ((DatePickerDialog) dialog).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Calendar c = getCalendar();
        // The month arrives zero-based from the picker, e.g. 2 for March, which is what
        // Calendar.set expects, so it is passed on unchanged.
        c.set(year, month, dayOfMonth);
        dateText.setText(Constants.MEDIUM_DATE_FORMAT.format(c.getTime()));
    }

    private Calendar getCalendar() {
        Calendar c = DateUtils.getCalendar(Constants.MEDIUM_DATE_FORMAT, dateText.getText());
        return c == null ? Calendar.getInstance() : c;
    }
}
