/*
 * Robolectric tests for the Data menu of TransferActivity: backup to the device and by email,
 * restore and rollback of a broken backup, purge by calendar or tax year, the paid daily-backup
 * switches, and export to or import from the companion fuel-log app. Most actions finish on
 * background threads, so waitFor polls the main looper until a dialog with the expected title
 * shows, and click presses its buttons. makeData puts a row in each backed-up table, and rows
 * dumps those tables so that the state before and after a restore can be compared as one string.
 */
package com.ralveto.vel.module.transfer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;

import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.State;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.Purpose;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Menu Data: backup, restore, purge, the daily backup switches and the companion fuel-log app. */
public class TransferActivityTest extends AppTestCase {
	private TransferActivity open() {
		return Robolectric.buildActivity(TransferActivity.class).setup().get();
	}

	/** Waits for the background work of the screen until the dialog with this title shows. */
	private static AlertDialog waitFor(String title) throws InterruptedException {
		// Allows 20 seconds for the background work before failing.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling each pass runs results that background threads have posted to the main
			// thread.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog d = ShadowDialog.getLatestDialog();
			// Only a showing AlertDialog with exactly this title counts; other dialogs shown on
			// the way are passed over.
			if (d instanceof AlertDialog && d.isShowing() && title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
				return (AlertDialog) d;
			}
			// Once the deadline has passed, the failure message gives the title of the last dialog
			// seen.
			assertTrue("no dialog " + title + ", last: " + (d == null ? null : shadowOf(d).getTitle()), System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	private static void click(AlertDialog d, int button) {
		// Idling before the click lets pending posts finish so the button is ready; idling after
		// runs the click's handler.
		shadowOf(Looper.getMainLooper()).idle();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Trip trip(Date date, Vehicle v) {
		Trip t = new Trip(app);
		t.vehicle = v;
		t.date = date;
		// The odometer values 100 and 150 are what the CSV check in the backup test looks for.
		t.startOdometer = 100;
		t.endOdometer = 150;
		t.save();
		return t;
	}

	/** A row in every table the backup holds, each reference set. */
	private void makeData() throws IOException {
		// The vehicle's serverId of 9 checks that server ids survive a backup and restore.
		Vehicle v = vehicle("Civic");
		v.serverId = 9L;
		v.save();
		Location from = new Location(app);
		from.name = "Home";
		from.latitude = 10;
		from.save();
		Location to = new Location(app);
		to.name = "Office";
		to.toll = 2.5f;
		to.save();
		StateMileage sm = new StateMileage(app);
		sm.vehicle = v;
		sm.state = State.TX;
		// A fixed timestamp keeps the stored dates identical from run to run.
		sm.date = new Date(1600000000000L);
		sm.mileage = 12.5f;
		sm.save();
		Expense e = new Expense(app);
		e.type = "Oil";
		e.vehicle = v;
		e.date = new Date(1600000000000L);
		e.cost = 40;
		e.odometer = 1000;
		// legacyReceipts is an int array column, so its value has to be written to and read back
		// from CSV as well.
		e.legacyReceipts = new int[] {3, 4};
		e.save();
		Trip t = trip(new Date(1600000000000L), v);
		t.category = Category.first(app, Category.class);
		t.fromLocation = from;
		t.toLocation = to;
		// A quote, a comma and a newline in the notes test the CSV quoting on both backup and
		// restore.
		t.notes = "to \"B\", then\nback";
		t.perDiem = true;
		t.save();
		Gas g = new Gas(app);
		g.vehicle = v;
		g.date = new Date(1600000000000L);
		g.volume = 10;
		g.totalCost = 30;
		g.save();
		ExpenseReceipt r = new ExpenseReceipt(app);
		r.trip = t;
		r.expense = e;
		r.uuid = "u1";
		r.save();
		Route route = new Route(app);
		route.trip = t;
		route.lat = 1.5;
		route.time = new Date(1600000000000L);
		route.save();
		// A category deleted after it got a server id is part of the data being backed up and
		// restored.
		Category gone = new Category(app);
		gone.serverId = 3L;
		gone.save();
		gone.delete();
	}

	/** Every row of every backed-up table, as stored. */
	private String rows() {
		// Each table is read with SELECT * ordered by Id, and every column is written as
		// name=value, so two equal results mean the same rows with the same values.
		StringBuilder b = new StringBuilder();
		for (Class<?> type : BackupRestore.DOMAIN_CLASSES) {
			Cursor c = app.openDatabase().rawQuery("SELECT * FROM " + type.getAnnotation(Table.class).name() + " ORDER BY Id", null);
			while (c.moveToNext()) {
				b.append(type.getSimpleName());
				for (int i = 0; i < c.getColumnCount(); i++) b.append(',').append(c.getColumnName(i)).append('=').append(c.getString(i));
				b.append('\n');
			}
			c.close();
		}
		return b.toString();
	}

	/**
	 * Names of all entries in the zip, in stored order.
	 */
	private static List<String> entries(File zip) throws IOException {
		List<String> names = new ArrayList<String>();
		try (ZipFile z = new ZipFile(zip)) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) names.add(e.getName());
		}
		return names;
	}

	private static String read(File zip, String entry) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			// Entries are decoded as UTF-8.
			return new String(z.getInputStream(z.getEntry(entry)).readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void backupToDeviceAndByEmailZipsATableFileEachWithSettingsAndVersion() throws Exception {
		Trip t = trip(new Date(1600000000000L), vehicle("Civic"));
		TransferActivity activity = open();
		activity.onBackupToSDClick(null);

		AlertDialog done = waitFor("Backup Completed");
		File zip = BackupRestore.getBackupFile(app);
		// The completion message ends with the zip's path.
		assertTrue(shadowOf(done).getMessage().toString().endsWith(zip.getPath()));
		List<String> names = entries(zip);
		// The zip holds one entry per domain class, named by its simple class name, plus setting,
		// version and readme.txt.
		for (Class<?> type : BackupRestore.DOMAIN_CLASSES) assertTrue(names.toString(), names.contains(type.getSimpleName()));
		assertTrue(names.containsAll(java.util.Arrays.asList("setting", "version", "readme.txt")));
		String trips = read(zip, "Trip");
		// The CSV header lists mId first and then the fields, so the trip row below is its id, the
		// vehicle id, 100 and 150.
		assertTrue(trips, trips.startsWith("mId,vehicle,startOdometer,endOdometer,"));
		assertTrue(trips, trips.contains("\n" + t.getId() + "," + t.vehicle.getId() + ",100,150,"));
		// Settings are stored as key,type,value; the default tax year start month is 1, stored as
		// a String.
		assertTrue(read(zip, "setting").contains(app.getString(R.string.tax_year_start_month) + ",String,1"));
		assertNotNull(Preferences.getLastBackupDate(app));
		assertTrue(new File(Environment.getExternalStorageDirectory(), zip.getName()).exists());
		// The backup folder holds two files: the zip and the day's rolling copy.
		assertEquals(2, zip.getParentFile().list().length); // and the day's rolling copy

		// Deleting the zip shows that the email action builds the backup again.
		assertTrue(zip.delete());
		activity.onBackupAndEmailClick(null);
		Intent chooser = started(activity);
		// The chooser wraps an ACTION_SEND intent whose stream points at the zip.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(zip.getName()));
		assertTrue(zip.exists());
	}

	@Test
	public void restoreFromDeviceGivesBackTheBackedUpRowsAndSettings() throws Exception {
		makeData();
		// The start month is 4 in the backup and is changed to 10 afterwards, so the restore has
		// to put back 4.
		Preferences.setTaxYearStartMonth(app, 4);
		String before = rows();
		TransferActivity activity = open();
		activity.onBackupToSDClick(null);
		click(waitFor("Backup Completed"), AlertDialog.BUTTON_POSITIVE);

		// A deleted trip and an added vehicle make the database differ from the backup, so the
		// restore has to remove rows as well as add them.
		Trip.first(app, Trip.class).delete();
		vehicle("Accord");
		Preferences.setTaxYearStartMonth(app, 10);
		activity.onRestoreFromSDClick(null);
		click(waitFor("Warning"), AlertDialog.BUTTON_POSITIVE);
		waitFor("Restore Completed");
		assertEquals(before, rows());
		assertEquals(4, Preferences.getTaxYearStartMonth(app));
		Trip t = Trip.first(app, Trip.class);
		assertEquals("Civic", t.vehicle.model);
		assertEquals("Office", t.toLocation.name);
		assertEquals("to \"B\", then\nback", t.notes);
	}

	@Test
	public void corruptBackupRollsBackAndAMissingOneIsReported() throws Exception {
		TransferActivity activity = open();
		// No backup exists yet, so confirming the warning reports that the file is missing.
		activity.onRestoreFromSDClick(null);
		click(waitFor("Warning"), AlertDialog.BUTTON_POSITIVE);
		waitFor("Backup File Not Found");

		makeData();
		File zip = BackupRestore.backup(app, false);
		File broken = new File(zip.getParentFile(), "broken.zip");
		try (ZipFile z = new ZipFile(zip); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
			for (ZipEntry e : java.util.Collections.list(z.entries())) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(z.getInputStream(e).readAllBytes());
				// A row of only two fields, "7,8", is added to the end of the Trip entry, which
				// makes that table fail to load.
				if (e.getName().equals("Trip")) out.write("7,8\n".getBytes());
			}
		}
		assertTrue(broken.renameTo(zip));
		// The vehicle is added after the backup, so a rollback has to keep it, and before still
		// equals rows() only if the restore changed nothing.
		vehicle("Accord");
		String before = rows();
		activity.onRestoreFromSDClick(null);
		click(waitFor("Warning"), AlertDialog.BUTTON_POSITIVE);
		// The failure message names the table that could not be loaded.
		assertTrue(shadowOf(waitFor("Restore Failed")).getMessage().toString().contains("Trip"));
		assertEquals(before, rows());
	}

	@Test
	public void purgeBacksUpThenDeletesTheChosenKindsOfTheChosenYear() throws Exception {
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Vehicle v = vehicle("Civic");
		Trip old = trip(DateUtils.getDate(year - 2, 6, 1), v);
		Trip last = trip(DateUtils.getDate(year - 1, 6, 1), v);
		Trip now = trip(DateUtils.getDate(year, 1, 1), v);
		Gas g = new Gas(app);
		g.vehicle = v;
		g.date = last.date;
		g.save();
		TransferActivity activity = open();
		activity.onPurgeDataClick(null);

		AlertDialog form = (AlertDialog) ShadowDialog.getLatestDialog();
		// The year spinner defaults to last year; checking only trips leaves gas rows alone.
		assertEquals(year - 1, ((android.widget.Spinner) form.findViewById(R.id.spn_purge_year)).getSelectedItem());
		((CheckBox) form.findViewById(R.id.chk_purge_trip)).setChecked(true);
		click(form, AlertDialog.BUTTON_POSITIVE);
		// The purge makes a backup first and deletes only once that dialog is dismissed.
		click(waitFor("Backup Completed"), AlertDialog.BUTTON_POSITIVE);
		assertTrue(shadowOf(waitFor("Data purge successful")).getMessage().toString().contains("Year " + (year - 1)));
		// The deleted trip is still in the backup made before the purge.
		assertTrue(read(BackupRestore.getBackupFile(app), "Trip").contains("\n" + last.getId() + ","));
		assertNull(Trip.load(app, Trip.class, last.getId()));
		assertNotNull(Trip.load(app, Trip.class, old.getId()));
		assertNotNull(Trip.load(app, Trip.class, now.getId()));
		assertNotNull(Gas.load(app, Gas.class, g.getId()));
	}

	@Test
	public void purgeTakesTheTaxYearFromItsStartMonth() throws Exception {
		// With the year starting in July, tax year 2020 runs from 1 July 2020 up to, but not
		// including, 1 July 2021.
		Preferences.setTaxYearStartMonth(app, 7); // as setup sets it for Australia
		Vehicle v = vehicle("Civic");
		// before and end lie 1 ms before a tax-year start, so before is just outside the year and
		// end is its last moment.
		Date before = new Date(DateUtils.getDate(2020, 7, 1).getTime() - 1), start = DateUtils.getDate(2020, 7, 1);
		Date end = new Date(DateUtils.getDate(2021, 7, 1).getTime() - 1), after = DateUtils.getDate(2021, 7, 1);
		Location unused = new Location(app);
		unused.save();
		Location named = new Location(app);
		named.name = "Depot";
		named.save();
		Location used = new Location(app);
		used.save();
		List<Long> kept = new ArrayList<Long>(), gone = new ArrayList<Long>();
		for (Date d : new Date[] {before, start, end, after}) {
			// The dates are compared by identity, which works because d takes the very objects in
			// the array.
			boolean in = d == start || d == end;
			Trip t = trip(d, v);
			t.fromLocation = used;
			t.save();
			Gas g = new Gas(app);
			g.vehicle = v;
			g.date = d;
			g.save();
			Expense e = new Expense(app);
			e.date = d;
			e.save();
			StateMileage sm = new StateMileage(app);
			sm.date = d;
			sm.save();
			// Ids are added in the order trip, gas, expense, state mileage, so kept and gone each
			// hold 8 ids and i % 4 recovers each id's kind.
			for (Long id : new Long[] {t.getId(), g.getId(), e.getId(), sm.getId()}) (in ? gone : kept).add(id);
		}
		// gone.get(0) is the trip dated at the tax-year start; the receipt, its photo file and the
		// route hang from it and must go with it.
		Trip inYear = Trip.load(app, Trip.class, gone.get(0));
		ExpenseReceipt r = new ExpenseReceipt(app);
		r.trip = inYear;
		r.uuid = "p";
		r.save();
		File photo = r.getFile();
		assertTrue(photo.createNewFile());
		Route route = new Route(app);
		route.trip = inYear;
		route.save();
		// The rate ending 30 June 2021 is kept, while the rate for calendar 2020 is removed by the
		// purge.
		new TaxRate(app, 2020, 7, 1, 2021, 6, 30, Purpose.Business, 0.5f).save();
		new TaxRate(app, 2020, 1, 1, 2020, 12, 31, Purpose.Business, 0.5f).save();

		PurgeData purge = new PurgeData();
		purge.year = 2020;
		// The flags choose which kinds are purged; every kind is selected here.
		purge.purgeTrip = purge.purgeGas = purge.purgeExpense = purge.purgeTaxRate = purge.purgeStateMileage = purge.purgeLocation = true;
		purge.purge(app);
		Class<?>[] kinds = {Trip.class, Gas.class, Expense.class, StateMileage.class};
		for (int i = 0; i < kept.size(); i++) {
			Class type = kinds[i % 4];
			assertNotNull(type.getSimpleName() + " before the tax year", com.ralveto.appshared.activeandroid.ActiveRecordBase.load(app, type, kept.get(i)));
			assertNull(type.getSimpleName() + " in the tax year", com.ralveto.appshared.activeandroid.ActiveRecordBase.load(app, type, gone.get(i)));
		}
		assertEquals(0, ExpenseReceipt.query(app, ExpenseReceipt.class).size());
		assertFalse(photo.exists());
		assertEquals(0, Route.query(app, Route.class).size());
		assertEquals(0, TaxRate.query(app, TaxRate.class, null, "toYear = 2020").size());
		assertEquals(1, TaxRate.query(app, TaxRate.class, null, "toYear = 2021").size());
		// The unnamed location that no trip uses is removed; the named one and the one used by the
		// kept trips stay.
		assertNull(Location.load(app, Location.class, unused.getId()));
		assertNotNull(Location.load(app, Location.class, named.getId()));
		assertNotNull(Location.load(app, Location.class, used.getId()));
	}

	@Test
	public void dailyBackupSwitchAsksForThePowerPackage() throws Exception {
		TransferActivity activity = open();
		// The label says a purchase is required while the feature is not bought.
		assertEquals("Automatic Daily Backup\n(purchase required)",
				((android.widget.TextView) activity.findViewById(R.id.txt_transfer_daily_backup)).getText().toString());
		CheckBox daily = activity.findViewById(R.id.chk_transfer_daily_backup);
		daily.performClick();
		// The click is undone: the box stays unchecked, the preference stays off, and a purchase
		// dialog opens.
		assertFalse(daily.isChecked());
		assertFalse(Preferences.isDailyBackupEnabled(app));
		click(waitFor("Purchase Auto Backup Feature"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(AccountActivity.class.getName(), started(activity).getComponent().getClassName());

		CheckBox cloud = activity.findViewById(R.id.chk_transfer_daily_backup_to_cloud);
		cloud.performClick();
		// The cloud switch also stays off.
		assertFalse(cloud.isChecked());
		assertFalse(Preferences.isDailyBackupToCloud(app));
	}

	@Test
	public void exportCopiesTheBackupIntoTheCompanionAppsFolder() throws Exception {
		vehicle("Civic");
		TransferActivity activity = open();
		activity.onExportToGasLogClick(null);
		// The companion app is not installed, so the install dialog opens and its positive button
		// starts a market intent for the companion's package.
		click(waitFor("Install GasLog"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(Uri.parse("market://details?id=com.ralveto.gaslog"), started(activity).getData());

		ComponentName companion = new ComponentName("com.ralveto.gaslog", "com.ralveto.gaslog.Main");
		// The companion's main activity and launcher filter are registered so that the screen
		// finds the app installed.
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(companion);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(companion, filter);
		activity.onExportToGasLogClick(null);
		click(waitFor("Backup Completed"), AlertDialog.BUTTON_POSITIVE);
		click(waitFor("Export Completed"), AlertDialog.BUTTON_POSITIVE);
		assertEquals(companion, started(activity).getComponent());
		File exported = BackupRestore.getGasLogBackupFile(app);
		// The export is written into the companion's package folder under backup.
		assertTrue(exported.getCanonicalPath().contains("/com.ralveto.gaslog/backup/"));
		// The exported Vehicle CSV has the vehicle's make and model as adjacent fields.
		assertTrue(read(exported, "Vehicle").contains(",Ford,Civic,"));
	}

	@Test
	public void importMapsTheCompanionsVehicleAndAddsItsFuelAsExpenses() throws Exception {
		Vehicle mine = vehicle("Civic");
		BackupRestore.getBackupFile(app); // the app's own folder is there
		File zip = BackupRestore.getGasLogBackupFile(app);
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("Vehicle"));
			// The companion's vehicle has id 5, and its one gas row refers to it with odometer
			// 5000 and a total cost of 31.5.
			out.write("mId,year,make,model\n5,2010,Ford,Focus\n".getBytes());
			out.putNextEntry(new ZipEntry("Gas"));
			out.write(("mId,vehicle,date,odometer,volume,totalCost,filledUp\n1,5,1600000000000,5000,10.5,31.5,true\n").getBytes());
		}
		TransferActivity activity = open();
		activity.onImportFromGasLogClick(null);
		AlertDialog match = waitFor("2010 Ford Focus should be");
		// Item 0 matches the companion's vehicle to the app's own vehicle, so no vehicle is added.
		shadowOf(match).clickOnItem(0);
		waitFor("Import Completed");

		assertEquals(1, Vehicle.query(app, Vehicle.class).size());
		Gas gas = Gas.first(app, Gas.class);
		assertEquals(mine, gas.vehicle);
		assertEquals(5000, gas.odometer);
		// expenseId links the imported fill-up to the expense it creates, whose cost is the
		// fill-up's total cost.
		Expense expense = Expense.load(app, Expense.class, gas.expenseId);
		assertEquals(31.5f, expense.cost, 0);
		assertEquals(mine, expense.vehicle);
	}
}
