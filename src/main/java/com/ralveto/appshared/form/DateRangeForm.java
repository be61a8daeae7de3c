/*
 * Dialog form for choosing a date range, where two buttons show the start and end dates in the
 * medium date format. populateView fills the buttons from the model, or from a default one-week
 * span when there is no model. getStartDateForm and getEndDateForm build date pickers tied to
 * those buttons. save parses the button texts back into a DateRange whose end is one day after the
 * shown end date. The picker getters and the button lookups depend on the dialog view already
 * existing.
 */
package com.ralveto.appshared.form;

import android.app.Activity;
import android.widget.Button;

import com.bizlog.appshared.R;
import com.ralveto.Constants;
import com.ralveto.type.DateRange;
import com.ralveto.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class DateRangeForm extends DialogForm<DateRange> {

    private String positiveButtonText;
    private DateForm startDateForm;
    /**
     * Replaced with a new picker on each call to the matching getter.
     */
    private DateForm endDateForm;

    public DateRangeForm(Activity activity, String positiveButtonText, BaseForm.FormListener<DateRange> formListener) {
        super(activity, formListener);
        this.positiveButtonText = positiveButtonText;
    }

    @Override
    public int getDialogId() {
        // Uses the enum ordinal, so each dialog kind gets a distinct numeric id.
        return Constants.Dialog.DATE_RANGE.ordinal();
    }

    protected int getViewId() {
        return R.layout.daterange_dialog;
    }

    protected String getDialogTitle() {
        return "Select Date Range";
    }

    @Override
    protected void prepareView() {
    }

    @Override
    protected String getPositiveButtonText() {
        return positiveButtonText;
    }

    /**
     * Returns null before the dialog view exists, because the picker needs the start button. The
     * anonymous subclass gives this picker its own dialog id, separate from the end picker and
     * this form.
     */
    public DateForm getStartDateForm() {
        if (view == null) {
            return null;
        }
        startDateForm = new DateForm(activity, getDateRangeStartDate()) {
            @Override
            public int getDialogId() {
                return Constants.Dialog.START_DATE.ordinal();
            }
        };
        return startDateForm;
    }

    /**
     * Same as the start getter, but bound to the end button and the END_DATE dialog id.
     */
    public DateForm getEndDateForm() {
        if (view == null) {
            return null;
        }
        endDateForm = new DateForm(activity, getDateRangeEndDate()) {
            @Override
            public int getDialogId() {
                return Constants.Dialog.END_DATE.ordinal();
            }
        };
        return endDateForm;
    }

    protected void populateView() {
        Date defaultStartDate, defaultEndDate;
        DateRange dateRange = getModel();
        if (dateRange == null) {
            // Set default start and end dates.
            Calendar cal = Calendar.getInstance();
            // Moves the calendar to Monday within the current week, as the Calendar locale defines
            // that week. The time of day from now is kept.
            cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); // End date is this week's Monday.
            defaultEndDate = cal.getTime();
            // Six days back gives a seven-day span counted inclusively, for example a Tuesday
            // through the following Monday.
            cal.add(Calendar.DATE, -6);
            defaultStartDate = cal.getTime();
        } else {
            defaultStartDate = dateRange.getStartInclusive();
            defaultEndDate = dateRange.getEndInclusive();
        }
        getDateRangeStartDate().setText(Constants.MEDIUM_DATE_FORMAT.format(defaultStartDate));
        getDateRangeEndDate().setText(Constants.MEDIUM_DATE_FORMAT.format(defaultEndDate));
    }

    public DateRange save() {
        // Reads the dates back from the button labels, so whatever the pickers last wrote is what
        // gets saved.
        Date start = DateUtils.getDate(Constants.MEDIUM_DATE_FORMAT, getDateRangeStartDate().getText());
        Date end = DateUtils.getDate(Constants.MEDIUM_DATE_FORMAT, getDateRangeEndDate().getText());
        // When a label does not parse to a date, today is used instead.
        if (start == null) {
            start = new Date();
        }
        if (end == null) {
            end = new Date();
        }
        // One day is added to the shown end date. For example, a range shown ending on a Monday is
        // built with the following Tuesday, so the whole last day is covered when the parsed date
        // is its start.
        return new DateRange(start, DateUtils.add(end, Calendar.DATE, 1));
    }

    /**
     * Looks the button up in the inflated view on every call, so view must be non-null.
     */
    private Button getDateRangeStartDate() {
        return (Button) view.findViewById(R.id.btn_daterange_start_date);
    }

    private Button getDateRangeEndDate() {
        return (Button) view.findViewById(R.id.btn_daterange_end_date);
    }
}
