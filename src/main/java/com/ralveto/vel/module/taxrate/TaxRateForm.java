/*
 * Dialog form for adding or editing a TaxRate, shown to the user as a mileage rate. prepareView
 * fills the purpose spinner and the currency and per-unit labels, and populateView writes the
 * model's dates, purpose and rate into the widgets, or defaults when there is no model. save reads
 * the widgets back into a TaxRate and saves it. The date buttons are edited through separate
 * DateForm dialogs that the owning activity creates through getStartDateForm and getEndDateForm.
 */
package com.ralveto.vel.module.taxrate;

import android.app.Activity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DateForm;
import com.ralveto.appshared.form.DialogForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Purpose;
import com.ralveto.vel.domain.TaxRate;

import java.util.Calendar;
import java.util.Date;

public class TaxRateForm extends DialogForm<TaxRate> {

    private DateForm startDateForm;
    private DateForm endDateForm;

    public TaxRateForm(Activity activity, BaseForm.FormListener<TaxRate> listener) {
        super(activity, listener);
    }

    @Override
    public int getDialogId() {
        return Constants.Dialog.EDIT_TAXRATE.ordinal();
    }

    @Override
    protected String getDialogTitle() {
        return getModel() == null ? "Add Mileage Rate" : "Edit Mileage Rate";
    }

    /**
     * Returns null until the form's view exists, because the DateForm is bound to the start-date
     * button. Each call builds a new DateForm and replaces the field, so repeated calls return
     * different instances.
     */
    public DateForm getStartDateForm() {
        if (view == null)
            return null;
        this.startDateForm = new DateForm(activity, getTaxRateStartDate()) {
            @Override
            public int getDialogId() {
                return Constants.Dialog.START_DATE.ordinal();
            }
        };
        return startDateForm;
    }

    public DateForm getEndDateForm() {
        if (view == null)
            return null;
        this.endDateForm = new DateForm(activity, getTaxRateEndDate()) {
            @Override
            public int getDialogId() {
                return Constants.Dialog.END_DATE.ordinal();
            }
        };
        return endDateForm;
    }

    @Override
    protected void prepareView() {
        TextView text;
        getTaxRatePurpose().setAdapter(new SimpleArrayAdapter(activity, Purpose.values()));
        text = getTaxRateCurrency();
        text.setText(CommonPreferences.getCurrencySymbol());
        text = getTaxRatePerMile();
        text.setText("/ " + CommonPreferences.getUnitSystem().getLength());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void populateView() {
        Date from;
        Date to;
        Purpose purpose;
        float rate;
        TaxRate taxRate = getModel();
        // With no model, both dates default to today, no purpose is selected and the rate field is
        // left blank.
        if (taxRate == null) {
            from = new Date();
            to = from;
            purpose = null;
            rate = 0;
        } else {
            from = DateUtils.getDate(taxRate.fromYear, taxRate.fromMonth, taxRate.fromDate);
            to = DateUtils.getDate(taxRate.toYear, taxRate.toMonth, taxRate.toDate);
            purpose = taxRate.purpose;
            rate = taxRate.rate;
        }

        getTaxRateStartDate().setText(Constants.MEDIUM_DATE_FORMAT.format(from));
        getTaxRateEndDate().setText(Constants.MEDIUM_DATE_FORMAT.format(to));
        ViewUtils.setSelection(getTaxRatePurpose(), purpose);
        // A rate of 0 is shown as an empty field, and save turns an empty or unparsable field back
        // into 0, so the two round-trip.
        getTaxRateRate().setText(rate == 0 ? "" : String.valueOf(rate));
    }

    @Override
    public TaxRate save() {
        TaxRate taxRate = getModel();
        if (taxRate == null)
            taxRate = new TaxRate(activity);
        // reload runs before any field is assigned, so the values written below are the ones that
        // get saved.
        taxRate.reload();
        // The dates are parsed back from the button text in MEDIUM_DATE_FORMAT. If the text cannot
        // be parsed, the date falls back to today.
        Calendar from = DateUtils.getCalendar(Constants.MEDIUM_DATE_FORMAT, getTaxRateStartDate().getText());
        if (from == null)
            from = Calendar.getInstance();
        taxRate.fromYear = from.get(Calendar.YEAR);
        // Calendar.MONTH is zero-based, so one is added; for example, March (2) is stored as 3.
        taxRate.fromMonth = from.get(Calendar.MONTH) + 1;
        taxRate.fromDate = from.get(Calendar.DAY_OF_MONTH);

        Calendar to = DateUtils.getCalendar(Constants.MEDIUM_DATE_FORMAT, getTaxRateEndDate().getText());
        if (to == null)
            to = Calendar.getInstance();
        taxRate.toYear = to.get(Calendar.YEAR);
        taxRate.toMonth = to.get(Calendar.MONTH) + 1;
        taxRate.toDate = to.get(Calendar.DAY_OF_MONTH);

        // The spinner holds Purpose values set in prepareView, so the cast matches the adapter's
        // contents.
        taxRate.purpose = (Purpose) getTaxRatePurpose().getSelectedItem();
        taxRate.rate = NumberUtils.toFloat(getTaxRateRate().getText(), 0);
        taxRate.save();
        return taxRate;
    }

    private Button getTaxRateStartDate() {
        return (Button) view.findViewById(R.id.btn_taxrate_start_date);
    }

    private Button getTaxRateEndDate() {
        return (Button) view.findViewById(R.id.btn_taxrate_end_date);
    }

    private Spinner getTaxRatePurpose() {
        return (Spinner) view.findViewById(R.id.spn_taxrate_purpose);
    }

    private TextView getTaxRateCurrency() {
        return (TextView) view.findViewById(R.id.txt_taxrate_currency);
    }

    private EditText getTaxRateRate() {
        return (EditText) view.findViewById(R.id.txt_taxrate_rate);
    }

    private TextView getTaxRatePerMile() {
        return (TextView) view.findViewById(R.id.txt_taxrate_per_mile);
    }

    @Override
    protected int getViewId() {
        return R.layout.taxrate_dialog;
    }
}
