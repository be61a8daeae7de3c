/*
 * Models one fuel purchase as an ActiveRecord row tied to a Vehicle and optionally to an Expense
 * through expenseId, and supplies its report columns, tag suggestions and date-range queries.
 * Volume is either stored or derived from unit price and total cost. Fuel economy works on gas
 * lists sorted newest first: getMpgGasList widens a date-ranged list back to earlier fill-ups or
 * resets, and getMpg walks from a filled-up entry to older entries of the same vehicle and DEF
 * flag, summing partial volumes until the previous fill-up. Deleting a Gas also deletes its linked
 * Expense.
 */
package com.ralveto.vel.domain;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.CountMap;
import com.ralveto.util.DateUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@Table(name = "Gas")
public class Gas extends ActiveRecordBase<Gas> implements Reportable {

	@Column(name = "date")
	public Date date;
	@Column(name = "odometer")
	public int odometer;
	@JsonIgnore
	@Column(name = "vehicle")
	public Vehicle vehicle;

	/** If 0, the volume is calculated from {@link #unitPrice} and {@link #totalCost}. */
	@Column(name = "volume")
	public float volume;
	/** Price per {@link Preferences#getUnitSystem()}.getVolume(). */
	@Column(name = "unitPrice")
	public float unitPrice;
	/** Total costs including taxes/fees. */
	@Column(name = "totalCost")
	public float totalCost;
	@Column(name = "tax")
	public float tax;
	/** Diesel Exhaust Fluid. */
	@Column(name = "def")
	public boolean def;
	/** If true, this is the last gas of a series of partial purchase. */
	@Column(name = "filledUp")
	public boolean filledUp;
	/** If true, this is the first gas of a series of partial purchase. */
	@Column(name = "reset")
	public boolean reset;
	@Column(name = "tags")
	public String tags;
	@Column(name = "notes")
	public String notes;
	@JsonIgnore
	@Column(name = "expense")
	public long expenseId;

	@JsonIgnore
	public float reportMpg;

	public Gas() {
	}

	public Gas(Context context) {
		super(context);
	}

	@Override
	public boolean isGoodToSync() {
		// Both date bounds are exclusive, and a vehicle without a server id blocks syncing.
		return date != null && vehicle != null && vehicle.serverId != null //
				&& date.after(Constants.MIN_VALID_DATE) && date.before(Constants.MAX_VALID_DATE);
	}

	// Start of getters/setters

	@JsonProperty("vehicle")
	public Long getVehicleServerId() {
		return getServerId(vehicle);
	}

	public void setVehicleServerId(Long vehicleServerId) {
		vehicle = findByServerId(Vehicle.class, vehicleServerId);
	}

	@JsonProperty("expense")
	public Long getExpenseServerId() {
		return getServerId(getExpense());
	}

	public void setExpenseServerId(Long expenseServerId) {
		Expense expense = findByServerId(Expense.class, expenseServerId);
		// An unknown server id leaves expenseId at 0, unlinking any earlier expense.
		expenseId = expense == null ? 0 : expense.getId();
	}

	/** Receipts of the linked {@link Expense}, or null if there is none. */
	@JsonIgnore
	public List<ExpenseReceipt> getReceipts() {
		Expense expense = getExpense();
		return expense == null ? null : expense.getReceipts();
	}

	// End of getters/setters

	@JsonIgnore
	public Expense getExpense() {
		return expenseId == 0 ? null : load(getContext(), Expense.class, expenseId);
	}

	/** Volume if the field {@link #volume} is set, calculated if {@link #volume} is 0. */
	@JsonIgnore
	public float getActualVolume() {
		// Example: unitPrice 3.5 and totalCost 35 give 10; with volume 0 and unitPrice 0 the
		// result is 0.
		return volume != 0 ? volume : calculateVolume(unitPrice, totalCost);
	}

	@Override
	public String toString() {
		return DateFormat.format(Constants.SHORT_DATE_FORMAT, date).toString() + ' '
				+ (vehicle == null ? "" : vehicle.model) //
				+ ' ' + CommonPreferences.currencyString(totalCost) + ' ' + getActualVolume()
				+ Preferences.getUnitSystem().getVolume();
	}

