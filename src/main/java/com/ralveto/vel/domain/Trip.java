/*
 * Stores one vehicle trip as an active-record row and derives mileage, duration, deductions,
 * display text and report cells from it. Mileage comes from meters when that field is nonzero, and
 * from the odometer difference otherwise. Duration comes from durationMins when it is positive,
 * and otherwise from the start and end times merged onto the date. Saving stamps the sync time,
 * writes the row, hands any queued GPS records to a background sync when syncing is allowed, and
 * refreshes widgets. Deleting removes dependent receipts and routes first, and merging moves them
 * to another trip first. Static helpers run aggregate queries over one vehicle's trips or over all
 * trips.
 */
package com.ralveto.vel.domain;

import android.content.Context;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.ActiveRecordUtils;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.form.MakeCopy;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.Sync;
import com.ralveto.appshared.web.SyncJob;
import com.ralveto.type.Point;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.type.Tuple3;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.CountMap;
import com.ralveto.util.DateUtils;
import com.ralveto.util.LocationUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.receipt.ReceiptUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@Table(name = "Trip")
public class Trip extends ActiveRecordBase<Trip> implements Reportable {
	@Column(name = "vehicle")
	@JsonIgnore
	public Vehicle vehicle;

	@Column(name = "startOdometer")
	public int startOdometer;

	@Column(name = "endOdometer")
	public int endOdometer;

	@Column(name = "meters")
	public int meters;// in meters. if zero, use startOdometer & endOdometer.

	@Column(name = "date")
	public Date date;

	@Column(name = "category")
	@JsonIgnore
	public Category category;

	// duration in minutes, if 0 or negative, use start time and end time instead.
	@Column(name = "durationMins")
	public long durationMins;

	@Column(name = "startTime")
	public Date startTime;// only the time of day is used, merged with date

	@Column(name = "endTime")
	public Date endTime;// if endTime < startTime, then this trip covered 2 days.

	@Column(name = "fromLocation")
	@JsonIgnore
	public Location fromLocation; //nullable

	@Column(name = "toLocation")
	@JsonIgnore
	public Location toLocation;

	@Column(name = "tags")
	public String tags;//comma separated tags. nullable.

	@Column(name = "notes")
	public String notes;

	/**
	 * Parking, toll, lumpers and scale are amounts that getDeduction adds depending on
	 * preferences, and that merging sums into the next trip.
	 */
	@Column(name = "parking")
	public float parking;
	@Column(name = "toll")
	public float toll;
	@Column(name = "lumpers")
	public float lumpers;
	@Column(name = "scale")
	public float scale;
	@Column(name = "perDiem")
	public boolean perDiem;
	/**
	 * Encoded path written by pointsToPolyline and read back by polylineToPoints; merging
	 * concatenates both trips' decoded points.
	 */
	@Column(name = "polyline")
	public String polyline;

	public Trip() {
		super();
	}

	public Trip(Context context) {
		super(context);
	}

	/**
	 * Sync needs a date strictly between the app's minimum and maximum valid dates and a vehicle
	 * that already has a server id, since the JSON carries the vehicle only as that id.
	 */
	@Override
	public boolean isGoodToSync() {
		return date != null && vehicle != null && vehicle.serverId != null && date.after(Constants.MIN_VALID_DATE) && date.before(Constants.MAX_VALID_DATE);
	}

	/**
	 * The setters resolve an incoming server id to a local row through findByServerId, so the
	 * referenced row must already be stored locally with that id for the link to be set.
	 */
	@JsonProperty("vehicle")
	public Long getVehicleServerId() {
		return getServerId(vehicle);
	}

	public void setVehicleServerId(Long id) {
		this.vehicle = findByServerId(Vehicle.class, id);
	}

	@JsonProperty("fromLocation")
	public Long getFromLocationServerId() {
		return getServerId(fromLocation);
	}

	public void setFromLocationServerId(Long id) {
		this.fromLocation = findByServerId(Location.class, id);
	}

	@JsonProperty("toLocation")
	public Long getToLocationServerId() {
		return getServerId(toLocation);
	}

	public void setToLocationServerId(Long id) {
		this.toLocation = findByServerId(Location.class, id);
	}

	@JsonProperty("category")
	public Long getCategoryServerId() {
		return getServerId(category);
	}

