/*
 * Builds per-vehicle mileage and expense reports for a date range as CSV and HTML files, then
 * hands them to an email intent. emailReports resolves a period label and calls
 * generateReportFiles. That method loads fuel records, groups the generated Report objects by
 * their VehicleReport, and writes a CSV file and then an HTML file for each vehicle. When expenses
 * are shown it also writes one business-transactions pair. The CSV and HTML writers emit the same
 * sections in the same order, gated by the same Preferences toggles, and send list data through
 * writeCsvTable or writeSortableTable, which cap rows when sampleOnly is set. Receipt photos found
 * on the device trigger a dialog that decides whether they are attached before sendEmail runs.
 */
package com.ralveto.vel.module.report;

import static com.ralveto.util.CollectionUtils.collect;
import static com.ralveto.vel.Preferences.getReportSubtitle;
import static com.ralveto.vel.Preferences.isReportPurchased;
import static com.ralveto.vel.Preferences.showExpenses;
import static com.ralveto.vel.Preferences.showFuel;
import static com.ralveto.vel.Preferences.showMileageRates;
import static com.ralveto.vel.Preferences.showOdometers;
import static com.ralveto.vel.Preferences.showParkingTolls;
import static com.ralveto.vel.Preferences.showTrucks;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ReportUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.DateRange;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.type.Tuple3;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.IOUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Trip;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Needed because the location lists use raw TreeSet and ArrayList, and collect results are
 * appended to ReportLine without type arguments.
 */
@SuppressWarnings("unchecked")
public class ReportGenerator {
	/**
	 * Subdirectory for every generated file; because names come from the period label and vehicle,
	 * a rerun for the same period produces the same file names.
	 */
	private static final String REPORTS_DIR = "reports";
	/**
	 * writeSortableTable appends "<thead>" directly after this tag, so it must stay a bare opening
	 * table tag.
	 */
	public static final String SORTABLE_TABLE_TAG = "<table class='tablesorter' cellpadding='4' border='1' bordercolor='lightgray'>";
	/**
	 * Used only for the Trip Logs table in the HTML report.
	 */
	public static final String WIDE_SORTABLE_TABLE_TAG = "<table class='tablesorter wide' cellpadding='4' border='' bordercolor='lightgray'>";
	public static final String TABLE_TAG = "<table border='1' bordercolor='lightgray' cellpadding='5' style='border-collapse:collapse'>";
	/**
	 * Row cap in sample mode; the same constant is printed in the sample heading, so the text
	 * always matches the number of rows written.
	 */
	private static final int SAMPLE_LINES = 5;

	/**
	 * Example: period 3 with shortName "Q" gives "3/Q"; with a null shortName, period 3 gives just
	 * "3".
	 */
	private static String toPeriodStr(int period, ReportPeriod reportPeriod) {
		return reportPeriod.shortName == null ? String.valueOf(period) : period + "/" + reportPeriod.shortName;
	}

	/**
	 * Uses the inclusive end, so the label names the last day actually covered, e.g. "start to
	 * end" in SHORT_DATE_FORMAT.
	 */
	private static String toPeriodStr(DateRange dateRange) {
		return DateFormat.format(Constants.SHORT_DATE_FORMAT, dateRange.getStartInclusive()) + " to "
				+ DateFormat.format(Constants.SHORT_DATE_FORMAT, dateRange.getEndInclusive());
	}

	/**
	 * This path always supplies a non-null label, so the date-range fallback in the next overload
	 * is never used from here.
	 */
	public static void emailReports(final Context context, int period, ReportPeriod reportPeriod, boolean sampleOnly)
			throws IOException {
		// ReportPeriod turns the period number into the concrete DateRange used for all queries.
		emailReports(context, reportPeriod.getDateRange(context, period), toPeriodStr(period, reportPeriod), sampleOnly);
	}