	@JsonIgnore
	@Override
	public ReportLine getReportHeader() {
		ReportLine reportLine = new ReportLine() //
				.append("Date", "Day");
		// The DEF column appears only for trucks, and toReportLine applies the same test so cells
		// line up with headers; both dereference vehicle, so it must be non-null here.
		if (vehicle.truck) reportLine.append("DEF");
		reportLine.append("Price per " + Preferences.getUnitSystem().getVolume() + '.', //
				Preferences.getUnitSystem().getVolume() + '.', //
				"Total Costs", "Taxes/fees", "Odometer", "Filled Up", "Reset", Preferences.getUnitSystem().getMpg(), //
				"Tags", "Notes");
		return reportLine;
	}

	@Override
	public ReportLine toReportLine(Object report) {
		ReportLine r = new ReportLine().append(date).append(DateFormat.format("EEE", date));
		if (vehicle.truck) r.append(def);
		r.append(unitPrice, 3) //
				.append(getActualVolume(), 3, false) //
				.append(totalCost) //
				.append(tax) //
				.append(odometer, 6) //
				.append(filledUp ? "Yes" : null) //
				.append(reset ? "Yes" : null) //
				.append(reportMpg != 0 ? reportMpg : null, CommonPreferences.getUnitSystem().getMpgPrecision(), false)//
				.append(tags) //
				.append(notes);
		return r;
	}

	public static List<String> listTags(Context context) {
		HashMap<String, String> tagCasesMap = new HashMap<String, String>();
		CountMap<String> tagsCounts = new CountMap<String>();
		// Loads only the tags column of rows whose tags are not empty.
		List<Gas> gases = Gas.query(context, Gas.class, new String[] { "tags" }, "tags <> ''");
		for (Gas gas : gases) {
			String[] carTags = StringUtils.split(gas.tags, ',');
			for (String tag : carTags) {
				tag = tag.trim();
				if (tag.length() == 0) continue;
				String lowerTag = tag.toLowerCase();
				// Tags are counted case-insensitively; a later spelling overwrites an earlier one,
				// so the last one seen is what the list shows.
				tagCasesMap.put(lowerTag, tag);
				tagsCounts.add(lowerTag, 1);
			}
		}
		List<Map.Entry<String, Number>> tagsCountsList = tagsCounts.sortByCount();
		List<String> ret = new ArrayList<String>(tagsCountsList.size());
		for (Map.Entry<String, Number> tagCount : tagsCountsList) {
			ret.add(tagCasesMap.get(tagCount.getKey()));
		}
		// Each missing default is inserted at index 0, so if all four are missing the list begins
		// Gasoline, Diesel, Propane, Natural Gas. contains is case-sensitive, so a stored tag
		// diesel still gets Diesel added.
		for (String defTag : new String[] { "Natural Gas", "Propane", "Diesel", "Gasoline" }) {
			if (!ret.contains(defTag)) ret.add(0, defTag);
		}
		return ret;
	}

	public static Gas lastGas(Context context, Vehicle vehicle) {
		// A null vehicle returns null without querying; otherwise the newest row by date for that
		// vehicle id.
		return vehicle == null ? null
				: querySingle(context, Gas.class, null, "vehicle = " + vehicle.getId(), "date DESC");
	}

	public static Gas lastGas(Context context, boolean def) {
		return querySingle(context, Gas.class, null, "def = " + (def ? 1 : 0), "date DESC");
	}

	/** Retrieves Gas sorted by date desc. From >= startDate, < endDate. */
	@JsonIgnore
	public static List<Gas> getGasListBetween(Context context, Calendar startDate, Calendar endDate) {
		long startDateTime = startDate.getTimeInMillis();
		long endDateTime = endDate.getTimeInMillis();
		return query(context, Gas.class, null, //
				"date >= " + startDateTime + " AND date < " + endDateTime, "date DESC");
	}

	public static List<Gas> getGasListSince(Context context, Calendar startDate) {
		long startDateTime = startDate.getTimeInMillis();
		return query(context, Gas.class, null, //
				"date >= " + startDateTime, "date DESC");
	}

	public static List<Gas> getGasListAll(Context context) {
		return query(context, Gas.class, null, null, "date DESC");
	}

	public static List<Gas> getGasListPastMonths(Context context, int pastMonths) {
		// Integer.MAX_VALUE means no limit; any other count goes back that many calendar months
		// from now.
		if (pastMonths == Integer.MAX_VALUE) {
			return getGasListAll(context);
		}
		Calendar startCal = Calendar.getInstance();
		startCal.add(Calendar.MONTH, -pastMonths);
		return getGasListSince(context, startCal);
	}

