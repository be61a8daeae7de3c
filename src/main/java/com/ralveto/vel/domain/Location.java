/*
 * Stores one saved place (name, address, coordinates, accuracy, toll and category) as a database
 * record, and turns it into display text, report rows, map URIs and contact entries. Addresses are
 * turned into coordinates and back through LocationUtilsAndroid, and the reverse lookup runs on a
 * background thread. Static queries build the lists of places for pickers, ordered by trip count,
 * by most recent trip or by compareTo. save normalises coordinates and the address before every
 * write. mergeAndDelete moves trips and expenses that point at this record onto another one before
 * deleting it.
 */
package com.ralveto.vel.domain;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Contacts;

import com.ralveto.Country;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.MutableInt;
import com.ralveto.type.NameAndAddress;
import com.ralveto.type.Point;
import com.ralveto.type.ReportLine;
import com.ralveto.type.Reportable;
import com.ralveto.type.Tuple2;
import com.ralveto.util.AddressComponent;
import com.ralveto.util.CountMap;
import com.ralveto.util.DateUtils;
import com.ralveto.util.LocationUtils;
import com.ralveto.util.LocationUtilsAndroid;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.setting.SortLocationBy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.annotate.JsonIgnore;

@Table(name = "Location")
public class Location extends ActiveRecordBase<Location> implements Reportable, Comparable<Location>, Cloneable {

	/**
	 * Street-name sorting in compareTo applies only when the guessed country is in this list;
	 * anywhere else the address is compared as plain text.
	 */
	private static final List<Country> ENGLISH_COUNTRIES = Arrays.asList(Country.USA, Country.Canada, Country.UK, Country.Africa, Country.Australia, Country.Zealand, Country.Singapore);

	public Location() {
		super();
	}

	public Location(Context context) {
		super(context);
	}

	@Column(name = "name")
	public String name;

	@Column(name = "address")
	public String address;

	@Column(name = "latitude")
	public double latitude;

	@Column(name = "longitude")
	public double longitude;

	/** In metres */
	@Column(name = "accuracy")
	public float accuracy;

	/** In currency */
	@Column(name = "toll")
	public Float toll;

	@Column(name = "categoryName")
	public String categoryName;

	@Override
	public String toString() {
		// Falls back from the name to the first line of the address (cut at the first \n, then at
		// \r), then to the coordinates, which may be empty. For example, "12 High St\nTown" gives
		// "12 High St". A positive toll is appended.
		String out = StringUtils.isNotEmpty(name) ? name : StringUtils.isNotEmpty(address) ? StringUtils.substringBefore(StringUtils.substringBefore(address, "\n"), "\r") : getCoordinates();
		return NumberUtils.isPositive(toll) ? (out + " (Tolls " + CommonPreferences.currencyString(toll) + ")") : out;
	}

	@JsonIgnore
	public boolean hasCoordinates() {
		return LocationUtils.isValid(latitude, longitude);
	}

	@JsonIgnore
	public String getCoordinates() {
		// Gives an empty string rather than null when the coordinates are invalid, so callers test
		// for emptiness.
		return hasCoordinates() ? LocationUtils.format(latitude) + "," + LocationUtils.format(longitude) : "";
	}

	@JsonIgnore
	public String getSubtitle() {
		// Never repeats what toString shows. With no address: null if there is no name either,
		// otherwise the coordinates. With an address but no name: the lines after the first,
		// trimmed to null. With both: the full address.
		return StringUtils.isEmpty(address) ? (StringUtils.isEmpty(name) ? null : getCoordinates()) : StringUtils.isEmpty(name) ? StringUtils.trimToNull(StringUtils.substringAfter(address, "\n")) : address;
	}

	@JsonIgnore
	public String getNameOrAddressOrCoordinates() {
		// Joins a multi-line address into one line with ", ".
		return StringUtils.isNotEmpty(name) ? name : StringUtils.isNotEmpty(address) ? address.replace("\n", ", ") : getCoordinates();
	}

	@JsonIgnore
	public String getAddressOrCoordinates() {
		// URL-encodes the address so it can go into a URL; coordinates are returned raw.
		return StringUtils.isNotEmpty(address) ? LocationUtils.encodeAddressURL(address) : getCoordinates();
	}

