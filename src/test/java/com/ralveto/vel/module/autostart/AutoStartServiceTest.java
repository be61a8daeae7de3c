/*
 * Exercises auto start: AutoStartService fed by plug events and GPS fixes, the boot, battery and
 * time tick receivers, and the business-hours rule of AutoStartSettings. Before each test GPS is
 * made to work offline and the auto start option is set to Power. One ServiceController is built
 * lazily, and every send() delivers another start command to that same service, so what it learns
 * from earlier calls carries over within a test. Tests that need a clock time change the default
 * time zone, not the clock, and restoreTimeZone() puts the original back afterwards.
 */
package com.ralveto.vel.module.autostart;

import static com.ralveto.vel.module.gpstracking.Fixes.fix;
import static com.ralveto.vel.module.gpstracking.Fixes.startedService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.PowerManager;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.gpstracking.Fixes;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.gpstracking.GPSTrackingService.Command;
import com.ralveto.vel.module.reminder.Reminder;
import com.ralveto.vel.module.trip.TripsActivity;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** J-BG-AUTOSTART, J-BG-BOOT, J-BG-BATTERY, J-BG-TIME: auto start by power and time. */
public class AutoStartServiceTest extends AppTestCase {
	/**
	 * Captured when the test instance is built, before any test has changed the zone.
	 */
	private final TimeZone timeZone = TimeZone.getDefault();
	private ServiceController<AutoStartService> service;

	@Before
	public void powerOption() {
		Fixes.gpsOnOffline(app);
		CommonPreferences.setAutoStartOption(app, AutoStartOption.Power);
	}

	private void send(Intent i) {
		// The service is created only on the first send; later intents go to the same instance.
		if (service == null) service = Robolectric.buildService(AutoStartService.class, i).create();
		// Each intent arrives as a new start command with flags 0 and start id 1.
		service.withIntent(i).startCommand(0, 1);
	}

	private void plug(boolean in) {
		send(new Intent(app, AutoStartService.class).putExtra(AutoStartService.EVENT_PLUGGED_IN, in));
	}

	/** Every day on, all day (equal start and end times), or every day off. */
	private void businessDays(boolean on) {
		for (int day : new int[] { R.string.auto_start_mon, R.string.auto_start_tue, R.string.auto_start_wed, R.string.auto_start_thu,
				R.string.auto_start_fri, R.string.auto_start_sat, R.string.auto_start_sun })
			Preferences.setBoolean(app, day, on);
		// Copies the current start time into the end time, so the all-day setting works whatever
		// the start time is.
		Preferences.setString(app, R.string.auto_start_end_time, Preferences.getAutoStartStartTime(app));
	}

	/** Makes the local time now the given hour and half a minute, by the time zone. */
	private static void localTime(int hour) {
		// Offset = (target time of day - current time of day) modulo one day, kept non-negative.
		// Example: at 14:00 and hour 8, 8h + 30 s - 14h = -5h59m30s; adding a day gives 18h00m30s.
		long offset = ((hour * 3600000L + 30000 - System.currentTimeMillis() % 86400000L) % 86400000L + 86400000L) % 86400000L;
		// Offsets over 12 h become negative, so 18h00m30s becomes -5h59m30s, and 14:00 minus that
		// is 08:00:30. SimpleTimeZone here has no daylight saving.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > 43200000L ? offset - 86400000L : offset), "T"));
	}

	@After
	public void restoreTimeZone() {
		// The default zone is JVM-wide, so leaving it changed would shift the clock of the tests
		// that follow.
		TimeZone.setDefault(timeZone);
	}

