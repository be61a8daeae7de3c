/*
 * Checks the ORM through the app's entities. One test saves records of many field types and
 * references and reads them back, both as objects and through raw where clauses. One covers empty
 * tables, aliased aggregate projections and first or last order. One checks that deletes write
 * Trash rows only for records that have a serverId. The last rebuilds an older schema by hand and
 * checks that reopening the database restores the missing tables and columns.
 */
package com.ralveto.appshared.activeandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ralveto.type.Interval;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.PendingMessage;
import com.ralveto.vel.domain.Purpose;
import com.ralveto.vel.domain.State;
import com.ralveto.vel.domain.StateMileage;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

/** The ORM's own rules, through the app's records. */
public class ActiveRecordTest extends AppTestCase {
	@Override
	protected boolean runSetup() {
		return false;
	}

	/**
	 * Saves one record of each kind with references between them, reloads it by Id and checks that
	 * each field comes back as saved.
	 */
	@Test
	public void everyStoredTypeAndReferenceLoadsBackAsSaved() {
		Vehicle v = new Vehicle(app);
		v.make = "Ford";
		v.year = 2019;
		v.truck = true;
		v.obdOdometer = 1200;
		v.save();
		Category c = new Category(app);
		c.name = "Work";
		c.purpose = Purpose.Medical;
		c.save();
		Location l = new Location(app);
		l.latitude = 37.5;
		l.longitude = -122.25;
		l.accuracy = 5.5f;
		l.save();
		Expense e = new Expense(app);
		e.location = l;
		e.date = new Date(1500000000123L);
		e.cost = 12.5f;
		e.legacyReceipts = new int[] {3, 4};
		e.reminderMileage = 5000;
		e.reminder = true;
		e.reminderInterval = Interval.Month;
		// Commas, quotes and a newline in one string check that the text is neither split nor
		// altered on the way back.
		e.notes = "a, \"b\"\nc";
		e.save();
		StateMileage sm = new StateMileage(app);
		sm.vehicle = v;
		sm.state = State.CA;
		// State.CA is the constant whose name is "CA"; the last query below finds it as that text.
		sm.save();
		Trip t = new Trip(app);
		t.vehicle = v;
		t.category = c;
		t.fromLocation = l;
		// Both ends point at the same Location, so the load can show whether shared references
		// come back as one object.
		t.toLocation = l;
		t.durationMins = 90;
		t.save();

		Expense e2 = Expense.load(app, Expense.class, e.getId());
		assertEquals(new Date(1500000000123L), e2.date);
		assertEquals(12.5f, e2.cost, 0);
		assertArrayEquals(new int[] {3, 4}, e2.legacyReceipts);
		assertEquals(Integer.valueOf(5000), e2.reminderMileage);
		// reminderNumIntervals was never set, so this boxed field must come back null rather than
		// 0.
		assertNull(e2.reminderNumIntervals);
		assertTrue(e2.reminder);
		assertEquals(Interval.Month, e2.reminderInterval);
		assertEquals("a, \"b\"\nc", e2.notes);
		// syncTime is never set here, so whatever value save leaves on e must match the loaded
		// copy.
		assertEquals(e.syncTime, e2.syncTime);
		assertEquals(-122.25, e2.location.longitude, 0);
		assertEquals(5.5f, e2.location.accuracy, 0);
		assertNull(e2.location.toll);
		assertEquals(State.CA, StateMileage.load(app, StateMileage.class, sm.getId()).state);
		Trip t2 = Trip.load(app, Trip.class, t.getId());
		assertEquals(90, t2.durationMins);
		// assertSame requires the load to give one Location instance for both references, not two
		// copies.
		assertSame(t2.fromLocation, t2.toLocation);
		assertEquals(l, t2.fromLocation);
		assertEquals("Ford", t2.vehicle.make);
		assertEquals(2019, t2.vehicle.year);
		assertTrue(t2.vehicle.truck);
		assertEquals(Integer.valueOf(1200), t2.vehicle.obdOdometer);
		// obdDistance was never set on the vehicle, so it too must load as null.
		assertNull(t2.vehicle.obdDistance);
		assertEquals(Purpose.Medical, t2.category.purpose);

		// Stored as the app's own SQL expects: dates in ms, booleans 0/1, enums and records by name and Id.
		assertEquals(1, Expense.query(app, Expense.class, null, "date = 1500000000123 AND reminder = 1 AND reminderInterval = 'Month'").size());
		// References are stored as the referenced record's Id, so a plain where clause can compare
		// them with getId().
		assertEquals(1, Trip.query(app, Trip.class, null, "vehicle = " + v.getId() + " AND toLocation = " + l.getId()).size());
		assertEquals(1, Category.query(app, Category.class, null, "purpose = 'Medical'").size());
		assertEquals(1, StateMileage.query(app, StateMileage.class, null, "state = 'CA'").size());
	}