	/**
	 * Parsed from the address on first use and kept for every later comparison.
	 */
	private AddressComponent addressComponent;
	private AddressComponent getAddressComponent() {
		if (addressComponent == null) {
			addressComponent = AddressComponent.parse(address);
		}
		return addressComponent;
	}

	/**
	 * Orders by name, then address, then latitude, then longitude, with empty names and addresses
	 * and zero coordinates placed last. Both preferences are read again on every comparison.
	 */
	@Override
	public int compareTo(Location that) {
		Context context = getContext();
		if (that == null) {
			return 1; //Make it always later than nulls.
		}
		int name = StringUtils.compareIgnoreCaseEmptyAtTheEnd(this.name, that.name);
		if (name != 0) {
			return name;
		}
		// Compares parsed address components only when the preference is StreetName and the
		// country is English-speaking; otherwise it compares the address text, ignoring case.
		int address = Preferences.getSortLocationBy(getContext()) == SortLocationBy.StreetName && ENGLISH_COUNTRIES.contains(Preferences.guessCountry(context))
				? ObjectUtils.compareTo(getAddressComponent(), that.getAddressComponent())
				: StringUtils.compareIgnoreCaseEmptyAtTheEnd(this.address, that.address);
		if (address != 0) {
			return address;
		}
		// Coordinates reset to zero by save sort after real ones.
		int lat = NumberUtils.compareZeroAtTheEnd(this.latitude, that.latitude);
		if (lat != 0) {
			return lat;
		}
		int lng = NumberUtils.compareZeroAtTheEnd(this.longitude, that.longitude);
		if (lng != 0) {
			return lng;
		}
		return 0;
	}


	@Override
	@JsonIgnore
	public ReportLine getReportHeader() {
		// The column order here has to match the order of the cells appended in toReportLine.
		return new ReportLine().append("Name", 150).append("Address", 300)
				.append("Latitude", "Longitude", "Range(" + CommonPreferences.getUnitSystem().feetOrMetres() + ")",
						"Default Activity", "Stay Time", "Tollbooth");
	}

	@Override
	public ReportLine toReportLine(Object tag) {
		// The tag, when present, is a CountMap of stay times in milliseconds, which are turned
		// into rounded minutes. For example, 5,430,000 ms / 60000 = 90.5, which rounds to 91. A
		// null or zero toll leaves its cell blank.
		Number stayTime = tag == null ? null : (Number) ((CountMap<Location>) tag).get(this);
		return new ReportLine().append(toString())
				.append(this.address == null ? "" : this.address.replace("\n", ", "))
				.append(LocationUtils.format(this.latitude))
				.append(LocationUtils.format(this.longitude))
				.append(CommonPreferences.getUnitSystem().displayFeetOrMetres(this.accuracy), null, false)
				.append(this.categoryName)
				.append(stayTime == null ? null : DateUtils.toString(Math.round(stayTime.doubleValue() / 60000.0)))
				.append((this.toll == null || this.toll == 0) ? null : this.toll, 2);
	}


	/**
	 * A null argument does nothing. The record identity and the parsed address cache are not
	 * copied.
	 */
	public void copyFrom(Location that) {
		if (that != null) {
			this.name = that.name;
			this.address = that.address;
			this.latitude = that.latitude;
			this.longitude = that.longitude;
			this.accuracy = that.accuracy;
			this.toll = that.toll;
			this.categoryName = that.categoryName;
		}
	}

	/**
	 * Does nothing for an empty address, saves only when a point is found, and lets lookup
	 * IOExceptions reach the caller.
	 */
	public void addressToCoordinates() throws IOException {
		if (StringUtils.isEmpty(address)) {
			return;
		}

		Point point = LocationUtilsAndroid.findCoordinates(getContext(), address);
		if (point != null) {
			latitude = point.x;
			longitude = point.y;

			save();
		}
	}

