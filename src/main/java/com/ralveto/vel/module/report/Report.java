/*
 * Computes business use of each vehicle per trip category over a date range. generateReports
 * queries the trips in range and groups them through fetchReport into one Report per category and
 * vehicle, where all Reports for a vehicle share one VehicleReport. It then attaches that
 * vehicle's expenses and, when given, gas entries with fuel-economy statistics, and calls
 * generateReport on each Report to sum trip values and apply Canadian or UK tiered deductions.
 * Business percent and the prorated amounts are derived on demand from the VehicleReport's
 * odometer span. Public Field and Method constants let report writers read values reflectively.
 */
package com.ralveto.vel.module.report;

import android.content.Context;

import com.ralveto.Country;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.DateRange;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.CompareToBuilder;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * Business usage of one vehicle for one category over a date range.
 */

public class Report implements Comparable<Report> {
	public Category category;
	// Values are aggregated from trips up to the vehicle report and this report.
	//  financial & trips -> vehicle report -> report
	public List<Trip> trips;
	public VehicleReport vehicleReport;
	
	/**
	 * These totals start at zero and are filled only by generateReport.
	 */
	public float businessMiles;
	public long durationMins;
	public float standardDeduction;
	public float parking;
	public float toll;
	public float scale;
	public float lumpers;
	// Don't expose this field directly since it is used to count # of days not per diems
	private Set<Date> perDiemDays = new HashSet<Date>();
	/**
	 * Counts distinct Date values on per-diem trips, so two per-diem trips with equal dates count
	 * once.
	 */
	public int getPerDiemDays() {
		return perDiemDays.size();
	}
	
	public static final Field FIELD_CATEGORY;
	public static final Field FIELD_STANDARD_DEDUCTIONS;
	public static final Field FIELD_PARKING;
	public static final Field FIELD_TOLL;
	public static final Field FIELD_SCALE;
	public static final Field FIELD_LUMPERS;
	
