/*
 * Checks the reminder notifications that Reminder.remind posts for expenses falling due. The
 * posted notification's id is 10000 plus the expense id. An expense is due by date, as its date
 * plus interval times count. A vehicle expense is also due by mileage, as its odometer plus
 * reminder mileage, measured against the vehicle's reading. Only reminders within seven days or
 * 300 miles are posted, and a second run right away posts nothing again.
 */
package com.ralveto.vel.module.reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.ralveto.type.Interval;
import com.ralveto.vel.AppTestCase;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.expense.ExpensesActivity;

import java.util.Date;

import org.junit.Test;

/** J-BG-REMIND: notifications for expenses whose reminder falls due. */
public class ReminderTest extends AppTestCase {
	private static final long DAY = 86400000L;

	/**
	 * Saves an expense with its reminder on, dated daysAgo days before now. The type is set to the
	 * oil code only when a vehicle is given and stays null otherwise.
	 */
	private Expense expense(String notes, long daysAgo, Interval interval, Integer n, Vehicle v, Integer odometer, Integer miles) {
		Expense e = new Expense(app);
		e.type = v == null ? null : TransactionType.CODE_OIL;
		e.notes = notes;
		e.date = new Date(System.currentTimeMillis() - daysAgo * DAY);
		e.reminder = true;
		e.reminderInterval = interval;
		e.reminderNumIntervals = n;
		e.vehicle = v;
		e.odometer = odometer;
		e.reminderMileage = miles;
		e.save();
		return e;
	}

	/**
	 * Looks up the notification under 10000 plus the expense id, and returns null when none was
	 * posted for it.
	 */
	private Notification notification(Expense e) {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(10000 + e.getId().intValue());
	}

	@Test
	public void dueExpenseOpensExpensesFromNotification() {
		// Dated 10 days ago with 2 weekly intervals, it is due 14 minus 10, that is 4 days from
		// now.
		Expense e = expense("Registration", 10, Interval.Week, 2, null, null, null);
		Reminder.remind(app);

		Notification n = notification(e);
		assertEquals("Registration is due", n.extras.getString(Notification.EXTRA_TITLE));
		// With no vehicle, the text ends in "for " followed by nothing.
		assertEquals("in 4 days for ", n.extras.getString(Notification.EXTRA_TEXT));
		Intent i = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(ExpensesActivity.class.getName(), i.getComponent().getClassName());
		assertEquals((long) e.getId(), i.getLongExtra("EXTRA_FROM_REMINDER", 0));
	}

	@Test
	public void remindsWithinSevenDaysOr300MilesAtMostEvery48Hours() {
		TransactionType.addSystemTypes(app); // as every launch does
		Vehicle v = new Vehicle(app);
		v.model = "Civic";
		v.save();
		Preferences.setVehicleInitialOdometer(app, v.getId(), 44800);
		// Taking 44800 as the vehicle's reading: Oil was 12 days ago every 10 days, so 2 days
		// overdue. Tires is due in 14 minus 4, that is 10 days, beyond the seven day window. Belt
		// is due at 40000 plus 5000, which leaves 200 miles, within 300. Brakes is due at 45200,
		// which leaves 400 miles and is not posted.
		Expense overdue = expense("Oil", 12, Interval.Day, 10, v, null, null);
		Expense later = expense("Tires", 4, Interval.Week, 2, v, null, null); // due in 10 days
		Expense nearMiles = expense("Belt", 400, null, null, v, 40000, 5000); // 200 mi left
		Expense farMiles = expense("Brakes", 400, null, null, v, 40000, 5200); // 400 mi left
		Reminder.remind(app);

		assertEquals("overdue 2 days for Civic", notification(overdue).extras.getString(Notification.EXTRA_TEXT));
		assertNull(notification(later));
		assertEquals("in 200 mi for Civic", notification(nearMiles).extras.getString(Notification.EXTRA_TEXT));
		assertNull(notification(farMiles));

		// Cancelling clears the shown notifications, so a second post would be visible. None
		// comes, because the last reminder was just now.
		app.getSystemService(NotificationManager.class).cancelAll();
		Reminder.remind(app);
		assertNull(notification(overdue));
	}
}
