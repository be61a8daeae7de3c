/*
 * Checks the report rules that need no screen: date ranges of tax year periods, per activity
 * totals, and mileage deduction tiers. Trips are logged through the trip and vehicle helpers of
 * ReportsActivityTest, with odometer readings giving each trip's miles. Report.generateReports is
 * called afresh each time, so later data changes or preference changes show in the next result.
 * The worked figures use 0.58 a mile for business and 0.20 a mile for medical, as the assertions
 * imply.
 */
package com.ralveto.vel.module.report;

import static com.ralveto.vel.module.report.ReportsActivityTest.trip;

import com.ralveto.Country;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.DateRange;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

/** The rules under the reports: periods of a tax year, totals per activity, tiered rates. */
public class ReportTest extends AppTestCase {
	/**
	 * Prints a period's range for 2019 as start inclusive and end exclusive, each formatted to the
	 * minute.
	 */
	private String range(ReportPeriod period) {
		DateRange r = period.getDateRange(app, 2019);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return day.format(r.getStartInclusive()) + " / " + day.format(r.getEndExclusive());
	}

	@Test
	public void periodsOfATaxYear() {
		// The tax year starts in January by default, so each period is its calendar span within
		// 2019.
		Assert.assertEquals("2019-01-01 00:00 / 2020-01-01 00:00", range(ReportPeriod.TaxYear));
		Assert.assertEquals("2019-01-01 00:00 / 2019-04-01 00:00", range(ReportPeriod.Q1));
		Assert.assertEquals("2019-10-01 00:00 / 2020-01-01 00:00", range(ReportPeriod.Q4));
		Assert.assertEquals("2019-12-01 00:00 / 2020-01-01 00:00", range(ReportPeriod.December));
		// A tax year from April: the months before April fall in the next calendar year.
		Preferences.setTaxYearStartMonth(app, 4);
		Assert.assertEquals("2019-04-01 00:00 / 2020-04-01 00:00", range(ReportPeriod.TaxYear));
		// With an April start, Q1 names January to March, and those months come after April 2019
		// in the tax year, so they fall in 2020. December stays in 2019.
		Assert.assertEquals("2020-01-01 00:00 / 2020-04-01 00:00", range(ReportPeriod.Q1));
		Assert.assertEquals("2019-04-01 00:00 / 2019-07-01 00:00", range(ReportPeriod.Q2));
		Assert.assertEquals("2020-03-01 00:00 / 2020-04-01 00:00", range(ReportPeriod.March));
		Assert.assertEquals("2019-12-01 00:00 / 2020-01-01 00:00", range(ReportPeriod.December));
	}

	@Test
	public void totalsPerActivityWithinTheTaxYear() {
		Vehicle car = ReportsActivityTest.vehicle(app, false);
		// The trips at 23:59 on 31 December 2018 and on 1 January 2020 lie outside the 2019 tax
		// year and must not count.
		trip(car, "Business", DateUtils.getDate(2018, 12, 31, 23, 59, 0), 9900, 10000);
		Trip first = trip(car, "Business", DateUtils.getDate(2019, 1, 1), 10000, 10100);
		first.parking = 5;
		first.toll = 2.5f;
		first.save();
		trip(car, "Medical", DateUtils.getDate(2019, 6, 1), 10100, 10150);
		trip(car, "Business", DateUtils.getDate(2019, 12, 31, 23, 0, 0), 10200, 10300);
		trip(car, "Business", DateUtils.getDate(2020, 1, 1), 10300, 10400);

		List<Report> reports = Report.generateReports(app, 2019);
		Assert.assertEquals(2, reports.size());
		Report business = reports.get(0);
		Report medical = reports.get(1);
		Assert.assertEquals("Business", business.category.name);
		Assert.assertEquals(2, business.getNumberOfTrips());
		// Two business trips of 100 miles make 200 miles, and 200 times 0.58 gives 116.
		Assert.assertEquals(200, business.businessMiles, 0);
		Assert.assertEquals(116, business.standardDeduction, 0.001);
		Assert.assertEquals(5, business.parking, 0);
		Assert.assertEquals(2.5f, business.toll, 0);
		// The year's odometer runs from 10000 to 10300, so 300 miles. Business is 200 of them,
		// 66.67%, and medical 50, 16.67%.
		Assert.assertEquals("66.67%", business.getBusinessPercentStr());
		Assert.assertEquals(50, medical.businessMiles, 0);
		Assert.assertEquals(10, medical.standardDeduction, 0.001);
		Assert.assertEquals("16.67%", medical.getBusinessPercentStr());
		VehicleReport vehicleReport = business.vehicleReport;
		// Both activity reports point at one vehicle report, which holds the odometer span of the
		// year.
		Assert.assertSame(vehicleReport, medical.vehicleReport);
		Assert.assertEquals(10000, vehicleReport.yearStartOdometer);
		Assert.assertEquals(10300, vehicleReport.yearEndOdometer);
		// No trip covers the 10150 to 10200 gap, so 300 minus 200 minus 50 leaves 50 miles not
		// logged.
		Assert.assertEquals(50, vehicleReport.getNotLoggedMiles());
	}

	@Test
	public void aReceiptAddedAfterAReportIsInTheNextReport() {
		Trip t = trip(ReportsActivityTest.vehicle(app, false), "Business", DateUtils.getDate(2019, 3, 1), 0, 100);
		// With no receipts, the list is null and not empty.
		Assert.assertNull(Report.generateReports(app, 2019).get(0).vehicleReport.allReceipts);
		ExpenseReceipt receipt = new ExpenseReceipt(app);
		receipt.trip = t;
		receipt.save();
		// Regenerating reads the receipt saved since the first report, so nothing stale is kept
		// between calls.
		Assert.assertEquals(Collections.singletonList(receipt), Report.generateReports(app, 2019).get(0).vehicleReport.allReceipts);
	}

	private float deduction() {
		return Report.generateReports(app, 2019).get(0).standardDeduction;
	}

	@Test
	public void tieredRatesOfCanadaAndTheUK() {
		trip(ReportsActivityTest.vehicle(app, false), "Business", DateUtils.getDate(2019, 3, 1), 0, 12000);
		// Without a tier, all 12000 miles get the flat 0.58 rate, which is 6960.
		Assert.assertEquals(12000 * 0.58f, deduction(), 0.01);
		// Canada: the rate less 6 cents beyond 5000.
		CommonPreferences.setCountry(app, Country.Canada);
		Preferences.setUseCanadianTieredRate(app, true);
		// The tier needs both the country and its own preference. 5000 at 0.58 plus 7000 at 0.52
		// gives 2900 plus 3640, that is 6540.
		Assert.assertEquals(5000 * 0.58f + 7000 * 0.52f, deduction(), 0.01);
		// UK: 25 pence beyond 10000.
		CommonPreferences.setCountry(app, Country.UK);
		Preferences.setUseUKTieredRate(app, true);
		// 10000 at 0.58 plus 2000 at 0.25 gives 5800 plus 500, that is 6300.
		Assert.assertEquals(10000 * 0.58f + 2000 * 0.25f, deduction(), 0.01);
	}
}
