/*
 * Maps each report period to a start and end date inside a tax year that may begin in any month.
 * TaxYear spans twelve months from the configured start month; quarters and months use fixed
 * calendar months and are moved into the next calendar year when they begin before the start
 * month, so each period falls inside the same tax year.
 */
package com.ralveto.vel.module.report;

import android.content.Context;

import com.ralveto.type.DateRange;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.Preferences;

public enum ReportPeriod {
    TaxYear(null),
    Q1("Q1"),
    Q2("Q2"),
    Q3("Q3"),
    Q4("Q4"),
    January("01"),
    February("02"),
    March("03"),
    April("04"),
    May("05"),
    June("06"),
    July("07"),
    August("08"),
    September("09"),
    October("10"),
    November("11"),
    December("12");

    /** Short label of this period. */
    public final String shortName;

    private ReportPeriod(String shortName) {
        this.shortName = shortName;
    }
    
    /** Returns the date range of this period within the given tax year.
     * @param taxYear the calendar year in which the tax year starts. */
    public DateRange getDateRange(Context ctx, int taxYear) {
        // Months are numbered from 1 for January, and each end is the first day of the month after
        // the period, so December and Q4 roll their end into January of the following year.
        int startMonth, endMonth, endYear;
        switch (this) {
        // The tax year starts on the configured month and ends on that same month one year later.
        case TaxYear:
        default:
            startMonth = Preferences.getTaxYearStartMonth(ctx);
            endYear = taxYear + 1;
            endMonth = startMonth;
            break;
        case January:
            startMonth    = 1;
            endYear       = taxYear;
            endMonth      = 2;
            break;
        case February:
            startMonth    = 2;
            endYear       = taxYear;
            endMonth      = 3;
            break;
        case March:
            startMonth    = 3;
            endYear       = taxYear;
            endMonth      = 4;
            break;
        case April:
            startMonth    = 4;
            endYear       = taxYear;
            endMonth      = 5;
            break;
        case May:
            startMonth    = 5;
            endYear       = taxYear;
            endMonth      = 6;
            break;
        case June:
            startMonth    = 6;
            endYear       = taxYear;
            endMonth      = 7;
            break;
        case July:
            startMonth    = 7;
            endYear       = taxYear;
            endMonth      = 8;
            break;
        case August:
            startMonth    = 8;
            endYear       = taxYear;
            endMonth      = 9;
            break;
        case September:
            startMonth    = 9;
            endYear       = taxYear;
            endMonth      = 10;
            break;
        case October:
            startMonth    = 10;
            endYear       = taxYear;
            endMonth      = 11;
            break;
        case November:
            startMonth    = 11;
            endYear       = taxYear;
            endMonth      = 12;
            break;
        case December:
            startMonth    = 12;
            endYear       = taxYear + 1;
            endMonth      = 1;
            break;
        case Q1:
            startMonth = 1;
            endYear = taxYear;
            endMonth = 4;
            break;
        case Q2:
            startMonth = 4;
            endYear = taxYear;
            endMonth = 7;
            break;
        case Q3:
            startMonth = 7;
            endYear = taxYear;
            endMonth = 10;
            break;
        case Q4:
            startMonth = 10;
            endYear = taxYear + 1;
            endMonth = 1;
            break;
        }
        // If going into next year except for tax year, increment year
        if (startMonth < Preferences.getTaxYearStartMonth(ctx)) {
            // For example, with a start month of 4, Q1 (months 1 to 3) moves to the next calendar
            // year and ends on the first of month 4 there, while Q2 stays in taxYear; TaxYear
            // never shifts because its start month equals the configured one.
            taxYear++;
            endYear++;
        }
        return new DateRange(DateUtils.getDate(taxYear, startMonth, 1), DateUtils.getDate(endYear, endMonth, 1));
    }

}
