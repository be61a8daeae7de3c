/*
 * Robolectric tests of the expenses screen covering adding, the tax-year list, context-menu edit,
 * delete and copy, the next scheduled expense, opening from the widget, and the form's rules. Each
 * test saves its vehicle and expenses directly, builds the activity, and then drives it through
 * its click handlers. The helpers run the main looper before and after each dialog step, so posted
 * UI work is done before a check. Context-menu items are picked by index: 1 edits, 2 deletes and 3
 * copies.
 */
package com.ralveto.vel.module.expense;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.type.Interval;
import com.ralveto.util.DateUtils;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Gas;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Vehicle;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class ExpensesActivityTest extends AppTestCase {

	private Vehicle vehicle() {
		TransactionType.addSystemTypes(app); // as MainActivity does on every start
		return vehicle("Focus");
	}

	private Expense expense(Vehicle v, Date date, String type, float cost) {
		Expense e = new Expense(app);
		e.date = date;
		e.vehicle = v;
		e.type = type;
		e.cost = cost;
		e.odometer = 1000;
		e.save();
		return e;
	}

	/**
	 * clear() wipes the current time, so only the given date and 12:00 remain; the month is a
	 * 0-based Calendar constant.
	 */
	private static Date date(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(year, month, day, 12, 0);
		return c.getTime();
	}

	/**
	 * Runs all pending main-looper tasks, so dialogs and spinner callbacks have taken effect
	 * before the next step.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String title(Dialog d) {
		return shadowOf((AlertDialog) d).getTitle().toString();
	}

	/**
	 * Idles before the click so the latest dialog is shown, and after it so the work the click
	 * posts has run.
	 */
	private static void click(int which) {
		idle();
		dialog().getButton(which).performClick();
		idle();
	}

	/**
	 * Tapping a row opens a list dialog; its item at the given index is then clicked, and the
	 * looper runs what that item posts.
	 */
	private static void contextMenu(ExpensesActivity a, int row, int item) {
		idle();
		ListView list = a.getListView();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		shadowOf(dialog()).clickOnItem(item);
		idle();
	}

	/**
	 * Entries that are not TransactionType, such as headings, are skipped. If several entries
	 * match, the last one stays selected; if none match, the selection is left as it was.
	 */
	private static void selectType(ExpensesActivity a, String code) {
		Spinner spinner = (Spinner) a.findViewById(R.id.spn_expense_type);
		for (int i = 0; i < spinner.getCount(); i++)
			if (spinner.getItemAtPosition(i) instanceof TransactionType && code.equals(((TransactionType) spinner.getItemAtPosition(i)).code))
				spinner.setSelection(i, false);
		idle();
	}

	private static void type(ExpensesActivity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/** J-EXP-ADD: a vehicle expense is saved at once; a business one first asks for the executive trial. */
	@Test
	public void addExpenses() {
		Vehicle v = vehicle();
		ExpensesActivity a = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
		a.onAddExpenseButtonClick(null);
		idle();
		selectType(a, "Oil");
		type(a, R.id.txt_expense_odometer, "45000");
		type(a, R.id.txt_expense_cost, "39.95");
		a.onExpenseSaveButtonClick(null);
		// With no filter this returns the only expense saved so far.
		Expense oil = Expense.querySingle(app, Expense.class, null, null);
		assertEquals("Oil", oil.type);
		assertEquals(v, oil.vehicle);
		assertEquals(Integer.valueOf(45000), oil.odometer);
		assertEquals(39.95f, oil.cost, 0.001f);

		a.onAddExpenseButtonClick(null);
		idle();
		selectType(a, "Office");
		// Choosing a business type opens the executive trial prompt before the form changes.
		assertEquals("Try tracking other business expenses", title(dialog()));
		assertEquals(View.VISIBLE, a.findViewById(R.id.row_expense_vehicle).getVisibility());
		click(DialogInterface.BUTTON_NEGATIVE); // Try
		// Once the trial is accepted, the form hides the vehicle row and shows the merchant row.
		assertEquals(View.GONE, a.findViewById(R.id.row_expense_vehicle).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.row_expense_merchant).getVisibility());
		type(a, R.id.aut_expense_merchant, "Paper Shop");
		type(a, R.id.txt_expense_cost, "12");
		a.onExpenseSaveButtonClick(null);
		// A business expense is stored without a vehicle or an odometer, but with a category.
		Expense office = Expense.querySingle(app, Expense.class, null, "type = 'Office'");
		assertNull(office.vehicle);
		assertNull(office.odometer);
		assertNotNull(office.category);
		assertEquals("Paper Shop", office.merchant);
		assertEquals(2, a.getListAdapter().getCount());
	}

	/** J-EXP-LIST: a tax year per page; the context menu edits (a fill-up's Gas kept in step) and deletes (with its Gas). */
	@Test
	public void listByTaxYearAndContextMenu() {
		Vehicle v = vehicle();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		// A last-year expense goes on the previous page; the fill-up below is saved with its
		// linked Expense dated this year.
		expense(v, date(year - 1, Calendar.JUNE, 1), "Tires", 400);
		Gas gas = new Gas(app);
		gas.date = date(year, Calendar.JANUARY, 2);
		gas.vehicle = v;
		gas.odometer = 1000;
		gas.unitPrice = 3;
		gas.totalCost = 30;
		gas.copyToExpenseAndSave(new Expense(app));

		ExpensesActivity a = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
		assertEquals("Tax Year " + year, ((TextView) a.findViewById(R.id.txt_expenses_year_label)).getText().toString());
		// Only this year's row, the fill-up, is listed.
		assertEquals(1, a.getListAdapter().getCount());
		a.onPrevYearButtonClick(null);
		assertEquals("Tires", ((Expense) a.getListAdapter().getItem(0)).type);
		// Back on last year, the previous button is disabled, since the test data holds nothing
		// older.
		assertFalse(a.findViewById(R.id.btn_expenses_prev_year).isEnabled());
		a.onNextYearButtonClick(null);

		contextMenu(a, 0, 1); // edit
		type(a, R.id.txt_expense_cost, "33");
		a.onExpenseSaveButtonClick(null);
		// Reloads the Gas from the database to show that the edited cost reached it too.
		gas = Gas.load(app, Gas.class, gas.getId());
		assertEquals(33f, gas.totalCost, 0.001f);

		contextMenu(a, 0, 2); // delete
		assertEquals("Delete", title(dialog()));
		click(DialogInterface.BUTTON_POSITIVE);
		// Only the Tires expense remains, and the fill-up's Gas row went with its expense.
		assertEquals(1, Expense.query(app, Expense.class).size());
		assertEquals(0, Gas.query(app, Gas.class).size());
		assertEquals(0, a.getListAdapter().getCount());
	}

	/** J-EXP-COPY: daily copies for a week, weekends skipped. */
	@Test
	public void copyExpense() {
		Vehicle v = vehicle();
		// 3 March 2025 is a Monday.
		expense(v, date(2025, Calendar.MARCH, 3), "Garage", 15); // a Monday
		ExpensesActivity a = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
		contextMenu(a, 0, 3); // copy
		AlertDialog form = dialog();
		((EditText) form.findViewById(R.id.txt_form_copies)).setText("7");
		((Spinner) form.findViewById(R.id.spn_form_interval)).setSelection(Interval.Day.ordinal());
		((CheckBox) form.findViewById(R.id.chk_form_skip_weekends)).setChecked(true);
		click(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Copy Succeeded", title(dialog()));
		List<Expense> all = Expense.query(app, Expense.class, null, null, "date");
		// Seven daily steps from the 3rd reach days 4 to 10. The 8th and 9th fall on a weekend and
		// are dropped, which leaves five copies plus the original.
		assertEquals(6, all.size());
		List<Integer> days = new ArrayList<Integer>();
		for (Expense e : all) {
			assertEquals(15f, e.cost, 0);
			Calendar c = Calendar.getInstance();
			c.setTime(e.date);
			days.add(c.get(Calendar.DAY_OF_MONTH));
		}
		assertEquals(List.of(3, 4, 5, 6, 7, 10), days);
		assertEquals(6, a.getListAdapter().getCount());
	}

	/** J-EXP-NEXT: the reminder moves from the expense to its copy dated today at the current odometer. */
	@Test
	public void createNextScheduledExpense() {
		Vehicle v = vehicle();
		// This odometer value is what the new copy takes as the current odometer.
		CommonPreferences.setVehicleInitialOdometer(app, v.getId(), 52000);
		// Dated six months back with a six-month reminder, so it is due now and the edit form
		// offers to create the next one.
		Expense e = expense(v, DateUtils.add(new Date(), Calendar.MONTH, -6), "Oil", 40);
		e.reminder = true;
		e.reminderInterval = Interval.Month;
		e.reminderNumIntervals = 6;
		e.save();
		ExpensesActivity a = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
		contextMenu(a, 0, 1); // edit
		assertEquals(View.VISIBLE, a.findViewById(R.id.row_expense_reminder_create_next).getVisibility());
		a.onCreateNextButtonClick(null);
		click(DialogInterface.BUTTON_POSITIVE);
		// The reminder is cleared on the original expense.
		assertFalse(Expense.load(app, Expense.class, e.getId()).reminder);
		// Exactly one expense carries the reminder now, and it is a new row.
		Expense next = Expense.querySingle(app, Expense.class, null, "reminder = 1");
		assertNotEquals(e.getId(), next.getId());
		assertTrue(DateUtils.isSameDay(new Date(), next.date));
		assertEquals(Integer.valueOf(52000), next.odometer);
		assertEquals(Integer.valueOf(6), next.reminderNumIntervals);
		// Lets a second of posted main-looper work run before the row is checked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, a.findViewById(R.id.row_expense_reminder_create_next).getVisibility());
	}

	/** J-EXP-PHOTO: the widget's photo button opens a blank form, starts the receipt attach and asks for the executive trial. */
	@Test
	public void takePhotoFromWidget() {
		vehicle();
		Intent widget = new Intent(app, ExpensesActivity.class).putExtra(ExpensesActivity.EXTRA_TAKE_PHOTO, true);
		ExpensesActivity a = Robolectric.buildActivity(ExpensesActivity.class, widget).setup().get();
		// Child 1 of the flipper is the form page, so the form opens at once.
		assertEquals(1, ((ViewFlipper) a.findViewById(R.id.flp_expense)).getDisplayedChild());
		List<String> titles = new ArrayList<String>();
		// Collects the titles of every dialog shown, in the order they were shown.
		for (Dialog d : ShadowDialog.getShownDialogs()) titles.add(title(d));
		assertEquals(List.of("Try Attaching Receipt Photo Feature", "Try home screen widget"), titles);
		a.onExpenseCancelButtonClick(null);
		assertTrue(a.isFinishing());
	}

	/** ExpenseForm rules: a type must be chosen; a reminder needs an interval or a mileage, and its due dates are confirmed. */
	@Test
	public void formRules() {
		vehicle();
		ExpensesActivity a = Robolectric.buildActivity(ExpensesActivity.class).setup().get();
		a.onAddExpenseButtonClick(null);
		idle();
		a.onExpenseSaveButtonClick(null); // the first entry of the list is the "Income" heading
		assertEquals("No category selected", title(dialog()));

		selectType(a, "Tires");
		type(a, R.id.txt_expense_odometer, "45000");
		((CheckBox) a.findViewById(R.id.chk_expense_reminder)).setChecked(true);
		// A reminder that has neither an interval nor a mileage is refused.
		a.onExpenseSaveButtonClick(null);
		assertEquals("Reminder is not set", title(dialog()));

		type(a, R.id.txt_expense_reminder_num_intervals, "3");
		type(a, R.id.txt_expense_reminder_mileage, "5000");
		a.onExpenseSaveButtonClick(null);
		// With both set, a confirmation titled Reminder comes up first, and its message gives both
		// due points.
		assertEquals("Reminder", title(dialog()));
		String msg = shadowOf(dialog()).getMessage().toString();
		// Three months from today, the interval typed above.
		Date due = DateUtils.add(new Date(), Calendar.MONTH, 3);
		assertTrue(msg, msg.contains("7 days before due date " + DateFormat.format(Constants.SHORT_DATE_FORMAT, due)));
		assertTrue(msg, msg.contains(" or 300 mi before mileage due "));
		// Nothing is saved until the confirmation is accepted.
		assertEquals(0, Expense.query(app, Expense.class).size());
		click(DialogInterface.BUTTON_POSITIVE);
		Expense e = Expense.querySingle(app, Expense.class, null, null);
		assertTrue(e.reminder);
		assertEquals(Integer.valueOf(5000), e.reminderMileage);
	}
}