	public void setCategoryServerId(Long id) {
		this.category = findByServerId(Category.class, id);
	}

	@JsonIgnore
	public List<ExpenseReceipt> getReceipts() {
		return getMany(ExpenseReceipt.class, "trip");
	}

	public boolean hasRoute() {
		return querySingle(getContext(), Route.class, null, "trip = " + getId()) != null;
	}

	@JsonIgnore
	public List<Route> getRoutes() {
		// Ordered by time, so the first element is the earliest point and the last is the final
		// one; crossCheckLocationByRoutes and forceFinish rely on this order.
		return Route.query(getContext(), Route.class, null, "trip = " + getId(), "time");
	}

	/** Mileage from meters rounded to the nearest tenth, or the odometer difference if meters is not set. */
	@JsonIgnore
	public float getMileage() {
		// Example: if the unit system turns meters into 7.6708, round(76.708) / 10 gives 7.7; with
		// meters 0 and odometers 1000 and 1012, the result is 12.
		return meters != 0 ? Math.round(Preferences.getUnitSystem().getMileage(meters) * 10f) / 10f : endOdometer - startOdometer;
	}

	@JsonIgnore
	public void setMileage(float value) {
		// A value below 0.5 rounds meters to 0, so h is 0 and the end odometer collapses onto the
		// start.
		meters = Math.round(value);
		// getMileageRounded reads the meters just assigned, so this line must follow the
		// assignment above; the odometer span then matches the whole-number mileage.
		int h = meters == 0 ? 0 : getMileageRounded();
		endOdometer = startOdometer + h;
	}

	@JsonIgnore
	public int getMileageRounded() {
		// Half-up rounding of getMileage: 7.5 gives 8 and 7.4 gives 7.
		return Math.round(getMileage());
	}

	@JsonIgnore
	public String getMileageStr() {
		return meters != 0 ? NumberUtils.toString(getMileage(), 1) : String.valueOf(endOdometer - startOdometer);
	}

	@JsonIgnore
	public float getMileageDeduction() {
		// Zero unless mileage rates are shown and a category is set. The rate is looked up by trip
		// date and category purpose and applied to decimal or whole mileage, following the same
		// preference used for display. Example: 12.4 at a rate of 0.5 gives 6.2 with decimals, or
		// 12 * 0.5 = 6.0 rounded.
		if (Preferences.showMileageRates(getContext()) && category != null) {
			float mileage = Preferences.showTripMileageDecimal() ? getMileage() : getMileageRounded();
			return mileage * TaxRate.getRate(getContext(), date, category.purpose);
		} else {
			return 0;
		}
	}

	/** Gets mileage deduction plus parking, tolls, scale and lumpers where shown.*/
	@JsonIgnore
	public float getDeduction() {
		if (category == null) {return 0;}
		float deduction = getMileageDeduction();
		/* parking and tolls are only counted toward deduction if there is a mileage deduction */
		if (deduction != 0) {
			if (Preferences.showParkingTolls(getContext())) {
				deduction += parking + toll;
			}
		}
		// Scale and lumper amounts are added even when the mileage deduction is zero, unlike
		// parking and tolls.
		if (Preferences.showTrucks(getContext())) {
			deduction += scale + lumpers;
		}
		return deduction;
	}

	/** Gets duration in minutes, computed from start and end time if not set. */
	@JsonIgnore
	public long getDurationInMins() {
		// An explicit positive duration wins. Otherwise the minutes between the merged start and
		// end are rounded: 23:30 to 00:15 becomes 45 once the end moves to the next day, and a
		// missing end time gives 0.
		if (durationMins > 0) {
			return durationMins;
		}
		Date start = getRealStartTime();
		Date end = getRealEndTime();
		return start == null || end == null ? 0 : Math.round((end.getTime() - start.getTime()) / 60000.0);
	}

	/** Gets start time merged with date, or the date itself if start time is not set. */
	@JsonIgnore
	public Date getRealStartTime() {
		// With no start time the bare date stands in, so getDurationInMins measures from the
		// date's own time of day.
		return startTime == null ? date : DateUtils.merge(date, startTime);
	}

