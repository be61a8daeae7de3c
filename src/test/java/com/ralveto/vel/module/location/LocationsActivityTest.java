/*
 * Tests the locations screen: adding a location, viewing it on a map, refusing to delete a
 * location a trip still uses, deleting an unused one, merging one into another, and turning text
 * shared from another app into a location. GivenGeocoder is installed as the platform Geocoder for
 * this class, so every address or coordinate lookup returns the one Address the test stored. Rows
 * are found by their label through DialogDriver, and the dialogs are driven with its title, type,
 * ok, pick and choose helpers.
 */
package com.ralveto.vel.module.location;

import static com.ralveto.vel.module.DialogDriver.await;
import static com.ralveto.vel.module.DialogDriver.choose;
import static com.ralveto.vel.module.DialogDriver.ok;
import static com.ralveto.vel.module.DialogDriver.pick;
import static com.ralveto.vel.module.DialogDriver.shown;
import static com.ralveto.vel.module.DialogDriver.title;
import static com.ralveto.vel.module.DialogDriver.type;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.TextView;

import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.module.DialogDriver;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Assert;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The Config annotation makes Robolectric use GivenGeocoder in place of the platform Geocoder for
 * every test in this class.
 */
@Config(shadows = LocationsActivityTest.GivenGeocoder.class)
public class LocationsActivityTest extends AppTestCase {
	/** The platform geocoder answering with the one address a test gives, so no lookup leaves the machine. */
	@Implements(Geocoder.class)
	public static class GivenGeocoder {
		/**
		 * Static, so the answer set by one test stays in place until another test calls answer.
		 */
		public static Address answer;

		public static void answer(String line, double latitude, double longitude) {
			answer = new Address(Locale.US);
			answer.setAddressLine(0, line);
			answer.setLatitude(latitude);
			answer.setLongitude(longitude);
		}

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int max) {
			// Both lookups ignore their arguments, including max, and return a one-element list
			// holding the stored answer.
			return Collections.singletonList(answer);
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			return Collections.singletonList(answer);
		}
	}

	private LocationsActivity screen;

	/**
	 * Finds the row of the expandable list whose label matches the given location name.
	 */
	private View row(String location) {
		return DialogDriver.row(screen.getExpandableListView(), location);
	}

	/**
	 * Saves a location with only a name, so it has no address and no coordinates.
	 */
	private Location location(String name) {
		Location l = new Location(app);
		l.name = name;
		l.save();
		return l;
	}

	@Test
	public void addViewDeleteWhileUsedAndMerge() {
		Location client = location("Client");
		location("Depot");
		screen = Robolectric.buildActivity(LocationsActivity.class).setup().visible().get();
		screen.onAddLocationButtonClick(null);
		Assert.assertEquals("Add Location", title());
		type(R.id.txt_location_name, "Office");
		type(R.id.txt_location_address, "1 Main St, Springfield, IL");
		type(R.id.txt_location_latitude, "39.8");
		type(R.id.txt_location_longitude, "-89.65");
		ok();
		Location office = Location.querySingle(app, Location.class, null, "name = 'Office'");
		// The comma after the street became a line break: "1 Main St, Springfield, IL" is stored
		// as "1 Main St\nSpringfield, IL".
		Assert.assertEquals("1 Main St\nSpringfield, IL", office.address);
		Assert.assertEquals(39.8, office.latitude, 0);

		pick(row("Office"), R.string.mnu_view_location);
		// The coordinates are written with six decimals, and the address label is form-encoded, so
		// spaces become + and commas become %2C.
		Assert.assertEquals("geo:39.800000,-89.650000?q=39.800000,-89.650000(1+Main+St%2C+Springfield%2C+IL)",
				String.valueOf(started(screen).getData()));

		Trip trip = new Trip(app);
		trip.date = new Date();
		trip.fromLocation = office;
		// A trip whose fromLocation is Office makes Office count as in use, so the delete below is
		// refused.
		trip.save();
		pick(row("Office"), R.string.mnu_delete);
		Assert.assertEquals("Can not delete location", title());
		Assert.assertNotNull(Location.load(app, Location.class, office.getId()));

		// Depot is used by no trip, so deleting it asks only for confirmation.
		pick(row("Depot"), R.string.mnu_delete);
		ok();
		Assert.assertNull(Location.querySingle(app, Location.class, null, "name = 'Depot'"));

		// Merging Office into Client moves the trip's reference to Client and then removes Office.
		pick(row("Office"), R.string.mnu_merge_location);
		choose("Client");
		ok();
		trip.reload();
		Assert.assertEquals(client, trip.fromLocation);
		Assert.assertNull(Location.load(app, Location.class, office.getId()));
	}

	@Test
	public void sharedTextBecomesALocation() throws Exception {
		GivenGeocoder.answer("5 Elm St, Springfield, IL 62701, USA", 39.78, -89.64);
		// The subject of the share becomes the name, and the first line of the text becomes the
		// address.
		Intent shared = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_SUBJECT, "Cafe")
				.putExtra(Intent.EXTRA_TEXT, "5 Elm St, Springfield, IL\nhttp://maps.example/p/5");
		screen = Robolectric.buildActivity(LocationsActivity.class, shared).setup().visible().get();
		TextView latitude = shown().findViewById(R.id.txt_location_latitude);
		// The lookup fills the latitude field asynchronously, so the test waits for it before
		// confirming.
		await(() -> latitude.getText().length() > 0);
		ok();
		Location cafe = Location.querySingle(app, Location.class, null, "name = 'Cafe'");
		// The address comes from the shared text, not from the geocoder's longer line, while both
		// coordinates come from the geocoder's answer.
		Assert.assertEquals("5 Elm St\nSpringfield, IL", cafe.address);
		Assert.assertEquals(39.78, cafe.latitude, 0);
		Assert.assertEquals(-89.64, cafe.longitude, 0);
	}
}