	/**
	 * Add previous gas list with the same vehicle and DEF, up to and including the last fillUp or reset.
	 * 
	 * @param gasList sorted by date DESC
	 * @return Sorted by date DESC.
	 */
	@JsonIgnore
	public static List<Gas> getMpgGasList(Context context, List<Gas> gasList) {
		// Works on a copy, so the caller's list is not changed.
		List<Gas> all = new ArrayList<Gas>(gasList);
		if (!gasList.isEmpty()) {
			Date oldestDate = null;
			// HashSet ensures any vehicle is only scanned once.
			Set<Vehicle> vehicles = new HashSet<Vehicle>();
			for (Gas gas : gasList) {
				if (gas.vehicle != null) vehicles.add(gas.vehicle);
			}

			// The last entry is the oldest because the list is newest first; its date and DEF flag
			// anchor the search for every vehicle.
			Gas gas = gasList.get(gasList.size() - 1);
			oldestDate = gas.date;
			for (Vehicle vehicle : vehicles) {
				Gas lastGas =
						Gas.querySingle(context, Gas.class, null, "date < " + gas.date.getTime() + //
								" AND vehicle = " + vehicle.getId() + //
								" AND (filledUp == 1 OR reset == 1) AND def == " + (gas.def ? 1 : 0), "date DESC");
				// Keeps the earliest of the per-vehicle anchors. Example: oldest listed gas on May
				// 10, vehicle A filled up on May 2 and vehicle B reset on April 20 give April 20.
				if (lastGas != null && lastGas.date.before(oldestDate)) oldestDate = lastGas.date;
			}
			// oldestDate is only reassigned to an earlier date, so a different reference means the
			// range grew; rows of every vehicle in [oldestDate, anchor date) are appended after
			// the originals, which keeps the whole list newest first.
			if (oldestDate != gas.date) {
				all.addAll(Gas.query(context, Gas.class, //
						null, //
						"date < " + gas.date.getTime() + " AND date >= " + oldestDate.getTime(), //
						"date DESC"));
			}
		}
		return all;
	}

	/** Find the last gas before this gas, for this {@link #vehicle}. */
	public int getDaysSinceLastGas(List<Gas> gasList) {
		// Integer.MIN_VALUE is the no-result value, for a missing vehicle or no earlier gas of
		// that vehicle in the list.
		if (vehicle == null) return Integer.MIN_VALUE;
		// The scan starts past this gas's date, so with newest-first order the first match for the
		// vehicle is the nearest earlier entry.
		int i = indexOfGasBefore(gasList, this.date);
		for (; i < gasList.size(); i++) {
			Gas gas = gasList.get(i);
			if (vehicle.equals(gas.vehicle)) return DateUtils.daysDiff(date, gas.date);
		}
		return Integer.MIN_VALUE;
	}

	/** Find the last gas before this gas, for the same {@link #vehicle}. */
	public int getMileageSinceLastGas(List<Gas> gasList) {
		if (vehicle == null) return Integer.MIN_VALUE;
		// A reset starts a new series, so no distance is measured across it.
		if (reset) return Integer.MIN_VALUE;
		int i = indexOfGasBefore(gasList, this.date);
		for (; i < gasList.size(); i++) {
			Gas gas = gasList.get(i);
			// Example: odometer 12500 here and 12200 on the previous gas give 300.
			if (vehicle.equals(gas.vehicle)) return odometer - gas.odometer;
		}
		return Integer.MIN_VALUE;
	}

	/** Find the last gas before this gas, for the same {@link #vehicle}. */
	public float getCostSinceLastGas(List<Gas> gasList) {
		if (vehicle == null) return 0;
		if (reset) return 0;
		int i = indexOfGasBefore(gasList, this.date);
		for (; i < gasList.size(); i++) {
			Gas gas = gasList.get(i);
			// Returns this gas's own totalCost; the earlier gas only has to exist. Unlike the day
			// and mileage methods, the no-result value here is 0.
			if (vehicle.equals(gas.vehicle)) return this.totalCost;
		}
		return 0;
	}

