/*
 * Runs GPS mileage tracking for the latest trip as a foreground service. Commands arrive as a
 * serialized Command extra in onStartCommand and location fixes arrive through onLocationChanged;
 * both go through handleMessage, which moves the GPSTracking status between tracking, paused and
 * stopped. While tracking, each accepted fix adds distance, refreshes the notification, records
 * route points, and feeds state mileage and toll detection. On stop, the totals are written into
 * the last Trip and the service stops itself. The per-trip cursors in GTV and the gpsTracking data
 * are persisted after each command or fix, so a sticky restart can continue; only the instance
 * registered in app.gpsTrackingService does any work.
 */
package com.ralveto.vel.module.gpstracking;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.domain.MagicTripResponse;
import com.ralveto.type.Persistable;
import com.ralveto.type.Point;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.autostart.AutoStartService;
import com.ralveto.vel.module.autostart.MagicTripService;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.obd.OBDUtils;
import com.ralveto.vel.module.statemileage.StateMileageTracker;
import com.ralveto.vel.module.trip.QuickTripActivity;
import com.ralveto.vel.module.trip.TripsActivity;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Foreground service that tracks the trip while it is started.
 * 
 * Handles GPS mileage tracking ("trip").
 * 
 */
public class GPSTrackingService extends Service implements LocationListener, android.location.LocationListener {
	/**
	 * Title prefix; updateNotification(String) appends the status word, giving for example "GPS
	 * mileage tracking paused".
	 */
	public static final String TRACKING_MESSAGE = "GPS mileage tracking ";
	public static final float MAX_SPEED = 44.704F; // 100 mph in m/s. Speeds beyond this will be ignored.
	/**
	 * Sent as a serializable extra keyed by Command.class.getName(); TERMINATE is only sent to
	 * MagicTripService here, and handleMessage lets it fall through to default.
	 */
	public enum Command { START, PAUSE, RESUME, STOP, STOP_OPEN, UPDATE_LOCATION, TERMINATE }

	// Tracking state persisted across service restarts.
	private static class GTV extends Persistable {
		private static final long serialVersionUID = 1L;

		private long startTime;
		private boolean stopping;
		private boolean notifCarParked;
		/**
		 * prevLocation is the newest fix processed while tracking and prevLocation2 the one
		 * before; both are cleared on pause so no distance spans the gap.
		 */
		private GPSLocation prevLocation, prevLocation2, lastPointLocation, lastRouteLocation;
		/**
		 * Compared against location.getCompareTime(), the route interval in milliseconds and
		 * Point.TIME_INTERVAL.
		 */
		private long lastRouteSaveTime, lastPointSaveTime;

		public GTV() {
		}
	}
	private GTV state = new GTV();
	private PowerManager.WakeLock wakeLock;
	private NotificationCompat.Builder notifBuilder;
	private String mileageMessage;
	/**
	 * Passed to LocationService when requesting and removing updates, so the flag travels with the
	 * registration.
	 */
	private AtomicBoolean listening = new AtomicBoolean(); // Whether location updates are registered.
	/**
	 * SystemClock.elapsedRealtime of the last OBD read; it starts at 0 and resetAll sets it back
	 * to 0.
	 */
	private long lastOBDReadTime;
	/**
	 * Set to true on every onStartCommand and to false only on a null-intent restart while
	 * tracking.
	 */
	private boolean resetMetersDriven;
	private StateMileageTracker stateMileageTracker;
	private GPSTracking gpsTracking;
	/**
	 * Keeps each toll location from adding its toll more than once per trip; replaced on a fresh
	 * START.
	 */
	private List<Location> tollbooths = new ArrayList<Location>(); // any detected toll locations that have been passed during the trip

	/**
	 * Check if the service should _not_ be running.
	 * @return true, if the service should _not_ continue running.
	 */
	private boolean shouldntStart(VelApplication app) {
		// Returns false for the registered instance itself, so only a second, concurrent instance
		// or a missing app stops the service.
		return app == null || (app.gpsTrackingService != null && app.gpsTrackingService != this);
	}

