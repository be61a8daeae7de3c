/*
 * Backs the report list with one row per generated Report for the tax year whose first day the
 * adapter holds. The activity moves that year with nextYear or prevYear and then calls refresh,
 * which regenerates the reports into a static list that the ArrayAdapter was built on. hasNextYear
 * and hasPrevYear query trips and expenses outside the held year to decide whether year navigation
 * makes sense. getView fills each row through a family of setText overloads that print numbers as
 * plain digits or as currency and hide fields the user's preferences turn off.
 */
package com.ralveto.vel.module.report;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Trip;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/** Shows a row for each report of a tax year, with its category, vehicle,
 * mileage, expenses and deductions. */
public class ReportListAdapter extends ArrayAdapter<Report> {
    /**
     * Static, so every adapter instance shares this one list; refresh changes it in place rather
     * than replacing it, which keeps the reference handed to super pointing at the current
     * reports.
     */
    private static List<Report> reports = new ArrayList<Report>();
    private final LayoutInflater inflater;
    /** 1st day of report year. */
    private Calendar firstDayOfTaxYear;
    /** Row view currently being filled in getView. */
    private View view;

    public ReportListAdapter(Context context) {
        // The layout here depends on the purchase state of the current calendar year; getView
        // inflates its own rows and picks the layout again for the displayed tax year.
        super(context, Preferences.isReportPurchased(context,
                Calendar.getInstance().get(Calendar.YEAR))
                        ? R.layout.report_item_full : R.layout.report_item,
                reports);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        firstDayOfTaxYear = DateUtils.getFirstDayOfTaxYear(null,
                Preferences.getTaxYearStartMonth(context));
    }

    public void refresh() {
        // Reports are generated for the calendar year in which the held tax year begins.
        List<Report> list = Report.generateReports(getContext(), firstDayOfTaxYear.get(Calendar.YEAR));
        reports.clear();
        reports.addAll(list);
    }

    public boolean hasNextYear() {
        // Cloned so the held start date is not moved; any trip or expense dated at or after the
        // start of the following tax year then counts as a next year.
        Calendar nextYear = (Calendar) firstDayOfTaxYear.clone();
        nextYear.add(Calendar.YEAR, 1);
        Trip trip = Trip.querySingle(getContext(), Trip.class, null, "date >= " + nextYear.getTimeInMillis());
        Expense expense = Expense.querySingle(getContext(), Expense.class, null, "date >= " + nextYear.getTimeInMillis());
        return trip != null || expense != null;
    }

    public boolean hasPrevYear() {
        // A previous year exists when any trip or expense is dated before the held start; the date
        // columns are compared as epoch milliseconds.
        Trip trip = Trip.querySingle(getContext(), Trip.class, null, "date < " + firstDayOfTaxYear.getTimeInMillis());
        Expense expense = Expense.querySingle(getContext(), Expense.class, null, "date < " + firstDayOfTaxYear.getTimeInMillis());
        return trip != null || expense != null;
    }

    /** Move to the next year. */
    public void nextYear() {
        // Only the held start date moves; refresh must run afterwards for the list to show the new
        // year.
        firstDayOfTaxYear.add(Calendar.YEAR, +1); // go to next year
    }

    /** Move to the prev year. */
    public void prevYear() {
        firstDayOfTaxYear.add(Calendar.YEAR, -1); // go to previous year
    }

    public int getYear() {
        return firstDayOfTaxYear.get(Calendar.YEAR);
    }