	/** Find the last gas before this gas, for the same {@link #vehicle}. */
	public float getVolumeSinceLastGas(List<Gas> gasList) {
		if (vehicle == null) return 0;
		if (reset) return 0;
		int i = indexOfGasBefore(gasList, this.date);
		for (; i < gasList.size(); i++) {
			Gas gas = gasList.get(i);
			if (vehicle.equals(gas.vehicle)) return getActualVolume();
		}
		return 0;
	}

	/**
	 * Find the last filled up. Start of
	 * {@link #getMpg(List, Date, Vehicle, float, boolean, boolean, int, boolean)}.
	 */
	@JsonIgnore
	public float getMpg(List<Gas> gasList) {
		return getMpg(gasList, date, vehicle, getActualVolume(), filledUp, reset, odometer, def);
	}

	/**
	 * Miles per gallon. 0 if no earlier fill-up of the same vehicle and DEF is found, or a reset comes first.
	 * 
	 * @param gasList sorted by date DESC
	 */
	@JsonIgnore
	public static float getMpg(List<Gas> gasList, final Date date, Vehicle vehicle, float volume, boolean filledUp,
			boolean reset, int odometer, boolean def) {
		// Only a full fill-up that is not a reset and has a date, volume and odometer gets a
		// figure; partial purchases return 0 here and are counted inside a later fill-up.
		if (gasList == null) return 0;
		if (date == null) return 0;
		if (volume == 0) return 0;
		if (!filledUp) return 0;
		if (reset) return 0;
		if (odometer == 0) return 0;

		int i = CollectionUtils.binarySearch(gasList, new CollectionUtils.MatchingCondition<Gas>() {
			public int compare(Gas gas) {
				long d = gas.date.getTime() - date.getTime();
				return d > 0 ? 1 : d < 0 ? -1 : 0;
			}
		});
		// Maps the search result to a start index: a hit at 3 starts at 4, a miss returned as -3
		// starts at insertion point 2.
		i = i >= 0 ? i + 1 : -(i + 1);
		for (; i < gasList.size(); i++) {
			Gas gas = gasList.get(i);
			// Entries of other vehicles or the other DEF flag are skipped and add no volume; a
			// null vehicle skips every entry, giving 0.
			if (vehicle == null || !vehicle.equals(gas.vehicle) || gas.def != def) continue;
			if (gas.filledUp && gas.def == def) {
				// The earlier fill-up's own volume is not added. Example: odometer 10300 here with
				// 4 units, a 6-unit partial between, and a fill-up at 10000 pass distance 300 and
				// volume 10 to the unit system. An entry both filled up and reset counts as a
				// fill-up.
				return CommonPreferences.getUnitSystem().getMpg(odometer - gas.odometer, volume);
			} else if (gas.reset) {
				return 0;
			} else {
				// Partial purchases between the two fill-ups add their volume, since that fuel
				// also covered the distance.
				volume += gas.getActualVolume();
			}
		}
		return 0;
	}

	private static int indexOfGasBefore(List<Gas> gasList, final Date date) {
		int i = CollectionUtils.binarySearch(gasList, new CollectionUtils.MatchingCondition<Gas>() {
			public int compare(Gas gas) {
				long d = gas.date.getTime() - date.getTime();
				return d > 0 ? 1 : d < 0 ? -1 : 0;
			}
		});
		return i >= 0 ? i + 1 : -(i + 1);
	}

	@Override
	public void delete() {
		// A never-saved record has no id and nothing is deleted; otherwise the linked Expense is
		// loaded and deleted after this row.
		if (getId() == null) return;
		super.delete();
		if (expenseId != 0) {
			Expense expense = Expense.load(getContext(), Expense.class, expenseId);
			if (expense != null) expense.delete();
		}
	}

	public void copyToExpenseAndSave(Expense expense) {
		expense.reload();
		expense.date = this.date;
		expense.vehicle = this.vehicle;
		expense.type = "Gas";
		expense.cost = totalCost;
		expense.tax = tax;
		expense.odometer = odometer;
		expense.tags = tags;
		expense.notes = notes;
		// The expense is saved first so it has an id to store in expenseId before this Gas is
		// saved.
		expense.save();

		this.expenseId = expense.getId();
		save();
	}

	@JsonIgnore
	public static float calculateVolume(float unitPrice, float totalCost) {
		// A zero unit price returns 0 instead of a float division by zero, which would give
		// infinity or NaN.
		return unitPrice == 0 ? 0 : totalCost / unitPrice;
	}

}