	/* (non-Javadoc)
	 * Called by the system when the service is first created. */
	@Override
	public void onCreate() {
		// This is the Service's onCreate, not the Application's onCreate.
		LogUtils.log(this, "onCreate start");
		VelApplication app = VelApplication.getApp(this);
		// A refused instance never registers, so its own onDestroy leaves the registered instance
		// alone.
		if (shouldntStart(app)) {
			LogUtils.log(this, app == null ? "app=null" : "app.gpsTrackingService=" + app.gpsTrackingService);
			stopSelf();
			return;
		}
		app.gpsTrackingService = this;

		try {
			// Restores the persisted cursors so a process restart keeps prevLocation and the save
			// times; a failed read falls back to a new GTV.
			state = GTV.recreate(this, GTV.class);
		} catch (Exception e) {
			// Unreadable persisted state; a fresh one is created below.
		}
		if (state == null) 
			state = new GTV();

		Preferences.refresh(this, false);
		// A persisted stopping flag would make handleMessage ignore every command, so it is
		// cleared on each creation.
		state.stopping = false;
		NotificationManagerCompat.from(this).cancel(VelApplication.NOTIFICATION_ID_AUTO_SAVE);

		PendingIntent quickEditIntent = ViewUtils.pendingIntentForActivity(this, new Intent(this, QuickTripActivity.class));
		PendingIntent openTripIntent = ViewUtils.pendingIntentForActivity(this, 
				new Intent(this, TripsActivity.class).putExtra("EXTRA_FROM_APP_WIDGET", true)
						.putExtra("EXTRA_AUTO_START_GPS", true).putExtra("EXTRA_AUTO_SAVE_TRIP", true));
		// Suffix appended after the formatted mileage number, giving for example "12.3 <length
		// unit> driven so far".
		mileageMessage = " " + CommonPreferences.getUnitSystem().getLength() + " driven so far";
		// Tapping the notification and QUICK EDIT both open QuickTripActivity; STOP opens
		// TripsActivity with extras instead of sending a STOP command.
		notifBuilder = new NotificationCompat.Builder(this, "NOTIFICATION_GPS_TRACKING_CHANNEL_ID")
				.setSmallIcon(R.drawable.ic_notification_start).setTicker("GPS mileage tracking started")
				.setContentTitle(TRACKING_MESSAGE).setContentText("Tracking started").setWhen(0)
				.setPriority(NotificationCompat.PRIORITY_LOW).setVisibility(NotificationCompat.VISIBILITY_PUBLIC) // Lockscreen visibility.
				.setContentIntent(quickEditIntent)
				.setGroup(getClass().getName()).setGroupSummary(true)
				.addAction(R.drawable.ic_pen, "QUICK EDIT", quickEditIntent)
				.addAction(R.drawable.ic_red_stop_small, "STOP", openTripIntent)
				;
		VelApplication.quickEditOnWearable(this, notifBuilder, quickEditIntent);
		AndroidUtils.playSound(this, R.raw.gps_started);
		startForeground(VelApplication.NOTIFICATION_ID_GPS_TRACKING, notifBuilder.build());
		notifBuilder.setSound(null); // Next updates to the notification should not beep.
		VelApplication.notifyWearable(this, notifBuilder);

		stateMileageTracker = new StateMileageTracker();
		gpsTracking = new GPSTracking(this);

		LogUtils.log(this, "onCreate done");
	}

	/* (non-Javadoc)
	 * Called by the system when the service is started. */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Refused starts still return START_STICKY, after stopSelf(startId).
		if (shouldntStart(VelApplication.getApp(this))) {
			stopSelf(startId);
			return START_STICKY;
		}