	/**
	 * May return before any email is sent: when receipt photos exist, sending happens later in a
	 * dialog button callback.
	 */
	public static void emailReports(final Context context, DateRange dateRange, final String periodStr,
			boolean sampleOnly) throws IOException {
		// A null label falls back to the formatted date range; the final copy lets the anonymous
		// listeners below capture it.
		final String finalPeriodStr = periodStr == null ? toPeriodStr(dateRange) : periodStr;
		// Declared final so the dialog listeners can still read it after this method has returned.
		final List<File> reportFiles = new ArrayList<File>();
		// Passed to generateReportFiles; the receipt loop below reads whatever this list holds
		// after that call returns.
		final List<ExpenseReceipt> allReceipts = new ArrayList<ExpenseReceipt>();
		reportFiles.addAll(generateReportFiles(context, dateRange, finalPeriodStr, sampleOnly, allReceipts));
		// An empty list means no vehicle report was produced and business expenses are turned off,
		// so no email is prepared at all.
		if (reportFiles.isEmpty()) {
			ViewUtils.toast(context, "You need at least one trip during the reporting period", Toast.LENGTH_SHORT);
		} else {
			// Shown only once at least one report file exists.
			Preferences.showRateUsNotice(context);

			// Add receipts
			final List<File> receiptFiles = new ArrayList<File>();
			// Byte total of attachable photos, used only for the size shown in the dialog.
			int totalLength = 0;
			int linkCount = 0;
			// Photo existence and link presence are counted independently, so a receipt can add to
			// either count, both, or neither.
			for (ExpenseReceipt receipt : allReceipts) {
				File receiptFile = receipt.getFile();
				// Receipts whose file is missing on the device are skipped quietly; they are
				// neither sized nor attached.
				if (FileUtils.exists(receiptFile)) {
					totalLength += receiptFile.length();
					receiptFiles.add(receiptFile);
				}
				// Counts receipts that can be downloaded from links in the HTML reports.
				if (receipt.url != null) {
					linkCount++;
				}
			}

			// With no photos on the device, the email goes out directly with no dialog, even if
			// some receipts have links.
			if (receiptFiles.isEmpty()) {
				sendEmail(context, finalPeriodStr, reportFiles);
			} else {
				StringBuilder msg = new StringBuilder();
				// Example: three photos of 1,048,576 bytes each give 3,145,728 bytes, and
				// 3,145,728 / 1024 / 1024 is shown as "3.0MB".
				msg.append("There are ").append(receiptFiles.size())
						.append(" receipt photos on the device and can be attached to the report email.")
						.append(" The total size is ").append(NumberUtils.toString((float) totalLength / 1024 / 1024, 1))
						.append("MB.\n\n");

				// Prints "all" only when the link count equals the photo count; for example, 4
				// photos and 2 links print "2 of them".
				if (linkCount > 0) {
					msg.append("Alternatively, you can download ").append(linkCount == receiptFiles.size() ? "all" : linkCount)
							.append(" of them from the HTML reports in the email.\n\n");
				}

				msg.append("Do you want to attach them? (Please be aware, the email size shouldn't exceed the server limit.)");

				// Both buttons send the email and differ only in the attachments; dismissing the
				// dialog without a button sends nothing, because no cancel listener is set.
				new AlertDialog.Builder(context).setTitle("Attach receipt photos to email").setMessage(msg)
						.setPositiveButton("Attach Photos", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Photos are appended after the report files, so the reports come
								// first in the attachment list.
								sendEmail(context, finalPeriodStr, CollectionUtils.addAll(reportFiles, receiptFiles));
							}
						}).setNegativeButton("Don't Attach", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								sendEmail(context, finalPeriodStr, reportFiles);
							}
						}).show();
			}
		}
	}

	/**
	 * The subject combines the short app name resource and the period label; the body text is
	 * fixed and the attachments are passed as an array.
	 */
	private static void sendEmail(final Context context, final String periodStr, final List<File> allFiles) {
		ViewUtils.sendEmail(context, context.getString(R.string.short_app_name) + " for Android - " + periodStr
				+ " Reports and Logs", "Please download the attached HTML files and open them. "
				+ "Don't use the View link on the browser inbox page.\n\n" + "TripLog - Automatic Mileage Tracker\n"
				+ "https://tracker-app.example", allFiles.toArray(ArrayUtils.EMPTY_FILE_PARRAY));
	}

	/**
	 * Produces the CSV and HTML pair for each vehicle that has a VehicleReport, plus an optional
	 * business pair, and returns them in write order.
	 */
	private static List<File> generateReportFiles(final Context context, DateRange dateRange, final String periodStr,
			boolean sampleOnly, List<ExpenseReceipt> allReceipts) throws IOException {
		final Date startTime = dateRange.getStartInclusive();
		// Queries use the exclusive end, while the label path uses the inclusive end of the same
		// range.
		final Date endTime = dateRange.getEndExclusive();
		List<Gas> allGases = Gas.getGasListBetween(context, DateUtils.getCalendar(startTime),
				DateUtils.getCalendar(endTime));
		// Keeps only the fuel records that count toward fuel economy; both lists feed
		// Report.generateReports.
		List<Gas> mpgGases = Gas.getMpgGasList(context, allGases);
		Set<VehicleReport> vehicleReports = new HashSet<VehicleReport>();
		// Several Report entries can share one VehicleReport; the HashSet ensures each vehicle's
		// files are written once, but it leaves the order of vehicles undefined.
		for (Report report : Report.generateReports(context, dateRange, allGases, mpgGases)) {
			vehicleReports.add(report.vehicleReport);
		}
		final List<File> reportFiles = new ArrayList<File>(vehicleReports.size());
		File reportFile;
		BufferedWriter reportWriter;
		for (VehicleReport vehicleReport : vehicleReports) {
			// CSV report
			final String fileName = FileUtils.makeLegalFileName("TripLog_" + periodStr + "_"
					+ vehicleReport.vehicle.getMakeModel());
			reportFile = FileUtils.getExternalFile(context, REPORTS_DIR, fileName + ".csv");
			reportWriter = FileUtils.openFileWriter(context, reportFile);
			// The year of the start date decides the purchase check for the daily summary and
			// which mileage rates are listed.
			writeCsvReport(context, reportWriter, vehicleReport, sampleOnly, DateUtils.getYear(startTime), periodStr);
			// Closed before the variables are reused for the HTML file.
			reportWriter.close();
			reportFiles.add(reportFile);

			// HTML report
			reportFile = FileUtils.getExternalFile(context, REPORTS_DIR, fileName + ".html");
			reportWriter = FileUtils.openFileWriter(context, reportFile);
			writeHtmlReport(context, reportWriter, vehicleReport, sampleOnly, DateUtils.getYear(startTime), periodStr);
			reportWriter.close();
			reportFiles.add(reportFile);

			allReceipts = CollectionUtils.addAll(allReceipts, vehicleReport.allReceipts);
		}

		// Business expenses
		if (Preferences.showExpenses(context)) {
			BizExpenseReport bizReport = new BizExpenseReport();
			// generateReport must run before either writer so both outputs have data to read.
			bizReport.generateReport(context, dateRange);

			// CSV report
			final String fileName = FileUtils.makeLegalFileName("TripLog_" + periodStr
					+ "_Business_Transactions");
			reportFile = FileUtils.getExternalFile(context, REPORTS_DIR, fileName + ".csv");
			reportWriter = FileUtils.openFileWriter(context, reportFile);
			bizReport.writeCsvReport(context, reportWriter, sampleOnly, periodStr);
			reportWriter.close();
			reportFiles.add(reportFile);

			// HTML report
			reportFile = FileUtils.getExternalFile(context, REPORTS_DIR, fileName + ".html");
			reportWriter = FileUtils.openFileWriter(context, reportFile);
			bizReport.writeHtmlReport(context, reportWriter, sampleOnly, periodStr);
			reportWriter.close();
			reportFiles.add(reportFile);
		}
		return reportFiles;
	}

	/**
	 * Writes the CSV in the same section order as writeHtmlReport; appendEmpty(3) puts the same
	 * gap after every label, so values line up in one column across rows.
	 */
	private static void writeCsvReport(final Context context, final BufferedWriter writer, final VehicleReport report,
			final boolean sampleOnly, final int year, final String periodStr) throws IOException {
		// Part I
		final UnitSystem units = CommonPreferences.getUnitSystem();
		writeLine(writer, periodStr + " Car and Truck Expenses Report");
		// The subtitle line appears only when the preference is non-empty.
		if (StringUtils.isNotEmpty(getReportSubtitle(context))) {
			writeCsvLine(writer, new ReportLine(getReportSubtitle(context)));
		}
		writeCsvLine(writer,
				new ReportLine("Generated on " + Constants.MEDIUM_DATE_FORMAT.format(new Date()) + " by "
						+ "TripLog for Android" + " - " + "tracker-app.example"));
		writeLine(writer);
		writeLine(writer, "Part I - Vehicle Information");
		writeCsvLine(
				writer,
				new ReportLine("Year, make and model of vehicle").appendEmpty(3).append(report.vehicle.toString()));
		if (showOdometers(context)) {
			writeCsvLine(writer,
					new ReportLine("Ending mileage reading").appendEmpty(3)
							.append(report.yearEndOdometer, 6));
			writeCsvLine(
					writer,
					new ReportLine("Beginning mileage reading").appendEmpty(3).append(report.yearStartOdometer,
							6));
			// Example: an ending reading of 12500 and a beginning reading of 10500 print "2000"
			// followed by the unit's length label.
			writeCsvLine(
					writer,
					new ReportLine("Total mileage driven during " + periodStr).appendEmpty(3).append(
							((report.yearEndOdometer - report.yearStartOdometer) + " " + units.getLength())));
		}
		writeLine(writer);

		// Part II
		writeLine(writer, "Part II - Standard Mileage Rate");
		// Gives one column per report category and then "Not Logged"; the rows below use the same
		// order, so each value sits under its activity.
		writeCsvLine(
				writer,
				new ReportLine("Activity").appendEmpty(3).append(collect(report.reports, Report.FIELD_CATEGORY))
						.append("Not Logged"));
		writeCsvLine(
				writer,
				new ReportLine("Mileage driven for activity").appendEmpty(3)
						.append(collect(report.reports, Report.METHOD_BUSINESS_MILES_STR))
						.append(report.getNotLoggedMiles() + " " + units.getLength()));
		// Equal odometer readings print 0 and avoid dividing by zero; otherwise the float cast
		// keeps the fraction, e.g. 500 unlogged out of 2500 prints "20.00%".
		writeCsvLine(
				writer,
				new ReportLine("Percent of activity use").appendEmpty(3)
						.append(collect(report.reports, Report.METHOD_GET_BUSINESS_PERCENT_STR))
						.append(NumberUtils.toString(report.yearEndOdometer == report.yearStartOdometer ? 0
								: (float) report.getNotLoggedMiles()
										/ (report.yearEndOdometer - report.yearStartOdometer) * 100, 2)
								+ "%"));
		if (showMileageRates(context)) {
			writeCsvLine(writer,
					new ReportLine("Standard mileage deduction").appendEmpty(3).append(
							collect(report.reports, Report.FIELD_STANDARD_DEDUCTIONS), 2));
		}
		writeCsvLine(writer,
				new ReportLine("Number of trips").appendEmpty(3).append(
						collect(report.reports, Report.METHOD_NUMBER_OF_TRIPS)));
		writeCsvLine(writer,
				new ReportLine("Total driving time").appendEmpty(3).append(
						collect(report.reports, Report.METHOD_BUSINESS_DURATION_STR)));
		writeLine(writer);

		// Part III
		if (showExpenses(context)) {
			writeLine(writer, "Part III - Actual Expenses");
			writeCsvLine(writer, new ReportLine("Category").append("Costs").append("Taxes/fees"));
			// One row per actual expense type, with cost and tax each formatted to two decimals.
			for (TransactionType expenseType : TransactionType.getActualExpenseTypes(context)) {
				writeCsvLine(writer,
						new ReportLine(expenseType).appendEmpty(3).append(report.getExpense(expenseType), 2)
								.append(report.getExpenseTax(expenseType), 2));
			}
			writeCsvLine(
					writer,
					new ReportLine("Expenses subtotal").appendEmpty(3)
							.append(report.getActualExpensesSubTotal(), 2)
							.append(report.getActualExpensesTaxSubTotal(), 2));
			writeLine(writer);
			writeCsvLine(writer,
					new ReportLine("Activity").appendEmpty(3).append(collect(report.reports, Report.FIELD_CATEGORY)));
			writeCsvLine(
					writer,
					new ReportLine("Expenses applicable to activity").appendEmpty(3).append(
							collect(report.reports, Report.METHOD_GET_ACTUAL_EXPENSES), 2));
			// The CSV puts the depreciation note on its own line, while the HTML version embeds it
			// in the row label.
			writeLine(writer, "(plus vehicle depreciation)");
			writeLine(writer);
		}

		// Part V
		writeLine(writer, "Part V - Additional Expenses");
		writeCsvLine(writer,
				new ReportLine("Activity").appendEmpty(3).append(collect(report.reports, Report.FIELD_CATEGORY)));
		// Truck only
		if (showTrucks(context) && report.vehicle.truck) {
			writeCsvLine(writer,
					new ReportLine("Per Diem Days").appendEmpty(3).append(
							collect(report.reports, Report.METHOD_PER_DIEM_DAYS)));
		}
		if (showParkingTolls(context)) {
			writeCsvLine(writer,
					new ReportLine("Parking fees").appendEmpty(3).append(collect(report.reports, Report.FIELD_PARKING), 2));
			writeCsvLine(writer,
					new ReportLine("Tolls").appendEmpty(3).append(collect(report.reports, Report.FIELD_TOLL), 2));
		}
		if (showTrucks(context) && report.vehicle.truck) {
			writeCsvLine(writer,
					new ReportLine("Scale").appendEmpty(3).append(collect(report.reports, Report.FIELD_SCALE), 2));
			writeCsvLine(writer,
					new ReportLine("Lumpers").appendEmpty(3).append(collect(report.reports, Report.FIELD_LUMPERS), 2));
		}

		if (showExpenses(context)) {
			writeCsvLine(writer,
					new ReportLine("Property taxes").appendEmpty(3).append(collect(report.reports, Report.METHOD_GET_TAXES), 2));
			writeCsvLine(writer, new ReportLine("Interest on vehicle").appendEmpty(3).append(
					collect(report.reports, Report.METHOD_GET_INTEREST), 2));
		}

		writeLine(writer);
		writeLine(writer);

		// With incrementParam true, each trip row receives a Tuple3 of the full trip list, its
		// index, and false.
		writeCsvTable(writer, sampleOnly, report.trips, "Trip Logs", report.trips, true);
		// The sample cap here depends on whether the report year is purchased, not on sampleOnly.
		writeCsvTable(writer, !isReportPurchased(context, year), report.tripDays, "Daily Trip Summary");
		if (showTrucks(context) && report.vehicle.truck) {
			writeCsvTable(writer, sampleOnly, report.stateMileage, "State-by-State Mileage");
			// The totals rows are written only when a state sum map exists, with a final "Total"
			// column.
			if (report.stateMileageSum != null) {
				writeLine(writer);
				writeCsvLine(writer,
						new ReportLine("State").append(report.stateMileageSum.keySet()).append("Total"));
				writeCsvLine(writer,
						new ReportLine("Mileage").append(report.stateMileageSum.values()).append(report.totalStateMileage));
			}
		}
		if (!report.tagMiles.isEmpty()) {
			// Each tag row receives the same fixed list (1, false) as its parameter.
			writeCsvTable(writer, sampleOnly, report.tagMiles.getSortedCountEntries(), "Mileage by Tags", Arrays.asList(
					1, false));
		}
		// The TreeSet removes duplicate locations and sorts them by natural order; null ends are
		// skipped because a naturally ordered TreeSet throws on null.
		SortedSet allLocations = new TreeSet();
		for (Trip trip : report.trips) {
			if (trip.fromLocation != null) {
				allLocations.add(trip.fromLocation);
			}
			if (trip.toLocation != null) {
				allLocations.add(trip.toLocation);
			}
		}
		// Every location row receives the same stay-time map as its parameter.
		writeCsvTable(writer, sampleOnly, new ArrayList(allLocations), "Locations", report.locationStayMillis);
		if (showExpenses(context)) {
			writeCsvTable(writer, sampleOnly, report.yearExpenses, "Vehicle Expenses");
		}
		if (showFuel(context)) {
			writeCsvTable(writer, sampleOnly, report.yearGases, "Fuel Purchases");
			// The count guard skips the whole block when there are no readings, so the average
			// never divides by zero; for example, three readings summing to 90 average 30.
			if (report.mpgCount != 0) {
				writeLine(writer);
				writeLine(writer, "Fuel Economy (" + units.getMpg() + ")");
				writeCsvLine(
						writer,
						new ReportLine("Low").append(
								report.minMpg,
								units.getMpgPrecision(), false));
				writeCsvLine(
						writer,
						new ReportLine("Average").append(report.totalMpg / report.mpgCount,
								units.getMpgPrecision(), false));
				writeCsvLine(
						writer,
						new ReportLine("High").append(report.maxMpg,
								units.getMpgPrecision(), false));
			}
			// DEF readings have their own count and totals and are reported separately from fuel
			// economy.
			if (report.mpgDefCount != 0) {
				writeLine(writer);
				writeLine(writer, "DEF Fuel Economy (" + units.getMpg() + ")");
				writeCsvLine(
						writer,
						new ReportLine("Low").append(
								report.minDefMpg, units.getMpgPrecision(), false));
				writeCsvLine(
						writer,
						new ReportLine("Average").append(report.totalDefMpg / report.mpgDefCount,
								units.getMpgPrecision(), false));
				writeCsvLine(
						writer,
						new ReportLine("High").append(report.maxDefMpg, units.getMpgPrecision(),
								false));
			}
		}
		if (showMileageRates(context)) {
			// The year is concatenated into the where clause, so only rates whose fromYear equals
			// the report year are listed, in a fixed column order.
			List<TaxRate> allTaxRates = TaxRate.query(context, TaxRate.class, null, "fromYear = " + year,
					"fromYear, fromMonth, toYear, toMonth, purpose");
			writeCsvTable(writer, sampleOnly, allTaxRates, "Mileage Rates");
		}
	}

	/**
	 * Passes a null row parameter and no index.
	 */
	public static <T extends Reportable> void writeCsvTable(final BufferedWriter writer, boolean sampleOnly,
			List<T> items, String title) throws IOException {
		writeCsvTable(writer, sampleOnly, items, title, null);
	}

	/**
	 * Passes the same parameter to every row with no index.
	 */
	public static <T extends Reportable> void writeCsvTable(final BufferedWriter writer, boolean sampleOnly,
			List<T> items, final String title, final Object param) throws IOException {
		writeCsvTable(writer, sampleOnly, items, title, param, false);
	}

	/**
	 * An empty list writes nothing, not even the blank separator or the title.
	 */
	public static <T extends Reportable> void writeCsvTable(BufferedWriter writer, boolean sampleOnly, List<T> items,
			String title, final Object param, boolean incrementParam) throws IOException {
		if (CollectionUtils.isEmpty(items)) {
			return;
		}
		writeLine(writer);
		if (sampleOnly) {
			writeLine(writer, ("Sample " + title + " (showing first " + SAMPLE_LINES + " rows). "
					+ "Please purchase the Single Year Report or Power User Package to see the full list."));
		} else {
			writeLine(writer, title);
		}
		// The header comes from the first item, so every item in the list must fit that item's
		// columns.
		writeCsvLine(writer, items.get(0).getReportHeader());
		// Example: with sampleOnly set, 12 items give 5 rows and 3 items give 3 rows.
		final int maxLine = sampleOnly ? Math.min(SAMPLE_LINES, items.size()) : items.size();
		for (int i = 0; i < maxLine; i++) {
			T item = items.get(i);
			// A fresh Tuple3 is built for each row; the false flag is what separates CSV rows from
			// the HTML rows built in writeSortableTable.
			Object finalParam = incrementParam ? new Tuple3<Object, Integer, Boolean>(param, i, false) : param;
			writeCsvLine(writer, item.toReportLine(finalParam));
		}
	}

	/**
	 * Starts by copying the report_header.html asset; the final line closes a div, the body and
	 * the html element, which that header must have opened.
	 */
	private static void writeHtmlReport(final Context context, final BufferedWriter writer, final VehicleReport report,
			final boolean sampleOnly, final int year, final String periodStr) throws IOException {
		final UnitSystem units = CommonPreferences.getUnitSystem();
		// InputStreamReader without a charset decodes the asset with the platform default charset.
		Reader headerReader = new InputStreamReader(context.getAssets().open("report_header.html"));
		IOUtils.copy(headerReader, writer);
		headerReader.close();
		// Part I
		writeLine(writer, "<h1>" + periodStr + " Car and Truck Expenses Report</h1>");
		if (StringUtils.isNotEmpty(getReportSubtitle(context))) {
			writer.write("<h2>");
			// The subtitle passes through StringUtils.toHtml before it is written inside the
			// heading.
			StringUtils.toHtml(writer, getReportSubtitle(context));
			writer.write("</h2>");
			writeLine(writer);
		}
		writeLine(
				writer,
				"<p>Generated on " + Constants.MEDIUM_DATE_FORMAT.format(new Date()) + " by "
						+ "<a href='https://tracker-app.example' target='_blank'>" + "TripLog - Automatic Mileage Tracker"
						+ "</a></p>");

		writeLine(writer, "<h3>Part I - Vehicle Information</h3>");
		writeLine(writer, TABLE_TAG);
		// HTML rows use no appendEmpty padding; each ReportLine becomes one table row.
		writeTDLine(writer,
				new ReportLine("Year, make and model of vehicle").append(report.vehicle.toString()));
		if (Preferences.showOdometers(context)) {
			writeTDLine(writer,
					new ReportLine("Ending mileage reading").append(report.yearEndOdometer, 6));
			writeTDLine(writer,
					new ReportLine("Beginning mileage reading").append(report.yearStartOdometer,
							6));
			writeTDLine(
					writer,
					new ReportLine("Total mileage driven during " + periodStr).append((report.yearEndOdometer - report.yearStartOdometer)
							+ " " + units.getLength()));
		}
		writeLine(writer, "</table><br>");

		// Part II
		writeLine(writer, "<h3>Part II - Standard Mileage Rate</h3>");
		writeLine(writer, TABLE_TAG);
		writeTDLine(writer,
				new ReportLine("Activity").append(collect(report.reports, Report.FIELD_CATEGORY))
						.append("Not Logged"));
		writeTDLine(
				writer,
				new ReportLine("Mileage driven for activity").append(collect(report.reports, Report.METHOD_BUSINESS_MILES_STR))
						.append(report.getNotLoggedMiles() + " " + units.getLength()));
		writeTDLine(
				writer,
				new ReportLine("Percent of activity use").append(collect(report.reports, Report.METHOD_GET_BUSINESS_PERCENT_STR))
						.append(NumberUtils.toString(report.yearEndOdometer == report.yearStartOdometer ? 0.0
								: (float) report.getNotLoggedMiles()
										/ (report.yearEndOdometer - report.yearStartOdometer) * 100, 2)
								+ '%'));
		if (showMileageRates(context)) {
			writeTDLine(writer,
					new ReportLine("Standard mileage deduction").append(
							collect(report.reports, Report.FIELD_STANDARD_DEDUCTIONS), 2));
		}
		writeTDLine(writer,
				new ReportLine("Number of trips").append(collect(report.reports, Report.METHOD_NUMBER_OF_TRIPS)));
		writeTDLine(
				writer,
				new ReportLine("Total driving time").append(collect(report.reports, Report.METHOD_BUSINESS_DURATION_STR)));
		writeLine(writer, "</table><br>");
		if (showExpenses(context)) {
			writeLine(writer, "<h3>Part III - Actual Expenses</h3>");
			writeLine(writer, TABLE_TAG);
			writeTDLine(writer, new ReportLine("Category").append("Costs").append("Taxes/fees"));
			for (TransactionType expenseType : TransactionType.getActualExpenseTypes(context)) {
				writeTDLine(writer, new ReportLine(expenseType).append(report.getExpense(expenseType), 2)
						.append(report.getExpenseTax(expenseType), 2));
			}
			writeTDLine(writer, new ReportLine("Expenses subtotal").append(report.getActualExpensesSubTotal(), 2)
					.append(report.getActualExpensesTaxSubTotal(), 2));
			writeLine(writer, "</table><br>");
			writeLine(writer, TABLE_TAG);
			writeTDLine(writer, new ReportLine("Activity").append(collect(report.reports, Report.FIELD_CATEGORY)));
			// The label carries the depreciation note after a newline instead of a separate line.
			writeTDLine(
					writer,
					new ReportLine("Expenses applicable to activity\n(plus vehicle depreciation)").append(collect(
							report.reports, Report.METHOD_GET_ACTUAL_EXPENSES), 2));
			writeLine(writer, "</table><br>");
		}

		// Part V
		writeLine(writer, "<h3>Part V - Additional Expenses</h3>");
		writeLine(writer, TABLE_TAG);
		writeTDLine(writer, new ReportLine("Activity").append(collect(report.reports, Report.FIELD_CATEGORY)));
		// Truck only
		if (showTrucks(context) && report.vehicle.truck) {
			writeTDLine(writer,
					new ReportLine("Per Diem Days").append(collect(report.reports, Report.METHOD_PER_DIEM_DAYS)));
		}
		if (showParkingTolls(context)) {
			writeTDLine(writer, new ReportLine("Parking fees").append(collect(report.reports, Report.FIELD_PARKING), 2));
			writeTDLine(writer, new ReportLine("Tolls").append(collect(report.reports, Report.FIELD_TOLL), 2));
		}
		if (showTrucks(context) && report.vehicle.truck) {
			writeTDLine(writer, new ReportLine("Scale").append(collect(report.reports, Report.FIELD_SCALE), 2));
			writeTDLine(writer, new ReportLine("Lumpers").append(collect(report.reports, Report.FIELD_LUMPERS), 2));
		}
		if (showExpenses(context)) {
			writeTDLine(writer, new ReportLine("Property taxes").append(collect(report.reports, Report.METHOD_GET_TAXES), 2));
			writeTDLine(writer, new ReportLine("Interest on vehicle").append(collect(report.reports, Report.METHOD_GET_INTEREST), 2));
		}
		writeLine(writer, "</table><br>");
		writeLine(writer, "<br><br>");

		// Sortable tables
		writeSortableTable(writer, sampleOnly, report.trips, "Trip Logs", report.trips, true, WIDE_SORTABLE_TABLE_TAG);
		writeSortableTable(writer, !isReportPurchased(context, year), report.tripDays, "Daily Trip Summary",
				SORTABLE_TABLE_TAG);
		if (showTrucks(context) && report.vehicle.truck) {
			writeSortableTable(writer, sampleOnly, report.stateMileage, "State-by-State Mileage", SORTABLE_TABLE_TAG);
			if (report.stateMileageSum != null) {
				writeLine(writer, TABLE_TAG);
				writeTDLine(writer, new ReportLine("State").append(report.stateMileageSum.keySet()).append("Total"));
				writeTDLine(writer,
						new ReportLine("Mileage").append(report.stateMileageSum.values()).append(report.totalStateMileage));
				writeLine(writer, "</table><br>");
			}
		}
		if (!report.tagMiles.isEmpty()) {
			writeSortableTable(writer, sampleOnly, report.tagMiles.getSortedCountEntries(), "Mileage by Tags",
					Arrays.asList(1, false), SORTABLE_TABLE_TAG);
		}
		SortedSet allLocations = new TreeSet();
		for (Trip trip : report.trips) {
			if (trip.fromLocation != null) {
				allLocations.add(trip.fromLocation);
			}
			if (trip.toLocation != null) {
				allLocations.add(trip.toLocation);
			}
		}
		writeSortableTable(writer, sampleOnly, new ArrayList(allLocations), "Locations",
				report.locationStayMillis, SORTABLE_TABLE_TAG);
		if (showExpenses(context)) {
			// Passes an empty list as the row parameter, whereas the CSV path passes null.
			writeSortableTable(writer, sampleOnly, report.yearExpenses, "Vehicle Expenses", Collections.emptyList(),
					SORTABLE_TABLE_TAG);
		}
		if (showFuel(context)) {
			writeSortableTable(writer, sampleOnly, report.yearGases, "Fuel Purchases", SORTABLE_TABLE_TAG);
			if (report.mpgCount != 0) {
				writeLine(writer, "<h3>Fuel Economy (" + units.getMpg() + ")</h3>");
				// The fuel economy block uses the sortable tag but writes no thead, so its rows
				// are all data cells.
				writeLine(writer, SORTABLE_TABLE_TAG);
				writeTDLine(
						writer,
						new ReportLine("Low").append(
								report.minMpg, units.getMpgPrecision(), false));
				writeTDLine(writer,
						new ReportLine("Average").append(report.totalMpg / report.mpgCount,
								units.getMpgPrecision(), false));
				writeTDLine(
						writer,
						new ReportLine("High").append(report.maxMpg, units.getMpgPrecision(),
								false));
				writeLine(writer, "</table><br>");
			}
			if (report.mpgDefCount != 0) {
				writeLine(writer, "<h3>DEF Fuel Economy (" + units.getMpg() + ")</h3>");
				writeLine(writer, SORTABLE_TABLE_TAG);
				writeTDLine(
						writer,
						new ReportLine("Low").append(
								report.minDefMpg, units.getMpgPrecision(), false));
				writeTDLine(
						writer,
						new ReportLine("Average").append(report.totalDefMpg / report.mpgDefCount,
								units.getMpgPrecision(), false));
				writeTDLine(
						writer,
						new ReportLine("High").append(report.maxDefMpg, units.getMpgPrecision(),
								false));
				writeLine(writer, "</table><br>");
			}
		}
		if (showMileageRates(context)) {
			List<TaxRate> allTaxRates = TaxRate.query(context, TaxRate.class, null, "fromYear = " + year,
					"fromYear, fromMonth, toYear, toMonth, purpose");
			writeSortableTable(writer, sampleOnly, allTaxRates, "Mileage Rates", SORTABLE_TABLE_TAG);
		}
		// Closes the elements opened by the copied header asset.
		writeLine(writer, "</div></body></html>");
	}

	public static <T extends Reportable> void writeSortableTable(final BufferedWriter writer, boolean sampleOnly,
			List<T> items, String title, String tableTag) throws IOException {
		writeSortableTable(writer, sampleOnly, items, title, null, tableTag);
	}

	public static <T extends Reportable> void writeSortableTable(final BufferedWriter writer, boolean sampleOnly,
			List<T> items, final String title, final Object param, String tableTag) throws IOException {
		writeSortableTable(writer, sampleOnly, items, title, param, false, tableTag);
	}

	/**
	 * Writes an h3 heading, a thead holding the first item's header, data rows, and the closing
	 * tag; empty lists and the sample cap behave as in writeCsvTable.
	 */
	public static <T extends Reportable> void writeSortableTable(BufferedWriter writer, boolean sampleOnly,
			List<T> items, String title, final Object param, boolean incrementParam, String tableTag) throws IOException {
		if (CollectionUtils.isEmpty(items)) {
			return;
		}
		if (sampleOnly) {
			writeLine(writer, "<h3>Sample " + title + " (showing first " + SAMPLE_LINES + " rows). "
					+ "Please purchase the Single Year Report or Power User Package to see the full list.</h3>");
		} else {
			writeLine(writer, "<h3>" + title + "</h3>");
		}
		// The thead opens on the same line as the table tag; no tbody is written.
		writeLine(writer, tableTag + "<thead>");
		writeTHLine(writer, items.get(0).getReportHeader());
		writeLine(writer, "</thead>");
		final int maxLine = sampleOnly ? Math.min(SAMPLE_LINES, items.size()) : items.size();
		for (int i = 0; i < maxLine; i++) {
			T item = items.get(i);
			Object finalParam = incrementParam ? new Tuple3<Object, Integer, Boolean>(param, i, true) : param;
			writeTDLine(writer, item.toReportLine(finalParam));
		}
		writeLine(writer, "</table><br>");
	}

	// Methods for easier calling

	public static void writeLine(BufferedWriter writer) throws IOException {
		// BufferedWriter.newLine writes the platform line separator, so line endings in both
		// formats follow the device setting.
		writer.newLine();
	}

	public static void writeLine(BufferedWriter writer, CharSequence value) throws IOException {
		writer.write(value.toString());
		writer.newLine();
	}

	public static void writeCsvLine(BufferedWriter writer, ReportLine reportLine) throws IOException {
		// Each ReportLine becomes one CSV record on its own line.
		writer.write(ReportUtils.toCsv(reportLine));
		writer.newLine();
	}

	public static void writeTHLine(BufferedWriter writer, ReportLine reportLine) throws IOException {
		// The true flag is what header rows get; writeTDLine passes false for every other row.
		writer.write(ReportUtils.toHtml(reportLine, true));
		writer.newLine();
	}

	public static void writeTDLine(BufferedWriter writer, ReportLine reportLine) throws IOException {
		writer.write(ReportUtils.toHtml(reportLine, false));
		writer.newLine();
	}
}
