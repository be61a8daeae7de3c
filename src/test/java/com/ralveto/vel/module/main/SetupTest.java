/*
 * Drives SetupActivity directly, without the base class's setup, for the UK, Canada and the USA.
 * The tests check what Next stores: the accepted EULA, the country with its currency, unit system,
 * AWSZone and date format, the tax-year start, the tiered-rate flags, the seeded categories and
 * tax rates, and the start of MainActivity. The UK test first adds a vehicle through the form
 * dialog and checks that the setup button shows it. The USA test then runs setupTaxRates again to
 * show that it adds no duplicates.
 */
package com.ralveto.vel.module.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.ralveto.Country;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.AWSZone;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Purpose;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.Vehicle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** J-START-SETUP. */
public class SetupTest extends AppTestCase {
	@Override
	protected boolean runSetup() {
		// False, so these tests start from an app that has not been set up.
		return false;
	}

	private static SetupActivity setup(Country country) {
		SetupActivity setup = Robolectric.buildActivity(SetupActivity.class).setup().get();
		((Spinner) setup.findViewById(R.id.spn_setup_country)).setSelection(country.ordinal());
		return setup;
	}

	private List<String> categories() {
		List<String> names = new ArrayList<>();
		// Ordering by Id lists categories in the order they were created, each as purpose:name.
		for (Category c : Category.query(app, Category.class, null, null, "Id")) names.add(c.purpose + ":" + c.name);
		return names;
	}

	@Test
	public void nextStoresCountryVehicleAndRatesThenOpensMain() {
		SetupActivity setup = setup(Country.UK);
		setup.onAddVehicleButtonClick(null);
		Dialog form = ShadowDialog.getLatestDialog();
		((EditText) form.findViewById(R.id.aut_vehicle_make)).setText("Honda");
		((EditText) form.findViewById(R.id.txt_vehicle_model)).setText("Civic");
		((EditText) form.findViewById(R.id.txt_vehicle_odometer)).setText("12000");
		// The main looper is idled so work posted while the form was filled runs before the
		// positive button is clicked.
		ShadowLooper.idleMainLooper();
		((AlertDialog) form).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The looper is idled again so the saved vehicle is in place and the setup button shows
		// its text before the asserts.
		ShadowLooper.idleMainLooper();
		Vehicle vehicle = Vehicle.first(app, Vehicle.class);
		assertEquals("Civic", vehicle.model);
		assertEquals(12000, Vehicle.getCurrentOdometer(app, vehicle));
		// The setup button's label becomes the vehicle's toString().
		assertEquals(vehicle.toString(), ((Button) setup.findViewById(R.id.btn_setup_vehicle)).getText().toString());

		setup.onNextButtonClick(null);
		assertTrue(CommonPreferences.isEulaAccepted(app));
		assertEquals(Country.UK, CommonPreferences.getCountry(app));
		assertEquals("£", CommonPreferences.getCurrencySymbol());
		assertEquals(UnitSystem.Imperial, CommonPreferences.getUnitSystem());
		assertEquals(AWSZone.Ireland, CommonPreferences.getAWSZone(app));
		assertEquals("dd/MM/yy", Preferences.getString(app, R.string.short_date_format, null));
		assertEquals(4, Preferences.getTaxYearStartMonth(app));
		// The UK seeds only Business and Personal purposes: Personal, Commute and Uncategorized
		// under Personal, and one Business category.
		assertEquals("[Business:Business, Personal:Personal, Personal:Commute, Personal:Uncategorized]", categories().toString());
		assertEquals(3, TaxRate.query(app, TaxRate.class).size());
		// Three UK rates are seeded, and the Business rate for a day in May 2019 is 0.45.
		assertEquals(0.45f, TaxRate.getRate(app, DateUtils.getDate(2019, 5, 1), Purpose.Business), 0);
		assertEquals(MainActivity.class.getName(), started(setup).getComponent().getClassName());
		// Setup finishes itself once it has started MainActivity, so Back does not return to it.
		assertTrue(setup.isFinishing());
	}

	@Test
	public void canadaGetsItsTieredRateAndTaxYear() {
		setup(Country.Canada).onNextButtonClick(null);
		// Canada turns on the Canadian tiered rate, and its tax year starts in
		// Country.Canada.taxYearStartMonth.
		assertTrue(Preferences.isUseCanadianTieredRate(app));
		assertEquals(Country.Canada.taxYearStartMonth, Preferences.getTaxYearStartMonth(app));
	}

	@Test
	public void usaSeedsEveryPurposeAndEachYearOnce() {
		setup(Country.USA).onNextButtonClick(null);
		assertEquals(Country.USA.taxYearStartMonth, Preferences.getTaxYearStartMonth(app));
		assertFalse(Preferences.isUseCanadianTieredRate(app) || Preferences.isUseUKTieredRate(app));
		// The USA seeds Business, Charity, Medical, Moving and Personal, plus Commute and
		// Uncategorized under Personal: seven categories.
		assertEquals("[Business:Business, Charity:Charity, Medical:Medical, Moving:Moving, Personal:Personal, "
				+ "Personal:Commute, Personal:Uncategorized]", categories().toString());
		// The Business rate differs by year: 0.535 in June 2017 and 0.545 in June 2018.
		assertEquals(0.535f, TaxRate.getRate(app, DateUtils.getDate(2017, 6, 1), Purpose.Business), 0);
		assertEquals(0.545f, TaxRate.getRate(app, DateUtils.getDate(2018, 6, 1), Purpose.Business), 0);
		assertEquals(0.18f, TaxRate.getRate(app, DateUtils.getDate(2018, 6, 1), Purpose.Medical), 0);
		assertEquals(0.14f, TaxRate.getRate(app, DateUtils.getDate(2019, 6, 1), Purpose.Charity), 0);
		// Main runs it on every start: nothing is added twice.
		SetupActivity.setupTaxRates(app, Country.USA);
		// After the second run there are still 12 rates and 7 categories, the same as after the
		// first.
		assertEquals(12, TaxRate.query(app, TaxRate.class).size());
		assertEquals(7, categories().size());
	}
}
