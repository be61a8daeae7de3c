/*
 * Drives SettingsActivity through its preference click listeners and the AlertDialogs they open,
 * with Bluetooth and the looper under Robolectric shadows. A single bonded device stands in for a
 * scanner, which lets auto start by Bluetooth, vehicle linking and OBD device choice be tested.
 * OBD odometer setup is checked in order: choose a device, pass the trial gate, then supply fresh
 * OBD data. The vehicle is then picked for the VIN and the dashboard reading is entered. The
 * vehicle row afterwards holds the VIN, the OBD distance and the typed odometer.
 */
package com.ralveto.vel.module.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;

import com.ralveto.domain.AutoStartOption;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.autostart.AutoStartSettings;
import com.ralveto.vel.module.obd.OBDUtils;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** J-SET and J-SET-OBD. */
public class SettingsTest extends AppTestCase {
	private static final String ADDRESS = "00:11:22:33:44:55";

	private Vehicle vehicle() {
		Vehicle vehicle = new Vehicle(app);
		vehicle.year = 2015;
		vehicle.make = "Honda";
		vehicle.model = "Civic";
		vehicle.save();
		return vehicle;
	}

	/**
	 * Bonds exactly one device named OBDII with a car audio class. The BluetoothClass is built
	 * through ReflectionHelpers from the raw device class value.
	 */
	private static void pairScanner() {
		BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
		shadowOf(device).setName("OBDII");
		shadowOf(device).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
				ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO)));
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(device));
	}

	/**
	 * Calls the preference's click listener directly instead of tapping the list. It returns the
	 * newest dialog, which is the one that click opened.
	 */
	private static AlertDialog click(SettingsActivity settings, int key) {
		Preference preference = settings.findPreference(settings.getString(key));
		preference.getOnPreferenceClickListener().onPreferenceClick(preference);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Idles around the button click so the dialog's buttons exist and any work the handler posts
	 * has run.
	 */
	private static void press(AlertDialog dialog, int button) {
		ShadowLooper.idleMainLooper();
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsShowPreferencesAndRunClickHandlers() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Seven categories from setup (USA), then the choice that is no category.
		shadowOf(click(settings, R.string.business_hours_default_activity)).clickOnItem(7);
		// Item 7 follows the seven categories, so it is the entry for no category. The stored
		// activity names that entry while the category itself is null.
		assertEquals("Last trip activity", Preferences.getBusinessHoursDefaultActivity(app));
		assertNull(AutoStartSettings.getBusinessHoursCategory(app));
		AlertDialog afterHours = click(settings, R.string.after_hours_default_activity);
		assertEquals("Do not record", shadowOf(afterHours).getItems()[7]);
		shadowOf(afterHours).clickOnItem(7);
		assertNull(AutoStartSettings.getAfterHoursCategory(app));

		Vehicle vehicle = vehicle();
		pairScanner();
		// Item 0 chooses Bluetooth, and the addresses of the bonded devices are saved as auto
		// start sources.
		shadowOf(click(settings, R.string.auto_start_source)).clickOnItem(0);
		assertEquals(Collections.singleton(ADDRESS), Preferences.getAutoStartBluetoothAddresses(app));
		assertEquals(AutoStartOption.Bluetooth, Preferences.getAutoStartOption(app));
		AlertDialog devices = click(settings, R.string.auto_start_bluetooth_vehicle);
		// The one bonded device is listed with its link state, which is not linked yet.
		assertArrayEquals(new CharSequence[] {"OBDII <-> Not Linked"}, shadowOf(devices).getItems());
		shadowOf(devices).clickOnItem(0);
		AlertDialog vehicles = ShadowAlertDialog.getLatestAlertDialog();
		// The vehicle list ends with an entry to unlink. Item 0 links the only saved vehicle to
		// the device address.
		assertArrayEquals(new CharSequence[] {"2015 Honda Civic", "Unlink"}, shadowOf(vehicles).getItems());
		shadowOf(vehicles).clickOnItem(0);
		assertEquals(vehicle.getId().longValue(), Preferences.getBluetoothVehicleId(app, ADDRESS));

		// An intent action equal to a key shows that preference alone.
		String key = app.getString(R.string.auto_start_option);
		// A new activity is built, since the one above shows the full screen.
		settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(key)).setup().get();
		assertEquals(1, settings.getPreferenceScreen().getPreferenceCount());
		assertEquals(key, settings.getPreferenceScreen().getPreference(0).getKey());
	}

	@Test
	public void obdOdometerSetupAsksForDeviceBehindExecutiveTrial() {
		Vehicle vehicle = vehicle();
		pairScanner();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((ListPreference) settings.findPreference(settings.getString(R.string.obd_connection))).setValue("Bluetooth");
		// With no device chosen yet, the odometer preference first asks for one.
		assertEquals("Select your OBD device", shadowOf(click(settings, R.string.obd_vehicle_odometer)).getTitle());
		shadowOf(click(settings, R.string.obd_bluetooth_device)).clickOnItem(0);
		assertEquals(ADDRESS, Preferences.getOBDBluetoothAddress(app));

		// With a device set, confirming the odometer setup meets the trial gate before any OBD
		// read.
		press(click(settings, R.string.obd_vehicle_odometer), AlertDialog.BUTTON_POSITIVE);
		AlertDialog gate = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Try read odometer from OBD device", shadowOf(gate).getTitle());
		// The negative button starts the 30 day trial rather than cancelling.
		press(gate, AlertDialog.BUTTON_NEGATIVE);
		assertEquals("30 days of trial period started", ShadowToast.getTextOfLatestToast());

		// No adapter here: the scanner's answer stands as read just now (OBDDispatcher keeps it 15 s).
		OBDUtils.OBDData read = new OBDUtils.OBDData();
		read.vin = "1HGCM82633A004352";
		read.distance = 321;
		read.timestamp = System.currentTimeMillis();
		// The timestamp is now, so the setup uses this stored reading instead of connecting to a
		// scanner.
		new GPSTracking(app).setOBDData(read);
		press(click(settings, R.string.obd_vehicle_odometer), AlertDialog.BUTTON_POSITIVE);
		AlertDialog pick = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Select Vehicle for VIN " + read.vin, shadowOf(pick).getTitle());
		// Item 0 is the only vehicle saved.
		shadowOf(pick).clickOnItem(0);
		AlertDialog dashboard = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dashboard.findViewById(R.id.txt_form_number)).setText("45678");
		press(dashboard, AlertDialog.BUTTON_POSITIVE);
		vehicle = Vehicle.load(app, Vehicle.class, vehicle.getId());
		assertEquals(read.vin, vehicle.vin);
		assertEquals(Integer.valueOf(321), vehicle.obdDistance);
		assertEquals(Integer.valueOf(45678), vehicle.obdOdometer);
		// The VIN and the distance come from the OBD data, and the odometer comes from the number
		// typed on the dashboard dialog.
		assertEquals("Setup done", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}
}
