/*
 * First-run setup screen. The user picks a country from a spinner, which starts on the default
 * country, and can add a vehicle through a VehicleForm dialog. On Next, it records EULA acceptance
 * and the country's settings (AWS zone, currency symbol, short date format, unit system, gas price
 * ending), seeds the database through setupTaxRates, starts MainActivity and finishes.
 * setupTaxRates is public and static and also works with a null country. It calls setupDatabase
 * first, which adds default categories and indexes only while no Category exists. It then inserts
 * country-specific TaxRate rows for each year that has none and refreshes TaxRate.
 */
package com.ralveto.vel.module.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;

import com.ralveto.Country;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.Application;
import com.ralveto.appshared.adapter.SimpleArrayAdapter;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.util.AWSZone;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Category;
import com.ralveto.vel.domain.Purpose;
import com.ralveto.vel.domain.TaxRate;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.vehicle.VehicleForm;
import com.ralveto.web.PaymentPlan;

import java.util.TimeZone;

public class SetupActivity extends Activity {
	/**
	 * Null until the form's first save; it is handed back to vehicleForm.show on each later click.
	 */
	private Vehicle vehicle;

	@Override
	protected void onCreate(Bundle state) {
		super.onCreate(state);
		setContentView(R.layout.setup);
		getCountrySpinner().setAdapter(new SimpleArrayAdapter(this, Country.toStringArray()));
		// onNextButtonClick maps the selected string back with Country.fromFullName, so the
		// spinner entries must be the same strings as each country's fullName.
		ViewUtils.setSelection(getCountrySpinner(), Country.getDefaultCountry().fullName);
	}

	public void onAddVehicleButtonClick(View view) {
		// vehicleForm is a field initializer, so it already exists here even though it is declared
		// below the methods.
		vehicleForm.show(vehicle);
	}

	public void onNextButtonClick(View view) {
		CommonPreferences.setEulaAccepted(this);

		Country country = Country.fromFullName((String) getCountrySpinner().getSelectedItem());
		CommonPreferences.setCountry(this, country);
		// A country without its own awsZone gets the zone closest to the device's default time
		// zone.
		CommonPreferences.setAWSZone(this, country.awsZone != null ? country.awsZone : AWSZone.getClosest(TimeZone.getDefault()));
		CommonPreferences.setCurrencySymbol(this, country.currencySymbol);
		Preferences.setShortDateFormat(this, country.shortDateFormat);
		CommonPreferences.setUnitSystem(this, country.unitSystem);
		Preferences.setGasPriceEnding(this, country.gasPriceEnding);

		// Runs after the country preferences are stored and passes the chosen country, so the
		// guessCountry fallback in setupTaxRates is not needed on this path.
		setupTaxRates(this, country);

		this.startActivity(new Intent(this, MainActivity.class));
		// Finishing removes setup from the back stack, so Back from MainActivity does not return
		// here.
		finish();
	}