	/** Gets end time merged with date, moved to the next day if before the start; null if end time is not set. */
	@JsonIgnore
	public Date getRealEndTime() {
		Date end = endTime == null ? null : DateUtils.merge(date, endTime);
		// Example: start 22:00 and end 01:30 merge onto the same date, the end comes out earlier,
		// and adding 24 hours turns it into 01:30 the next day.
		if (end != null && end.before(getRealStartTime())) {
			end = new Date(end.getTime() + 24 * 60 * 60 * 1000);
		}
		return end;
	}

	/** Checks if this trip is exactly same as the given one. */
	@JsonIgnore
	public boolean isDuplicateOf(Trip t) {
		// Compares odometers, vehicle, category, parking, toll, and trimmed tags and notes, with
		// blank and null text counted as equal. Date, times, locations, meters and truck amounts
		// are not compared.
		return t != null && startOdometer == t.startOdometer && endOdometer == t.endOdometer && ObjectUtils.equals(vehicle, t.vehicle) && ObjectUtils.equals(category, t.category)
				&& parking == t.parking && toll == t.toll && ObjectUtils.equals(StringUtils.trimToNull(tags), StringUtils.trimToNull(t.tags))
				&& ObjectUtils.equals(StringUtils.trimToNull(notes), StringUtils.trimToNull(t.notes));
	}

	@Override
	public void save() {
		// A duration outside 0 to 1440 minutes is reset to 0, so getDurationInMins falls back to
		// the start and end times.
		if (durationMins < 0 || durationMins > 24 * 60) {
			durationMins = 0;
		}
		// syncTime is set before the row is written, so the stored row carries it.
		syncTime = new Date();
		saveWithoutSync();
		// Records queued by GPS tracking are taken out of that queue here and, when a sync runs,
		// sent in one batch together with this trip.
		List toBeSynced = new GPSTracking(getContext()).getAndClearToBeSynced();
		if (CommonPreferences.canSync()) {
			// The network call runs as a background job, so save returns without waiting for it.
			mApplication.runBackground(new SyncJob() {
				@Override
				public void run() {
					try {
						if (toBeSynced == null) {
							Sync.save(Trip.this);
						} else {
							toBeSynced.add(Trip.this);
							Sync.save(toBeSynced);
						}
					} catch (Exception e) {
					}
				}
			});
		}
		// Widgets are refreshed after each save so they reflect the stored trip.
		WidgetProvider.updateAllWidgets(getContext());
	}

	@Override
	public void delete() {
		// Receipts and routes go first so that none remain linked to the removed trip id.
		for (ExpenseReceipt r : getReceipts()) {
			r.delete();
		}
		for (Route r : getRoutes()) {
			r.delete();
		}
		super.delete();
		WidgetProvider.updateAllWidgets(getContext());
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(DateFormat.format(Constants.SHORT_DATE_FORMAT, date)).append(' ');
		b.append(category == null ? "" : category).append(' ');
		b.append(startTime != null ? Constants.SHORT_TIME_FORMAT.format(startTime) : "").append(" - ");
		b.append(endTime != null ? Constants.SHORT_TIME_FORMAT.format(endTime) : "").append(' ');
		b.append(vehicle == null ? "" : vehicle.model).append(' ');
		// Mileage text follows the same decimal preference as reports, followed by the unit
		// system's length label.
		b.append(Preferences.showTripMileageDecimal() ? getMileageStr() : getMileageRounded()).append(CommonPreferences.getUnitSystem().getLength());
		b.append(" (").append(startOdometer).append(" - ").append(endOdometer).append(") ");
		b.append(fromLocation == null ? "" : fromLocation.toString());
		b.append(" ⇨ ").append(toLocation == null ? "" : toLocation.toString());
		return b.toString();
	}

	/** Returns String suitable for notification */
	public String toNotifText() {
		StringBuilder b = new StringBuilder();
		b.append(Preferences.showTripMileageDecimal() ? getMileageStr() : getMileageRounded()).append(CommonPreferences.getUnitSystem().getLength()).append(". ");
		b.append(fromLocation == null ? "" : fromLocation.toString());
		b.append(" ⇨ ").append(toLocation == null ? "" : toLocation.toString());
		return b.toString();
	}