    public String getYearLabel() {
        return "Tax Year " + firstDayOfTaxYear.get(Calendar.YEAR);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Checked for the displayed tax year: a bought year gets the full layout with mileage and
        // per-category lines, others only category, vehicle, standard deduction and actual
        // expenses.
        boolean isPurchased = Preferences.isReportPurchased(getContext(),
                firstDayOfTaxYear.get(Calendar.YEAR));
        // Stored in the field before any setText call, because those helpers look up their
        // TextViews in this view.
        view = inflater.inflate(isPurchased ? R.layout.report_item_full : R.layout.report_item, null);
        Report report = reports.get(position);
        VehicleReport vehicleReport = report.vehicleReport;

        Map expenseTotalByCategory = vehicleReport.getExpenseTotal();

        setText(R.id.txt_report_category, report.category);
        setText(R.id.txt_report_vehicle, vehicleReport.vehicle.toString());

        final Context ctx = getContext();
        if (isPurchased) {
            setText(R.id.txt_report_parking, report.parking, Preferences.showParkingTolls(ctx));
            setText(R.id.txt_report_toll, report.toll, Preferences.showParkingTolls(ctx));
            // Taxes and interest are scaled by the business share, so taxes of 200 with a business
            // percent of 0.25 show 50.
            setText(R.id.txt_report_taxes, vehicleReport.getTaxes() * report.getBusinessPercent(), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_interest, vehicleReport.getInterest() * report.getBusinessPercent(), Preferences.showExpenses(ctx));

            setText(R.id.txt_report_scale, report.scale, Preferences.showTrucks(ctx));
            setText(R.id.txt_report_lumpers, report.lumpers, Preferences.showTrucks(ctx));
            setText(R.id.txt_report_per_diem, report.getPerDiemDays(), Preferences.showTrucks(ctx));
            // Scale, lumpers and per-diem rows appear only for a truck while the truck preference
            // is on; the per-diem condition is the same test written negated.
            view.findViewById(R.id.row_report_scale).setVisibility(vehicleReport.vehicle.truck && Preferences.showTrucks(ctx) ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.row_report_lumpers).setVisibility(vehicleReport.vehicle.truck && Preferences.showTrucks(ctx) ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.row_report_per_diem).setVisibility(!vehicleReport.vehicle.truck || !Preferences.showTrucks(ctx) ? View.GONE : View.VISIBLE);

            setText(R.id.txt_report_end_odometer, vehicleReport.yearEndOdometer);
            setText(R.id.txt_report_start_odometer, vehicleReport.yearStartOdometer);
            // Total miles is end minus start odometer, for example 12500 minus 10000 gives 2500.
            setText(R.id.txt_report_total_miles, vehicleReport.yearEndOdometer - vehicleReport.yearStartOdometer);
            setText(R.id.txt_report_business_miles_label, "Mileage driven for " + report.category);
            setText(R.id.txt_report_business_miles, NumberUtils.toString(report.businessMiles, 1));
            setText(R.id.txt_report_business_percent_label, "Percent of " + report.category + " use");
            setText(R.id.txt_report_business_percent, report.getBusinessPercentStr());
        }

        setText(R.id.txt_report_standard_deduction, report.standardDeduction);
        if (isPurchased) {
            // A category with no expenses has no map entry; the Number overload turns that null
            // into 0, so the line shows a zero amount.
            setText(R.id.txt_report_gas, (Number) expenseTotalByCategory.get("Gas"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_oil, (Number) expenseTotalByCategory.get("Oil"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_tires, (Number) expenseTotalByCategory.get("Tires"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_repairs, (Number) expenseTotalByCategory.get("Repairs"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_insurance, (Number) expenseTotalByCategory.get("Insurance"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_registration, (Number) expenseTotalByCategory.get("Registration"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_garage, (Number) expenseTotalByCategory.get("Garage"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_lease, (Number) expenseTotalByCategory.get("Lease"), Preferences.showExpenses(ctx));
            setText(R.id.txt_report_other, (Number) expenseTotalByCategory.get("Other"), Preferences.showExpenses(ctx));
        }

        float actualExpensesSubTot = vehicleReport.getActualExpensesSubTotal();
        if (isPurchased) setText(R.id.txt_report_expenses_subtotal, actualExpensesSubTot, Preferences.showExpenses(ctx));
        setText(R.id.txt_report_actual_expenses, report.getActualExpenses(),
            // Actual Expenses
            Preferences.showExpenses(ctx));

        return view;
    }

    /**
     * Whole numbers are printed as plain digits, without currency formatting.
     */
    private void setText(int id, long text) {
        setText(id, text, true);
    }

    private void setText(int id, long text, boolean visible) {
        setText(id, String.valueOf(text), visible);
    }

    private void setText(int id, Number text) {
        setText(id, text, true);
    }

    private void setText(int id, Number text, boolean visible) {
        // Null becomes 0 so a missing total still prints as a currency amount.
        setText(id, text == null ? 0 : text.floatValue(), visible);
    }

    private void setText(int id, float text) {
        setText(id, text, true);
    }

    private void setText(int id, float text, boolean visible) {
        // Floats are always formatted as currency.
        setText(id, CommonPreferences.currencyString(text), visible);
    }

    private void setText(int id, Object text) {
        setText(id, text, true);
    }

    private void setText(int id, Object text, boolean visible) {
        // Does nothing when no row is being built, when the id is absent from the inflated layout,
        // or when the text is null; a hidden field keeps its old text because only visible fields
        // are written.
        if (view == null) return;
        TextView txt = ((TextView) view.findViewById(id));
        if (txt == null || text == null) return;
        txt.setVisibility(visible ? View.VISIBLE : View.GONE);
        if (visible) txt.setText(text.toString());
    }
}
