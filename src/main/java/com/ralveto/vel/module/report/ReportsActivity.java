/*
 * Lists the reports of one tax year and lets the user step between years, open state mileage
 * tracking and email reports. Emailing runs through two chained dialogs: the first picks a year or
 * a custom date range and stores the year in reportYear; the second picks a ReportPeriod, whose
 * position indexes ReportPeriod.values() in onClick. Yearly and quarterly reports, date ranges and
 * detailed on-screen rows are checked against purchases, while monthly reports are not. Before a
 * report is emailed a subtitle must be stored; if none is, SubtitleForm asks for one and then
 * reruns the email step.
 */
package com.ralveto.vel.module.report;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.DateRangeForm;
import com.ralveto.appshared.form.TextForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.DateRange;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.billing.BillingActivityUtils;
import com.ralveto.vel.billing.ListBillingActivity;
import com.ralveto.vel.domain.BillingCategory;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.statemileage.StateMileageActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Shows the reports of a tax year and lets the user email
 * yearly, quarterly, monthly or date range reports. */
public class ReportsActivity extends ListBillingActivity implements DialogInterface.OnClickListener {

    /** Adapter of the shown report list. */
    private ReportListAdapter reportListAdapter;

    /**
     * Runs after the user saves a date range; the range is emailed only when checkAndPurchase
     * returns true, and a missing subtitle is asked for first with the email deferred to the
     * form's callback.
     */
    private DateRangeForm dateRangeForm = new DateRangeForm(this, "Send Reports", new BaseForm.FormListener<DateRange>() { public void onAfterSave(final DateRange dateRange) {
        final ReportsActivity activity = ReportsActivity.this;
        if (BillingActivityUtils.checkAndPurchase(activity, activity, BillingProduct.power_user_package, "Purchase Reports on Date Range",
            BillingProduct.power_user_package.getPurchaseMessage("reports on any date range"))) {
            if (Preferences.getReportSubtitle(activity) != null) {
                emailReportsOnDateRange(activity, dateRange);
            } else {
                subtitleForm = new SubtitleForm(new Runnable() { public void run() {
                    emailReportsOnDateRange(activity, dateRange);
                }});
                subtitleForm.show(null);
            }
        }
    }});
    
    /**
     * Created whenever a subtitle is needed; onCreateDialog finds it by dialog id, so it is
     * assigned before show is called.
     */
    SubtitleForm subtitleForm;
    /**
     * Year chosen in the first email dialog, read later by onClick when the period dialog answers.
     */
    private int reportYear;
    
