package com.ralveto.vel.module.report;

import android.content.Context;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.type.MutableFloat;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.CountMap;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.State;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.trip.TripDay;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Represents individual vehicle's report data for various reports.
 */
public class VehicleReport implements Comparable<VehicleReport> {

    // Member Variables.
    private final Context context;
    /**
     * The previous trip's end point and time, so the gap before a trip that starts at the same
     * place can be counted as time spent there.
     */
    private Date prevEndTime;
    private Location prevLocation;
    public Set<Report> reports;
    public List<Trip> trips;
    public List<ExpenseReceipt> allReceipts; // if present
    public List<TripDay> tripDays;
    public Vehicle vehicle;
    public List<Gas> yearGases;
    public List<Expense> yearExpenses;
    public List<StateMileage> stateMileage;
    public int totalStateMileage;
    public Map<State, Number> stateMileageSum;

    public int year;
    /**
     * -1 means not yet set; generateReport returns at once when the start odometer is not -1.
     */
    public int yearStartOdometer = -1;
    public int yearEndOdometer = -1;
    private CountMap<String> expenseTotal = new CountMap<String>();
    private CountMap<String> taxTotal = new CountMap<String>();
    public float mpgCount;
    public float mpgDefCount;
    public float totalMpg;
    public float totalDefMpg;
    public float minMpg = Float.MAX_VALUE; // invalid
    public float maxMpg = Float.MIN_VALUE; // invalid
    public float minDefMpg = Float.MAX_VALUE; // invalid
    public float maxDefMpg = Float.MIN_VALUE; // invalid
    public CountMap<Location> locationStayMillis = new CountMap<Location>();
    public CountMap<String> tagMiles = new CountMap<String>("Tag", "Mileage");
    /**
     * -1 means not yet computed; the subtotal getters fill in and keep these values.
     */
    private float expenseSubtotal = -1;
    private float taxSubtotal = -1;
    /**
     * Kept per report and never reset here. The first collectReceipts call of this report
     * decides it for the rest of this report.
     */
    private Boolean hasReceipts;

    public CountMap<String> getExpenseTotal() {
        return expenseTotal;
    }

    /**
     * Creates a new vehicle report.
     */
    public VehicleReport(Context context) {
        // The application context is kept rather than the caller's context, so the report does not
        // hold on to an activity.
        this.context = context.getApplicationContext();
    }

    /**
     * Note: expenses & truck tax reports are updated separately in {@link #generateReport} method.
     */
    public void addTrip(Trip trip) {
        trips = CollectionUtils.add(trips, trip);
        collectReceipts(trip);

        // Only a trip leaving from where the previous one ended adds stay time. Zero or negative
        // gaps, such as overlapping trips, are skipped. Example: previous trip ends 10:00, next
        // starts 10:30 at the same location, so 1,800,000 ms are added.
        if (prevLocation != null && prevLocation.equals(trip.fromLocation) && prevEndTime != null) {
            long diffMillis = trip.getRealStartTime().getTime() - prevEndTime.getTime();
            if (diffMillis > 0) locationStayMillis.add(prevLocation, Long.valueOf(diffMillis));
        }

        // These must be overwritten after the stay check above, which still needs the previous
        // trip's values.
        prevLocation = trip.toLocation;
        prevEndTime = trip.getRealEndTime();

        // Each tag gets the full trip mileage, so a trip with two tags counts toward both and tag
        // totals can exceed total miles.
        for (String m : trip.getTagList()) {
            tagMiles.add(m, Float.valueOf(Preferences.showTripMileageDecimal() ? trip.getMileage() : trip.getMileageRounded()));
        }
    }

    /**
     * Returns the number of miles that were not logged to reports.
     */
    public int getNotLoggedMiles() {
        float milesRecorded = 0; // mileage reported by user
        for (Report r : reports)
            milesRecorded += r.businessMiles;

        // Odometer span minus rounded business miles. Example: 10000 to 12000 with 1500.4 business
        // miles gives 500. If both odometers are still -1, the span is 0 and the result is
        // negative.
        return yearEndOdometer - yearStartOdometer - Math.round(milesRecorded);
    }

