/*
 * Robolectric tests drive TripsActivity, RouteActivity and QuickTripActivity through their click
 * handlers, dialogs, context menus and notifications, then reload Trip, Route, Location and
 * ExpenseReceipt records to check what was written. Each test builds its data with the private
 * helpers (trip, place, route, and vehicle from the base class), opens a fresh activity and runs
 * the main looper after each user action so that posted work and dialogs appear. Dialogs are
 * always reached as the latest one shown, so title and click act on whatever the previous step
 * opened, and the order of calls matters. Dates are relative to the current clock, so month
 * grouping and future-date checks hold on any day the tests run.
 */
package com.ralveto.vel.module.trip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.RemoteInput;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.appwidget.NumberPicker;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.GPSTrackingStatus;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.gpstracking.GPSTrackingService;
import com.ralveto.vel.module.vehicle.VehiclesActivity;
import com.ralveto.util.DateUtils;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TripsActivityTest extends AppTestCase {
	/**
	 * First day of the current month at 09:00. Trips on it fall on the page the list opens on, and
	 * later days are reached by adding whole days.
	 */
	private static final Date DAY1 = DateUtils.add(DateUtils.truncate(new Date(), Calendar.MONTH), Calendar.HOUR_OF_DAY, 9);
	/**
	 * Today at 09:00, so trips placed on it always fall on the current month's page.
	 */
	private static final Date TODAY_9AM = DateUtils.add(DateUtils.truncate(new Date(), Calendar.DATE), Calendar.HOUR_OF_DAY, 9);
	/**
	 * Launch extras of the home-screen widget, asking for GPS tracking to start at once. Tests
	 * launch with a copy, new Intent(WIDGET_START), so an activity never changes this shared
	 * instance.
	 */
	private static final Intent WIDGET_START = new Intent().putExtra(TripsActivity.EXTRA_FROM_APP_WIDGET, true)
			.putExtra(TripsActivity.EXTRA_AUTO_START_GPS, true);
	/**
	 * The vehicle that trip() assigns. It is recreated before every test.
	 */
	private Vehicle car;

	@Before
	public void aCar() {
		car = vehicle("Focus");
	}

	// ---- J-TRIP-LIST

	@Test
	public void listShowsOneMonthByDayWithTotalsAndPagesMonths() {
		// Two trips today, 10 mi Business and 5 mi Personal, plus one 50 mi trip a month earlier
		// that must not show on the opening page.
		trip(TODAY_9AM, 1000, 1010, "Business", null, null);
		trip(DateUtils.add(TODAY_9AM, Calendar.MINUTE, 30), 1010, 1015, "Personal", null, null);
		trip(DateUtils.add(TODAY_9AM, Calendar.MONTH, -1), 900, 950, "Business", null, null);
		TripsActivity a = open();
		ExpandableListView list = a.getExpandableListView();
		assertEquals(month(0), text(a, R.id.txt_trips_month_label));
		// Only one day group, because both trips of the current month share today's date.
		assertEquals(1, list.getExpandableListAdapter().getGroupCount());
		View day = list.getChildAt(0);
		// 10 + 5 = 15 miles for the day, counting both categories.
		assertEquals("15mi ", text(day, R.id.txt_trip_day_notes));
		assertEquals("$5.80", text(day, R.id.txt_trip_day_deduction)); // 10 mi x 0.58; personal miles deduct nothing
		// The current month is the newest page, so paging forward is disabled.
		assertFalse(a.findViewById(R.id.btn_trips_next_month).isEnabled());

		// Paging back shows only the previous month's trip, recognised by its 900 start reading,
		// and enables the forward button again.
		a.onPrevMonthButtonClick(null);
		assertEquals(month(-1), text(a, R.id.txt_trips_month_label));
		assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
		assertEquals(900, ((Trip) list.getExpandableListAdapter().getChild(0, 0)).startOdometer);
		assertTrue(a.findViewById(R.id.btn_trips_next_month).isEnabled());
		a.onNextMonthButtonClick(null);
		assertEquals(month(0), text(a, R.id.txt_trips_month_label));
	}

	// ---- J-TRIP-ADD

	@Test
	public void startTripFillAndSaveWritesTripLocationAndToastsDeduction() {
		TripsActivity a = open();
		// The first tap shows a one-time tip dialog. The second tap goes past it into the trip
		// form.
		a.onTripStartsEndsButtonClick(null);
		assertEquals("One time tip", title());
		a.onTripStartsEndsButtonClick(null);
		// A GPS fix taken before manual input gives the trip its start location, checked below as
		// latitude 40.0.
		gpsFix(40.0, -75.0);
		a.onTripManualInputButtonClick(null);
		((EditText) a.findViewById(R.id.txt_trip_distance)).setText("12");
		((EditText) a.findViewById(R.id.txt_trip_toll)).setText("2.50");
		ViewUtils.setSelection((Spinner) a.findViewById(R.id.spn_trip_category), Category.findByName(app, "Business"));
		a.onTripSaveButtonClick(a.findViewById(R.id.btn_trip_save));

		// 12 mi at the 0.58 rate gives 6.96. The toll is reported separately and is not added to
		// the deduction.
		assertEquals("Your deduction is $6.96. Tolls $2.50.", ShadowToast.getTextOfLatestToast());
		Trip t = Trip.last(app, Trip.class);
		assertEquals(car, t.vehicle);
		assertEquals("Business", t.category.name);
		assertEquals(12, t.endOdometer - t.startOdometer);
		assertEquals(2.5f, t.toll, 0);
		assertEquals(40.0, t.fromLocation.latitude, 1e-6);
		// Exactly one Location row exists: the one made from the fix.
		assertEquals(1, Location.query(app, Location.class).size());
		// A successful save closes the screen.
		assertTrue(a.isFinishing());
	}

	@Test
	public void savingAnUnfinishedTripPostsEndAndDeleteNotification() {
		TripsActivity a = open();
		a.onTripStartsEndsButtonClick(null);
		a.onTripStartsEndsButtonClick(null);
		// Saving with equal start and end readings leaves the trip unfinished, and the app answers
		// with an ongoing notification.
		save(a);
		Trip t = Trip.last(app, Trip.class);
		assertFalse(t.isFinished());
		// The notification is looked up by id 3. Action 0 ends the trip and action 1 deletes it.
		android.app.Notification n = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(3);
		assertEquals("END TRIP", n.actions[0].title);
		Intent endTrip = shadowOf(n.actions[0].actionIntent).getSavedIntent();
		// The end action carries the saved trip's id, so relaunching reopens that trip rather than
		// starting a new one.
		assertEquals(t.getId().longValue(), endTrip.getLongExtra(TripsActivity.EXTRA_MANUALLY_STARTED_TRIP_ID, 0));

		a = Robolectric.buildActivity(TripsActivity.class, endTrip).setup().get();
		assertEquals(View.VISIBLE, a.findViewById(R.id.btn_trip_delete).getVisibility()); // the saved trip is open
		assertEquals("DELETE", n.actions[1].title);
		// Launching the delete action raises a confirmation, and its positive button removes the
		// trip.
		Robolectric.buildActivity(TripsActivity.class, shadowOf(n.actions[1].actionIntent).getSavedIntent()).setup();
		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(Trip.load(app, Trip.class, t.getId()));
	}

	@Test
	public void saveWarnsAboutNoVehicleFutureDateBadMileageAndGap() {
		// With no vehicle at all, the first save stops at a dialog whose positive button sends the
		// user to VehiclesActivity.
		car.delete();
		TripsActivity a = open();
		a.onTripStartsEndsButtonClick(null);
		a.onTripStartsEndsButtonClick(null);
		save(a);
		assertEquals("No Vehicle", title());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(VehiclesActivity.class.getName(), started(a).getComponent().getClassName());

		car = vehicle("Focus");
		// Yesterday's trip ends at 1000, and an open trip started five minutes ago reads 1000 to
		// 1000. The previous reading for the checks below is therefore 1000.
		trip(DateUtils.add(new Date(), Calendar.DATE, -1), 0, 1000, "Business", null, null);
		Trip open = trip(DateUtils.add(new Date(), Calendar.MINUTE, -5), 1000, 1000, "Business", null, null);
		a = open();
		a.onTripStartsEndsButtonClick(null); // ends the open trip
		NumberPicker start = a.findViewById(R.id.num_trip_start_odometer), end = a.findViewById(R.id.num_trip_end_odometer);
		// Start and end are both 1000, which is zero miles.
		save(a);
		assertEquals("Zero Mileage", title());
		EditText date = a.findViewById(R.id.txt_trip_date);
		CharSequence today = date.getText().toString();
		// A date two days ahead, in the app's medium date format, sets off the future-date
		// warning. The original text is put back right after.
		date.setText(com.ralveto.Constants.MEDIUM_DATE_FORMAT.format(DateUtils.add(new Date(), Calendar.DATE, 2)));
		save(a);
		assertEquals("Future Date", title());
		date.setText(today);
		// 995 is below the start reading of 1000.
		end.setCurrent(995);
		save(a);
		assertEquals("Negative Mileage", title());
		// 1101 - 1000 = 101 mi, which this test expects to be refused as too big.
		end.setCurrent(1101);
		save(a);
		assertEquals("Mileage Too Big", title());
		// A 10 mi trip starting at 2001 leaves a 1001 mi gap after the previous trip's end at
		// 1000.
		start.setCurrent(2001);
		end.setCurrent(2011);
		save(a);
		assertEquals("Mileage Gap Too Big", title());
		// Until the warning is accepted nothing is written, so the open trip still starts at 1000.
		open.reload();
		assertEquals(1000, open.startOdometer);
		click(AlertDialog.BUTTON_POSITIVE); // proceed anyway
		// Accepting writes the edited readings onto the open trip itself rather than making a new
		// trip.
		open.reload();
		assertEquals(2001, open.startOdometer);
		assertEquals(2011, open.endOdometer);
	}

	// ---- J-TRIP-GPS

	@Test
	public void startGpsTrackingSavesTripAndSendsStartCommand() {
		TripsActivity a = open();
		a.onTripStartsEndsButtonClick(null);
		a.onTripStartsEndsButtonClick(null);
		LocationManager lm = app.getSystemService(LocationManager.class);
		// With the GPS provider off, the start button asks to enable GPS and opens the location
		// settings screen without saving any trip.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		a.onTripGPSTrackingButtonClick(a.findViewById(R.id.btn_trips_start_gps_tracking));
		assertEquals("Enable GPS", title());
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, started(a).getAction());
		assertEquals(0, Trip.query(app, Trip.class).size());

		// Once the provider is on, the same button saves an open trip for the car and starts
		// GPSTrackingService. The START command is in the extra keyed by the Command class name.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		a.onTripGPSTrackingButtonClick(a.findViewById(R.id.btn_trips_start_gps_tracking));
		Intent service = startedService(GPSTrackingService.class);
		assertEquals(GPSTrackingService.Command.START, service.getSerializableExtra(GPSTrackingService.Command.class.getName()));
		Trip t = Trip.last(app, Trip.class);
		assertFalse(t.isFinished());
		assertEquals(car, t.vehicle);
	}

	@Test
	public void endTripStopsTrackingAndFillsTheFormFromTheDrive() throws Exception {
		// The open trip began 30 minutes ago but the recorded drive lasted 25 minutes. The form
		// takes the drive's duration, not the wall-clock span.
		Date started = DateUtils.add(new Date(), Calendar.MINUTE, -30);
		Trip t = trip(started, 1000, 1000, "Business", null, null);
		GPSTracking drive = new GPSTracking(app); // as GPSTrackingService records it
		drive.setStatus(GPSTrackingStatus.TRACKING);
		drive.setStartTime(started);
		drive.setEndTime(new Date());
		drive.setDurationMillis(25 * 60000);
		drive.setMetersDriven(19312); // 12.0 mi
		// The drive's toll is expected to reach the form's toll field as "3.50".
		drive.setToll(3.5f);
		TripsActivity a = open();
		a.onTripStartsEndsButtonClick(null);
		a.onTripStartsEndsButtonClick(null); // End Trip: sends STOP and waits for the service to stop
		// Switching to STOPPED after End Trip lets the activity see that the service has finished,
		// so it fills the form.
		drive.setStatus(GPSTrackingStatus.STOPPED);
		NumberPicker end = a.findViewById(R.id.num_trip_end_odometer);
		// Polls up to 100 times, 50 ms apart (about 5 s), running the main looper each time, until
		// the duration field shows the drive's 25 minutes.
		for (int i = 0; i < 100 && !"25".equals(text(a, R.id.txt_trip_duration)); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("25", text(a, R.id.txt_trip_duration));
		// 1000 plus the 12 mi from 19312 m gives an end reading of 1012.
		assertEquals(1012, end.getCurrent());
		assertEquals("3.50", text(a, R.id.txt_trip_toll));
		save(a);

		t.reload();
		// The raw meter count is stored on the trip alongside the whole-mile odometer readings.
		assertEquals(19312, t.meters);
		assertEquals(1012, t.endOdometer);
		assertEquals(25, t.durationMins);
		assertEquals(3.5f, t.toll, 0);
		// The same 12 mi x 0.58 = 6.96 as a manual save, with the drive's toll reported
		// separately.
		assertEquals("Your deduction is $6.96. Tolls $3.50.", ShadowToast.getTextOfLatestToast());
	}

	// ---- J-TRIP-CTX

	@Test
	public void changeActivityPicksACategory() {
		Trip t = trip(DAY1, 1000, 1010, "Business", null, null);
		menu(open(), 0, 0, R.string.mnu_change_activity);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the dialog row labelled "Charity", found by its text so the list order does not
		// matter.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf("Charity"));
		t.reload();
		assertEquals("Charity", t.category.name);
	}

	@Test
	public void mergeWithNextTripMovesOdometersRouteAndStopIntoIt() {
		// Three points 0.1 degree of latitude apart. The first trip drives Home to Shop, and the
		// next one Shop to Office.
		Location home = place("Home", 40, -75), shop = place("Shop", 40.1, -75), office = place("Office", 40.2, -75);
		Trip first = trip(DAY1, 100, 130, "Business", home, shop);
		first.notes = "drop off";
		first.save();
		// A route point that belongs to the first trip and must follow the merge.
		Route r = route(first, 40.05);
		Trip next = trip(DateUtils.add(DAY1, Calendar.HOUR_OF_DAY, 1), 130, 150, "Business", shop, office);
		menu(open(), 0, 0, R.string.mnu_merge_next_trip);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.CheckBox) d.findViewById(R.id.chk_merge_trip_location)).setChecked(true);
		// With the location box checked, the merged trip keeps the first trip's start place and
		// records the skipped place as a stop in its notes.
		click(AlertDialog.BUTTON_POSITIVE);

		// The earlier trip is deleted and the later one absorbs it: readings 100 to 150, DAY1 as
		// its date, Home as origin, and "[STOP] Shop." after the old notes.
		assertNull(Trip.load(app, Trip.class, first.getId()));
		next.reload();
		assertEquals(100, next.startOdometer);
		assertEquals(150, next.endOdometer);
		assertEquals(DAY1, next.date);
		assertEquals(home, next.fromLocation);
		assertEquals("drop off [STOP] Shop.", next.notes);
		r.reload();
		assertEquals(next, r.trip);
	}

	@Test
	public void createReturnTripSwapsLocationsAndFollowsTheTrip() {
		Location home = place("Home", 40, -75), shop = place("Shop", 40.1, -75);
		Trip t = trip(DAY1, 1000, 1012, "Business", home, shop);
		// The trip runs from 09:00 to 09:30, which gives the return trip the timing it is derived
		// from.
		t.startTime = DAY1;
		t.endTime = DateUtils.add(DAY1, Calendar.MINUTE, 30);
		t.durationMins = 30;
		t.save();
		menu(open(), 0, 0, R.string.mnu_create_return_trip);
		click(AlertDialog.BUTTON_POSITIVE);

		Trip back = Trip.last(app, Trip.class);
		assertNotEquals(t, back);
		// Locations swap, and the same 12 mi is added after the original's end: 1012 to 1024.
		assertEquals(shop, back.fromLocation);
		assertEquals(home, back.toLocation);
		assertEquals(1012, back.startOdometer);
		assertEquals(1024, back.endOdometer);
		// The return starts one minute after the trip ends, at 31 minutes, and lasts the same 30
		// minutes, so it ends at 61.
		assertEquals(DateUtils.add(DAY1, Calendar.MINUTE, 31), back.getRealStartTime());
		assertEquals(DateUtils.add(DAY1, Calendar.MINUTE, 61), back.getRealEndTime());
	}

	@Test
	public void copyTripAndCopyDayMakeChainedCopies() {
		trip(DAY1, 1000, 1012, "Business", null, null);
		TripsActivity a = open();
		menu(a, 0, 0, R.string.mnu_copy_trip);
		// Makes two copies of the DAY1 trip, each on the following day and continuing the odometer
		// from the one before it.
		makeCopies(2);
		assertEquals("2 new trip(s) have been made.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		menu(a, 0, 0, R.string.mnu_copy_day); // the newest day: the second copy
		makeCopies(1);

		// Ordered by date: the original, then copies on DAY1 plus 1, 2 and 3 days.
		List<Trip> trips = Trip.query(app, Trip.class, null, null, "date");
		assertEquals(4, trips.size());
		// Copy i starts 12 × i miles past the original: 1012, 1024, 1036.
		for (int i = 1; i < 4; i++) {
			assertEquals(DateUtils.add(DAY1, Calendar.DATE, i), trips.get(i).date);
			assertEquals(1000 + 12 * i, trips.get(i).startOdometer);
			assertEquals(1012 + 12 * i, trips.get(i).endOdometer);
		}
	}

	@Test
	public void deleteTripAndDeleteDayCascadeToRoutesAndReceipts() {
		Trip t = trip(DAY1, 1000, 1012, "Business", null, null);
		Route r = route(t, 40);
		ExpenseReceipt receipt = new ExpenseReceipt(app);
		receipt.trip = t;
		receipt.save();
		// A second trip on DAY1 and one on the next day. With the newest day listed first, DAY1
		// becomes group 1.
		Trip sameDay = trip(DateUtils.add(DAY1, Calendar.HOUR_OF_DAY, 1), 1012, 1020, "Business", null, null);
		trip(DateUtils.add(DAY1, Calendar.DATE, 1), 1020, 1030, "Business", null, null);
		TripsActivity a = open();
		// Deletes the first trip of DAY1's group, the one that owns the route and the receipt.
		menu(a, 1, 0, R.string.mnu_delete_trip);
		click(AlertDialog.BUTTON_POSITIVE);
		assertNull(Trip.load(app, Trip.class, t.getId()));
		assertNull(Route.load(app, Route.class, r.getId()));
		assertNull(ExpenseReceipt.load(app, ExpenseReceipt.class, receipt.getId()));
		assertNotNull(Trip.load(app, Trip.class, sameDay.getId()));

		// Group 0 is the next day. Deleting it leaves only the later DAY1 trip.
		menu(a, 0, 0, R.string.mnu_delete_day);
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(Collections.singletonList(sameDay), Trip.query(app, Trip.class));
	}

	@Test
	public void directionsOpenMapsAndQueryDistanceAppliesDrivingDistance() throws Exception {
		// Unnamed places about 0.0089 degree of latitude apart, roughly 990 m.
		Location home = place(null, 40, -75), near = place(null, 40.0089, -75);
		Trip t = trip(DAY1, 1000, 1000, "Business", home, near);
		TripsActivity a = open();
		menu(a, 0, 0, R.string.mnu_view_directions);
		// Directions open a maps URL with both coordinates printed to six decimals.
		assertEquals("http://maps.google.com/maps?saddr=40.000000,-75.000000&daddr=40.008900,-75.000000", started(a).getDataString());

		menu(a, 0, 0, R.string.mnu_query_distance); // under 1 km: estimated without a request
		// Polls up to 100 times, 50 ms apart, because the result dialog appears only after later
		// looper work.
		for (int i = 0; i < 100 && !"Apply Driving Distance".equals(title()); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		click(AlertDialog.BUTTON_POSITIVE);
		t.reload();
		// Applying the estimate adds 1 mi to the 1000 reading.
		assertEquals(1001, t.endOdometer);
	}

	@Test
	public void queryDistanceOverAKilometreAppliesTheRoutingServicesDistance() throws Exception {
		server();
		Trip t = trip(DAY1, 1000, 1000, "Business", place(null, 40, -75), place(null, 40.045, -75)); // 5004 m
		TripsActivity a = open();
		menu(a, 0, 0, R.string.mnu_edit);
		a.findViewById(R.id.btn_trip_query_distance).performClick();
		// Waits through DialogDriver.await until the result dialog is titled Apply Driving
		// Distance.
		com.ralveto.vel.module.DialogDriver.await(() -> "Apply Driving Distance".equals(title()));
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains(" is 3 mi, and the driving time is 6 minutes."));
		click(AlertDialog.BUTTON_POSITIVE);
		save(a);
		t.reload();
		// The 3 mi driving distance from the dialog, not the 5004 m straight line, lands on the
		// odometer: 1000 + 3.
		assertEquals(1003, t.endOdometer);
	}

	@Test
	public void lockedUserLosesEditingItemsAndKeepsDeleteOnlyWhenUnlocked() {
		trip(DAY1, 1000, 1012, "Business", place("Home", 40, -75), place("Shop", 40.1, -75));
		TripsActivity a = open();
		// With itemId 0, menu() only lists the items offered and then dismisses the dialog.
		assertEquals(ids(R.string.mnu_edit, R.string.mnu_query_distance, R.string.mnu_view_directions, R.string.mnu_change_activity,
				R.string.mnu_merge_next_trip, R.string.mnu_create_return_trip, R.string.mnu_copy_trip, R.string.mnu_delete_trip,
				R.string.mnu_copy_day, R.string.mnu_delete_day), menu(a, 0, 0, 0));
		// A locked user keeps only edit, directions and change-activity.
		CommonPreferences.setUserLocked(app, true);
		assertEquals(ids(R.string.mnu_edit, R.string.mnu_view_directions, R.string.mnu_change_activity), menu(a, 0, 0, 0));
		// Unlocking delete brings back both delete items, while the other editing items stay
		// hidden.
		CommonPreferences.setUnlockDelete(app, true);
		assertEquals(ids(R.string.mnu_edit, R.string.mnu_view_directions, R.string.mnu_change_activity, R.string.mnu_delete_trip,
				R.string.mnu_delete_day), menu(a, 0, 0, 0));
	}

	// ---- J-TRIP-ROUTE

	@Test
	public void viewRouteShowsMarkersAndLineOnTheMap() {
		Trip t = trip(DAY1, 1000, 1012, "Business", place("Home", 40, -75), place("Shop", 40.1, -75));
		// Through route(), the points at 40.03 and 40.06 get times 3 and 6 minutes after the trip
		// date.
		route(t, 40.03);
		route(t, 40.06);
		TripsActivity a = open();
		menu(a, 0, 0, R.string.mnu_view_route);
		Intent intent = started(a);
		assertEquals(t.getId().longValue(), intent.getLongExtra(RouteActivity.EXTRA_TRIP_ID, 0));
		RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();

		// The array lets the callback lambda hand the map out, since a lambda cannot assign a
		// local variable. The assertions below rely on the callback having already run.
		GoogleMap[] maps = new GoogleMap[1];
		((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> maps[0] = m);
		GoogleMap map = maps[0];
		assertEquals(4, map.markers.size()); // start, two route pins, stop
		assertEquals(1, map.polylines.size());
		List<Double> lats = new ArrayList<>();
		for (LatLng p : map.polylines.get(0).points) lats.add(p.latitude);
		// The line runs in time order: start place, the two route points, then the end place.
		assertEquals(Arrays.asList(40.0, 40.03, 40.06, 40.1), lats);
	}

	@Test
	public void viewRouteOfATripWithNothingToDrawLeavesTheCameraAsItIs() {
		Trip t = trip(DAY1, 1000, 1012, "Business", place("Home", 0, 0), null); // no coordinates, no route
		Intent intent = new Intent(app, RouteActivity.class).putExtra(RouteActivity.EXTRA_TRIP_ID, t.getId().longValue());
		RouteActivity route = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();

		GoogleMap[] maps = new GoogleMap[1];
		((SupportMapFragment) route.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> maps[0] = m);
		GoogleMap map = maps[0];
		// Firing the camera listener once must leave the camera unset and remove the listener.
		map.cameraChangeListener.onCameraChange(new CameraPosition()); // the map is laid out
		assertNull(map.camera);
		assertNull(map.cameraChangeListener);
		assertTrue(map.polylines.isEmpty());
	}

	@Test
	public void shareRouteNeedsSyncAndDeleteRouteRemovesRoutes() {
		Trip t = trip(DAY1, 1000, 1012, "Business", null, null);
		route(t, 40.03);
		TripsActivity a = open();
		menu(a, 0, 0, R.string.mnu_share_route);
		// A trip with no serverId cannot be shared.
		assertEquals("Please sync to the web first", title());
		// The id is stored with saveWithoutSync, and the activity is reopened so the menu reads
		// the updated trip.
		t.serverId = 77L;
		t.saveWithoutSync();
		a = open();
		menu(a, 0, 0, R.string.mnu_share_route);
		// Sharing goes through a chooser. Its wrapped intent carries text ending in the link built
		// from the scrambled server id.
		Intent share = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("http://share.example/k/" + com.ralveto.util.NumberUtils.scramble(77)));

		menu(a, 0, 0, R.string.mnu_edit);
		// Deleting the route from the edit form removes the trip's Route rows but keeps the trip.
		a.onTripDeleteRoute(null);
		click(AlertDialog.BUTTON_POSITIVE);
		assertTrue(t.getRoutes().isEmpty());
		assertNotNull(Trip.load(app, Trip.class, t.getId()));
	}

	// ---- J-TRIP-AUTO

	@Test
	public void widgetAutoStartAsksForTrialThenStartsTrackingOnFirstFix() {
		TripsActivity a = Robolectric.buildActivity(TripsActivity.class, new Intent(WIDGET_START)).setup().get();
		// The first widget launch offers a trial before doing anything.
		assertTrue(title().startsWith("Try "));
		click(AlertDialog.BUTTON_NEGATIVE); // Try
		assertTrue(a.isFinishing());
		// Taking the trial path ends the activity and asks the user to launch again, with no
		// tracking started.
		assertEquals("Please do it again", ShadowToast.getTextOfLatestToast());
		assertNull(startedService(GPSTrackingService.class));

		a = Robolectric.buildActivity(TripsActivity.class, new Intent(WIDGET_START)).setup().get();
		// The second launch skips the trial prompt, but no service starts until a fix arrives.
		assertFalse(title().startsWith("Try "));
		assertNull(startedService(GPSTrackingService.class));
		gpsFix(40.0, -75.0);
		// The first fix starts tracking and becomes the open trip's start location.
		Intent service = startedService(GPSTrackingService.class);
		assertEquals(GPSTrackingService.Command.START, service.getSerializableExtra(GPSTrackingService.Command.class.getName()));
		assertEquals(40.0, Trip.last(app, Trip.class).fromLocation.latitude, 1e-6);
	}

	@Test
	public void widgetAutoStartWithACachedFixStartsTrackingWithoutAnotherFix() {
		// This first launch only gets past the trial prompt.
		Robolectric.buildActivity(TripsActivity.class, new Intent(WIDGET_START)).setup();
		click(AlertDialog.BUTTON_NEGATIVE); // Try
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(40.0);
		fix.setLongitude(-75.0);
		fix.setAccuracy(10);
		// Stores a fix through GPSTracking before the next launch, then advances the main looper
		// by five seconds.
		new GPSTracking(app).setLocation(fix);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));

		// This launch starts tracking from the stored fix, with no simulated location.
		Robolectric.buildActivity(TripsActivity.class, new Intent(WIDGET_START)).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Intent service = startedService(GPSTrackingService.class);
		assertEquals(GPSTrackingService.Command.START, service.getSerializableExtra(GPSTrackingService.Command.class.getName()));
		assertEquals(40.0, Trip.last(app, Trip.class).fromLocation.latitude, 1e-6);
	}

	// ---- J-TRIP-QUICK

	@Test
	public void quickEditChangesTheLastTripKeepingItsMileage() {
		// A second vehicle to move the last trip onto.
		Vehicle fiesta = vehicle("Fiesta");
		Trip t = trip(TODAY_9AM, 1000, 1012, "Business", null, null);
		// QuickTripActivity opens on the latest trip, the one made just above.
		QuickTripActivity a = Robolectric.buildActivity(QuickTripActivity.class).setup().get();
		ViewUtils.setSelection((Spinner) a.findViewById(R.id.spn_trip_vehicle), fiesta);
		// Lets the spinner's selection reach the activity before the readings are changed.
		shadowOf(Looper.getMainLooper()).idle();
		((NumberPicker) a.findViewById(R.id.num_trip_start_odometer)).setCurrent(5000);
		((EditText) a.findViewById(R.id.txt_trip_notes)).setText("client visit");
		// Moving the start to 5000 carries the end along by the trip's 12 mi, to 5012.
		a.onTripSaveButtonClick(null);

		t.reload();
		assertEquals(fiesta, t.vehicle);
		assertEquals(5000, t.startOdometer);
		assertEquals(5012, t.endOdometer);
		assertEquals("client visit", t.notes);
		assertTrue(a.isFinishing());
	}

	@Test
	public void quickEditSavedUnchangedKeepsTheTripsOdometers() {
		Trip t = trip(TODAY_9AM, 1000, 1012, "Business", null, null); // the car reads 1012 now
		QuickTripActivity a = Robolectric.buildActivity(QuickTripActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle(); // the vehicle spinner reports its selection
		a.onTripSaveButtonClick(null);

		t.reload();
		// Saving unchanged must not shift the readings.
		assertEquals(1000, t.startOdometer);
		assertEquals(1012, t.endOdometer);
	}

	@Test
	public void wearVoiceRepliesSetActivityOdometerAndAppendNotes() {
		Trip t = trip(TODAY_9AM, 1000, 1012, "Business", null, null);
		t.notes = "Lunch. ";
		t.save();
		Bundle replies = new Bundle();
		// Voice replies stored as RemoteInput results: a lower-case activity name, a spoken
		// odometer with a thousands comma, and a note.
		replies.putCharSequence("EXTRA_VOICE_ACTIVITY", "charity");
		replies.putCharSequence("EXTRA_VOICE_ODOMETER", "odometer 2,500");
		replies.putCharSequence("EXTRA_VOICE_NOTES", "client");
		Intent intent = new Intent(app, QuickTripActivity.class);
		RemoteInput.addResultsToIntent(new RemoteInput[] { new RemoteInput.Builder("EXTRA_VOICE_ACTIVITY").build(),
				new RemoteInput.Builder("EXTRA_VOICE_ODOMETER").build(), new RemoteInput.Builder("EXTRA_VOICE_NOTES").build() }, intent, replies);
		// The replies are applied during launch, with no save tap.
		Robolectric.buildActivity(QuickTripActivity.class, intent).setup();

		t.reload();
		assertEquals("Charity", t.category.name);
		// "odometer 2,500" is read as 2500 and becomes the new start.
		assertEquals(2500, t.startOdometer);
		assertEquals(2500, t.endOdometer); // a new start clears the mileage
		// The note is appended after the existing text, followed by ". ".
		assertEquals("Lunch. client. ", t.notes);
	}

	// ---- helpers

	/** Taps trip row (group, child) as a user does, picks item itemId (if not 0) of the context menu, and returns the item ids it offered. */
	private List<Integer> menu(TripsActivity a, int group, int child, int itemId) {
		ExpandableListView list = a.getExpandableListView();
		// Expands only if collapsed, because the group's rows must be laid out before a child row
		// can be found.
		if (!list.isGroupExpanded(group)) list.expandGroup(group);
		shadowOf(Looper.getMainLooper()).idle();
		// Converts (group, child) to a flat list position, then to a visible row index by
		// subtracting the first visible position, because getChildAt counts only rows on screen.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
		shadowOf(Looper.getMainLooper()).idle();
		// The context menu shows as an AlertDialog whose list adapter items are MenuItems.
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < items.getAdapter().getCount(); i++) ids.add(((MenuItem) items.getAdapter().getItem(i)).getItemId());
		if (itemId != 0) {
			assertTrue("no menu item " + itemId, ids.contains(itemId));
			// Clicking by index in ids works because ids was read in the adapter's own order.
			shadowOf(items).performItemClick(ids.indexOf(itemId));
			shadowOf(Looper.getMainLooper()).idle();
		} else {
			// With no pick, the dialog is closed so it is not left open after the helper returns.
			ShadowDialog.getLatestDialog().dismiss();
		}
		return ids;
	}

	private static List<Integer> ids(Integer... ids) {
		return Arrays.asList(ids);
	}

	private void makeCopies(int n) {
		// Types the copy count into the latest dialog and confirms it, then idles so the copies
		// and the result dialog appear.
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.txt_form_copies)).setText(String.valueOf(n));
		((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Location place(String name, double lat, double lng) {
		Location l = new Location(app);
		l.name = name;
		l.latitude = lat;
		l.longitude = lng;
		l.save();
		return l;
	}

	private Route route(Trip t, double lat) {
		Route r = new Route(app);
		r.trip = t;
		// Route time in minutes past the trip date, taken from the latitude offset: 40.03 gives 3
		// and 40.06 gives 6, so the points stay in latitude order.
		r.time = DateUtils.add(t.date, Calendar.MINUTE, (int) Math.round((lat - 40) * 100));
		r.lat = lat;
		r.lng = -75;
		r.save();
		return r;
	}

	private Trip trip(Date date, int start, int end, String category, Location from, Location to) {
		Trip t = new Trip(app);
		t.vehicle = car;
		t.date = date;
		t.startOdometer = start;
		t.endOdometer = end;
		// Looks the category up by name, so every name passed by these tests must already exist.
		t.category = Category.findByName(app, category);
		t.fromLocation = from;
		t.toLocation = to;
		t.save();
		return t;
	}

	private TripsActivity open() {
		// setup takes the activity through create, start and resume, with an intent that has no
		// extras.
		return Robolectric.buildActivity(TripsActivity.class).setup().get();
	}

	private void save(TripsActivity a) {
		// Passes the save button as the view, as a real click would.
		a.onTripSaveButtonClick(a.findViewById(R.id.btn_trip_save));
	}

	private void gpsFix(double lat, double lng) {
		android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		// Feeds the fix to the shadow location manager and idles the looper, so listeners run
		// before the helper returns.
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent startedService(Class<?> service) {
		// getNextStartedService removes each intent it returns. Other services' intents are
		// dropped, and a match is found only once. Null means none was started since the last
		// drain.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
			if (i.getComponent().getClassName().equals(service.getName())) return i;
		}
		return null;
	}

	private static String title() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void click(int button) {
		// Clicks a button of the latest AlertDialog and idles, so its handler and any follow-up
		// dialog run.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String text(Object parent, int id) {
		// Accepts a View or an Activity as the parent. Any other type throws ClassCastException.
		View v = parent instanceof View ? ((View) parent).findViewById(id) : ((android.app.Activity) parent).findViewById(id);
		return ((TextView) v).getText().toString();
	}

	private static String month(int add) {
		// Month label in the default locale, shifted by add months from today, to compare with the
		// header text.
		return new SimpleDateFormat("MMMM yyyy").format(DateUtils.add(new Date(), Calendar.MONTH, add));
	}
}