		// A null intent is how a START_STICKY service is redelivered after the system kills it.
		Command command = intent == null ? null : (Command)intent.getSerializableExtra(Command.class.getName());
		LogUtils.log(this, "GPSTrackingService.onStartCommand " + command);
		resetMetersDriven = true;
		// A restart while not tracking returns without handling or persisting anything.
		if (command == null) {
			if (gpsTracking.getStatus() != GPSTrackingStatus.TRACKING)
				return START_STICKY;
			// Restarted while tracking: continue like it was a START.
			command = Command.START; // This ensures that listener is activated.
			resetMetersDriven = false; // Resume from crash the previous mileage.
			LogUtils.log(this, "crashed and restarted?");
		}
		// startId is forwarded so STOP and STOP_OPEN call stopSelf(startId), which stops only if
		// no newer start request has arrived.
		handleMessage(command, startId, null);
		state.persist(this);
		gpsTracking.persist();
		return START_STICKY; // Keep the service running.
	}

	@Override
	public void onLocationChanged(android.location.Location locationAndroid) {
		LogUtils.log(this, "GPSTrackingService.onLocationChanged location=" + locationAndroid);
		if (locationAndroid == null)
			return;
		// Stored before the filters below, so parking detection and the last known location see
		// every fix, including rejected ones.
		GPSLocation location = gpsTracking.setLocation(locationAndroid);
		Date parkingTime = gpsTracking.getParkingTime();
		// A cleared parking time means the car moved, so the flag is dropped and
		// updateNotification may overwrite the parked text again.
		if (parkingTime == null && state.notifCarParked)
			hideParkedNotification(); // Car unparked.

		// Fixes with accuracy above 70, negative speed or speed above MAX_SPEED are not tracked.
		if (location.getAccuracy() > 70.0F)
			return;
		if (location.getSpeed() < 0)
			return;
		if (location.getSpeed() > MAX_SPEED)
			return;
		long now = System.currentTimeMillis();
		// Shown only with auto-start disabled and detailed notifications on, and once per parking.
		// For example, parked 20 s: a closest named location, if any, gives "You have arrived at
		// ..."; parked over 5 min: the generic text.
		if (parkingTime != null && !state.notifCarParked && Preferences.getAutoStartOption(this) == AutoStartOption.Disabled
				&& Preferences.getShowMagicTripDetailedNotif(this)) {
			if (now - parkingTime.getTime() > 5 * 60 * 1000) // 5mins
				showParkedNotification(null);
			else if (now - parkingTime.getTime() > 10 * 1000) {
				Location loc = LocationService.findClosestLocation(Location.getNamedLocations(this), location);
				if (loc != null)
					showParkedNotification(loc);
			}
		}
		// Exceptions are logged rather than thrown out of the location callback.
		try {
			handleMessage(Command.UPDATE_LOCATION, 0, location);
			state.persist(this);
			gpsTracking.persist();
		} catch (Exception e) {
			LogUtils.log(this, ObjectUtils.getStackTrace(e));
		}
	}

	/**
	 * Handles a message to the service. 
	 * @param command handle the message if != null.
	 */
	private void handleMessage(Command command, int startId, GPSLocation location) {
		// Once a stop has set stopping, later commands and fixes are ignored until onCreate clears
		// it.
		if (command == null || state.stopping)
			return;
		GPSTrackingStatus status = gpsTracking.getStatus();
		// The tracked trip is taken to be Trip.lastTrip and may be null; trip updates are then
		// skipped.
		Trip trip = Trip.lastTrip(this);
		LogUtils.log(this, "handleMessage command=" + command + ", status=" + status + ", trip=" + trip);

		switch (command) {
		case START: // manually or automatically

			// If magic trip is running, then terminate it since we are now definitely tracking.
			VelApplication.startService(this, new Intent(this, MagicTripService.class).putExtra(Command.class.getName(), Command.TERMINATE));

			if (status == GPSTrackingStatus.TRACKING) {
				// Nothing to do
			} else if (status == GPSTrackingStatus.PAUSED) {
				// Handled as RESUME; the outer START call still reaches startListen afterwards.
				handleMessage(Command.RESUME, startId, location);
			} else {
				// Fresh start: clearing the cursors makes the first fix set fromLocation and keeps
				// distance from an earlier trip out.
				state.lastRouteSaveTime = state.lastPointSaveTime = 0; 
				state.lastRouteLocation = state.lastPointLocation = state.prevLocation = state.prevLocation2 = null;
				state.startTime = System.currentTimeMillis();
				tollbooths = new ArrayList<Location>();
				gpsTracking.setStatus(GPSTrackingStatus.TRACKING);
				gpsTracking.setStartedByService(GPSTrackingService.class);
				gpsTracking.setStartTime(new Date(state.startTime));
				gpsTracking.setEndTime(null);
				if (resetMetersDriven)
					gpsTracking.setMetersDriven(0);
				gpsTracking.clearPoints();
				gpsTracking.setDurationMillis(0);
				gpsTracking.setToll(0);
				gpsTracking.setState(null);
				gpsTracking.clearParking();
			}
			break;

		case PAUSE: // manually
			if (status != GPSTrackingStatus.TRACKING)
				break;
			// Stops updates and clears the cursors, so the first fix after resume only seeds
			// prevLocation.
			stopListen();
			state.prevLocation = state.prevLocation2 = null;
			notifBuilder.setTicker("GPS mileage tracking paused");
			notifBuilder.setSmallIcon(R.drawable.ic_notification_pause);
			updateNotification("paused");
			// Duration adds up active segments, e.g. 600000 ms stored, resumed at T, paused at
			// T+120000 gives 720000 ms.
			gpsTracking.setDurationMillis(gpsTracking.getDurationMillis() + System.currentTimeMillis() - state.startTime);
			gpsTracking.setMetersPerSecond(0);
			gpsTracking.setStatus(GPSTrackingStatus.PAUSED);
			break;

		case RESUME:
			if (status != GPSTrackingStatus.PAUSED)
				break;
			// Starts a new active segment; listening is restarted by startListen after the switch.
			state.startTime = System.currentTimeMillis();
			notifBuilder.setTicker("GPS mileage tracking resumed");
			notifBuilder.setSmallIcon(R.drawable.ic_notification_start);
			updateNotification("");
			gpsTracking.setStatus(GPSTrackingStatus.TRACKING);
			gpsTracking.clearParking();
			break;

		case STOP: // manually or automatically
		case STOP_OPEN: // manually
			if (status == GPSTrackingStatus.STOPPED)
				break;
			long now = System.currentTimeMillis();
			gpsTracking.setEndTime(new Date(now));
			// Only a TRACKING segment is open; a PAUSED trip already added its last segment at
			// pause.
			if (status == GPSTrackingStatus.TRACKING)
				gpsTracking.setDurationMillis(gpsTracking.getDurationMillis() + now - state.startTime);
			gpsTracking.setMetersPerSecond(0);
			gpsTracking.setStatus(GPSTrackingStatus.STOPPED);
			// stop=true forces a final route point at the last fix, unless there is no fix or
			// route recording is disabled.
			recordTripRouteAndPoint(trip, state.prevLocation, true);
			if (trip != null) {
				trip.endTime = gpsTracking.getEndTime();
				trip.setMileage(gpsTracking.getMetersDriven());
				trip.pointsToPolyline(gpsTracking.getPoints());
				// Minutes are rounded, e.g. 150000 ms is 2.5, which rounds to 3.
				trip.durationMins = Math.round(gpsTracking.getDurationMillis() / 60000d);
				trip.toLocation = Location.findOrCreateFrom(this, state.prevLocation);
				// An exclusive category of the destination overrides the trip's category;
				// otherwise the existing one is kept, and the first Category is used only when it
				// is null.
				Category c = Trip.findExclusiveCategoryOfToLocation(this, trip.toLocation);
				if (c != null)
					trip.category = c;
				if (trip.category == null)
					trip.category = Category.first(this, Category.class);
				trip.toll = gpsTracking.getToll();
				trip.save();
				stateMileageTracker.track(trip, state.prevLocation, -1.0F);
			}
			// Start the AutoStart service again since just stopped.
			VelApplication.startService(this, new Intent(this, AutoStartService.class).putExtra("EVENT_AUTO_START_ENDED", Boolean.TRUE));
			break;

		case UPDATE_LOCATION:
			if (status != GPSTrackingStatus.TRACKING)
				break;

			// If a car is detected, then read the VIN and distance every 15s.
			now = SystemClock.elapsedRealtime(); // Prevent issues with clocks changing such as daylight savings.
			// At most one OBD read per 15000 ms, e.g. read at 100000, fixes at 110000 skipped,
			// next read at 116000.
			if (now - lastOBDReadTime > 15000) {
				OBDUtils.readVinAndDistance(this, null, null);
				lastOBDReadTime = now;
			}

			// The first fix after a start or resume adds no distance; it only seeds prevLocation
			// and may set the trip's from-location.
			if (state.prevLocation == null) {
				// If auto-started, then don't set the from-location until the first update is received.
				if (trip != null && trip.fromLocation == null) {
					trip.fromLocation = Location.findOrCreateFrom(this, location);
					trip.save();
				}
			} else if ((location.getSpeed() > 0 || state.prevLocation.getSpeed() > 0)
					&& (state.prevLocation2 == null || GPSLocation.getAngleBetween(location, state.prevLocation, state.prevLocation2) > 60)) {
				// Moving, and the angle to the two previous locations is above 60.
				float distance = location.distanceTo(state.prevLocation);
				float meters = gpsTracking.getMetersDriven() + distance;
				LogUtils.log(this, "distance=" + distance + ", mileage=" + Preferences.getUnitSystem().getMileage(meters));
				gpsTracking.setMetersDriven(meters);
				gpsTracking.setMetersPerSecond(location.getSpeed());
				updateNotification(location);
				recordTripRouteAndPoint(trip, location, false);
				stateMileageTracker.track(trip, location, distance);
				// Detect possible toll location.
				Location tollLocation = LocationService.findClosestLocation(Location.getTollbooths(this), location, 0);
				if (tollLocation != null && !tollbooths.contains(tollLocation)) {
					// If toll location is new and within range, then increase toll amount.
					LogUtils.log(this, "Found new tollbooth " + tollLocation);
					gpsTracking.setToll(gpsTracking.getToll() + tollLocation.toll);
					tollbooths.add(tollLocation);
				}
			}
			// The shift runs for every fix handled while tracking, counted or not.
			state.prevLocation2 = state.prevLocation;
			state.prevLocation = location;
			break;

		default:
			break;
		}

		// Re-read because the switch may have changed the status.
		status = gpsTracking.getStatus();
		// PAUSED maps to null, so AutoStartService is told only about tracking or stopped.
		Boolean tripStarted = status == GPSTrackingStatus.TRACKING ? Boolean.TRUE : (status == GPSTrackingStatus.STOPPED ? Boolean.FALSE : null);
		if (tripStarted != null && Preferences.isAutoStartServiceRequired(this)) {
			// Tell AutoStartService whether the trip is tracking or stopped.
			VelApplication.startService(this, new Intent(this, AutoStartService.class)
					.putExtra("EVENT_TRIP_STARTED", tripStarted));
		}

		// startListen returns early when updates are already registered, so a repeated START is
		// harmless.
		if (command == Command.START || command == Command.RESUME)
			startListen();
		else if (command == Command.STOP || command == Command.STOP_OPEN) {
			// Set before stopSelf so fixes delivered before destruction are dropped by
			// handleMessage.
			state.stopping = true;
			// If magic trip is enabled then start it again, after the actual driving has stopped.
			VelApplication.startService(this, new Intent(this, MagicTripService.class).putExtra(Command.class.getName(), Command.START));

			if (command == Command.STOP_OPEN && trip != null) {
				// Open the trip in TripsActivity.
				startActivity(new Intent(this, TripsActivity.class)
						.putExtra("EXTRA_MANUALLY_STARTED_TRIP_ID", trip.getId().longValue())
						.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			LogUtils.log(this, "stopSelf");
			stopSelf(startId);
		}
		LogUtils.log(this, "handleMessage done status=" + status);

		// Widgets are refreshed after every handled command, including each location update.
		WidgetProvider.updateAllWidgets(this);
	}

	private void startListen() { // Request location updates from the system.
		LogUtils.log(this, "startListen listening=" + listening + ", isGPSEnabled=" + LocationService.isGPSEnabled(this));
		if (listening.get()) // Already listening.
			return;
		// Replays the stored last location through onLocationChanged, so tracking is seeded
		// without waiting for the first new fix.
		onLocationChanged(GPSLocation.toLocation(gpsTracking.getLocation())); // Get the last location.
		if (LocationService.isGPSEnabled(this)) {
			LocationService.requestGPSUpdates(this, 2000L, 0, this, listening);
		} else {
			// With GPS off nothing is registered and only the notification title changes.
			updateNotification("turned off");
		}
		// The wake lock is held unless the magic trip response is Slow.
		if (Preferences.getMagicTripResponse(this) != MagicTripResponse.Slow) {
			try {
				wakeLock = VelApplication.keepWakeOn(this, wakeLock);
			} catch (Exception e) {
				LogUtils.log(this, "wakeLock failed " + e);
			}
		}
		LogUtils.log(this, "startListen done listening=" + listening);
	}

	private void stopListen() { // Remove location updates from the system.
		LogUtils.log(this, "startListen listening=" + listening);
		// When removeGPSUpdates returns false, the wake lock is left untouched.
		if (!LocationService.removeGPSUpdates(this, this, listening))
			return;
		try {
			wakeLock = VelApplication.keepWakeOff(wakeLock);
		} catch (Exception e) {
			LogUtils.log(this, "wakeLock failed " + e);
		}
	}

	@Override
	public void onDestroy() {
		LogUtils.log(this, "onDestroy start");
		VelApplication app = VelApplication.getApp(this);
		if (app != null && app.gpsTrackingService == this) {
			// Forced to true before stopListen, which passes the flag on to removeGPSUpdates.
			listening.set(true);
			stopListen();
			AndroidUtils.playSound(this, R.raw.gps_stopped);
			stopForeground(true);
			// Persists the cleared cursors so a later onCreate does not restore stale fixes; the
			// GPSTracking status itself is not reset here, only persisted.
			resetAll();
			app.gpsTrackingService = null;
			LogUtils.log(this, "onDestroy done");
		}
	}

	@Override
	public void onLowMemory() {
		LogUtils.log(this, "onLowMemory");
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	private void resetAll() {
		state.prevLocation = state.prevLocation2 = null;
		lastOBDReadTime = state.startTime = state.lastRouteSaveTime = state.lastPointSaveTime = 0;
		state.lastRouteLocation = state.lastPointLocation = null;
		state.stopping = state.notifCarParked = false;
		listening.set(false);
		state.persist(this);
		gpsTracking.persist();
	}

	private void updateNotification(GPSLocation track) {
		// Skipped while the parked text is shown or detailed notifications are off; the String
		// overload checks only the parked flag.
		if (state.notifCarParked || !Preferences.getShowMagicTripDetailedNotif(this))
			return;
		UnitSystem us = CommonPreferences.getUnitSystem();
		// Text reads as mileage to one decimal, the driven suffix, then " @ " followed by the
		// speed and its unit.
		notifBuilder.setGroupSummary(true).setContentTitle(AndroidUtils.isPowerSaveMode(this) ? "TripLog may not work in Battery Saver mode." : TRACKING_MESSAGE)
				.setContentText(NumberUtils.toString(us.getMileage(gpsTracking.getMetersDriven()), 1) + mileageMessage
						+ " @ " + us.getSpeed(track.getSpeed()) + " " + us.getSpeed());
		NotificationManagerCompat.from(this).notify(VelApplication.NOTIFICATION_ID_GPS_TRACKING, notifBuilder.build());
	}

	private void updateNotification(String message) {
		if (state.notifCarParked)
			return;
		UnitSystem us = CommonPreferences.getUnitSystem();
		notifBuilder.setGroupSummary(true).setContentTitle(AndroidUtils.isPowerSaveMode(this) ? "TripLog may not work in Battery Saver mode." : TRACKING_MESSAGE + message)
				.setContentText(NumberUtils.toString(us.getMileage(gpsTracking.getMetersDriven()), 1) + mileageMessage);
		NotificationManagerCompat.from(this).notify(VelApplication.NOTIFICATION_ID_GPS_TRACKING, notifBuilder.build());
		VelApplication.notifyWearable(this, notifBuilder);
	}

	private void showParkedNotification(Location loc) {
		// The flag keeps later updateNotification calls from replacing the parked text until the
		// car moves again.
		state.notifCarParked = true;
		// Update notification to show that car is parked now.
		notifBuilder.setGroupSummary(true)
				.setContentTitle(loc == null ? "Car parked for more than 5 mins" : "You have arrived at " + loc)
				.setContentText("Stop the trip if you'd like")
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
		NotificationManagerCompat.from(this).notify(VelApplication.NOTIFICATION_ID_GPS_TRACKING, notifBuilder.build());
		VelApplication.notifyWearable(this, notifBuilder);
		notifBuilder.setSound(null); // Next updates to the notification should not beep.
	}

	private void hideParkedNotification() {
		// Update notification to remove the parked message.  Don't need to cancel or replace, since it will be reused.
		state.notifCarParked = false;
	}

	private void recordTripRouteAndPoint(Trip trip, GPSLocation location, boolean stop) {
		if (location == null)
			return;
		// The route interval is read in seconds and converted to milliseconds; zero or less
		// disables both route and point recording.
		long syncInterval = Preferences.getRouteIntervalSeconds(this) * 1000L;
		if (syncInterval <= 0)
			return;
		// Because && binds tighter than ||, a route is saved on stop, or when the interval has
		// elapsed and the fix is over 50 from the last route fix; otherwise a plain point needs
		// Point.TIME_INTERVAL and over 20 from the last point.
		if (stop || location.getCompareTime() - state.lastRouteSaveTime >= syncInterval
				&& location.distanceTo(state.lastRouteLocation) > 50) {
			// Create a new Point to record a route.
			state.lastRouteSaveTime = location.getCompareTime();
			// The route time advances even for a null or unsaved trip, so route attempts stay
			// throttled; only a saved trip gets a Route.
			if (trip != null && trip.isNotNew()) {
				Route route = Route.createNew(trip, location);
				recordPoint(location);
				state.lastRouteLocation = location;
				LogUtils.log(this, "recordTripRoute saved route=" + route);
			}
		} else if (location.getCompareTime() - state.lastPointSaveTime >= Point.TIME_INTERVAL
				&& location.distanceTo(state.lastPointLocation) > 20) {
			// Save point (but not create a route).
			recordPoint(location);
		}
	}

	/**
	 * Adds the fix to gpsTracking and moves the point cursor, which throttles the next plain
	 * point.
	 */
	private void recordPoint(GPSLocation location) {
		gpsTracking.addPoint(location);
		state.lastPointSaveTime = location.getCompareTime();
		state.lastPointLocation = location;
	}
}