	public void fromGPSLocation(final GPSLocation location, final LocationService.BetterLocationListener betterLocationListener) {
		// The distance is measured before the coordinates are overwritten, so it is the move away
		// from the stored position.
		float distanceMetres = LocationUtils.getSimpleDistance(latitude, longitude, location.getLatitude(), location.getLongitude());
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		accuracy = location.getAccuracy();
		//No need to find address if it's still close and address is already set.
		if (distanceMetres < 30 && StringUtils.isNotEmpty(address)) {
			return;
		}

		final Context context = getContext();
		if (AndroidUtils.isInternetOn(context)) {
			// The reverse lookup runs off the main thread and fills in the name only when it is
			// empty. Saving happens only when an address is found. The listener runs on the main
			// thread after every attempt, success or failure. Without internet it is called right
			// away.
			ViewUtils.runBackground(context, new Runnable() {
				@Override
				public void run() {
					try {
						NameAndAddress nameAndAddress = LocationUtilsAndroid.findAddress(context, latitude, longitude);
						if (nameAndAddress != null && StringUtils.isNotEmpty(nameAndAddress.getAddress())) {
							address = nameAndAddress.getAddress();
							if (StringUtils.isNotEmpty(nameAndAddress.getName()) && StringUtils.isEmpty(name)) {
								name = nameAndAddress.getName();
							}
							save();
							LogUtils.log(context, getCoordinates() + " found address=" + address);
						}
					} catch (Exception e) {
						LogUtils.log(context, "failed to find address. " + ObjectUtils.getStackTrace(e));
					}

					if (betterLocationListener != null) {
						ViewUtils.runOnMainThread(context, new Runnable() {
							@Override
							public void run() {
								betterLocationListener.onBetterLocationFound(Location.this);
							}
						});
					}
				}
			});
		} else if (betterLocationListener != null) {
			betterLocationListener.onBetterLocationFound(this);
		}
	}

	/**
	 * Loads every location to find the closest match. A new record starts at 0,0, so
	 * fromGPSLocation always starts a lookup that may save the record again later.
	 */
	public static Location findOrCreateFrom(Context context, GPSLocation location) {
		if (location == null) return null;
		List<Location> locations = query(context, Location.class);
		Location result = LocationService.findClosestLocation(locations, location);
		if (result == null) {
			result = new Location(context);
			result.fromGPSLocation(location, null);
			result.save();
		}
		return result;
	}


	/**
	 * Uses the same simple distance as the 30-unit check in fromGPSLocation.
	 */
	public float distanceTo(GPSLocation location) {
		return LocationUtils.getSimpleDistance(this.latitude, this.longitude, location.getLatitude(), location.getLongitude());
	}

	@Override
	public Object clone() {
		// The copy shares this context but not the record identity.
		Location c = new Location(getContext());
		c.copyFrom(this);
		return c;
	}




	@JsonIgnore
	public static List<Location> getTollbooths(Context context) {
		return query(context, Location.class, null, "toll IS NOT NULL AND toll > 0");
	}

	@JsonIgnore
	public static List<Location> getNamedLocations(Context context) {
		// In SQL a NULL name also fails <> '', so unnamed rows of either kind are left out.
		return query(context, Location.class, null, "name <> ''");
	}

	@JsonIgnore
	public static List<Location> getLocationsOrderByCount(Context context) {
		//Pre-populate to get the locations that hasn't been in the trips.
		Map<Location, MutableInt> counts = new HashMap<Location, MutableInt>();
		for (Location location : query(context, Location.class)) {
			counts.put(location, new MutableInt());
		}
		// Each grouped row carries one location, with its trip count stored in the startOdometer
		// field through the alias.
		List<Trip> fromTrips = query(context, Trip.class, new String[] {"fromLocation", "COUNT(*) AS startOdometer"}, null, "fromLocation", null, null, null);
		List<Trip> toTrips = query(context, Trip.class, new String[] {"toLocation", "COUNT(*) AS startOdometer"}, null, "toLocation", null, null, null);
		for (Trip trip : fromTrips) {
			if (trip.fromLocation != null) {
				MutableInt count = counts.get(trip.fromLocation);
				if (count == null) {
					count = new MutableInt();
					counts.put(trip.fromLocation, count);
				}
				// Start and end counts add up. For example, 3 trips from a place plus 2 trips to
				// it give 5.
				count.add(trip.startOdometer);
			}
		}
		for (Trip trip : toTrips) {
			if (trip.toLocation != null) {
				MutableInt count = counts.get(trip.toLocation);
				if (count == null) {
					count = new MutableInt();
					counts.put(trip.toLocation, count);
				}
				count.add(trip.startOdometer);
			}
		}
		List<LocationCount> locationCount = new ArrayList<LocationCount>();
		for (Map.Entry<Location, MutableInt> entry : counts.entrySet()) {
			locationCount.add(new LocationCount(entry.getKey(), entry.getValue()));
		}
		Collections.sort(locationCount);
		List<Location> result = new ArrayList<Location>(locationCount.size());
		for (LocationCount location : locationCount) {
			result.add(location.getItem1());
		}
		return result;
	}
	private static class LocationCount extends Tuple2<Location, Number> implements Comparable<LocationCount> {
		public LocationCount(Location item1, Number item2) {
			super(item1, item2);
		}

