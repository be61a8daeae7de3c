/*
 * Drives VehiclesActivity under Robolectric through DialogDriver and checks the Vehicle and Trip
 * records and the preferences its actions leave behind. The helpers are handed no dialog, so the
 * steps must run in the order shown, each working on what the step before it opened. One test adds
 * and edits a vehicle and marks it as the default. The other shows that a vehicle with a trip
 * can't be deleted and has its odometer locked, and that merging moves its trips to another
 * vehicle and removes it.
 */
package com.ralveto.vel.module.vehicle;

import static com.ralveto.vel.module.DialogDriver.choose;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.pick;
import static com.ralveto.vel.module.DialogDriver.select;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;

import android.view.View;
import android.widget.TextView;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.DialogDriver;

import java.util.Date;

import org.junit.Assert;
import org.junit.Test;
import org.robolectric.Robolectric;

public class VehiclesActivityTest extends AppTestCase {
	private VehiclesActivity screen;

	/**
	 * Reloads first so toString matches the list label after an edit, since rows are found by that
	 * text.
	 */
	private View row(Vehicle v) {
		v.reload();
		return DialogDriver.row(screen.getListView(), v.toString());
	}

	@Test
	public void addEditAndMarkDefault() {
		screen = Robolectric.buildActivity(VehiclesActivity.class).setup().visible().get();
		screen.onAddVehicleButtonClick(null);
		Assert.assertEquals("Add Vehicle", title());
		select(R.id.spn_vehicle_year, 2016);
		type(R.id.aut_vehicle_make, "Honda");
		type(R.id.txt_vehicle_model, "Fit");
		type(R.id.txt_vehicle_odometer, "12000");
		ok();
		Vehicle v = Vehicle.first(app, Vehicle.class);
		Assert.assertEquals("2016 Honda Fit", v.toString());
		// The typed odometer is read back from CommonPreferences by vehicle id, not from the
		// Vehicle itself.
		Assert.assertEquals(12000, CommonPreferences.getVehicleInitialOdometer(app, v.getId()));
		Assert.assertEquals(1, screen.getListView().getCount());

		pick(row(v), R.string.mnu_edit);
		Assert.assertEquals("Fit", String.valueOf(((TextView) shown().findViewById(R.id.txt_vehicle_model)).getText()));
		type(R.id.txt_vehicle_model, "Jazz");
		ok();
		// v was loaded before the edit, so it still holds "Fit" until it is reloaded from storage.
		v.reload();
		Assert.assertEquals("Jazz", v.model);

		pick(row(v), R.string.mnu_mark_default);
		Assert.assertEquals((long) v.getId(), Preferences.getDefaultVehicleId(app));
		Assert.assertTrue(screen.getListView().getItemAtPosition(0).toString().endsWith("[default]"));
		pick(row(v), R.string.mnu_unmark_default);
		Assert.assertEquals(0, Preferences.getDefaultVehicleId(app));
	}

	@Test
	public void deleteIsBlockedWhileUsedAndMergeMovesTheRecords() {
		Vehicle used = vehicle("Used");
		Vehicle spare = vehicle("Spare");
		Vehicle kept = vehicle("Kept");
		Trip trip = new Trip(app);
		trip.vehicle = used;
		trip.date = new Date();
		trip.startOdometer = 100;
		trip.endOdometer = 110;
		trip.save();
		screen = Robolectric.buildActivity(VehiclesActivity.class).setup().visible().get();

		pick(row(used), R.string.mnu_edit);
		Assert.assertFalse("odometer locked once trips exist", shown().findViewById(R.id.txt_vehicle_odometer).isEnabled());
		// The stored odometer becomes 50 while the dialog is open, so OK must keep 50 rather than
		// write back the disabled field's value.
		CommonPreferences.setVehicleInitialOdometer(app, used.getId(), 50);
		ok();
		Assert.assertEquals("a locked odometer is kept", 50, CommonPreferences.getVehicleInitialOdometer(app, used.getId()));

		pick(row(used), R.string.mnu_delete);
		// A vehicle with trips gets a refusal dialog in place of a delete confirmation, and it
		// stays stored.
		Assert.assertEquals("Can not delete vehicle", title());
		Assert.assertNotNull(Vehicle.load(app, Vehicle.class, used.getId()));

		pick(row(spare), R.string.mnu_delete);
		ok();
		// spare has no trips, so confirming deletes it and leaves used and kept.
		Assert.assertEquals(2, Vehicle.query(app, Vehicle.class).size());

		pick(row(used), R.string.mnu_merge_vehicle);
		choose(used.toString());
		Assert.assertEquals("Cannot merge with the same vehicle", title());
		pick(row(used), R.string.mnu_merge_vehicle);
		choose(kept.toString());
		ok();
		trip.reload();
		Assert.assertEquals(kept, trip.vehicle);
		Assert.assertNull(Vehicle.load(app, Vehicle.class, used.getId()));
		// Only kept is left, because spare was deleted and used was merged away.
		Assert.assertEquals(1, screen.getListView().getCount());
	}
}
