/*
 * Holds a mileage rate for one purpose over a span of calendar days, stored as separate year,
 * month and day columns. getRate looks up the rate for a date and purpose in a static cache of all
 * rows. The cache is loaded on first use through refresh, which also builds each row's DateRange.
 * It is shared across callers and changes only when refresh runs again. Rows can also format
 * themselves for display and for report export.
 */
package com.ralveto.vel.domain;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.type.DateRange;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.util.DateUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;

@Table(name = "TaxRate")
public class TaxRate extends ActiveRecordBase<TaxRate> implements Reportable {

    @Column(name = "fromYear")
    public int fromYear;

    @Column(name = "fromMonth")
    public int fromMonth;

    @Column(name = "fromDate")
    public int fromDate;

    @Column(name = "toYear")
    public int toYear;

    @Column(name = "toMonth")
    public int toMonth;

    @Column(name = "toDate")
    public int toDate;

    @Column(name = "purpose")
    public Purpose purpose;

    @Column(name = "rate")
    public float rate;

    /**
     * Set only by refreshDateRange, so it stays null for rows that were not loaded through
     * refresh.
     */
    private DateRange dateRange;
    /**
     * The cache that getRate reads; it is null until the first refresh.
     */
    private static List<TaxRate> rates;

    public TaxRate() {
    }

    public TaxRate(Context context) {
        super(context);
    }

    public TaxRate(Context context, int fromYear, int fromMonth, int fromDate,
                   int toYear, int toMonth, int toDate, Purpose purpose, float rate) {
        super(context);
        this.fromYear = fromYear;
        this.fromMonth = fromMonth;
        this.fromDate = fromDate;
        this.toYear = toYear;
        this.toMonth = toMonth;
        this.toDate = toDate;
        this.purpose = purpose;
        this.rate = rate;
    }

    private void refreshDateRange() {
        // The end is pushed one day past toDate so that times later on toDate still fall inside
        // the range; a rate ending Dec 31 reaches up to Jan 1.
        dateRange = new DateRange(DateUtils.getDate(fromYear, fromMonth, fromDate), DateUtils.add(
                DateUtils.getDate(toYear, toMonth, toDate), Calendar.DATE, 1));
    }

    public String toString() {
        return DateFormat.format(Constants.SHORT_DATE_FORMAT,
                DateUtils.getDate(fromYear, fromMonth, fromDate))
                + " - "
                + DateFormat.format(Constants.SHORT_DATE_FORMAT,
                DateUtils.getDate(toYear, toMonth, toDate))
                + ' '
                + (purpose == null ? null : purpose.name())
                + ' '
                + CommonPreferences.currencyString(rate)
                + '/'
                + CommonPreferences.getUnitSystem().getLength();
    }

    @Override
    public boolean isGoodToSync() {
        // Syncing needs only a purpose; the dates and the rate are not checked.
        return purpose != null;
    }

    @JsonIgnore
    public static float getRate(final Context context, final Date date,
                                final Purpose purpose) {
        if (rates == null) {
            refresh(context);
        }

        // This first pass returns the first cached row of the purpose whose range holds the date,
        // so overlapping ranges resolve to whichever row the query returned first.
        for (TaxRate taxRate : rates) {
            if (purpose == taxRate.purpose
                    && DateUtils.isWithin(date, taxRate.dateRange)) {
                return taxRate.rate;
            }
        }
        // if couldn't find one whose date range matches,
        // find any with the purpose
        for (TaxRate taxRate : rates) {
            // The fallback takes the first row of the purpose regardless of date, so 0 is returned
            // only when no row has that purpose.
            if (purpose == taxRate.purpose) {
                return taxRate.rate;
            }
        }
        return 0;
    }

    public static void refresh(Context context) {
        // Replaces the whole cache with every row, then builds each row's date range, which the
        // first pass of getRate depends on.
        rates = query(context, TaxRate.class);
        for (TaxRate rate : rates) {
            rate.refreshDateRange();
        }
    }

    @JsonIgnore
    public ReportLine getReportHeader() {
        return new ReportLine().append("Start Date", "End Date", "Tax Category", "Rate("
                + CommonPreferences.getCurrencySymbol() + ")");
    }

    @Override
    public ReportLine toReportLine(Object param) {
        // The report shows the stored end day itself, not the exclusive end that is used for
        // lookup.
        return new ReportLine().append(DateUtils.getDate(fromYear, fromMonth, fromDate))
                .append(DateUtils.getDate(toYear, toMonth, toDate))
                .append(purpose)
                .append(Float.valueOf(rate), null, false);
    }
}
