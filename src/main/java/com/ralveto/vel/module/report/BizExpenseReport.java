/*
 * Builds a report for a date range covering every expense that has a category, written as CSV or
 * HTML. generateReport must run first: it queries the expenses, fills two nested maps of type to
 * category to running total (one for cost, one for tax), and stores the distinct categories in
 * sorted order. writeCsvReport and writeHtmlReport then read those fields to write two summary
 * tables, with categories as columns and types as rows. Each writer finishes with a full listing
 * of the expenses through ReportGenerator.
 */
package com.ralveto.vel.module.report;

import android.content.Context;

import com.ralveto.Constants;
import com.ralveto.type.DateRange;
import com.ralveto.type.MutableFloat;
import com.ralveto.type.ReportLine;
import com.ralveto.util.IOUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/***
 * Generates a report with the following sections:
 * 
 * 1. summary of business trans categorized into cost + taxes
 * 
 * 2. summary of taxes
 * 
 * 3. list of all cost + tax business trans
 */

public class BizExpenseReport {
	/**
	 * Column order for both summary tables; it stays null until generateReport has run.
	 */
	List<Category> categories;
	/**
	 * Every expense in range in date order, including those left out of the totals because their
	 * type is null.
	 */
	List<Expense> bizExpenses;
	
	// type -> category -> total cost/tax.
	private Map<String, Map<Category, MutableFloat>> typeCategoryCosts = new HashMap<String, Map<Category, MutableFloat>>();
	/**
	 * Same shape as typeCategoryCosts, but each cell sums expense.tax instead of expense.cost.
	 */
	private Map<String, Map<Category, MutableFloat>> typeCategoryTaxes = new HashMap<String, Map<Category, MutableFloat>>();
	
	/**
	 * The range is half-open, [start, end), and is compared as epoch milliseconds in the query.
	 */
	void generateReport(Context c, DateRange dateRange) {
		long start = dateRange.getStartInclusive().getTime();
		long end = dateRange.getEndExclusive().getTime();
		bizExpenses = Expense.query(c, Expense.class, null, "category IS NOT NULL AND date >=  " + start + " AND date < " + end, "date ASC");
		Set<Category> categories = new HashSet<Category>();
		
		for(Expense expense : bizExpenses) {
			// A skipped expense still appears in the final listing, because only the totals ignore
			// it.
			if(expense.type == null || expense.category == null)
				continue;
			// Get-or-create for each map level: two expenses of the same type and category with
			// costs 10 and 5 leave a single MutableFloat that has received both adds, totalling
			// 15.
			Map<Category, MutableFloat> typitem = typeCategoryCosts.get(expense.type);
			if(typitem == null) {
				typitem = new HashMap<Category, MutableFloat>();
				typeCategoryCosts.put(expense.type, typitem);
			}
			MutableFloat value = typitem.get(expense.category);
			if(value == null) {
				value = new MutableFloat();
				typitem.put(expense.category, value);
			}
			value.add(expense.cost);
			
			typitem = typeCategoryTaxes.get(expense.type);
			if(typitem == null) {
				typitem = new HashMap<Category, MutableFloat>();
				typeCategoryTaxes.put(expense.type, typitem);
			}
			value = typitem.get(expense.category);
			if(value == null) {
				value = new MutableFloat();
				typitem.put(expense.category, value);
			}
			value.add(expense.tax);
			// The local set removes duplicate categories; it shadows the field, which receives a
			// sorted copy below.
			categories.add(expense.category);
		}
		
		this.categories = new ArrayList<Category>(categories);
		Collections.sort(this.categories);
	}