	static {
		try {
			// Resolved once when the class loads; if a named field is missing, the
			// RuntimeException makes class initialization fail.
			FIELD_CATEGORY = Report.class.getField("category");// NOI18N
			FIELD_STANDARD_DEDUCTIONS = Report.class.getField("standardDeduction");// NOI18N
			FIELD_PARKING = Report.class.getField("parking");// NOI18N
			FIELD_TOLL = Report.class.getField("toll");// NOI18N
			FIELD_SCALE = Report.class.getField("scale");// NOI18N
			FIELD_LUMPERS = Report.class.getField("lumpers");// NOI18N
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	// For reflective lookups only. For other uses call the actual method.
	public static final Method METHOD_PER_DIEM_DAYS;
	public static final Method METHOD_BUSINESS_MILES_STR;
	public static final Method METHOD_NUMBER_OF_TRIPS;
	public static final Method METHOD_BUSINESS_DURATION_STR;
	public static final Method METHOD_GET_BUSINESS_PERCENT_STR;
	public static final Method METHOD_GET_ACTUAL_EXPENSES;
	public static final Method METHOD_GET_TAXES;
	public static final Method METHOD_GET_INTEREST;
	static {
		try {
			// Each lookup names a public no-argument method declared below.
			METHOD_PER_DIEM_DAYS = Report.class.getMethod("getPerDiemDays", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_BUSINESS_MILES_STR = Report.class.getMethod("getBusinessMilesStr", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_NUMBER_OF_TRIPS = Report.class.getMethod("getNumberOfTrips", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_BUSINESS_DURATION_STR = Report.class.getMethod("getBusinessDurationStr", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_GET_BUSINESS_PERCENT_STR = Report.class.getMethod("getBusinessPercentStr", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_GET_ACTUAL_EXPENSES = Report.class.getMethod("getActualExpenses", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_GET_TAXES = Report.class.getMethod("getTaxes", ArrayUtils.EMPTY_CLASS_PARAMETERS); 
			METHOD_GET_INTEREST = Report.class.getMethod("getInterest", ArrayUtils.EMPTY_CLASS_PARAMETERS);
		}
		catch(Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	private final Context context;
	public Report(Context c) {
		// The application context is held rather than the caller's, and generateReport later
		// passes it to the Preferences and TaxRate lookups.
		this.context = c.getApplicationContext();
	}
	
	/** Hashes on {@link Report#category} only. */
	@Override
	public int hashCode() {
		return category.hashCode();
	}
	/**
	 * Only compares on {@link Report#category}.
	 */
	@Override
	public boolean equals(Object obj) {
		// Vehicle is ignored here, while compareTo orders by vehicle report first, so the TreeSet
		// inside a VehicleReport is ordered by compareTo.
		return category.equals(((Report)obj).category);
	}
	public int compareTo(Report o) {
		return new CompareToBuilder()
			.append(vehicleReport, o.vehicleReport)
			.append(category, o.category)
			.toComparison();
	}
	
	public String getBusinessMilesStr() {
		return NumberUtils.toString(businessMiles, 1) + " " + CommonPreferences.getUnitSystem().getLength();
	}

	public int getNumberOfTrips() {
		return trips.size();
	}
	
	public String getBusinessDurationStr() {
		return DateUtils.toString(durationMins);
	}
	
	public float getBusinessPercent() {
		// Uses the vehicle's odometer span set in generateReport: start 10000 and end 22000 give
		// 12000, and 3000 business miles gives 0.25; a zero span yields 0 instead of dividing.
		int milesInPeriod = vehicleReport.yearEndOdometer - vehicleReport.yearStartOdometer; 
		return milesInPeriod == 0 ? 0 : businessMiles / milesInPeriod;
	}
	
	public String getBusinessPercentStr() {
		// A fraction of 0.25 becomes 25 and is shown with two decimals and a percent sign.
		return NumberUtils.toString(getBusinessPercent() * 100f, 2) + "%";
	}

	/**
	 * Calculates this value based on {@link VehicleReport#getActualExpensesSubTotal()}.
	 */
	public float getActualExpenses() {
		// Prorates by business share: a subtotal of 4000 at 0.25 gives 1000, and the same applies
		// to taxes and interest below.
		return vehicleReport.getActualExpensesSubTotal() * getBusinessPercent();
	}
	/**
	 * Calculates this value based on {@link VehicleReport#getTaxes()}.
	 */
	public float getTaxes() {
		return vehicleReport.getTaxes() * getBusinessPercent();
	}	
	/**
	 * Calculates this value based on {@link VehicleReport#getInterest()}.
	 */
	public float getInterest() {
		return vehicleReport.getInterest() * getBusinessPercent();
	}
	
	public static List<Report> generateReports(Context c, int year) {
		// Passing null gas lists makes generateReports skip the fuel-economy pass entirely.
		return generateReports(c, ReportPeriod.TaxYear.getDateRange(c, year), null, null);
	}
	public static List<Report> generateReports(Context c, DateRange dateRange, List<Gas> allGases, List<Gas> priorYearGases) {
		List<Report> reports = new ArrayList<Report>();

		Date startDate = dateRange.getStartInclusive();
		Date endDate = dateRange.getEndExclusive();
		// Note the definition of dates in this method has an endDate exclusive i.e. [startDate, endDate). 
		// Gather and process trips
		long startValue = startDate.getTime();
		long endValue = endDate.getTime();
		// Trips come back in odometer order, so the last element of each trips list is the one
		// with the highest odometer.
		List<Trip> rawTrips = Trip.query(c, Trip.class, null, "date >= " + startValue + " AND date < " + endValue, "startOdometer ASC, endOdometer ASC");
		for(Trip trip : rawTrips) {
			// Trips lacking a category or vehicle get a null report and are dropped; the year
			// always comes from the range start.
			Report report = fetchReport(c, reports, trip.category, trip.vehicle, DateUtils.getYear(startDate));
			if(report == null)
				continue;
			report.trips = CollectionUtils.add(report.trips, trip);
			report.vehicleReport.addTrip(trip);
		}
		
		startValue = startDate.getTime();
		endValue = endDate.getTime();
		// An expense is attached only when its vehicle already has a report from a categorized
		// trip; any other expense is ignored.
		List<Expense> yearExpenses = Expense.query(c, Expense.class, null, "vehicle IS NOT NULL AND date >= " + startValue + " AND date < " + endValue, "date ASC");
		for(Expense expense : yearExpenses) {
			VehicleReport vehicleReport = findVehicleReport(reports, expense.vehicle);
			if(vehicleReport != null)
				vehicleReport.yearExpenses = CollectionUtils.add(vehicleReport.yearExpenses, expense);
		}	

		if(allGases != null) {
			// Walks the list from its end, so yearGases ends up in reverse list order; an mpg of 0
			// counts as no reading and updates no statistics.
			for(int i = allGases.size() - 1; i >= 0; i--) {
				Gas gas = allGases.get(i);
				VehicleReport vehicleReport = findVehicleReport(reports, gas.vehicle);
				// No report exists for this gas entry's vehicle
				if(vehicleReport == null)
					continue;
				
				vehicleReport.yearGases = CollectionUtils.add(vehicleReport.yearGases, gas);
				float mpg = gas.getMpg(priorYearGases);
				if(mpg != 0) {
					gas.reportMpg = mpg;
					// Entries flagged def keep separate min, max, total and count fields from
					// regular fuel.
					if(!gas.def) {
						if(vehicleReport.minMpg > mpg) {
							vehicleReport.minMpg = mpg;
						}
						if(vehicleReport.maxMpg < mpg) {
							vehicleReport.maxMpg = mpg;
						}
						vehicleReport.totalMpg += mpg;
						vehicleReport.mpgCount++;
					}
					else {
						if(vehicleReport.minDefMpg > mpg) {
							vehicleReport.minDefMpg = mpg;
						}
						if(vehicleReport.maxDefMpg < mpg) {
							vehicleReport.maxDefMpg = mpg;
						}
						vehicleReport.totalDefMpg += mpg;
						vehicleReport.mpgDefCount++;
					}
				}
			}
		}
		
		for(Iterator<Report> it = reports.iterator(); it.hasNext();) {
			Report report = it.next();
			report.generateReport(c, startDate, endDate);
		}
		
		return reports;
	}

	/**
	 * Returns the existing Report for this category and vehicle, or creates one that reuses the
	 * vehicle's VehicleReport when any Report already has it; both lookups scan the list linearly.
	 */
	private static Report fetchReport(Context c, List<Report> reports, Category category, Vehicle vehicle, int year) {
		if(category == null || vehicle == null)
			return null;
		for(Iterator<Report> it = reports.iterator(); it.hasNext();) {
			Report report = it.next();
			if(report.category.equals(category) && report.vehicleReport.vehicle.equals(vehicle)) {
				return report;
			}
		}
		Report report = new Report(c);
		report.category = category;
		report.vehicleReport = findVehicleReport(reports, vehicle);
		if(report.vehicleReport == null) {
			report.vehicleReport = new VehicleReport(c);
			report.vehicleReport.vehicle = vehicle;
			report.vehicleReport.year = year;
			// A TreeSet orders its Reports with compareTo, so they are sorted by category within
			// the vehicle.
			report.vehicleReport.reports = new TreeSet<Report>();
		}
		report.vehicleReport.reports.add(report);
		reports.add(report);
		return report;
	}
	
	private static VehicleReport findVehicleReport(List<Report> reports, Vehicle vehicle) {
		if(vehicle == null)
			return null;
		for(Iterator<Report> it = reports.iterator(); it.hasNext();) {
			Report report = it.next();
			// Any match is enough, because fetchReport gives every Report of a vehicle the same
			// VehicleReport instance.
			if(report.vehicleReport.vehicle.equals(vehicle)) {
				return report.vehicleReport;
			}
		}
		return null;
	}
	
	/**  Generate a subset report based on the full result set (not a new query). */
	private void generateReport(Context c, Date startDate, Date endDate) {
		// Generate the vehicle report.
		vehicleReport.generateReport(c, startDate, endDate);
		for(Iterator<Trip> itTrips = trips.iterator(); itTrips.hasNext();) {
			Trip trip = itTrips.next();
			// Set other VehicleReport fields first
			if(vehicleReport.yearStartOdometer == -1 || vehicleReport.yearStartOdometer > trip.startOdometer) {
				vehicleReport.yearStartOdometer = trip.startOdometer;
			}
			if(vehicleReport.yearEndOdometer == -1 || vehicleReport.yearEndOdometer < trip.endOdometer) {
				vehicleReport.yearEndOdometer = trip.endOdometer;
			}			
			// Intermediate fields
			businessMiles += Preferences.showTripMileageDecimal() ? trip.getMileage() : trip.getMileageRounded();
			durationMins += trip.getDurationInMins();
			standardDeduction += trip.getMileageDeduction();
			parking += trip.parking;
			toll += trip.toll;
			scale += trip.scale;
			lumpers += trip.lumpers;
			if(trip.perDiem) {
				perDiemDays.add(trip.date);
			}
		}

		// Canadian tiered rate above 5000
		if(businessMiles > 5000 && !trips.isEmpty() && Preferences.isUseCanadianTieredRate(context) && 
			(Locale.getDefault().getCountry().equals("CA") || Preferences.guessCountry(context) == Country.Canada)) {
			// A single rate is looked up at the date of the last trip
			float rate = TaxRate.getRate(context, trips.get(trips.size() - 1).date, category.purpose);
			// This replaces the per-trip sum: 6000 with a rate of 0.70 gives 5000 × 0.70 + 1000 ×
			// 0.64 = 4140.
			standardDeduction = 5000 * rate + (businessMiles - 5000) * (rate - .06f);
		}
		// UK tiered rate above 10000
		if(businessMiles > 10000 && !trips.isEmpty() && Preferences.isUseUKTieredRate(context) && 
			(Locale.getDefault().getCountry().equals("GB") || Preferences.guessCountry(context) == Country.UK)) {
			// A single rate is looked up at the date of the last trip
			standardDeduction = 10000 * TaxRate.getRate(context, trips.get(trips.size() - 1).date, category.purpose) + (businessMiles - 10000) * 0.25f;
		}
	}
}