	private Intent tick() {
		// Calls the receiver directly; the helper returns the activity it started, if any.
		new TimeTickReceiver().onReceive(app, new Intent(Intent.ACTION_TIME_TICK));
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void pluggedInStartsTripOnceOverSpeed() {
		plug(true);
		fix(3, 37.000, 10, 10);
		fix(3, 37.001, 10, 10);
		// After plugging in, two fast fixes have not started a trip yet; the third does.
		assertEquals(0, Trip.query(app, Trip.class).size());
		fix(3, 37.002, 10, 10);

		Trip trip = Trip.query(app, Trip.class).get(0);
		assertEquals(37.001, trip.fromLocation.latitude, 1e-6); // the earlier of the two previous fixes
		Intent start = startedService(GPSTrackingService.class);
		assertEquals(Command.START, start.getSerializableExtra(Command.class.getName()));

		// Runs the START command on a tracking service built here, so tracking actually begins.
		Robolectric.buildService(GPSTrackingService.class, start).create().startCommand(0, 1);
		send(startedService(AutoStartService.class)); // tracking tells it the trip started
		plug(false);
		// A stopped fix after unplugging makes the service send STOP to tracking.
		fix(3, 37.003, 0, 10); // stopped
		assertEquals(Command.STOP, startedService(GPSTrackingService.class).getSerializableExtra(Command.class.getName()));
	}

	@Test
	public void speedMustExceedThresholdOnTwoFixes() {
		Preferences.setString(app, R.string.auto_save_speed_threshold, "5"); // mph, 2.235 m/s
		plug(true);
		fix(3, 37.000, 2.2F, 10);
		fix(3, 37.001, 2.2F, 10);
		fix(3, 37.002, 2.2F, 10);
		fix(3, 37.003, 2.3F, 10);
		// 2.2 m/s is below the 2.235 m/s threshold, and a single 2.3 fix is not enough; the second
		// fix over the threshold starts the trip.
		assertEquals(0, Trip.query(app, Trip.class).size());
		fix(3, 37.004, 2.3F, 10);
		assertEquals(1, Trip.query(app, Trip.class).size());
	}

	@Test
	public void afterHoursDoNotRecordOnlyNotifies() {
		Preferences.setString(app, R.string.auto_save_speed_threshold, "0"); // the trigger alone starts a trip
		Preferences.setString(app, R.string.after_hours_default_activity, AutoStartSettings.DO_NOT_RECORD);
		// With every day off and DO_NOT_RECORD, plugging in records nothing and posts notification
		// 0 instead.
		businessDays(false);
		plug(true);
		assertEquals(0, Trip.query(app, Trip.class).size());
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
		assertEquals("Trip did not start", n.extras.getString(Notification.EXTRA_TITLE));

		businessDays(true);
		plug(false);
		// Unplugging first gives a new plug-in event now that the days are on, and this one starts
		// a trip.
		plug(true);
		assertEquals(1, Trip.query(app, Trip.class).size());
	}

	@Test
	public void expiredExecutiveTrialStartsNoTrip() {
		// Moves the trial start 31 days back, past the trial length, so the executive trial has
		// expired.
		Preferences.setDate(app, "executive_package_start_use", new Date(System.currentTimeMillis() - 31 * 86400000L));
		plug(true);
		fix(3, 37.000, 10, 10);
		fix(3, 37.001, 10, 10);
		fix(3, 37.002, 10, 10);
		assertEquals(0, Trip.query(app, Trip.class).size());
		// Only a toast explains that auto start has stopped.
		assertTrue(ShadowToast.getTextOfLatestToast().contains(" Auto Start disabled. To renew, please open "));
	}

	@Test
	public void bootUpResetsTrackingStatus() {
		new GPSTracking(app).setStatus(GPSTrackingStatus.TRACKING);
		new BootUpReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		send(startedService(AutoStartService.class));
		// The boot receiver starts AutoStartService; delivering that intent resets the tracking
		// status from TRACKING to STOPPED.
		assertEquals(GPSTrackingStatus.STOPPED, new GPSTracking(app).getStatus());
	}

	@Test
	public void pluggingInStartsAutoStartAndReminder() {
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).firstInstallTime -= 3600000L;
		new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
		// An AC plug reaches the service as EVENT_PLUGGED_IN true, and a reminder date is stored.
		assertEquals(Boolean.TRUE, startedService(AutoStartService.class).getExtras().get(AutoStartService.EVENT_PLUGGED_IN));
		assertTrue(Preferences.getDate(app, Reminder.class.getName()) != null);

		// USB counts as power only with the ALL power source
		new BatteryChangeReceiver().onReceive(app, new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// A USB plug is passed on as EVENT_PLUGGED_IN false.
		assertEquals(Boolean.FALSE, startedService(AutoStartService.class).getExtras().get(AutoStartService.EVENT_PLUGGED_IN));

		shadowOf(app.getSystemService(PowerManager.class)).setIsPowerSaveMode(true);
		new BatteryChangeReceiver().onReceive(app, new Intent(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED));
		// Entering power save mode shows the receiver's warning toast.
		assertEquals(BatteryChangeReceiver.POWER_SAVE_WARNING, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void timeTickAtStartTimeOpensTrips() {
		CommonPreferences.setAutoStartOption(app, AutoStartOption.Time);
		businessDays(true);
		localTime(8); // the default start time, 08:00
		Intent i = tick();
		assertEquals(TripsActivity.class.getName(), i.getComponent().getClassName());
		// Both extras must be present and true for the tracking screen to start GPS on its own.
		assertTrue(i.getBooleanExtra("EXTRA_FROM_AUTO_START", false) && i.getBooleanExtra("EXTRA_AUTO_START_GPS", false));

		businessDays(false);
		// With every day off, the same tick starts nothing.
		assertNull(tick());
	}

	@Test
	public void businessHoursRunFromStartTimeUntilEndTime() {
		businessDays(true);
		Preferences.setString(app, R.string.auto_start_start_time, "09:00");
		Preferences.setString(app, R.string.auto_start_end_time, "17:00");
		localTime(9);
		// Every check is half a minute past the hour: 09:00:30 falls within 09:00–17:00 and
		// 17:00:30 falls outside.
		assertTrue(AutoStartSettings.isBusinessHours(app));
		localTime(17);
		assertFalse(AutoStartSettings.isBusinessHours(app));
		Preferences.setString(app, R.string.auto_start_start_time, "22:00"); // past midnight
		Preferences.setString(app, R.string.auto_start_end_time, "06:00");
		localTime(2);
		// A range that crosses midnight wraps around: 02:00:30 falls within 22:00–06:00 and
		// 06:00:30 falls outside.
		assertTrue(AutoStartSettings.isBusinessHours(app));
		localTime(6);
		assertFalse(AutoStartSettings.isBusinessHours(app));
	}
}