	/**
	 * Reads the fields set by generateReport, so calling it first leaves categories null and the
	 * header loop fails; the suffix is prepended to the title.
	 */
	void writeCsvReport(Context c, BufferedWriter out, boolean include_tax_details, String suffix) throws IOException {
		// Title
		ReportGenerator.writeLine(out, "" + suffix + " Non-vehicle Related Business Transactions Report");
		if(StringUtils.isNotEmpty(Preferences.getReportSubtitle(c)))
			ReportGenerator.writeCsvLine(out, new ReportLine(Preferences.getReportSubtitle(c)));
		ReportGenerator.writeLine(out, "Generated on " + Constants.MEDIUM_DATE_FORMAT.format(new Date()) + " by TripLog for Android - tracker.example");
		ReportGenerator.writeLine(out);
		
		ReportGenerator.writeLine(out, "Business Transactions Summary");
		ReportLine line = new ReportLine("Category");
		for(Category category : categories)
			line.append(category);
		ReportGenerator.writeCsvLine(out, line);
		// Rows follow HashMap iteration order, not sorted order; a category that a type has no
		// total for appends the null that get returns.
		for(Map.Entry<String, Map<Category, MutableFloat>> entry : typeCategoryCosts.entrySet()) {
			line = new ReportLine(entry.getKey());
			for(Category category : categories)
				line.append(entry.getValue().get(category));
			ReportGenerator.writeCsvLine(out, line);
		}
		ReportGenerator.writeLine(out);
		
		ReportGenerator.writeLine(out, "Taxes/fees Summary");
		line = new ReportLine("Category");
		for(Category category : categories)
			line.append(category);
		ReportGenerator.writeCsvLine(out, line);
		for(Map.Entry<String, Map<Category, MutableFloat>> entry : typeCategoryTaxes.entrySet()) {
			line = new ReportLine(entry.getKey());
			for(Category category : categories)
				line.append(entry.getValue().get(category));
			ReportGenerator.writeCsvLine(out, line);
		}

		// The third section lists each expense, with tax detail when include_tax_details is set.
		ReportGenerator.writeCsvTable(out, include_tax_details, bizExpenses, "Business Transactions");
	}

	/**
	 * Same sections as the CSV writer, but the summaries are written as TD rows inside tables and
	 * the listing as a sortable table.
	 */
	void writeHtmlReport(Context c, BufferedWriter out, boolean include_tax_details, String suffix) throws IOException {
		Reader reader = new InputStreamReader(c.getAssets().open("report_header.html"));
		// The header asset is streamed into out before any report content, so the title and tables
		// follow it.
		IOUtils.copy(reader, out);
		reader.close();
		
		// Title
		ReportGenerator.writeLine(out, "<h1>" + suffix + " Non-vehicle Related Business Transactions Report</h1>");
		if(StringUtils.isNotEmpty(Preferences.getReportSubtitle(c))) {
			out.write("<h2>"); 
			// The subtitle goes through StringUtils.toHtml rather than being written raw like the
			// fixed markup around it.
			StringUtils.toHtml(out, Preferences.getReportSubtitle(c)); 
			out.write("</h2>"); 
			ReportGenerator.writeLine(out);
		}
		ReportGenerator.writeLine(out, "<p>Generated on " + Constants.MEDIUM_DATE_FORMAT.format(new Date()) + " by <a href='https://tracker.example' target='_blank'>TripLog - Automatic Mileage Tracker</a></p>");
		
		// Data
		
		ReportGenerator.writeLine(out, "<h3>Business Transactions Summary</h3>");
		ReportGenerator.writeLine(out, "<table border='1' bordercolor='lightgray' cellpadding='5' style='border-collapse:collapse'>");
		ReportLine line = new ReportLine("Category");
		for(Category category : categories)
			line.append(category);
		ReportGenerator.writeTDLine(out, line);
		for(Map.Entry<String, Map<Category, MutableFloat>> entry : typeCategoryCosts.entrySet()) {
			line = new ReportLine(entry.getKey());
			for(Category category : categories)
				line.append(entry.getValue().get(category));
			ReportGenerator.writeTDLine(out, line);
		}
		ReportGenerator.writeLine(out, "</table><br>");
		
		ReportGenerator.writeLine(out, "<h3>Taxes/fees Summary</h3>");
		ReportGenerator.writeLine(out, "<table border='1' bordercolor='lightgray' cellpadding='5' style='border-collapse:collapse'>");
		line = new ReportLine("Category");
		for(Category category : categories)
			line.append(category);
		ReportGenerator.writeTDLine(out, line);
		for(Map.Entry<String, Map<Category, MutableFloat>> entry : typeCategoryTaxes.entrySet()) {
			line = new ReportLine(entry.getKey());
			for(Category category : categories)
				line.append(entry.getValue().get(category));
			ReportGenerator.writeTDLine(out, line);
		}
		ReportGenerator.writeLine(out, "</table><br>");
		
		ReportGenerator.writeSortableTable(out, include_tax_details, bizExpenses, "Business Transactions", Collections.EMPTY_LIST, "<table class='tablesorter' cellpadding='4' border='1' bordercolor='lightgray'>");
		ReportGenerator.writeLine(out, "</div></body></html>");
	}
}
