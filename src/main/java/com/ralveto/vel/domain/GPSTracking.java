/*
 * Holds the state of the current GPS trip in the TrackingData object reached through the
 * VelApplication: status, times, distance, route points, last location, OBD readings and a queue
 * of records to sync. GPSTracking instances keep nothing of their own beyond the application
 * reference, so every read and write lands in that trackingData. setLocation also watches speed
 * crossing a fixed threshold to record or clear a parking spot in Preferences. Location and OBD
 * readings expire when read, and TrackingData is a Persistable whose clone copies its two lists.
 */
package com.ralveto.vel.domain;

import android.app.Service;
import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.Application;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.type.Persistable;
import com.ralveto.type.Point;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.obd.OBDUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GPSTracking {

	/**
	 * Speed threshold in meters per second, the unit Android's Location.getSpeed reports;
	 * setLocation compares both the previous and the new speed against it, and a speed exactly
	 * equal to it triggers neither parking branch.
	 */
	private static final float PARKING_SPEED = 2.2352f;

	/** Guards toBeSynced, which all GPSTracking instances share. */
	private static final Object TO_BE_SYNCED_LOCK = new Object();

	private final VelApplication velApp;

	public GPSTracking(Context context) {
		velApp = (VelApplication) Application.getApplication(context);
	}

	public void persist() {
		// Passes the application to TrackingData.persist; the setters here only assign fields, so
		// this call is what hands the changes to persistence.
		velApp.trackingData.persist(velApp);
	}

	// Start of getters/setters

	public GPSTrackingStatus getStatus() {
		return velApp.trackingData.status;
	}

	public void setStatus(GPSTrackingStatus status) {
		velApp.trackingData.status = status;
		// Only a status change raises forcePersist; the other setters leave the flag untouched.
		velApp.trackingData.forcePersist = true;
		LogUtils.log(velApp, "setStatus=" + status);
	}

	public Date getStartTime() {
		return velApp.trackingData.startTime;
	}

	public void setStartTime(Date startTime) {
		velApp.trackingData.startTime = startTime;
	}

	public Date getEndTime() {
		return velApp.trackingData.endTime;
	}

	public void setEndTime(Date endTime) {
		velApp.trackingData.endTime = endTime;
	}

	public long getDurationMillis() {
		return velApp.trackingData.durationMillis;
	}

	public void setDurationMillis(long durationMillis) {
		velApp.trackingData.durationMillis = durationMillis;
	}

	public float getMetersDriven() {
		return velApp.trackingData.metersDriven;
	}

	public void setMetersDriven(float metersDriven) {
		velApp.trackingData.metersDriven = metersDriven;
		LogUtils.log(velApp, "setMetersDriven=" + velApp.trackingData.metersDriven);
	}

	public float getStateMileageAccumulatedDistance() {
		return velApp.trackingData.stateMileageAccumulatedDistance;
	}

	public void setStateMileageAccumulatedDistance(float stateMileageAccumulatedDistance) {
		velApp.trackingData.stateMileageAccumulatedDistance = stateMileageAccumulatedDistance;
	}

	public void addPoint(GPSLocation location) {
		if (velApp.trackingData.points == null) {
			// Created lazily, since clearPoints drops the list to null.
			velApp.trackingData.points = new ArrayList<Point>();
		}
		velApp.trackingData.points.add(new Point(location.getLatitude(), location.getLongitude()));
	}

	public void clearPoints() {
		// Sets null rather than emptying, so getPoints returns null until the next addPoint.
		velApp.trackingData.points = null;
	}

	public List<Point> getPoints() {
		return velApp.trackingData.points;
	}

	public boolean isAutoStart() {
		return velApp.trackingData.autoStart;
	}

	public void setAutoStart(boolean autoStart) {
		velApp.trackingData.autoStart = autoStart;
	}

	/** Defaults to {@link GPSTrackingService} when not set. */
	public Class<? extends Service> getStartedByService() {
		return velApp.trackingData.startedByService != null ? velApp.trackingData.startedByService
				: GPSTrackingService.class;
	}

	public void setStartedByService(Class<? extends Service> startedByService) {
		velApp.trackingData.startedByService = startedByService;
	}

	public float getMetersPerSecond() {
		return velApp.trackingData.metersPerSecond;
	}

	public void setMetersPerSecond(float metersPerSecond) {
		velApp.trackingData.metersPerSecond = metersPerSecond;
	}

	public float getToll() {
		return velApp.trackingData.toll;
	}

	public void setToll(float toll) {
		velApp.trackingData.toll = toll;
	}

	public State getState() {
		return velApp.trackingData.state;
	}

	public void setState(State state) {
		velApp.trackingData.state = state;
	}

	/** The last location, or null if it is older than a minute. */
	public GPSLocation getLocation() {
		// elapsedRealtime is the boot-relative clock, so a stored time larger than now gives a
		// negative age and is rejected; an age of exactly 0 ms, or of 60000 ms or more, also
		// returns null.
		return velApp.trackingData.location != null
				&& SystemClock.elapsedRealtime() - velApp.trackingData.locationRealtime > 0
				&& SystemClock.elapsedRealtime() - velApp.trackingData.locationRealtime < 60 * 1000 //
				? velApp.trackingData.location //
				: null;
	}

	public GPSLocation setLocation(Location location) {
		if (location == null) {
			velApp.trackingData.location = null;
			return null;
		}
		// Read through getLocation before overwriting, so a previous location older than a minute
		// counts as absent and cannot trigger a parking change.
		GPSLocation oldLoc = getLocation();
		velApp.trackingData.location = new GPSLocation(location);
		velApp.trackingData.locationRealtime = SystemClock.elapsedRealtime();

		// Example: previous speed 5 m/s and new speed 1 m/s with a speed value present saves the
		// new location as parking; previous 1 m/s and new 5 m/s clears it. The downward case
		// checks hasSpeed on the new location, the upward case on the old one.
		if (oldLoc != null && oldLoc.getSpeed() > PARKING_SPEED && location.getSpeed() < PARKING_SPEED
				&& location.hasSpeed()) {
			saveParking(velApp.trackingData.location);
		} else if (oldLoc != null && oldLoc.getSpeed() < PARKING_SPEED && location.getSpeed() > PARKING_SPEED
				&& oldLoc.hasSpeed()) {
			clearParking();
		}

		return velApp.trackingData.location;
	}

	private void saveParking(GPSLocation location) {
		// Parking lives in Preferences, not in TrackingData, so persist and clone do not cover it.
		Preferences.setString(velApp, "PARKING_COORDINATE", location.getCoordinates());
		Preferences.setDate(velApp, "PARKING_TIME", new Date());
	}

	public void clearParking() {
		Preferences.setString(velApp, "PARKING_COORDINATE", null);
		Preferences.setDate(velApp, "PARKING_TIME", null);
	}

	public String getParkingCoordinate() {
		return Preferences.getString(velApp, "PARKING_COORDINATE", null);
	}

	public Date getParkingTime() {
		return Preferences.getDate(velApp, "PARKING_TIME");
	}

	public String getBluetoothAddress() {
		return velApp.trackingData.bluetoothAddress;
	}

	public void setBluetoothAddress(String bluetoothAddress) {
		velApp.trackingData.bluetoothAddress = bluetoothAddress;
	}

	/** The OBD data, or null if it is 15 seconds old or older. */
	public OBDUtils.OBDData getOBDData() {
		OBDUtils.OBDData obdData = velApp.trackingData.obdData;
		// Age uses wall-clock milliseconds against the reading's own timestamp, unlike
		// getLocation, which uses the boot-relative clock.
		return obdData != null && System.currentTimeMillis() - obdData.timestamp < 15 * 1000 ? obdData : null;
	}

	public void setOBDData(OBDUtils.OBDData obdData) {
		velApp.trackingData.obdData = obdData;
	}

	public void addToBeSynced(ActiveRecordBase<?> object) {
		// The static lock makes the lazy creation and the add one step against
		// getAndClearToBeSynced, so no added record falls between its read and its reset to null.
		synchronized (TO_BE_SYNCED_LOCK) {
			if (velApp.trackingData.toBeSynced == null) {
				velApp.trackingData.toBeSynced = new ArrayList<ActiveRecordBase<?>>();
			}
			velApp.trackingData.toBeSynced.add(object);
		}
	}

	public synchronized List<ActiveRecordBase<?>> getAndClearToBeSynced() {
		synchronized (TO_BE_SYNCED_LOCK) {
			List<ActiveRecordBase<?>> objs = velApp.trackingData.toBeSynced;
			// Detaches the list: the caller owns the returned records, the next addToBeSynced
			// starts a new list, and null comes back when nothing was queued.
			velApp.trackingData.toBeSynced = null;
			return objs;
		}
	}

	// End of getters/setters

	public static final class TrackingData extends Persistable {

		private static final long serialVersionUID = 1L;

		private GPSTrackingStatus status = GPSTrackingStatus.STOPPED;
		private Date startTime;
		private Date endTime;
		private long durationMillis;
		private float metersDriven;
		private float stateMileageAccumulatedDistance;
		private List<Point> points;
		private boolean autoStart;

		private float metersPerSecond;
		private float toll;

		private State state;

		private GPSLocation location;
		/**
		 * SystemClock.elapsedRealtime at the moment setLocation stored location; getLocation ages
		 * the location from this.
		 */
		private long locationRealtime;

		private String bluetoothAddress;

		private OBDUtils.OBDData obdData;

		private Class<? extends Service> startedByService;

		private List<ActiveRecordBase<?>> toBeSynced;

		@Override
		protected Object clone() throws CloneNotSupportedException {
			TrackingData clone = (TrackingData) super.clone();
			// The lists are copied so adding or removing on the clone does not change the
			// original; the points and records themselves are not copied.
			if (clone.points != null) clone.points = new ArrayList<Point>(clone.points);
			if (clone.toBeSynced != null) clone.toBeSynced = new ArrayList<ActiveRecordBase<?>>(clone.toBeSynced);
			return clone;
		}

	}
}
