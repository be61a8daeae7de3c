/*
 * Checks a trip's mileage, deduction and merge rules against the rates and categories that setup
 * seeds, with categories looked up by name. Every trip is built by trip(), which creates one
 * shared vehicle on first use and saves each trip. Saving matters because merging and loading read
 * the trips from the database.
 */
package com.ralveto.vel.domain;

import static org.junit.Assert.*;

import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;

import org.junit.Test;

/** Mileage and deduction rules of a trip, on the USA rates that setup seeds. */
public class TripTest extends AppTestCase {

	@Test
	public void mileageDeductionTakesTheRateOfTheTripDayAndPurpose() {
		// Odometers 0 to 100 give 100 miles, and 100 × 0.535 = 53.5, the 2017 rate. The later
		// checks give 54.5 and 58, that is 0.545 for 2018 and 0.58 for 2019.
		Trip t = trip("Business", 0, 100, 2017, 12, 31, 23);
		assertEquals(53.5f, t.getMileageDeduction(), 1e-3); // last day of the 2017 rate
		// The date is changed without saving; the deduction reads the field directly.
		t.date = DateUtils.getDate(2018, 1, 1);
		assertEquals(54.5f, t.getMileageDeduction(), 1e-3);
		// 23:00 on the last day of 2019 still takes the 2019 rate.
		t.date = DateUtils.getDate(2019, 12, 31, 23, 0, 0);
		assertEquals(58f, t.getMileageDeduction(), 1e-3);
		t.date = DateUtils.getDate(2030, 6, 1);
		assertEquals(58f, t.getMileageDeduction(), 1e-3); // no rate for the day: one of the purpose
		t.date = DateUtils.getDate(2018, 6, 1);
		t.category = Category.findByName(app, "Medical");
		// Medical in 2018: 100 × 0.18 = 18.
		assertEquals(18f, t.getMileageDeduction(), 1e-3);
		t.category = Category.findByName(app, "Personal");
		assertEquals(0f, t.getMileageDeduction(), 0);
	}

	@Test
	public void deductionAddsParkingAndTollsOnlyToAMileageDeduction() {
		Trip t = trip("Business", 0, 10, 2019, 6, 1, 9);
		t.parking = 2;
		t.toll = 3;
		t.scale = 1;
		t.lumpers = 0.5f;
		// 10 miles × 0.58 = 5.8, plus parking and toll 2 + 3 = 5, plus scale and lumpers 1 + 0.5 =
		// 1.5, for a total of 12.3.
		assertEquals(5.8f + 5 + 1.5f, t.getDeduction(), 1e-3);
		t.category = Category.findByName(app, "Personal");
		// A Personal trip keeps only scale and lumpers: 1 + 0.5 = 1.5.
		assertEquals(1.5f, t.getDeduction(), 1e-3);
	}

	@Test
	public void mileageComesFromRecordedMetersElseFromOdometers() {
		Trip t = trip("Business", 1000, 1000, 2019, 6, 1, 9);
		assertFalse(t.isFinished());
		t.setMileage(19400); // 12.05 mi
		// 19400 m / 1609.344 is about 12.05 mi, rounded to one decimal as 12.1. The end odometer
		// becomes 1000 + 12 = 1012, in whole miles.
		assertEquals(12.1f, t.getMileage(), 1e-4);
		assertEquals("12.1", t.getMileageStr());
		assertEquals(1012, t.endOdometer);
		assertTrue(t.isFinished());
		t.meters = 0;
		// With no recorded meters, mileage comes from the odometers: 1012 - 1000 = 12.
		assertEquals(12f, t.getMileage(), 0);
	}

	@Test
	public void mergeAddsTheDistancesInMetersWhenOneTripHasMeters() {
		Trip first = trip("Business", 100, 100, 2019, 6, 1, 9);
		first.setMileage(16093); // 10 mi
		first.save();
		Trip next = trip("Business", 110, 130, 2019, 6, 1, 10);
		// The merge adds the first trip's 10 miles to the next trip's 130 - 110 = 20 miles, giving
		// 30. The next trip also takes the first trip's start odometer, 100.
		assertTrue(first.mergeToNextTrip(false));
		// The merge wrote to the database, so the object in memory is stale until it is reloaded.
		next.reload();
		assertEquals(30f, next.getMileage(), 0);
		assertEquals(100, next.startOdometer);
		assertEquals(130, next.endOdometer);
	}

	@Test
	public void aTripWithNoNextTripIsNotMergedIntoItself() {
		Trip t = trip("Business", 100, 100, 2019, 6, 1, 9);
		assertFalse("nothing to merge into", t.mergeToNextTrip(false));
		assertNotNull("the trip is kept", Trip.load(app, Trip.class, t.getId()));
	}

	private Trip trip(String category, int start, int end, int y, int m, int d, int h) {
		// Created once for each test instance and shared by all trips that test builds.
		if (car == null) {
			car = new Vehicle(app);
			car.model = "Focus";
			car.save();
		}
		Trip t = new Trip(app);
		t.vehicle = car;
		t.category = Category.findByName(app, category);
		t.startOdometer = start;
		t.endOdometer = end;
		t.date = DateUtils.getDate(y, m, d, h, 0, 0);
		t.save();
		return t;
	}

	private Vehicle car;
}