	/** Returns the header line of the trip report. */
	@Override
	@JsonIgnore
	public ReportLine getReportHeader() {
		Context ctx = getContext();
		// Header columns must keep the same order and the same preference conditions as
		// toReportLine, or the cells land under the wrong headings.
		ReportLine r = new ReportLine().append("Date", "Day", "Start Time", "End Time", "Activity");
		if (Preferences.showOdometers(ctx)) {
			r.append("Beginning Odometer", "Ending Odometer");
		}
		r.append("Mileage (" + CommonPreferences.getUnitSystem().getLength() + ")");
		r.append("From", 150).append("To", 150);
		if (vehicle != null && vehicle.truck && Preferences.showTrucks(ctx)) {
			r.append("Per Diem");
		}
		if (Preferences.showParkingTolls(ctx)) {
			r.append("Parking", "Tolls");
		}
		if (vehicle != null && vehicle.truck && Preferences.showTrucks(ctx)) {
			r.append("Scale", "Lumpers");
		}
		r.append("Tags", 50).append("Notes", 150).append("Odometer Gaps(" + CommonPreferences.getUnitSystem().getLength() + ")");
		if (Preferences.showReceipts(ctx)) {
			r.append("Receipts");
		}
		if (Preferences.getWebPassword() != null) {
			r.append("Route");
		}
		return r;
	}

	/** Returns the report line of this trip. */
	@SuppressWarnings("unchecked")
	@Override
	public ReportLine toReportLine(Object requestContext) {
		Context ctx = getContext();
		ReportLine r = new ReportLine().append(date).append(DateFormat.format("EEE", date));
		// With neither time set, the start cell shows the date's time of day and the end cell
		// stays blank, keeping the column count unchanged.
		if (startTime == null && endTime == null) {
			// date only
			r.append(DateUtils.format(Constants.SHORT_TIME_FORMAT, date)).append("");
		} else {// date + time
			r.append(DateUtils.format(Constants.SHORT_TIME_FORMAT, startTime)).append(DateUtils.format(Constants.SHORT_TIME_FORMAT, endTime));
		}
		r.append(category);
		if (Preferences.showOdometers(ctx)) {
			// pad the odometer number
			r.append(startOdometer, 6).append(endOdometer, 6);
		}

		r.append(Preferences.showTripMileageDecimal() ? getMileageStr() : getMileageRounded()).append(fromLocation == null ? null : fromLocation.getNameOrAddressOrCoordinates())
				.append(toLocation == null ? null : toLocation.getNameOrAddressOrCoordinates());
		if (vehicle != null && vehicle.truck && Preferences.showTrucks(ctx)) {
			r.append(perDiem);
		}
		if (Preferences.showParkingTolls(ctx)) {
			// Zero amounts are passed as null instead of 0.
			r.append(parking == 0 ? null : parking, 2).append(toll == 0 ? null : toll, 2);
		}
		if (vehicle != null && vehicle.truck && Preferences.showTrucks(ctx)) {
			r.append(scale == 0 ? null : scale, 2).append(lumpers == 0 ? null : lumpers, 2);
		}
		r.append(tags).append(notes);

		// requestContext must be a Tuple3 holding the full trip list, this trip's index in it, and
		// the flag passed to receipts that also guards the map link. The gap is the next trip's
		// start minus this trip's end: end 1200 and next start 1215 give 15. The last trip gets
		// null.
		Tuple3<List<Trip>, Integer, Boolean> ctxFull = (Tuple3<List<Trip>, Integer, Boolean>) requestContext;
		List<Trip> trips = ctxFull.getItem1();
		int idx = ctxFull.getItem2() + 1;
		boolean first = ctxFull.getItem3();
		Trip nextTrip = idx < trips.size() ? trips.get(idx) : null;
		r.append(nextTrip == null ? null : (nextTrip.startOdometer - endOdometer));

		if (Preferences.showReceipts(ctx)) {
			ReceiptUtils.appendReportLine(r, getReceipts(), first);
		}
		if (Preferences.getWebPassword() != null) {
			// map link only for synced trips with at least one located end
			boolean canLink = first && serverId != null && (fromLocation != null && fromLocation.hasCoordinates() || toLocation != null && toLocation.hasCoordinates());
			if (canLink) {
				// The server id goes through NumberUtils.scramble before it is placed in the link.
				r.append("<a target='_blank' href='http://maplinks.example/k/" + NumberUtils.scramble(serverId) + "'>map</a>", null, false);
			} else {
				// An empty cell keeps the row aligned with the header's Route column.
				r.append("");
			}
		}
		return r;
	}

