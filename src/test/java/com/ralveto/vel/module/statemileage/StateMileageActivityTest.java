/*
 * Robolectric tests for vehicle mileage by state: one drives the add-entry dialog and the month
 * navigation of the list, the other feeds distances to StateMileageTracker while a shadowed
 * geocoder answers with an address. Both use the truck saved before each test. In the tracker test
 * the third argument of track is metres, so 5000 m is about 3.11 miles and 10000 m about 6.21.
 * Lookups and row writes finish on another thread, which is why the checks use await before
 * reading rows back.
 */
package com.ralveto.vel.module.statemileage;

import static com.ralveto.vel.module.DialogDriver.await;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.select;
import static com.ralveto.vel.module.DialogDriver.type;

import android.content.Intent;

import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.State;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.location.LocationsActivityTest.GivenGeocoder;

import java.util.Date;
import java.util.List;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

/**
 * GivenGeocoder replaces the platform geocoder, so GivenGeocoder.answer decides which address, and
 * therefore which state and highway, a fix resolves to.
 */
@Config(shadows = GivenGeocoder.class)
public class StateMileageActivityTest extends AppTestCase {
	private Vehicle truck;

	/**
	 * Runs before each test, so every test has one saved truck and a database id for it to pass in
	 * the intent and pick in the spinners.
	 */
	@Before
	public void addTruck() {
		truck = new Vehicle(app);
		truck.year = 2018;
		truck.make = "Volvo";
		truck.model = "VNL";
		truck.truck = true;
		truck.save();
	}

	@Test
	public void manualEntryIsListedForItsMonth() {
		// setup().visible() runs the whole activity lifecycle, so the list is loaded before the
		// dialog opens; the extra selects the truck as the screen's vehicle.
		StateMileageActivity screen = Robolectric.buildActivity(StateMileageActivity.class,
				new Intent().putExtra(StateMileageActivity.EXTRA_VEHICLE_ID, truck.getId())).setup().visible().get();
		screen.onAddStateMileageButtonClick(null);
		select(R.id.spn_statemileage_vehicle, truck);
		select(R.id.spn_statemileage_state, State.OH);
		type(R.id.txt_statemileage_mileage, "120.5");
		type(R.id.txt_statemileage_highways, "I-80");
		ok();
		StateMileage row = StateMileage.first(app, StateMileage.class);
		Assert.assertEquals(truck, row.vehicle);
		Assert.assertEquals(State.OH, row.state);
		// A delta of 0 is enough because 120.5 is exact in a float.
		Assert.assertEquals(120.5f, row.mileage, 0);
		Assert.assertEquals("I-80", row.highways);
		// The new row is dated today, so it is listed under the current month and under none of
		// the earlier ones.
		Assert.assertEquals(1, screen.getListView().getCount());
		screen.onPrevMonthButtonClick(null);
		Assert.assertEquals(0, screen.getListView().getCount());
	}

	@Test
	public void trackerAddsTheMilesToTheGeocodedState() throws Exception {
		Trip trip = new Trip(app);
		trip.vehicle = truck;
		trip.date = new Date();
		trip.save();
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(40.44);
		fix.setLongitude(-79.99);
		// The same fix is passed on every call, so only the distance argument and the geocoder's
		// answer change what is recorded.
		GPSLocation at = new GPSLocation(fix);
		StateMileageTracker tracker = new StateMileageTracker();

		GivenGeocoder.answer("I-376, Pittsburgh, PA 15222, USA", 40.44, -79.99);
		// The first 5000 m (about 3.11 miles) stay below the 5-mile threshold, so the tracker only
		// accumulates them.
		tracker.track(trip, at, 5000);
		Assert.assertNull("under 5 miles nothing is looked up", StateMileage.first(app, StateMileage.class));
		// The second 5000 m brings the total to 10000 m, past 5 miles, so the tracker looks up the
		// state and writes a row in the background.
		tracker.track(trip, at, 5000);
		await(() -> StateMileage.first(app, StateMileage.class) != null);
		StateMileage pa = StateMileage.first(app, StateMileage.class);
		Assert.assertEquals(State.PA, pa.state);
		// 10000 m / 1609.344 m per mile gives 6.21 miles.
		Assert.assertEquals(6.21f, pa.mileage, 0.01f);
		Assert.assertEquals("I-376", pa.highways);

		// Same state, same day: added to the row, the highway kept once.
		tracker.track(trip, at, 10000);
		// Another 10000 m goes into the same PA row: 20000 m is about 12.43 miles, and "I-376" is
		// not added a second time.
		await(() -> StateMileage.first(app, StateMileage.class).mileage > 7);
		// reload reads back the values the background write stored.
		pa.reload();
		Assert.assertEquals(12.43f, pa.mileage, 0.01f);
		Assert.assertEquals("I-376", pa.highways);

		// Into another state: the miles are split between the two rows.
		GivenGeocoder.answer("I-70, Wheeling, WV 26003, USA", 40.06, -80.72);
		// The geocoder now answers WV, so the 10000 m is split evenly: 5000 m goes to PA (25000 m
		// in all, about 15.53 miles) and 5000 m (about 3.11 miles) to a new WV row.
		tracker.track(trip, at, 10000);
		await(() -> StateMileage.query(app, StateMileage.class).size() == 2);
		List<StateMileage> rows = StateMileage.query(app, StateMileage.class);
		pa.reload();
		Assert.assertEquals(15.53f, pa.mileage, 0.01f);
		// Index 1 relies on the query returning rows in insertion order, PA first.
		Assert.assertEquals(State.WV, rows.get(1).state);
		Assert.assertEquals(3.11f, rows.get(1).mileage, 0.01f);
		Assert.assertEquals("I-70", rows.get(1).highways);
	}
}