    // ======================================= LIFECYCLE + SHOW MESSAGES =======================================

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_list);
        // Lets rows open a context menu; onListItemClick also opens it on a plain tap.
        registerForContextMenu(getListView());
        // The adapter is handed to the list in refreshReportList, which onResume calls.
        reportListAdapter = new ReportListAdapter(this);
    }

    @Override protected void onResume() {
        // Regenerating on every resume makes the reports reflect data changed while the screen was
        // away.
        refreshReportList();
        super.onResume();
    }

    public void onMenuButtonClick(View v) {
        ViewUtils.getRootActivity(this).openOptionsMenu();
    }
    
    private void refreshReportList() {
        reportListAdapter.refresh();
        ViewUtils.updateAdapter(this, reportListAdapter);
        getReportsYearLabel().setText(reportListAdapter.getYearLabel());
        // Each arrow is enabled only when trips or expenses exist beyond the shown year, and its
        // icon swaps to the disabled drawable to match.
        getReportsNextYear().setEnabled(reportListAdapter.hasNextYear());
        getReportsNextYear().setImageResource(getReportsNextYear().isEnabled() ? R.drawable.ic_right_arrow : R.drawable.ic_right_arrow_d);
        getReportsPrevYear().setEnabled(reportListAdapter.hasPrevYear());
        getReportsPrevYear().setImageResource(getReportsPrevYear().isEnabled() ? R.drawable.ic_left_arrow : R.drawable.ic_left_arrow_d);
        // The state mileage button and the more-menu button are shown alternately: when any truck
        // exists the button takes the menu's place.
        getStateMileageButton().setVisibility(Vehicle.hasTrucks(this) ? View.VISIBLE : View.GONE);
        getMenuMore().setVisibility(Vehicle.hasTrucks(this) ? View.GONE : View.VISIBLE);
    }

    public void onNextYearButtonClick(View view) {
        // Moving the year then refreshing regenerates the list, label and arrow states for the new
        // year.
        reportListAdapter.nextYear();
        refreshReportList();
    }

    public void onPrevYearButtonClick(View view) {
        reportListAdapter.prevYear();
        refreshReportList();
    }
    
    private void emailReportsOnDateRange(Activity activity, DateRange dateRange) {
        try {
            ReportGenerator.emailReports(activity, dateRange, null, false);
        } catch (IOException e) {
            ViewUtils.showErrorMessage(activity,"Generating Reports Failed", "Oops. An issue occurred while saving a report file.", e);
        }
    }
    
    /** Shows a dialog letting the user choose a year or a date range of reports to email. */
    public void onEmailReportButtonClick(View v) {
        if (isFinishing()) return;
        final int currYear = Calendar.getInstance().get(Calendar.YEAR);
        int firstYear = Trip.firstYear(this);
        final List<String> reportOptions = new ArrayList<String>();
        // One option per year from the current year down to the year of the first trip; the date
        // range option is appended last, which is how the click handler recognizes it.
        for (int y = currYear; y >= firstYear; y--) {
            reportOptions.add(y + " Reports and Logs");
        }
        reportOptions.add(Preferences.isPurchased(this,
            BillingProduct.power_user_package) ?
                "Date Range (purchased)" : "Any Date Range (purchase required)");
        
        new AlertDialog.Builder(this).setTitle("Choose Reports to Email")
            .setNegativeButton(android.R.string.cancel, null)
            .setItems(reportOptions.toArray(ArrayUtils.EMPTY_STRING_ARRAY), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (which == reportOptions.size() - 1) {
                        dateRangeForm.show(null);
                        return;
                    }
                    // Each year label begins with its four-digit year; if parsing fails the
                    // current year is used.
                    reportYear = NumberUtils.toInt(reportOptions.get(which).substring(0,4), currYear);
                    boolean isPurchased = Preferences.isReportPurchased(ReportsActivity.this, reportYear);
                    ReportPeriod[] reportPeriods = ReportPeriod.values();
                    String[] reportPeriodNames = new String[reportPeriods.length];
                    for (int i = 0; i < reportPeriods.length; i++) {
                        reportPeriodNames[i] = reportPeriods[i].name();
                        // The first five entries, TaxYear and Q1 to Q4, carry a purchase note;
                        // months are offered without one and are not gated in onClick.
                        if (i <= 4) reportPeriodNames[i] += isPurchased ? " (purchased)" : " (purchase required)";
                    }
                    // The activity itself is the listener, so the chosen position arrives in
                    // onClick below.
                    new AlertDialog.Builder(ReportsActivity.this).setTitle("Choose Yearly, Quarterly or Monthly")
                        .setNegativeButton(android.R.string.cancel, null)
                        .setItems(reportPeriodNames, ReportsActivity.this).show();
                    }
            }).show();
    }

    public void onStateMileageButtonClick(View v) {
        // When this returns true the method ends here, the first Runnable opening the state
        // mileage screen and the second doing nothing; otherwise the screen is opened directly.
        if (BillingActivityUtils.checkTrialAndPurchase(this, this, BillingProduct.power_user_package, "automatic state mileage tracking",
                new Runnable() { public void run() {
                    startActivity(new Intent(ReportsActivity.this ,StateMileageActivity.class));
                }},
                new Runnable() { public void run() {
                }}
            )) return;
        startActivity(new Intent(this ,StateMileageActivity.class));
    }

    @Override public void onClick(DialogInterface dialog, int pos) {
        // Positions 0 to 4 (TaxYear and the quarters) need the year's report purchase; an
        // unpurchased choice shows an upgrade prompt leading to AccountActivity and emails
        // nothing.
        if (!Preferences.isReportPurchased(this, reportYear) && pos <= 4) {
            if (!isFinishing()) {
                new AlertDialog.Builder(this).setTitle("Purchase Reports")
                    .setMessage("If you find the reports useful, please consider upgrading the app.\n\n" +
                        "Please go to menu > Account to register and make payment.")
                    .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(ReportsActivity.this ,AccountActivity.class));
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null).show();
            }
            return;
        }
        // Matches because the period dialog listed ReportPeriod.values() in the same order.
        ReportPeriod rp = ReportPeriod.values()[pos];
        emailReports(reportYear, rp, false);
    }

    @Override
    public void onPurchaseDone(BillingProduct bp, PurchaseStatus purchaseStatus, String extra) {
        super.onPurchaseDone(bp, purchaseStatus, extra);
        if (PurchaseStatus.isValidPurchase(purchaseStatus)) {
            // For a one-year report product the year comes from the product, otherwise it is
            // parsed from extra; 0, from a missing or unparsable value, means nothing is emailed,
            // and any other year gets its whole tax-year report.
            int y = bp.category == BillingCategory.ONE_YEAR_REPORT ? bp.year : NumberUtils.toInt(extra, 0);
            if (y != 0) emailReports(y, ReportPeriod.TaxYear, false);
        }
    }

    private void emailReports(final int year, final ReportPeriod rp, final boolean isSample) {
    	// Without a stored subtitle the request is parked: SubtitleForm saves the entered text and
    	// then calls this method again with the same arguments.
    	if (Preferences.getReportSubtitle(this) == null) {
    	    subtitleForm = new SubtitleForm(new Runnable() { public void run() {
    	        emailReports(year, rp, isSample);
    	    }});
    	    subtitleForm.show(null);
    	    return;
    	}
        try {
            ReportGenerator.emailReports(this, year, rp, isSample);
        } catch (IOException e) {
            ViewUtils.showErrorMessage(this,"Generating Reports Failed", "Oops. An issue occurred while saving a report file. " +
            		"Please make sure that your device is not connected to your PC.", e);
        }
    }

    public void onStartDateButtonClick(View view) {
        dateRangeForm.getStartDateForm().show();
    }

    public void onEndDateButtonClick(View view) {
        dateRangeForm.getEndDateForm().show();
    }


    // ======================================= DIALOGS + CONTEXT MENU =======================================

    @Override
    protected Dialog onCreateDialog(int id) {
         // Dialogs are created by matching the id against each form; the date forms and
         // subtitleForm may be null, so they are tested before their ids are read.
         if (id == dateRangeForm.getDialogId()) return dateRangeForm.onCreate();
         else if (dateRangeForm.getStartDateForm() != null && id == dateRangeForm.getStartDateForm().getDialogId()) return dateRangeForm.getStartDateForm().onCreate();
         else if (dateRangeForm.getEndDateForm() != null && id == dateRangeForm.getEndDateForm().getDialogId()) return dateRangeForm.getEndDateForm().onCreate();
         else if (subtitleForm != null && id == subtitleForm.getDialogId()) return subtitleForm.onCreate();
         else return super.onCreateDialog(id);
     }
     @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
         // Only the date pickers are prepared each time they are shown; every id is still passed
         // on to the superclass.
         if (dateRangeForm.getStartDateForm() != null && id == dateRangeForm.getStartDateForm().getDialogId()) dateRangeForm.getStartDateForm().onPrepare(dialog);
         if (dateRangeForm.getEndDateForm() != null && id == dateRangeForm.getEndDateForm().getDialogId()) dateRangeForm.getEndDateForm().onPrepare(dialog);
         super.onPrepareDialog(id, dialog);
     }
	
	@Override protected void onListItemClick(ListView l, View v, int position, long id) {
        openContextMenu(v);
    }
    
    @Override public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu gets its one entry only for years not yet bought; for purchased years nothing
        // is added.
        if (!Preferences.isReportPurchased(this, reportListAdapter.getYear())) {
            menu.setHeaderTitle("Report Options");
            menu.add(0, R.string.mnu_show_detailed_report, 0, R.string.mnu_show_detailed_report);
        }
    }
    
    @Override public boolean onContextItemSelected(MenuItem item) {
        if (item.getItemId() == R.string.mnu_show_detailed_report) {
            BillingActivityUtils.checkAndPurchase(this, 
                this, BillingProduct.power_user_package, "Show Detailed Reports",
                BillingProduct.power_user_package.getPurchaseMessage("detailed reports on screen"));
        }
        return super.onContextItemSelected(item);
    }

    
    private TextView getReportsYearLabel() {
        return ((TextView) findViewById(R.id.txt_reports_year_label));
    }
    
    private ImageButton getReportsNextYear() {
        return ((ImageButton) findViewById(R.id.btn_reports_next_year));
    }
    
    private ImageButton getReportsPrevYear() {
        return ((ImageButton) findViewById(R.id.btn_reports_prev_year));
    }
    
    private ImageButton getMenuMore() {
        return ((ImageButton) findViewById(R.id.btn_reports_menu_more));
    }
    
    private Button getStateMileageButton() {
        return ((Button) findViewById(R.id.btn_reports_state_mileage));
    }
    
    private class SubtitleForm extends TextForm {
        private SubtitleForm(final Runnable onOK) {
            super(ReportsActivity.this, "Reports Subtitle",
                    "You can provide any words to be printed as subtitle on the reports, such as your name, contact information, etc.\n\n" +
                    "You can change it later in Settings menu option.",
                    new BaseForm.FormListener<String>() { public void onAfterSave(String entity) {
                // trimToEmpty stores an empty string for null or blank input, so even a skipped
                // subtitle is saved before onOK reruns the email step.
                Preferences.setReportSubtitle(ReportsActivity.this, StringUtils.trimToEmpty(entity)); 
                onOK.run();
            }});
        }
        
        @Override protected void prepareView() {
            // The hint marks the subtitle as optional, matching the empty entry the save accepts.
            getTextBox().setHint("(Optional)");
        }
    }
}