	/**
	 * Takes the day of the vehicle's latest trip dated before now, then returns the highest-Id
	 * trip on that calendar day. Example: trips that day with ids 5 and 9 return 9. If nothing
	 * matches, it falls back to the vehicle's highest-Id trip of any date. A null vehicle gives
	 * null.
	 */
	public static Trip lastTrip(Context ctx, Vehicle vehicle) {
		if (vehicle == null) {return null;}
		String[] cols = { "MAX(date) AS date" };
		// Only the MAX(date) column is loaded, into a Trip used just to carry that date.
		Trip t = querySingle(ctx, Trip.class, cols, "vehicle = " + vehicle.getId() + " AND date < " + System.currentTimeMillis());
		Trip r = null;
		if (t != null && t.date != null) {
			Date today = DateUtils.truncate(t.date, Calendar.DATE);
			Date tmr = DateUtils.add(today, Calendar.DATE, 1);
			r = querySingle(ctx, Trip.class, null, "vehicle = " + vehicle.getId() + " AND date >= " + today.getTime() + " AND date < " + tmr.getTime(), "Id DESC");
		}
		if (r == null) {
			r = querySingle(ctx, Trip.class, null, "vehicle = " + vehicle.getId(), "Id DESC");
		}
		return r;
	}

	public static Trip lastTrip(Context context) {
		// Highest Id among trips of any vehicle dated before now.
		return querySingle(context, Trip.class, null, "date < " + System.currentTimeMillis(), "Id DESC");
	}

	@JsonIgnore
	public boolean isFinished() {
		// A trip counts as finished once it has positive meters or its end odometer is above its
		// start.
		return meters > 0 || endOdometer > startOdometer;
	}

	public static int firstYear(Context ctx) {
		// Year of the earliest trip date, or the current year when no trip has a date.
		Trip t = querySingle(ctx, Trip.class, new String[] { "MIN(date) AS date" });
		return DateUtils.getYear(t == null || t.date == null ? new Date() : t.date);
	}

	public static Trip findTripByLocation(Context ctx, Location location) {
		// Returns some trip that starts or ends at the location, or null if none does.
		return querySingle(ctx, Trip.class, null, "fromLocation = " + location.getId() + " OR toLocation = " + location.getId());
	}

	public static Category findExclusiveCategoryOfToLocation(Context ctx, Location l) {
		if (l == null) {return null;}
		// A category named on the location wins. With auto start enabled, a missing one is
		// returned as null without consulting past trips.
		Category category = Category.findByName(ctx, l.categoryName);
		if (category != null || Preferences.isAutoStartEnabled(ctx)) {
			return category;
		}
		// use the category only if all trips to this location share it
		List<Trip> trips = query(ctx, Trip.class, new String[] { "DISTINCT(category) AS category" }, "toLocation = " + l.getId());
		// Example: if every trip to the location is in category A, one distinct row comes back and
		// A is returned; two categories or no trips give null.
		return trips.size() == 1 ? trips.get(0).category : null;
	}

	/** Gets the highest recorded end odometer of the given vehicle.*/
	public static int maxOdometer(Context ctx, Vehicle v) {
		// Returns 0 for a null vehicle or when the query finds nothing; the aggregate is read
		// through the endOdometer field of the returned row.
		if (v == null) {return 0;}
		String[] cols = { "MAX(endOdometer) endOdometer" };
		Trip t = querySingle(ctx, Trip.class, cols, "vehicle = " + v.getId(), null);
		return t == null ? 0 : t.endOdometer;
	}

	public static int mileageToday(Context ctx) {
		// The range runs from midnight today to midnight tomorrow in the default time zone, and
		// the sum uses odometer differences rather than meters.
		Calendar c = Calendar.getInstance();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		long start = c.getTimeInMillis();
		c.add(Calendar.DATE, 1);
		long end = c.getTimeInMillis();
		Trip t = querySingle(ctx, Trip.class, new String[] { "SUM(endOdometer - startOdometer) endOdometer" }, "date >= " + start + " AND date < " + end);
		return t == null ? 0 : t.endOdometer;
	}

