/*
 * Robolectric tests of the fuel screen covering adding, opening from the widget under the trial
 * prompt, the yearly list with context-menu edit and delete, the fuel economy shown per row, and
 * the form's rules. Fill-ups are saved with their linked Expense through gas(), at a price of 3
 * per unit. The activity is then built and driven through its handlers, and the main looper is
 * idled around each dialog. Dates come from day(), which counts from noon on 1 January of this
 * year.
 */
package com.ralveto.vel.module.gas;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.UnitSystem;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.appwidget.NumberPicker;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Vehicle;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class GasActivityTest extends AppTestCase {

	/**
	 * Every vehicle made in this class also gets the system transaction types first.
	 */
	@Override
	protected Vehicle vehicle(String model) {
		TransactionType.addSystemTypes(app); // as MainActivity does on every start
		return super.vehicle(model);
	}

	/** Noon of the given day of this year, counted from 0 (a negative day falls in the year before). */
	private static Date day(int day) {
		Calendar c = Calendar.getInstance();
		// Example: day(-10) is 22 December of the year before, and day(1) is 2 January.
		c.set(c.get(Calendar.YEAR), Calendar.JANUARY, 1, 12, 0, 0);
		c.add(Calendar.DATE, day);
		return c.getTime();
	}

	/**
	 * The total is always 3 × volume, and copyToExpenseAndSave stores the Gas together with its
	 * linked Expense.
	 */
	private Gas gas(Vehicle v, Date date, int odometer, float volume, boolean filledUp, boolean reset) {
		Gas g = new Gas(app);
		g.date = date;
		g.vehicle = v;
		g.odometer = odometer;
		g.volume = volume;
		g.unitPrice = 3;
		g.totalCost = 3 * volume;
		g.filledUp = filledUp;
		g.reset = reset;
		g.copyToExpenseAndSave(new Expense(app));
		return g;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(int which) {
		idle();
		dialog().getButton(which).performClick();
		idle();
	}

	private static String title(AlertDialog d) {
		return shadowOf(d).getTitle().toString();
	}

	/** Taps row i of the list and picks the context menu item at index. */
	private static void contextMenu(GasActivity a, int row, int item) {
		ListView list = a.getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/**
	 * A TextView with null text gives an empty string, so rows without a value still compare.
	 */
	private static String text(View row, int id) {
		CharSequence s = ((TextView) row.findViewById(id)).getText();
		return s == null ? "" : s.toString();
	}

	/** J-GAS-ADD: a fill-up typed into the form is saved as a Gas row with its linked Expense. */
	@Test
	public void addGas() {
		Vehicle v = vehicle("Focus");
		GasActivity a = Robolectric.buildActivity(GasActivity.class).setup().get();
		a.onAddGasButtonClick(null);
		idle();
		((NumberPicker) a.findViewById(R.id.num_gas_odometer)).setCurrent(1200);
		((EditText) a.findViewById(R.id.txt_gas_unit_price)).setText("3.49"); // USA: the price ends in 9/10 cent
		((EditText) a.findViewById(R.id.txt_gas_total_cost)).setText("34.99");
		a.onGasSaveButtonClick(new View(a));

		List<Gas> gases = Gas.query(app, Gas.class);
		assertEquals(1, gases.size());
		Gas gas = gases.get(0);
		assertEquals(v, gas.vehicle);
		assertEquals(1200, gas.odometer);
		assertEquals(3.499f, gas.unitPrice, 0.0001f);
		// 34.99 ÷ 3.499 = 10.0, so the volume comes from the total and the price.
		assertEquals(10f, gas.getActualVolume(), 0.001f);
		assertTrue(gas.filledUp);
		Expense expense = gas.getExpense();
		assertEquals("Gas", expense.type);
		assertEquals(34.99f, expense.cost, 0.001f);
		assertEquals(Integer.valueOf(1200), expense.odometer);
		assertEquals(1, a.getListAdapter().getCount());
	}

	/** J-GAS-ADD from the 4x1 widget: the form opens under the executive trial prompt; once expired, Cancel closes the screen. */
	@Test
	public void createGasFromWidget() {
		vehicle("Focus");
		Intent widget = new Intent(app, GasActivity.class).putExtra(GasActivity.EXTRA_CREATE_GAS, true);
		GasActivity a = Robolectric.buildActivity(GasActivity.class, widget).setup().get();
		// Child 1 of the flipper is the form, so the widget opens straight onto it.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.flp_gas)).getDisplayedChild());
		assertTrue(title(dialog()).startsWith("Try "));
		click(DialogInterface.BUTTON_NEGATIVE); // Try
		assertFalse(a.isFinishing());

		// Puts the trial start 31 days back, so the next launch finds it expired.
		CommonPreferences.setDate(app, "executive_package_start_use", new Date(System.currentTimeMillis() - 31 * 86400000L));
		a = Robolectric.buildActivity(GasActivity.class, widget).setup().get();
		assertEquals("Trial Period Expired", title(dialog()));
		click(DialogInterface.BUTTON_NEGATIVE); // Cancel
		assertTrue(a.isFinishing());
	}

	/** J-GAS-LIST: a year per page; the context menu edits (Expense kept in step) and deletes (with its Expense). */
	@Test
	public void listByYearAndContextMenu() {
		Vehicle v = vehicle("Focus");
		gas(v, day(-10), 1000, 10, true, false);
		gas(v, new Date(), 1300, 10, true, false);
		GasActivity a = Robolectric.buildActivity(GasActivity.class).setup().get();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		assertEquals("Tax Year " + year, text(a.getWindow().getDecorView(), R.id.txt_gas_year_label));
		assertEquals(1, a.getListAdapter().getCount());
		// Next is disabled on the current year.
		assertFalse(a.findViewById(R.id.btn_gas_next_year).isEnabled());
		a.onPrevYearButtonClick(null);
		assertEquals("Tax Year " + (year - 1), text(a.getWindow().getDecorView(), R.id.txt_gas_year_label));
		// The year before holds only the day(-10) fill-up at odometer 1000.
		assertEquals(1000, ((Gas) a.getListAdapter().getItem(0)).odometer);
		a.onNextYearButtonClick(null);
		idle();

		contextMenu(a, 0, 1); // edit
		assertEquals(1300, ((NumberPicker) a.findViewById(R.id.num_gas_odometer)).getCurrent());
		((EditText) a.findViewById(R.id.txt_gas_total_cost)).setText("45.00");
		a.onGasSaveButtonClick(new View(a));
		// Saving the edit updates the row in place, so no rows are added.
		assertEquals(2, Gas.query(app, Gas.class).size());
		Gas edited = Gas.querySingle(app, Gas.class, null, "odometer = 1300");
		assertEquals(45f, edited.totalCost, 0.001f);
		assertEquals(45f, edited.getExpense().cost, 0.001f);

		idle();
		contextMenu(a, 0, 2); // delete
		assertEquals("Delete", title(dialog()));
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, Gas.query(app, Gas.class).size());
		// Deleting the fill-up also removes its Expense, which leaves one of each.
		assertEquals(1, Expense.query(app, Expense.class).size());
		assertEquals(0, a.getListAdapter().getCount());
	}

	/**
	 * Fuel economy as the list shows it: partial fills add up to the previous fill-up (here one of
	 * the year before), a reset starts over, other vehicles don't count; L/100km in metric.
	 */
	@Test
	public void mpgOverFillUps() {
		Vehicle v = vehicle("Focus"), other = vehicle("Fiesta");
		gas(v, day(-10), 1000, 10, true, false);
		gas(v, day(1), 1150, 4, false, false);
		Gas full = gas(v, day(2), 1300, 6, true, false);
		gas(v, day(3), 1400, 5, false, true);
		gas(v, day(4), 1600, 8, true, false);
		gas(other, day(5), 5000, 10, true, false);
		gas(v, day(6), 1800, 8, true, false);
		// The list shows only this year's six rows, but the day(-10) fill-up still counts as the
		// start for day 2.
		GasActivity a = Robolectric.buildActivity(GasActivity.class).setup().get();
		GasListAdapter adapter = (GasListAdapter) a.getListAdapter();
		String[] mpg = new String[adapter.getCount()];
		for (int i = 0; i < mpg.length; i++) {
			View row = adapter.getView(i, null, a.getListView());
			mpg[i] = text(row, R.id.txt_mpg) + " " + text(row, R.id.lbl_mpg);
		}
		// newest first
		assertArrayEquals(new String[] { "25.0 MPG", " ", " ", "RESET TANK", "30.0 MPG", "HALF TANK" }, mpg);

		CommonPreferences.setUnitSystem(app, UnitSystem.Metric);
		// In metric the same 10 units over 300 give 10 × 100 / 300 ≈ 3.333 per 100.
		assertEquals(10 * 100 / 300f, full.getMpg(adapter.getMpgGasList()), 0.001f);
	}

	/** GasForm rules: a volume set by hand fixes the total (price x volume); a future date asks before saving. */
	@Test
	public void formRules() {
		vehicle("Focus");
		GasActivity a = Robolectric.buildActivity(GasActivity.class).setup().get();
		a.onAddGasButtonClick(null);
		idle();
		((EditText) a.findViewById(R.id.txt_gas_unit_price)).setText("2.99");
		a.onSetVolumeButtonClick(null);
		((EditText) dialog().findViewById(R.id.txt_form_number)).setText("12");
		click(DialogInterface.BUTTON_POSITIVE);
		// The 2.99 typed becomes 2.999, and 2.999 × 12 = 35.988, which rounds to 35.99.
		assertEquals("35.99", text(a.getWindow().getDecorView(), R.id.txt_gas_total_cost));

		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		((EditText) a.findViewById(R.id.txt_gas_date)).setText(Constants.MEDIUM_DATE_FORMAT.format(tomorrow.getTime()));
		a.onGasSaveButtonClick(new View(a));
		// A date after today asks before saving, and nothing is stored until it is confirmed.
		assertEquals("Future Date", title(dialog()));
		assertEquals(0, Gas.query(app, Gas.class).size());
		click(DialogInterface.BUTTON_POSITIVE);
		Gas gas = Gas.querySingle(app, Gas.class, null, null);
		assertEquals(12f, gas.volume, 0.001f);
		assertEquals(35.99f, gas.totalCost, 0.001f);
	}

	/** Back, then Save, on a fill-up dated tomorrow asks about the future date instead of saving. */
	@Test
	public void backThenSaveAsksAboutAFutureDateBeforeSaving() {
		vehicle("Focus");
		GasActivity a = Robolectric.buildActivity(GasActivity.class).setup().get();
		a.onAddGasButtonClick(null);
		idle();
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		((EditText) a.findViewById(R.id.txt_gas_date)).setText(Constants.MEDIUM_DATE_FORMAT.format(tomorrow.getTime()));
		a.onBackPressed();
		// Leaving with unsaved changes asks whether to save them.
		assertEquals("Save changes?", title(dialog()));
		click(DialogInterface.BUTTON_POSITIVE); // Save
		// Save from that prompt goes through the same future-date check, so nothing is stored yet.
		assertEquals(0, Gas.query(app, Gas.class).size());
		assertEquals("Future Date", title(dialog()));
	}
}