    /**
     * Returns the total for actual expenses.
     */
    public float getActualExpensesSubTotal() {
        // Cached after the first call; expenses added by a later generateReport are not reflected.
        // Calling this before generateReport caches 0.
        if (expenseSubtotal != -1) return expenseSubtotal;

        expenseSubtotal = 0;
        for (TransactionType t : TransactionType.getActualExpenseTypes(context))
            if (expenseTotal.get(t.code) != null)
                expenseSubtotal += expenseTotal.get(t.code).floatValue();

        return expenseSubtotal;
    }

    /**
     * Returns the total for actual expenses tax.
     */
    public float getActualExpensesTaxSubTotal() {
        if (taxSubtotal != -1) return taxSubtotal;

        taxSubtotal = 0;
        for (TransactionType t : TransactionType.getActualExpenseTypes(context))
            if (taxTotal.get(t.code) != null)
                taxSubtotal += taxTotal.get(t.code).floatValue();

        return taxSubtotal;
    }

    /**
     * A type with no expenses gives 0.
     */
    public float getExpense(TransactionType t) {
        return expenseTotal.get(t.code) == null ? 0 : expenseTotal.get(t.code).floatValue();
    }

    public float getExpenseTax(TransactionType t) {
        return taxTotal.get(t.code) == null ? 0 : taxTotal.get(t.code).floatValue();
    }

    public float getTaxes() {
        return getExpense(TransactionType.getTaxes(context));
    }

    public float getInterest() {
        return getExpense(TransactionType.getInterest(context));
    }

    /**
     * Generates trip days, expense and tax totals and, for trucks, the state mileage sums.
     * Does nothing once the year start odometer has been set.
     *
     * @param fromDate start expenses and truck taxes for year
     * @param toDate   end expenses and truck taxes for year
     */
    void generateReport(Context context, Date fromDate, Date toDate) {
        // A report is generated only once; a set start odometer marks it as done.
        if (yearStartOdometer != -1) return;

        // Generate trip days and expense totals.
        tripDays = TripDay.newTripDays(trips);
        if (yearExpenses != null) {
            for (Expense e : yearExpenses) {
                // Cost and tax accumulate per expense type code.
                expenseTotal.add(e.type, Float.valueOf(e.cost));
                taxTotal.add(e.type, Float.valueOf(e.tax));
                collectReceipts(e);
            }
        }

        // Generate truck taxes.
        if (vehicle.truck) {
            // For non-trucks, stateMileage and stateMileageSum stay null.
            stateMileage = StateMileage.getAllByVehicleAndDates(context, vehicle, fromDate, toDate);
            float sum = 0;
            stateMileageSum = new TreeMap<State, Number>();
            for (StateMileage stm : stateMileage) {
                // Rows without a state are left out of both the per-state sums and the total.
                if (stm.state != null) {
                    // The cast holds because values stay MutableFloat until the rounding loop
                    // below.
                    MutableFloat mutableFloat = (MutableFloat) stateMileageSum.get(stm.state);
                    if (mutableFloat == null) {
                        mutableFloat = new MutableFloat();
                        stateMileageSum.put(stm.state, mutableFloat);
                    }
                    mutableFloat.add(stm.mileage);
                    sum += stm.mileage;
                }
            }
            // Rounded from the raw sum, not from the rounded per-state values, so those may not
            // add up to it. Example: 10.4 + 10.4 gives a total of 21, while each state shows 10.
            totalStateMileage = Math.round(sum);

            // Round to nearest whole number for display.
            for (Map.Entry<State, Number> e : stateMileageSum.entrySet())
                stateMileageSum.put(e.getKey(), Math.round(e.getValue().floatValue()));
        }
    }

    private void collectReceipts(ActiveRecordBase<?> ar) {
        if (hasReceipts == null) hasReceipts = ExpenseReceipt.count(ar.getContext()) > 0;
        if (!hasReceipts) return; // don't do the rest of the work if there aren't any.
        // Only Expense and Trip records supply receipts.
        List<ExpenseReceipt> receipts = ar instanceof Expense ? ((Expense) ar).getReceipts() : null;
        if (ar instanceof Trip) receipts = ((Trip) ar).getReceipts();
        allReceipts = CollectionUtils.addAll(allReceipts, receipts);
    }

    /**
     * Allows sorting by vehicle.
     */
    @Override
    public int compareTo(VehicleReport another) {
        // The sort order is whatever Vehicle.compareTo defines.
        return vehicle.compareTo(another.vehicle);
    }
}