	@JsonIgnore
	public List<String> getTagList() {
		// Splits on commas, trims each part and drops blank ones, so "a, ,b" gives [a, b]; null
		// tags give an empty list.
		List<String> r = new ArrayList<String>();
		String[] set = StringUtils.split(tags, ',');
		if (set == null) {return r;}
		for (String tag : set) {
			tag = tag.trim();
			if (tag.length() != 0) {r.add(tag);}
		}
		return r;
	}

	/** Gets a list of tags used in trips of this database, frequent used first. If given location is not null, put its recently used tags in front of the list.*/
	public static List<String> listTags(Context ctx, Location recentlyUsedFor) {
		// Tags are counted case-insensitively, and the spelling kept is the one from the last trip
		// read. Example: "Work" twice and "work" once count 3 under the key work.
		Map<String, String> lowercase2original = new HashMap<String, String>();
		CountMap<String> counter = new CountMap<String>();
		for (Trip t : query(ctx, Trip.class, new String[] { "tags" }, "tags <> ''")) {
			for (String tag : t.getTagList()) {
				String nLower = tag.toLowerCase();
				lowercase2original.put(nLower, tag);
				counter.add(nLower, 1);
			}
		}
		List<Map.Entry<String, Number>> set = counter.sortByCount();
		List<String> r = new ArrayList<String>(set.size());
		for (Map.Entry<String, Number> t : set) {
			r.add(lowercase2original.get(t.getKey()));
		}
		// Each tag on a trip to the given location is removed and reinserted at the front, so tags
		// from trips read later end up ahead of those read earlier.
		if (recentlyUsedFor != null) {
			for (Trip t : query(ctx, Trip.class, new String[] { "tags" }, "tags <> '' AND toLocation = " + recentlyUsedFor.getId())) {
				for (String n : t.getTagList()) {
					r.remove(n);
					r.add(0, n);
				}
			}
		}
		return r;
	}

	/** Gets a case-insensitive list of tags sorted alphabetically. */
	public static List<String> listTagsAlphabetic(Context ctx) {
		// Keys are lowercase, so the TreeMap yields values in the alphabetical order of their
		// lowercase form, with the last spelling seen winning.
		Map<String, String> lowercase2original = new TreeMap<String, String>();
		for (Trip t : query(ctx, Trip.class, new String[] { "tags" }, "tags <> ''")) {
			for (String tag : StringUtils.split(t.tags, ',')) {
				tag = tag.trim();
				if (tag.length() != 0) {
					lowercase2original.put(tag.toLowerCase(), tag);
				}
			}
		}
		return new ArrayList<String>(lowercase2original.values());
	}

	public void pointsToPolyline(List<Point> ps) {
		polyline = Point.encodePolyline(ps);
	}

	public List<Point> polylineToPoints() {
		return Point.decodePolyline(polyline);
	}

