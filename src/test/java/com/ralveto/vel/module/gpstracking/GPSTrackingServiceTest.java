/*
 * Drives GPSTrackingService through START, PAUSE, RESUME and STOP commands while Fixes feeds
 * location-manager fixes, then reads the last trip and the GPSTracking state. The @Before step
 * turns GPS on with no network and saves a trip, so every command acts on that trip. command
 * creates the service only once and sends every later command to that same instance. Distances
 * follow from the fix latitudes, where 0.001 degree is about 111 m.
 */
package com.ralveto.vel.module.gpstracking;

import static com.ralveto.vel.module.gpstracking.Fixes.fix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.gpstracking.GPSTrackingService.Command;
import com.ralveto.vel.module.trip.TripForm;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/** J-BG-GPS: GPS mileage tracking of the last trip, fed by the location manager. */
public class GPSTrackingServiceTest extends AppTestCase {
	private ServiceController<GPSTrackingService> service;

	@Before
	public void lastTrip() {
		Fixes.gpsOnOffline(app);
		Trip trip = TripForm.initNewTrip(app);
		// The trip is dated a minute before the test runs, ahead of every fix it will receive.
		trip.date = new Date(System.currentTimeMillis() - 60000);
		trip.save();
	}

	private void command(Command c) {
		Intent i = new Intent(app, GPSTrackingService.class).putExtra(Command.class.getName(), c);
		// Only the first command builds and creates the service; later commands reuse it, so its
		// state carries over between commands.
		if (service == null) service = Robolectric.buildService(GPSTrackingService.class, i).create();
		service.withIntent(i).startCommand(0, 1);
	}

	@Test
	public void stopWritesTheTrackedTrip() {
		Location tollbooth = new Location(app);
		tollbooth.latitude = 37.001;
		tollbooth.longitude = -122;
		tollbooth.toll = 2.5F;
		tollbooth.save();
		command(Command.START);
		// Fixes at 37.000, 37.001 and 37.002 give two steps of about 111 m, which is 222 m so far.
		// The 37.001 fix lies on the saved tollbooth.
		fix(3, 37.000, 10, 10);
		fix(3, 37.001, 10, 10);
		fix(3, 37.002, 10, 10);
		command(Command.PAUSE);
		assertEquals(GPSTrackingStatus.PAUSED, new GPSTracking(app).getStatus());
		// Had this fix been counted, the jump of about 0.048 degree (some 5.3 km) would break the
		// 333 m expected below.
		fix(3, 37.050, 10, 10); // not listening while paused
		command(Command.RESUME);
		fix(3, 37.003, 10, 10);
		command(Command.STOP);

		Trip trip = Trip.lastTrip(app);
		assertEquals(GPSTrackingStatus.STOPPED, new GPSTracking(app).getStatus());
		assertNotNull(trip.endTime);
		// The total is 222 m before the pause plus 111 m from 37.002 to 37.003 after the resume,
		// which is 333 m, within 3 m.
		assertEquals(333, trip.meters, 3);
		assertEquals(37.003, trip.toLocation.latitude, 1e-6);
		assertEquals(2.5, trip.toll, 0.001);
	}

	@Test
	public void stopWhilePausedKeepsTheDurationTrackedUntilThePause() throws InterruptedException {
		command(Command.START);
		// Real sleeps let some time pass between the commands, so the duration has a value to
		// compare after the pause.
		Thread.sleep(50);
		command(Command.PAUSE);
		long paused = new GPSTracking(app).getDurationMillis();
		Thread.sleep(50);
		command(Command.STOP);
		// Time spent paused before STOP adds nothing, so the duration equals the figure read at
		// the pause.
		assertEquals(paused, new GPSTracking(app).getDurationMillis());
	}

	@Test
	public void inaccurateAndTooFastFixesAreIgnored() {
		command(Command.START);
		fix(3, 37.000, 10, 10);
		fix(3, 37.001, 10, 10);
		fix(3, 37.010, 10, 71); // accuracy over 70 m
		// 45 m/s is about 100.7 mph, just over the limit, while its accuracy of 10 m would pass.
		fix(3, 37.010, 45, 10); // over 100 mph
		fix(3, 37.002, 10, 10);
		command(Command.STOP);
		// Only 37.000 to 37.001 to 37.002 count, which is two steps of 111 m, or 222 m. The two
		// fixes at 37.010 would have added about 1 km each way.
		assertEquals(222, Trip.lastTrip(app).meters, 3);
	}
}
