/*
 * Static helpers that act as a user on the app's dialogs under Robolectric. They find the latest
 * dialog and read its title, pick list rows and context menu items, press buttons, and fill in
 * text fields, spinners and date pickers. Almost every helper first idles the main looper, so
 * dialogs and clicks posted there are in place. Most work on the dialog shown last, so calls must
 * follow the order in which the app opens its dialogs. await() polls a condition for work that
 * runs off the main thread.
 */
package com.ralveto.vel.module;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.shadows.ShadowDialog;

/** What a user does with the app's dialogs: context menus, item lists, forms and their buttons. */
public final class DialogDriver {
	private DialogDriver() {
	}

	/** The dialog shown last, after the main looper ran what was queued. */
	public static AlertDialog shown() {
		shadowOf(Looper.getMainLooper()).idle();
		// The cast throws ClassCastException if the latest dialog is not an AlertDialog; the
		// result is null when no dialog has been shown.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	public static String title() {
		AlertDialog dialog = shown();
		// With no dialog the title is "", so the callers' equals and endsWith checks fail rather
		// than throw.
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getTitle());
	}

	/** The row of a list that shows item (by its text), the list laid out tall enough for all rows. */
	public static View row(AbsListView list, String item) {
		shadowOf(Looper.getMainLooper()).idle();
		// Without a layout pass the list creates no child views and getChildAt returns null. A
		// height of 4000 fits all the rows.
		list.layout(0, 0, 480, 4000);
		for (int i = 0; i < list.getCount(); i++) {
			// Items are matched by their String.valueOf text, and the first match wins. Child
			// views are indexed from the first visible row, not from 0 of the data.
			if (item.equals(String.valueOf(list.getItemAtPosition(i)))) return list.getChildAt(i - list.getFirstVisiblePosition());
		}
		throw new AssertionError(item + " is not listed");
	}

	/** Long-presses a list row and picks the context menu item with this title (a string resource). */
	public static void pick(View row, int item) {
		// performLongClick returns true only if a listener handled the press, so a row without a
		// context menu fails here.
		Assert.assertTrue(row.performLongClick());
		choose(row.getContext().getString(item));
	}

	/** Taps the item with this text in the list of the dialog shown last. */
	public static void choose(String item) {
		ListAdapter items = shown().getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (item.equals(String.valueOf(items.getItem(i)))) {
				// Calls shown() again, which idles the looper before the click; the idle
				// afterwards runs the handler the click posted.
				shadowOf(shown()).clickOnItem(i);
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// The failure message names the current dialog's title to show where the item was missing.
		Assert.fail(item + " is not offered by " + title());
	}

	/** Presses a button (DialogInterface.BUTTON_*) of the dialog shown last. */
	public static void press(int button) {
		shown().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void ok() {
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/** Presses OK on a form that other dialogs (alerts, date pickers) have since covered. */
	public static void ok(AlertDialog form) {
		// Goes to the form directly because shown() would return whichever dialog covers it.
		form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Sets the date picker shown last (month 1-12) and presses its OK. */
	public static void date(int year, int month, int day) {
		((DatePickerDialog) shown()).updateDate(year, month - 1, day);
		// OK hands the date set above to the app's listener; the month is stored 0-based, so
		// date(2019, 6, 1) sets June.
		ok();
	}

	/** Types into a text field of the dialog shown last. */
	public static void type(int id, CharSequence text) {
		((TextView) shown().findViewById(id)).setText(text);
	}

	/** Selects the spinner entry of the dialog shown last whose text is item. */
	public static void select(int id, Object item) {
		// Throws ClassCastException if the id is not a Spinner, and NullPointerException if the
		// dialog has no such view.
		Spinner spinner = shown().findViewById(id);
		SpinnerAdapter entries = spinner.getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			// Both sides are compared as text, so an enum constant or a string matches an entry
			// with the same text.
			if (String.valueOf(item).equals(String.valueOf(entries.getItem(i)))) {
				spinner.setSelection(i);
				return;
			}
		}
		Assert.fail(item + " is not offered");
	}

	/** Waits up to 10 s for background work (ViewUtils.runBackground), running the main looper meanwhile. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Checks the condition before each sleep, for at most 200 × 50 ms = 10 s. A condition that
		// is already true returns at once without idling the looper.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the loop, so a condition met on the last idle still passes.
		Assert.assertTrue("timed out", done.getAsBoolean());
	}
}