	/** Merges this trip into the next trip of the same vehicle and deletes this trip.
	 * @return true if merged. */
	public boolean mergeToNextTrip(boolean addLocationToNotes) {
		// A missing vehicle aborts with a toast before anything is changed.
		if (vehicle == null) {
			ViewUtils.toastOnMainThread(getContext(), "Merge failed. Vehicle is not set.", Toast.LENGTH_LONG);
			return false;
		}
		Context ctx = getContext();
		// The next trip is the same vehicle's trip with the lowest start odometer at or above this
		// trip's end, excluding this row by its bound Id.
		Trip n = querySingle(ctx, Trip.class, null, "vehicle = " + vehicle.getId() + " AND startOdometer >= " + endOdometer + " AND Id != ?", new String[] {String.valueOf(getId())}, "startOdometer");
		if (n == null) {return false;}
		// The merged trip takes this trip's date and start time and the sum of both durations.
		n.date = date;
		n.startTime = startTime;
		n.durationMins += durationMins;
		// compute start odometer
		if (n.meters == 0 && meters == 0) {
			n.startOdometer = Math.round(n.endOdometer - n.getMileage() - getMileage());
		} else {
			// Otherwise both distances are converted to meters and summed. The start is then
			// placed below the end by the combined mileage, which getMileage reads from the meters
			// just set.
			int tt = meters == 0 ? Preferences.getUnitSystem().getMeters(getMileage()) : meters;
			n.meters = tt + (n.meters == 0 ? Preferences.getUnitSystem().getMeters(n.getMileage()) : n.meters);
			n.startOdometer = Math.round(n.endOdometer - n.getMileage());
		}

		// compute start location, taken from this trip.
		Location removed = null;
		Location added = null;
		// A start location here becomes the merged start, and this trip's destination plus the
		// next trip's old start are kept as stops for the notes. If only a destination is set, it
		// becomes the start.
		if (fromLocation != null) {
			added = toLocation;
			removed = n.fromLocation;
			n.fromLocation = fromLocation;
		} else if (toLocation != null) {
			removed = n.fromLocation;
			n.fromLocation = toLocation;
		}
		// This trip's text goes first because it happened first.
		if (StringUtils.isNotEmpty(tags)) {
			n.tags = StringUtils.isNotEmpty(n.tags) ? tags + ", " + n.tags : tags;
		}
		if (StringUtils.isNotEmpty(notes)) {
			n.notes = StringUtils.isNotEmpty(n.notes) ? notes + ". " + n.notes : notes;
		}

		// This trip's points come before the next trip's points.
		List<Point> ps = CollectionUtils.addAll(polylineToPoints(), n.polylineToPoints());
		n.pointsToPolyline(ps);
		if (addLocationToNotes) {
			n.addLocationToNotes(added);
			// The old start is noted only when it differs from the stop already added, so the same
			// stop is not written twice.
			if (removed != null && !removed.equals(added)) {
				n.addLocationToNotes(removed);
			}
		}
		n.parking += parking;
		n.toll += toll;
		n.scale += scale;
		n.lumpers += lumpers;
		// Per diem is kept if either trip had it.
		n.perDiem |= perDiem;

		// re-associate receipts.
		List<ExpenseReceipt> rs = getReceipts();
		if (CollectionUtils.isNotEmpty(rs)) {
			// shift receipt's idx in next trip.
			for (ExpenseReceipt r : n.getReceipts()) {
				// The next trip's receipt indexes shift by this trip's receipt count, leaving room
				// for the moved receipts: with 2 here, indexes 0 and 1 become 2 and 3.
				r.idx += rs.size();
				r.save();
			}
			for (ExpenseReceipt r : rs) {
				r.trip = n;
				r.save();
			}
		}
		for (Route route : getRoutes()) {
			route.trip = n;
			route.save();
		}
		// n is saved, which also triggers its sync, before this row is removed.
		n.save();

		// super.delete is used rather than delete, so the receipts and routes just moved to n are
		// not deleted with this row.
		super.delete();
		WidgetProvider.updateAllWidgets(getContext());
		return true;
	}

	private void addLocationToNotes(Location l) {
		if (l == null) {return;}
		// Appends " [STOP] name." after the trimmed notes; null notes start from empty text.
		notes = StringUtils.trimToEmpty(notes) + " [STOP] " + l.getNameOrAddressOrCoordinates() + ".";
	}

	public int makeCopies(MakeCopy beMade) {
		return makeCopies(beMade, null);
	}

	/** Save the cloned result to database.*/
	public int makeCopies(MakeCopy beMade, List<Trip> result) {
		int r = 0;
		// Copy i is dated interval.next(date, i + 1). Weekend dates are skipped without a
		// replacement, so fewer than nCopies may be saved, and the return value counts only the
		// saved copies.
		for (int i = 0; i < beMade.nCopies; i++) {
			Date copied = beMade.interval.next(date, i + 1);
			if (beMade.skipWeekends && DateUtils.isWeekend(copied)) {continue;}
			Trip t = ActiveRecordUtils.clone(this);
			t.date = copied;
			// The original times are re-merged onto each copy's date.
			t.startTime = DateUtils.merge(t.date, startTime);
			t.endTime = DateUtils.merge(t.date, endTime);
			// Each copy starts at the vehicle's highest end odometer, which includes copies
			// already saved in this loop, so the copies chain: a span of 15 from a maximum of 1000
			// gives 1000 to 1015, then 1015 to 1030.
			t.startOdometer = maxOdometer(getContext(), vehicle);
			t.endOdometer = t.startOdometer + getMileageRounded();
			t.save();
			r++;
			if (result != null) {
				result.add(t);
			}
		}
		return r;
	}

