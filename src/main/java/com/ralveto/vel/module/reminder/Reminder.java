/*
 * Posts a notification for each expense marked as a reminder whose next due date or due odometer
 * reading is near or already past. remind checks a stored timestamp through CommonPreferences with
 * a 48-hour interval before doing anything else. getReminders then maps each qualifying expense to
 * a phrase such as "in 3 days" or "overdue 120 km". remind turns each entry into one notification
 * whose id is derived from the expense id, so a later run replaces that expense's notification
 * rather than adding a second one.
 */
package com.ralveto.vel.module.reminder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.VelApplication;
import com.ralveto.vel.domain.Expense;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.expense.ExpensesActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows a reminder notification for a general expense if necessary.
 *
 * Checks at most every 48 hrs and shows one notification per expense.
 */
public class Reminder {
	/**
	 * Days before the computed due date inside which a date-based reminder is raised.
	 */
	public static final long REMIND_WITHIN_DAYS = 7;
	/**
	 * Distance thresholds: the miles value applies when the unit system uses feet, otherwise the
	 * kilometre value.
	 */
	public static final int REMIND_WITHIN_MILES = 300;
	public static final int REMIND_WITHIN_KMS = 500;
	
	public static void remind(Context c) {
		// The interval argument is 48 hours in milliseconds, 172800000, keyed by this class's
		// name; when the call returns false, no expenses are examined.
		if(!CommonPreferences.checkAndUpdateDate(c, Reminder.class.getName(), 48L * 60 * 60 * 1000))
			return;
		Map<Expense, String> reminders = getReminders(c);
		if(reminders.isEmpty())
			return;
		NotificationManagerCompat nm = NotificationManagerCompat.from(c);
		// Counts entries only so the first notification gets the sound; the notification id comes
		// from the expense id instead.
		int id = 1;
		for(Map.Entry<Expense, String> entry : reminders.entrySet()) {
			Expense expense = entry.getKey();
			String ticker = expense.getReminderTitle() + " is due";
			String text = entry.getValue() + " for " + expense.getDisplay();
			NotificationCompat.Builder b = new NotificationCompat.Builder(c, "NOTIFICATION_CHANNEL_ID")
				.setSmallIcon(R.drawable.ic_reminder)
				.setTicker(ticker)
				.setContentTitle(ticker)
				.setContentText(text)
				// Only the first notification plays a sound
				.setSound(id == 1 ? Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.tripended) : null)
				.setAutoCancel(true)
				.setOngoing(true)
				.setWhen(0)
				.setPriority(NotificationCompat.PRIORITY_DEFAULT)
				.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
				.setContentIntent(ViewUtils.pendingIntentForActivity(c, new Intent(c, ExpensesActivity.class)
						.putExtra("EXTRA_FROM_REMINDER", expense.getId().longValue())));
			// Expense reminder ids are offset by 10000
			NotificationManagerCompat.from(c).notify(expense.getId().intValue() + VelApplication.NOTIFICATION_ID_REMINDER_PREFIX, b.build());
			id++;
		}
	}
	
	/**
	 * The date rule is tried first and ends with continue when it fires, so the mileage rule never
	 * overwrites it and each expense gets at most one text.
	 */
	private static Map<Expense, String> getReminders(Context c) {
		List<Expense> all = Expense.query(c, Expense.class, null, "reminder = 1");
		Map<Expense, String> reminders = new HashMap<Expense, String>();
		UnitSystem unitSystem = CommonPreferences.getUnitSystem();
		
		for(Expense expense : all) {
			if(NumberUtils.isPositive(expense.reminderNumIntervals) && expense.reminderInterval != null) {
				// Milliseconds until the expense date advanced by reminderNumIntervals intervals;
				// this is negative once that moment has passed.
				long diff = expense.reminderInterval.next(expense.date, expense.reminderNumIntervals).getTime() - System.currentTimeMillis();
				// Any negative diff also passes, so overdue expenses are always included.
				if(diff < REMIND_WITHIN_DAYS * 24 * 60 * 60 * 1000) {
					// Rounds to the nearest day: 2.6 days gives 3, 0.4 days gives 0 ("in 24
					// hours"), and -1.5 days gives -1 ("overdue 1 day"), since Math.round rounds
					// halves upward.
					long days = Math.round((double)diff / (24 * 60 * 60 * 1000));
					String text;
					if(days == 0) {
						text = "in 24 hours";
					} else if(days > 0) {
						text = "in " + days + " day" + (days <= 1 ? "" : "s"); 
					} else {
						text =  "overdue " + -days + " day" + (days >= -1 ? "" : "s"); 
					}
					reminders.put(expense, text);
					continue;
				}
			}
			if(NumberUtils.isPositive(expense.odometer) && NumberUtils.isPositive(expense.reminderMileage)) {
				// The due reading is the odometer at the expense plus the interval: 40000 + 5000 -
				// 44800 = 200, which is under 500 for kilometres and gives "in 200" plus the unit
				// label.
				int remaining = (expense.odometer.intValue() + expense.reminderMileage.intValue()) - Vehicle.getCurrentOdometer(c, expense.vehicle); 
				if(remaining < (unitSystem.isUseFoot() ? REMIND_WITHIN_MILES : REMIND_WITHIN_KMS)) {
					String text;
					if(remaining >= 0)
						text = "in " + remaining;
					else
						text = "overdue " + (-remaining);
					reminders.put(expense, text + " " + unitSystem.getLength());
				}
			}
		}
		
		return reminders;
	}
}