		@Override
		public int compareTo(LocationCount that) {
			// Sorts by descending count. Equal counts keep the HashMap iteration order, which is
			// unspecified, because the sort is stable.
			return that.getItem2().intValue() - this.getItem2().intValue();
		}
	}

	@JsonIgnore
	public static List<Location> getLocationsOrderByRecent(Context context) {
		Set<Location> locations = new LinkedHashSet<Location>();
		// Goes through the newest trips first. Because the LinkedHashSet keeps the first
		// insertion, each place sits at its most recent use, destination before origin. Places
		// used in no trip are left out.
		for (Trip trip : Trip.query(context, Trip.class, null, null, "date desc")) {
			if (trip.toLocation != null) {
				locations.add(trip.toLocation);
			}
			if (trip.fromLocation != null) {
				locations.add(trip.fromLocation);
			}
		}
		return new ArrayList<Location>(locations);
	}

	@JsonIgnore
	public static List<Location> getLocationsOrderByAlphabet(Context context) {
		List<Location> locations;
		// When the preference is Recent, returns the recency order in spite of the method's name.
		if (Preferences.getSortLocationBy(context) == SortLocationBy.Recent) {
			locations = Location.getLocationsOrderByRecent(context);
		} else {
			locations = Location.query(context, Location.class);
			Collections.sort(locations);
		}
		return locations;
	}

	public void exportToContacts(Activity activity) {
		// Opens the system screen for adding a contact, filled in with the name and address and
		// the coordinates as notes.
		activity.startActivity(new Intent(
				Intent.ACTION_INSERT, Contacts.CONTENT_URI)
					.putExtra(ContactsContract.Intents.Insert.NAME, name)
					.putExtra(ContactsContract.Intents.Insert.POSTAL, address)
					.putExtra(ContactsContract.Intents.Insert.NOTES, getCoordinates()));
	}

	/**
	 * returns map of [label, address] when success, otherwise null.
	 */
	public Map<String, String> importFromContacts(Activity activity, Intent data) {

		// Reads the contact chosen in the picker. The display name can be replaced by the
		// organisation's company. Returns an empty map when there are no addresses. The address
		// field itself is left for the caller to set.
		Cursor cursor = activity.managedQuery(data.getData(), null, null, null, null);

		if (!cursor.moveToFirst()) {
			return null;
		}

		String str = AndroidUtils.getString(cursor, Contacts.DISPLAY_NAME);
		if (StringUtils.isNotEmpty(str)) {
			this.name = str;
		}

		String id = AndroidUtils.getString(cursor, Contacts._ID);
		if (StringUtils.isEmpty(id)) {
			return null;
		}

		Cursor organizations = activity.getContentResolver().query(
				ContactsContract.Data.CONTENT_URI,
				null,
				ContactsContract.Data.CONTACT_ID + "=" + id + " AND " + CommonDataKinds.Organization.MIMETYPE + "='" + CommonDataKinds.Organization.CONTENT_ITEM_TYPE + "'",
				null, null);

		if (organizations.moveToFirst()) {
			String myformat = AndroidUtils.getString(organizations, CommonDataKinds.Organization.COMPANY);
			if (StringUtils.isNotEmpty(myformat)) {
				this.name = myformat;
			}
		}

		Map<String, String> result = new HashMap<String, String>();
		Cursor addresses = activity.getContentResolver().query(
				CommonDataKinds.StructuredPostal.CONTENT_URI,
				null,
				CommonDataKinds.StructuredPostal.CONTACT_ID +" = "+ id,
				null, null);
		boolean addressesMoveToFirst = addresses.moveToFirst();

		while(addressesMoveToFirst) {
			// Two addresses with the same type label keep only the last one.
			String myformat = CommonDataKinds.StructuredPostal.getTypeLabel(activity.getResources(), AndroidUtils.getInt(addresses, CommonDataKinds.StructuredPostal.TYPE), null).toString();
			String addr = AndroidUtils.getString(addresses, CommonDataKinds.StructuredPostal.DATA);
			if (StringUtils.isNotEmpty(addr)) {
				result.put(myformat, addr);
			}
			addressesMoveToFirst = addresses.moveToNext();
		}
		addresses.close();
		return result;
	}