	/** Computes corrected duration based on startTime and endTime. */
	public static long correctDurationMins(long durationMins, Date startTime, Date endTime) {
		// Example: 09:00 to 09:45 gives 45; an end before the start gives a negative value, so the
		// passed duration is kept.
		long corrected = startTime == null || endTime == null ? durationMins : Math.round((endTime.getTime() - startTime.getTime()) / 60000.0);
		// a negative result falls back to the given duration
		return corrected < 0 ? durationMins : corrected;
	}

	/** Crosscheck trip's start and end locations with route start and end.
	 * @return true if fromLocation or toLocation has changed. */
	public boolean crossCheckLocationByRoutes() {
		// Does not save; callers persist the trip when true is returned.
		List<Route> rs = getRoutes();
		if (rs.size() == 0) {return false;}
		boolean save = false;
		// A replaced start location also takes the first route point's time as the start time, and
		// the end is handled the same way with the last point.
		Location l = checkLocation(fromLocation, rs.get(0));
		if (l != null) {
			fromLocation = l;
			startTime = rs.get(0).time;
			save = true;
		}
		Location l2 = checkLocation(toLocation, rs.get(rs.size() - 1));
		if (l2 != null) {
			toLocation = l2;
			endTime = rs.get(rs.size() - 1).time;
			save = true;
		}
		return save;
	}

	/** Check if the given route is close to the location.
	 * @return null if the location is kept, otherwise the replacement location */
	private Location checkLocation(Location l, Route r) {
		// With no location yet, one is built from the route point.
		if (l == null) {return r.createLocation();}

		// The location is kept when it has no coordinates or lies within a simple distance of 1600
		// of the route point.
		if (!l.hasCoordinates() || LocationUtils.getSimpleDistance(l.latitude, l.longitude, r.lat, r.lng) < 1600f) { return null; }

		// Otherwise the saved location closest to the old location's own coordinates is chosen,
		// excluding that location; if there is none, a location is built from the route point.
		l = LocationService.findClosestLocation(Location.query(getContext(), Location.class, null, "Id != " + l.getId()), l.latitude, l.longitude, l.accuracy);
		return l == null ? r.createLocation() : l;
	}

	/** Finishes a trip without odometer readings by computing its mileage from routes, deleting trips that are too short or implausible.
	 * @return true if trip was deleted.
	 */
	public boolean forceFinish() {
		// Under 2 rounded units, with a missing start or end location or the same one at both
		// ends, the trip is deleted.
		if (getMileageRounded() < 2 && (fromLocation == null || toLocation == null || fromLocation.equals(toLocation))) {
			LogUtils.log(getContext(), "trip delete during forceFinish " + this);
			delete();
			return true;
		}
		// A trip with odometer readings already has its mileage, so it is only saved.
		if (endOdometer != startOdometer) {
			this.save();
			return false;
		}
		List<Route> rs = getRoutes();
		for (Route route : rs) {
			// faster than 150 mph is not a real drive
			if (route.spd != null && Preferences.getUnitSystem().getMetersPerSecond(route.spd.intValue()) > 67.056f) {
				delete();
				return true;
			}
		}
		// Points for the saved start and end locations, taken at the trip's start and end times,
		// bracket the recorded routes so the distance covers the whole trip.
		if (fromLocation != null) {
			Route r = fromLocation.toRoute(getRealStartTime());
			if (r != null) {
				rs.add(0, r);
			}
		}
		if (toLocation != null) {
			Route r = toLocation.toRoute(getRealEndTime());
			if (r != null) {
				rs.add(r);
			}
		}
		// With fewer than two points no distance can be measured, so the trip is deleted.
		if (rs.size() < 2) {
			LogUtils.log(getContext(), "trip delete during forceFinish " + this);
			delete();
			return true;
		}
		float distance = 0;
		Route prev = null;
		// The distance is the sum of the gaps between consecutive points, in order.
		for (Route route : rs) {
			if (prev != null) {
				distance += prev.distanceFrom(route);
			}
			prev = route;
		}
		// A total under 200 is deleted as too short.
		if (distance < 200) {
			LogUtils.log(getContext(), "trip delete during forceFinish:3, distance=" + distance + ", " + this);
			delete();
			return true;
		}

		// compute meters
		setMileage(distance);
		// check locations
		crossCheckLocationByRoutes();
		// Persists both the new mileage and any location changes made by
		// crossCheckLocationByRoutes.
		save();
		return false;
	}
}
