/*
 * Exercises the options menu of MainActivity. menu clicks an item and returns the next intent the
 * activity started, or null if it only showed a dialog. Adjust Odometer writes a vehicle's initial
 * odometer, though a reserved entry switches on debug logs instead. Parking opens a map at the
 * spot GPSTracking recorded once the speed dropped. The info entries open web, store and chooser
 * intents. openMain consumes the permission-request intent first, so each later started() call
 * sees only what a menu item caused.
 */
package com.ralveto.vel.module.main;

import static com.ralveto.vel.module.DialogDriver.choose;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.time.Duration;
import java.util.Date;

import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The options menu of the main screen: adjust odometer (Manage), parking, info. */
public class MainMenuTest extends AppTestCase {
	private MainActivity main;

	@Before
	public void openMain() {
		// The user declines storage access, so the startup checks (which reach the vendor's hosts) stay off.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
		// Without this call, the next started() would return the permission request instead of the
		// menu's result.
		started(main); // the permission request
	}

	private Intent menu(int item) {
		shadowOf(main).clickMenuItem(item);
		return started(main);
	}

	@Test
	public void adjustOdometerSetsTheChosenVehiclesInitialOdometer() {
		vehicle("Focus");
		Vehicle van = vehicle("Transit");
		Trip trip = new Trip(app);
		trip.vehicle = van;
		trip.date = new Date();
		trip.startOdometer = 40000;
		trip.endOdometer = 40120;
		// The van's trip runs from 40000 to 40120, so the current odometer is not the value typed
		// below until the adjustment applies.
		trip.save();
		menu(R.id.mnu_manage);
		choose("Adjust Vehicle Odometer");
		choose(van.toString());
		Assert.assertEquals("Current Odometer Reading from Dashboard", title());
		type(R.id.txt_form_number, "41000");
		ok();
		Assert.assertEquals(41000, CommonPreferences.getVehicleInitialOdometer(app, van.getId()));
		// After the adjustment, the current odometer reads the typed 41000 and no longer comes
		// from the trip's 40120.
		Assert.assertEquals(41000, Vehicle.getCurrentOdometer(app, van));

		// 999999 is the code that turns debug logs on; it is no odometer.
		menu(R.id.mnu_manage);
		choose("Adjust Vehicle Odometer");
		choose(van.toString());
		type(R.id.txt_form_number, "999999");
		ok();
		Assert.assertTrue(CommonPreferences.isDebugLogs());
		// The initial odometer keeps its 41000 from the first round.
		Assert.assertEquals(41000, CommonPreferences.getVehicleInitialOdometer(app, van.getId()));
	}

	@Test
	public void parkingOpensTheSpotWhereTrackingStopped() {
		// With no stop recorded yet there is nothing to map: no intent starts, and only the dialog
		// titled "Last parked" shows.
		Assert.assertNull(menu(R.id.mnu_parking));
		Assert.assertEquals("Last parked", title());

		GPSTracking tracking = new GPSTracking(app);
		android.location.Location fix = new android.location.Location("gps");
		fix.setLatitude(40.44);
		fix.setLongitude(-79.99);
		fix.setSpeed(15);
		tracking.setLocation(fix);
		// Two seconds pass on the main looper between the moving fix at 15 m/s and the slow fix at
		// 0.5 m/s at the same spot.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		fix.setSpeed(0.5f);
		tracking.setLocation(fix);
		Intent map = menu(R.id.mnu_parking);
		Assert.assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The geo URI has six-decimal coordinates, zoom 18, and a label that begins "Stopped at ".
		Assert.assertTrue(map.getDataString(), map.getDataString().startsWith("geo:40.440000,-79.990000?z=18&q=40.440000,-79.990000(Stopped at "));
	}

	@Test
	public void infoItemsOpenTheirPages() {
		String[][] items = {{"Online Help", "https://app-vendor.example/kb/android-app/"}, {"Visit Our Website", "https://app-vendor.example"},
				{"Rate Us on Play Store", "market://details?id=" + app.getPackageName()}};
		// Each entry opens the menu again, because choosing an entry closes it.
		for (String[] item : items) {
			menu(R.id.mnu_info);
			choose(item[0]);
			Intent page = started(main);
			Assert.assertEquals(Intent.ACTION_VIEW, page.getAction());
			Assert.assertEquals(item[1], page.getDataString());
		}
		menu(R.id.mnu_info);
		choose("Email Us");
		// A chooser intent carries the real intent in EXTRA_INTENT, so the test checks that inner
		// intent.
		Intent email = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
		Assert.assertEquals(Intent.ACTION_SEND, email.getAction());
		// The recipients are exactly the support addresses that CommonPreferences gives for this
		// app.
		Assert.assertArrayEquals(CommonPreferences.supportEmail(app), email.getStringArrayExtra(Intent.EXTRA_EMAIL));

		menu(R.id.mnu_info);
		choose("Refer Us and Get 20% Off");
		Intent share = started(main).getParcelableExtra(Intent.EXTRA_INTENT);
		Assert.assertEquals("text/plain", share.getType());
		Assert.assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://app-vendor.example"));
	}
}
