/*
 * Robolectric tests that drive MagicTripService through Command intents, with a simulated clock
 * and scripted GPS fixes, then check the Trip rows, the tracking status and the title of
 * notification 7. The @Before method turns GPS on while offline and selects the Magic auto start
 * option before every test. command builds and creates the service once, then sends every later
 * intent to the same controller, so state carries from one command to the next within a test.
 */
package com.ralveto.vel.module.autostart;

import static com.ralveto.vel.module.gpstracking.Fixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.gpstracking.Fixes;
import com.ralveto.vel.module.gpstracking.GPSTrackingService.Command;

import java.time.Duration;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

/** J-BG-MAGIC: MagicTrip starts a trip when three fixes show driving, and stops it. */
public class MagicTripServiceTest extends AppTestCase {
	/**
	 * Null until the first command; JUnit makes a fresh test instance per test, so each test
	 * starts without a service.
	 */
	private ServiceController<MagicTripService> service;

	@Before
	public void magicOption() {
		Fixes.gpsOnOffline(app);
		CommonPreferences.setAutoStartOption(app, AutoStartOption.Magic);
	}

	private void command(Command c) {
		Intent i = new Intent(app, MagicTripService.class).putExtra(Command.class.getName(), c);
		// Only the first call builds and creates the service, so onCreate runs once and later
		// commands reach the same instance.
		if (service == null) service = Robolectric.buildService(MagicTripService.class, i).create();
		service.withIntent(i).startCommand(0, 1);
	}

	/** A minute on, the service checks the location again, and gets a fix at the latitude. */
	private void minuteLater(double lat) {
		// Moves the simulated clock just past a minute, so each fix comes more than a minute after
		// the one before.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(61));
		command(Command.UPDATE_LOCATION);
		fix(0, lat, -1, 10);
	}

	private String title() {
		Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(7);
		return n.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void drivingStartsTripAndStopEndsIt() {
		command(Command.START);
		minuteLater(37.00);
		minuteLater(37.01);
		// Two fixes are not enough to start a trip; the third fix, below, is what starts it.
		assertEquals(0, Trip.query(app, Trip.class).size());
		minuteLater(37.02); // 1.1 km a minute
		assertEquals("Mileage tracking running", title());
		assertEquals(GPSTrackingStatus.TRACKING, new GPSTracking(app).getStatus());
		Trip trip = Trip.query(app, Trip.class).get(0);
		// The trip starts at the first of the three fixes, not at the fix that started it.
		assertEquals(37.00, trip.fromLocation.latitude, 1e-6);

		command(Command.STOP);
		trip.reload();
		assertEquals(GPSTrackingStatus.STOPPED, new GPSTracking(app).getStatus());
		assertEquals(37.02, trip.toLocation.latitude, 1e-6);
		// 0.02 degrees of latitude at about 111.2 km per degree is about 2224 m; the tolerance is
		// 5 m.
		assertEquals(2224, trip.meters, 5);
		assertEquals("Trip auto stopped and saved. Tap to edit.", title());
	}

	@Test
	public void walkingOrExpiredTrialStartsNoTrip() {
		command(Command.START);
		minuteLater(37.0000);
		minuteLater(37.0005);
		// Each step is 0.0005 degrees, about 56 m over 61 s, far below the pace of the first test.
		minuteLater(37.0010); // 0.9 m/s, 2 mph
		assertEquals(0, Trip.query(app, Trip.class).size());

		// Sets the start 31 days back at 86400000 ms a day; the long literal matters because 31 ×
		// 86400000 = 2678400000 would overflow an int.
		Preferences.setDate(app, "executive_package_start_use", new Date(System.currentTimeMillis() - 31 * 86400000L));
		// Driving pace again, but with the trial expired no trip starts and the notification says
		// Auto Start is off.
		minuteLater(37.02);
		minuteLater(37.04);
		assertEquals(0, Trip.query(app, Trip.class).size());
		assertTrue(title().endsWith(" Auto Start disabled"));
	}

	@Test
	public void companyMagicOptionRunsMagicTrip() {
		// With the user's own option Disabled, only the company preference can select Magic here.
		CommonPreferences.setAutoStartOption(app, AutoStartOption.Disabled);
		Preferences.setString(app, "company.auto.start.option", AutoStartOption.Magic.name()); // as the web login stores it
		command(Command.START);
		// The started service is the one the app holds as its magic trip service.
		assertSame(service.get(), app.magicTripService);
	}
}