	/**
	 * Does nothing for an unsaved record or when later equals this one. Each trip and expense is
	 * saved on its own before this record is deleted.
	 */
	public void mergeAndDelete(Location later) {
		if (isNew() || this.equals(later)) {
			return;
		}

		for (Trip trip : query(getContext(), Trip.class, null, "fromLocation = " + getId())) {
			trip.fromLocation = later;
			trip.save();
		}
		for (Trip trip : query(getContext(), Trip.class, null, "toLocation = " + getId())) {
			trip.toLocation = later;
			trip.save();
		}
		for (Expense expense : query(getContext(), Expense.class, null, "location = " + getId())) {
			expense.location = later;
			expense.save();
		}

		delete();
	}

	/**
	 * Locations always take part in sync, unlike PendingMessage.
	 */
	@Override public boolean isGoodToSync() {
		return true;
	}

	/** Compares name, address, coordinates, accuracy and toll with the given location. */
	public boolean allFieldsEquals(Location that) {
		if (that == null) {
			return false;
		}

		return ObjectUtils.equals(this.name, that.name)
			&& ObjectUtils.equals(this.address, that.address)
			&& this.latitude == that.latitude
			&& this.longitude == that.longitude
			&& this.accuracy == that.accuracy
			&& ObjectUtils.equals(this.toll, that.toll)
		;
	}

	@JsonIgnore
	public static String getGoogleMapAddress(Location location) {
		if (location == null) {
			return null;
		}
		String temp = location.getCoordinates();
		// Prefers coordinates over the address, the opposite order to getAddressOrCoordinates.
		return !StringUtils.isNotEmpty(temp) ? LocationUtils.encodeAddressURL(location.address) : temp;
	}

	@JsonIgnore
	public String getGeoUri() {
		// With coordinates "1.5,2.5" and address X this gives "geo:1.5,2.5?q=1.5,2.5(X)" with X
		// encoded. Without coordinates it gives "geo:0,0?q=X". Returns null when both are empty.
		String coord = getCoordinates();
		String address = LocationUtils.encodeAddressURL(this.address);
		if (StringUtils.isEmpty(coord) && StringUtils.isEmpty(address)) {
			return null;
		}

		return "geo:" + (StringUtils.isEmpty(coord) ? "0,0" : coord)
				+ "?q=" + (StringUtils.isEmpty(coord)
							? address
							: coord + (StringUtils.isEmpty(address) ? "" : "(" + address + ")"));
	}

	public void showOnMaps(Activity activity) {
		String geoUri = getGeoUri();
		if (geoUri != null) {
			try {
				// Failures when opening the URI are swallowed without feedback.
				ViewUtils.openUrl(activity, geoUri);
			} catch (Exception e) {
				//ignore
			}
		} else {
			ViewUtils.alert(activity, "No address or coordinate", "Please enter an address or latitude/longitude coordinates to view the location on Google Maps.", null);
		}
	}

	@Override
	public void save() {
		//Reset invalid coordinates to (0,0).
		if (!LocationUtils.isValid(latitude, longitude)) {
			// The rounding below then turns 12.34567891 into 12.345679.
			latitude = longitude = 0;
		}

		//Round coordinates to 6 decimal places.
		latitude = Math.round(latitude * 1E6) / 1E6;
		longitude = Math.round(longitude * 1E6) / 1E6;

		//Put the first address part on its own line
		if (address != null && StringUtils.indexOfAny(address, "\r\n") == -1) {
			// A single-line address such as "12 High St, Town" becomes "12 High St\nTown".
			// Addresses that already have line breaks stay as they are, which is what the
			// first-line logic in toString depends on.
			address = address.replaceFirst(", ", "\n");
		}
		super.save();
	}

	public Route toRoute(Date timestamp) {
		// Returns null when the coordinates are invalid.
		if (!hasCoordinates()) {
			return null;
		}
		Route out = new Route();
		out.lat = latitude;
		out.lng = longitude;
		out.time = timestamp;
		return out;
	}

	public Point toPoint() {
		return new Point(latitude, longitude);
	}
}