	/**
	 * On an empty table load, first and last give null, query gives a list that accepts add, and
	 * firstYear gives the current year.
	 */
	@Test
	public void projectionsWithAliasesAndEmptyResults() {
		assertNull(Trip.load(app, Trip.class, 1L));
		assertNull(Trip.first(app, Trip.class));
		assertNull(Trip.last(app, Trip.class));
		List<Trip> none = Trip.query(app, Trip.class, null, "meters > 0");
		// The empty result must be mutable: add would throw if query returned an immutable empty
		// list.
		none.add(new Trip(app));
		// getYear counts from 1900, so adding 1900 gives the calendar year that firstYear falls
		// back to.
		assertEquals(new Date().getYear() + 1900, Trip.firstYear(app));

		// Saved out of date order. firstYear goes by the earliest date, 2019, while first and last
		// follow insertion order and give 2021 and 2020.
		for (int year : new int[] {2021, 2019, 2020}) {
			Trip t = new Trip(app);
			// The deprecated Date(year - 1900, month, day) constructor is used, and month 5 is
			// June, so each trip falls on 1 June of its year. meters repeats the year so the trips
			// can be told apart.
			t.date = new Date(year - 1900, 5, 1);
			t.meters = year;
			t.save();
		}
		assertEquals(2019, Trip.firstYear(app));
		// COUNT(*) is aliased to durationMins and lands in that int field, so an aggregate can be
		// read through any column name the record has.
		assertEquals(3, Trip.querySingle(app, Trip.class, new String[] {"COUNT(*) AS durationMins"}).durationMins);
		// Date(121, 0, 1) is 1 January 2021, so only the 2019 and 2020 trips pass the filter: 2019
		// + 2020 = 4039.
		Trip sum = Trip.querySingle(app, Trip.class, new String[] {"SUM(meters) AS meters"}, "date < " + new Date(121, 0, 1).getTime());
		assertEquals(4039, sum.meters);
		// Columns missing from the projection stay null on the Trip that is built.
		assertNull(sum.date);
		assertEquals(2021, Trip.first(app, Trip.class).meters);
		assertEquals(2020, Trip.last(app, Trip.class).meters);
		// When no row matches, querySingle gives null rather than an empty Trip.
		assertNull(Trip.querySingle(app, Trip.class, null, "meters = 1"));
	}

	/**
	 * Deleting a record with a serverId leaves a Trash row naming its class and serverId; deleting
	 * one without a serverId leaves none.
	 */
	@Test
	public void deleteLeavesTrashForRecordsTheServerKnows() {
		Category known = new Category(app);
		known.serverId = 77L;
		known.save();
		Category local = new Category(app);
		local.save();
		known.delete();
		local.delete();
		assertEquals(0, Category.query(app, Category.class).size());
		List<Trash> trash = Trash.query(app, Trash.class);
		assertEquals(1, trash.size());
		assertEquals("Category", trash.get(0).className);
		assertEquals(Long.valueOf(77), trash.get(0).serverId);

		// Each vehicle's year equals its serverId, so the where clause below can pick out vehicle
		// 5.
		for (long serverId : new long[] {5, 6}) {
			Vehicle v = new Vehicle(app);
			v.serverId = serverId;
			v.year = (int) serverId;
			v.save();
		}
		// A delete by where clause also writes Trash, here for the one matching vehicle that has a
		// serverId.
		Vehicle.delete(app, Vehicle.class, "year = 5");
		assertEquals(1, Vehicle.query(app, Vehicle.class).size());
		assertEquals(1, Trash.query(app, Trash.class, null, "className = 'Vehicle' AND serverId = 5").size());
		// remove drops the Category entry by record, which leaves only the Trash row for vehicle
		// 5.
		Trash.remove(app, known);
		assertEquals(1, Trash.query(app, Trash.class).size());
	}

	@Test
	public void openingCreatesTablesAndAddsColumnsAnOlderTableLacks() {
		// The app's handle is closed first so that the raw handle below is the only one open, and
		// the app must open the database again on its next use.
		app.closeDatabase();
		SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getDatabaseFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		old.execSQL("DROP TABLE PendingMessage");
		old.execSQL("DROP TABLE Route");
		// PendingMessage comes back with only the Id and text columns, and Route is dropped
		// entirely.
		old.execSQL("CREATE TABLE PendingMessage (Id INTEGER PRIMARY KEY AUTOINCREMENT, text TEXT)");
		old.execSQL("INSERT INTO PendingMessage (text) VALUES ('old')");
		old.close();

		// This is the app's first use after the rebuild, so the time column must already exist
		// again when the new message is saved.
		PendingMessage m = PendingMessage.newMessage(app, "new");
		List<PendingMessage> all = PendingMessage.query(app, PendingMessage.class, null, null, "Id");
		assertEquals("old", all.get(0).text);
		// The old row gets null for the column that was added.
		assertNull(all.get(0).time);
		assertEquals(m.time, all.get(1).time);
		List<String> columns = new ArrayList<String>();
		Cursor cursor = app.openDatabase().rawQuery("PRAGMA table_info(Route)", null);
		while (cursor.moveToNext()) columns.add(cursor.getString(1));
		cursor.close();
		assertTrue(columns.toString(), columns.containsAll(java.util.Arrays.asList("Id", "trip", "time", "lat", "lng", "spd", "acc", "serverId", "syncTime")));
		// Querying every entity class fails if any table or column is missing, so no assert is
		// needed.
		for (Class<?> type : app.getEntityClasses()) {
			ActiveRecordBase.query(app, (Class) type);
		}
	}
}
