/*
 * Deletes stored records for one tax year, with a boolean flag choosing each kind of record, then
 * starts a background sync deletion. The year is turned into a date range, and a single `where`
 * clause on `date` is shared by the trip, gas, expense and state-mileage deletes. Tax rates are
 * matched by `toYear` instead. Locations are deleted only when no trip refers to them and they
 * carry no name, toll or category. Receipt files and the rows tied to each trip are removed before
 * the rows they hang from.
 */
package com.ralveto.vel.module.transfer;

import android.content.Context;

import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncJob;
import com.ralveto.type.DateRange;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.report.ReportPeriod;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PurgeData {
	public int year;
	public boolean purgeTrip, purgeGas, purgeExpense, purgeTaxRate, purgeStateMileage, purgeLocation;

	public void purge(final Context context) {
		DateRange dateRange = ReportPeriod.TaxYear.getDateRange(context, year);
		// Rows are matched against a half-open range, from the start inclusive up to the end
		// exclusive, with both bounds as epoch milliseconds from `getTime()`.
		String where = "date >= " + dateRange.getStartInclusive().getTime() + " AND date < " + dateRange.getEndExclusive().getTime();
		if (purgeTrip) {
			// Trips are loaded before any delete because their receipts and routes are found by
			// trip id, which is gone once the trip rows are deleted.
			List<Trip> trips = Trip.query(context, Trip.class, null, where);
			for (Trip trip : trips) {
				List<ExpenseReceipt> receipts = trip.getReceipts();
				if (!receipts.isEmpty()) {
					for (ExpenseReceipt receipt : receipts) {
						// Each receipt's file is removed from storage here, before the rows that
						// point to it are deleted.
						FileUtils.delete(receipt.getFile());
					}
					String tripId = String.valueOf(trip.getId());
					ExpenseReceipt.delete(context, ExpenseReceipt.class, "trip = " + tripId);
				}
				String tripId = String.valueOf(trip.getId());
				// Routes are deleted for every matched trip, whether or not it had receipts.
				Route.delete(context, Route.class, "trip = " + tripId);
			}
			Trip.delete(context, Trip.class, where);
		}
		if (purgeGas) {
			Gas.delete(context, Gas.class, where);
		}
		if (purgeExpense) {
			List<Expense> expenses = Expense.query(context, Expense.class, null, where);
			for (Expense expense : expenses) {
				List<ExpenseReceipt> receipts = expense.getReceipts();
				if (!receipts.isEmpty()) {
					for (ExpenseReceipt receipt : receipts) {
						FileUtils.delete(receipt.getFile());
					}
					String expenseId = String.valueOf(expense.getId());
					ExpenseReceipt.delete(context, ExpenseReceipt.class, "expense = " + expenseId);
				}
			}
			Expense.delete(context, Expense.class, where);
		}
		if (purgeTaxRate) {
			int year = this.year;
			// Tax rates are selected by their `toYear` column equal to the purge year, not by the
			// date range.
			TaxRate.delete(context, TaxRate.class, "toYear = " + year);
		}
		if (purgeStateMileage) {
			StateMileage.delete(context, StateMileage.class, where);
		}
		if (purgeLocation) {
			// location ids are read into the durationMins field of Trip
			Set<Object> usedLocationIds = new HashSet<Object>();
			List<Trip> fromUsedTrips = Trip.query(context, Trip.class, new String[] { "DISTINCT fromLocation AS durationMins" });
			for (Trip trip : fromUsedTrips)
				usedLocationIds.add(trip.durationMins);
			List<Trip> toUsedTrips = Trip.query(context, Trip.class, new String[] { "DISTINCT toLocation AS durationMins" });
			for (Trip trip : toUsedTrips)
				usedLocationIds.add(trip.durationMins);
			// Locations with a non-empty name, a toll or a category are kept even when no trip
			// refers to them.
			List<Location> namedLocations = Location.query(context, Location.class, new String[] { "Id" }, "name <> '' or toll IS NOT NULL or categoryName IS NOT NULL");
			for (Location location : namedLocations)
				usedLocationIds.add(location.getId());
			// When no id is kept, every location row is deleted with no filter instead of with an
			// empty id list.
			if (usedLocationIds.isEmpty())
				Location.delete(context, Location.class);
			else {
				// The set drops duplicates, such as a location that is both a start and a
				// destination. For example, ids {3, 7} give `id NOT IN (3,7)`.
				String usedLocationIdsCSV = StringUtils.join(usedLocationIds, ",");
				Location.delete(context, Location.class, "id NOT IN (" + usedLocationIdsCSV + ")");
			}
		}

		// Once the local deletes are done, `Sync.delete` runs on a background `SyncJob`, and any
		// exception it throws is caught inside the job.
		ViewUtils.runBackground(context, new SyncJob() {
			@Override
			public void run() {
				try {
					Sync.delete(context);
				} catch (Exception x) {
				}
			}
		});
	}
}