	/**
	 * The listener keeps the saved vehicle for the next show call and puts its toString on the
	 * vehicle button.
	 */
	private final VehicleForm vehicleForm = new VehicleForm(this, new BaseForm.FormListener<Vehicle>() {
		@Override
		public void onAfterSave(Vehicle vehicle) {
			SetupActivity.this.vehicle = vehicle;
			getVehicleButton().setText(SetupActivity.this.vehicle.toString());
		}
	});

	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity's managed-dialog callback; only the form's dialog id is built here, and any
		// other id goes to the default handling.
		return id == vehicleForm.getDialogId() ? vehicleForm.onCreate() : super.onCreateDialog(id);
	}

	private static void setupDatabase(Context context, Country country) {
		// Seeding runs only while the Category table is empty, so later calls leave existing
		// categories and indexes alone.
		if (Category.first(context, Category.class) == null) {
			// When guessCountry returns USA, one category is created per Purpose constant, named
			// after the constant; otherwise only Business and Personal are created. Both paths
			// then add Commute and Uncategorized under Personal, so a non-US install starts with
			// four categories.
			if (Preferences.guessCountry(context) == Country.USA) {
				for (Purpose p : Purpose.values()) {
					Category category = new Category(context);
					category.purpose = p;
					category.name = p.name();
					category.save();
				}
			} else {
				Category category = new Category(context);
				category.purpose = Purpose.Business;
				category.name = category.purpose.name();
				category.save();

				category = new Category(context);
				category.purpose = Purpose.Personal;
				category.name = category.purpose.name();
				category.save();
			}

			Category category = new Category(context);
			category.purpose = Purpose.Personal;
			category.name = "Commute";
			category.save();

			category = new Category(context);
			category.purpose = Purpose.Personal;
			category.name = "Uncategorized";
			category.save();

			// IF NOT EXISTS keeps each statement harmless if an index already exists; they index
			// the date and foreign-key style columns of Trip, Gas, Expense, ExpenseReceipt,
			// StateMileage, Location, Trash and Route.
			SQLiteDatabase db = Application.getApplication(context).openDatabase();
			db.execSQL("CREATE INDEX IF NOT EXISTS idxTrip ON Trip(date);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxTripVehicle ON Trip(vehicle);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxTripFromLocation ON Trip(fromLocation);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxTripToLocation ON Trip(toLocation);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxGas ON Gas(date);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxGasVehicle ON Gas(vehicle);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxGasExpense ON Gas(expense);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxExpense ON Expense(date);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxReceiptExpense ON ExpenseReceipt(expense);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxReceiptTrip ON ExpenseReceipt(trip);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxExpenseSubType ON Expense(subType);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxStateMileageDate ON StateMileage(date);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxStateMileageVehicle ON StateMileage(vehicle);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxLocationToll ON Location(toll);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxTrashServerId ON Trash(serverId);");
			db.execSQL("CREATE INDEX IF NOT EXISTS idxRouteTrip ON Route(trip);");
		}
	}

	public static void setupTaxRates(Context context, Country country) {
		// A null country falls back to Preferences.guessCountry.
		if (country == null) country = Preferences.guessCountry(context);
		setupDatabase(context, country);

		// The tax-year start month and the Canadian or UK tiered-rate flags are written only once,
		// so later calls never overwrite values already saved.
		if (!Preferences.hasTaxYearStartMonth(context)) {
			Preferences.setTaxYearStartMonth(context, country.taxYearStartMonth);
			if (country == Country.Canada) Preferences.setUseCanadianTieredRate(context, true);
			if (country == Country.UK) Preferences.setUseUKTieredRate(context, true);
		}

		// Each year block runs only when no TaxRate has that fromYear, so repeat calls add no
		// second set for that year. Arguments are start year, month and day, end year, month and
		// day, purpose and rate. UK, Australia, New Zealand, South Africa and Belgium periods run
		// into the following year. Unlisted countries get four rows: Business, Medical, Moving and
		// Charity.
		if (TaxRate.querySingle(context, TaxRate.class, null, "fromYear = 2019") == null) {
			switch (country) {
				case UK:
					new TaxRate(context, 2019, 4, 1, 2020, 3, 31, Purpose.Business, 0.45f).save();
					break;
				case Canada:
					new TaxRate(context, 2019, 1, 1, 2019, 12, 31, Purpose.Business, 0.55f).save();
					break;
				case Australia:
					new TaxRate(context, 2019, 7, 1, 2020, 6, 30, Purpose.Business, 0.68f).save();
					break;
				case Zealand:
					new TaxRate(context, 2019, 4, 1, 2020, 3, 31, Purpose.Business, 0.76f).save();
					break;
				case Africa:
					new TaxRate(context, 2019, 3, 1, 2020, 2, 29, Purpose.Business, 0.90f).save();
					break;
				case Denmark:
					new TaxRate(context, 2019, 1, 1, 2019, 12, 31, Purpose.Business, 3.53f).save();
					break;
				case Belgium:
					new TaxRate(context, 2019, 7, 1, 2020, 6, 30, Purpose.Business, 0.346f).save();
					break;
				default:
					new TaxRate(context, 2019, 1, 1, 2019, 12, 31, Purpose.Business, 0.58f).save();
					new TaxRate(context, 2019, 1, 1, 2019, 12, 31, Purpose.Medical, 0.20f).save();
					new TaxRate(context, 2019, 1, 1, 2019, 12, 31, Purpose.Moving, 0.20f).save();
					new TaxRate(context, 2019, 1, 1, 2019, 12, 31, Purpose.Charity, 0.14f).save();
					break;
			}
		}

		// The two older years are skipped on the ENTERPRISE payment plan, while the newest year
		// above is added for every plan.
		if (TaxRate.querySingle(context, TaxRate.class, null, "fromYear = 2018") == null &&
				Preferences.getPaymentPlan() != PaymentPlan.ENTERPRISE) {
			switch (country) {
				case UK:
					new TaxRate(context, 2018, 4, 1, 2019, 3, 31, Purpose.Business, 0.45f).save();
					break;
				case Canada:
					new TaxRate(context, 2018, 1, 1, 2018, 12, 31, Purpose.Business, 0.55f).save();
					break;
				case Australia:
					new TaxRate(context, 2018, 7, 1, 2019, 6, 30, Purpose.Business, 0.66f).save();
					break;
				case Zealand:
					new TaxRate(context, 2018, 4, 1, 2019, 3, 31, Purpose.Business, 0.73f).save();
					break;
				case Africa:
					new TaxRate(context, 2018, 3, 1, 2019, 2, 29, Purpose.Business, 0.90f).save();
					break;
				case Denmark:
					new TaxRate(context, 2018, 1, 1, 2018, 12, 31, Purpose.Business, 3.53f).save();
					break;
				case Belgium:
					new TaxRate(context, 2018, 7, 1, 2019, 6, 30, Purpose.Business, 0.346f).save();
					break;
				default:
					new TaxRate(context, 2018, 1, 1, 2018, 12, 31, Purpose.Business, 0.545f).save();
					new TaxRate(context, 2018, 1, 1, 2018, 12, 31, Purpose.Medical, 0.18f).save();
					new TaxRate(context, 2018, 1, 1, 2018, 12, 31, Purpose.Moving, 0.18f).save();
					new TaxRate(context, 2018, 1, 1, 2018, 12, 31, Purpose.Charity, 0.14f).save();
					break;
			}
		}

		if (TaxRate.querySingle(context, TaxRate.class, null, "fromYear = 2017") == null &&
				Preferences.getPaymentPlan() != PaymentPlan.ENTERPRISE) {
			switch (country) {
				case UK:
					new TaxRate(context, 2017, 4, 1, 2018, 3, 31, Purpose.Business, 0.45f).save();
					break;
				case Canada:
					new TaxRate(context, 2017, 1, 1, 2017, 12, 31, Purpose.Business, 0.54f).save();
					break;
				case Australia:
					new TaxRate(context, 2017, 7, 1, 2018, 6, 30, Purpose.Business, 0.66f).save();
					break;
				case Zealand:
					new TaxRate(context, 2017, 4, 1, 2018, 3, 31, Purpose.Business, 0.73f).save();
					break;
				case Africa:
					new TaxRate(context, 2017, 3, 1, 2018, 2, 29, Purpose.Business, 0.90f).save();
					break;
				case Denmark:
					new TaxRate(context, 2017, 1, 1, 2017, 12, 31, Purpose.Business, 3.53f).save();
					break;
				case Belgium:
					new TaxRate(context, 2017, 7, 1, 2018, 6, 30, Purpose.Business, 0.346f).save();
					break;
				default:
					new TaxRate(context, 2017, 1, 1, 2017, 12, 31, Purpose.Business, 0.535f).save();
					new TaxRate(context, 2017, 1, 1, 2017, 12, 31, Purpose.Medical, 0.17f).save();
					new TaxRate(context, 2017, 1, 1, 2017, 12, 31, Purpose.Moving, 0.17f).save();
					new TaxRate(context, 2017, 1, 1, 2017, 12, 31, Purpose.Charity, 0.14f).save();
			}
		}

		// Runs after all inserts, so it sees the rows just added.
		TaxRate.refresh(context);
	}

	/**
	 * Looked up by id on each call, with no cached reference.
	 */
	private Spinner getCountrySpinner() {
		return (Spinner) findViewById(R.id.spn_setup_country);
	}

	private Button getVehicleButton() {
		return (Button) findViewById(R.id.btn_setup_vehicle);
	}
}
