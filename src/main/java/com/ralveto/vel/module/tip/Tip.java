/*
 * Defines the ordered catalogue of "Did you know?" popups and the logic that chooses and displays
 * them. Each constant carries a TipType, an optional title, a message, an optional Showable
 * condition, an optional Action for the "Show Me" button, a maximum show count and a minimum gap
 * in days, while its show count and last-shown date persist in Preferences. showNextTip scans the
 * constants in declaration order and displays the first whose limits and condition pass, so
 * declaration order is priority order. showTip posts the dialog to the main thread and records the
 * showing, and the dialog's Next and Prev buttons rerun that scan or step to the previous
 * constant. Constants typed PROMOTION replace their text, limits and action at check time with
 * records fetched by Promotion.fromSource.
 */
package com.ralveto.vel.module.tip;

import static com.ralveto.appshared.util.AndroidUtils.getAppInstallTime;
import static com.ralveto.appshared.util.AndroidUtils.isAppInstalled;
import static com.ralveto.appshared.util.ViewUtils.openUrl;
import static com.ralveto.appshared.util.ViewUtils.runBackground;
import static com.ralveto.appshared.util.ViewUtils.runOnMainThread;
import static com.ralveto.appshared.util.ViewUtils.toastOnMainThread;
import static com.ralveto.vel.Preferences.getTutorialOption;
import static com.ralveto.vel.Preferences.isBundlePurchased;
import static com.ralveto.vel.module.main.MainActivity.share;
import static com.ralveto.vel.module.tip.TipType.FUN_FACT;
import static com.ralveto.vel.module.tip.TipType.NEW;
import static com.ralveto.vel.module.tip.TipType.PROMOTION;
import static com.ralveto.vel.module.tip.TipType.REMINDER;
import static com.ralveto.vel.module.tip.TipType.TIP;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager.BadTokenException;
import android.widget.Toast;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.Showable;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.category.CategoriesActivity;
import com.ralveto.vel.module.setting.SettingsActivity;
import com.ralveto.vel.module.transfer.BackupRestore;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

public enum Tip
{
	/**
	 * Shown at most twice, at least 7 days apart, and only while the package checked in isShowable
	 * is absent from the device.
	 */
	INTRO_2_0(NEW, 2, 7, "Introducing TripLog 2.0",
		"TripLog 2.0 app has arrived! It has a brand new UI with modern design, easy-to-read layout, and improved performance."
		+ "\n\nPlease click the \"Show Me\" button below to download.", 
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				return !isAppInstalled(context, "com.bizlog.triplog");
			}
		},
		new Action()
		{
			@Override
			public void execute(final Context context)
			{
				// Starts a backup off the main thread without waiting for it; an IOException is
				// discarded, and the store page opens next whatever the backup's outcome.
				runBackground(context, new Runnable()
				{
					@Override
					public void run()
					{
						try	{ BackupRestore.backup(context, true); } catch (IOException e) { }
					}
				});
				// The market scheme hands the package id to the device's app store for its listing
				// page.
				openUrl(context, "market://details?id=com.bizlog.triplog");
			}
		}),
	
	START_TRIP(TIP, 1, 0, "Three ways to start a trip",
		"1. Manual start. Press the \"Start Trip\" button, fill out the form and then press Save. "
		+ "Or, if you would like the app to track a new trip using your phone's GPS, press the \"GPS Tracking\" button and then Save. "
		+ "When you arrive, press the \"Stop Trip\" button.\n\n" 
		+ "2. Widget. Add a TripLog widget (2x2 size preferred) to the home screen. Start GPS tracking in one click.\n\n"
		+ "3. Auto Start. MagicTrip monitors your device's movement and then automatically logs your trips in the background of your device. Or you can have TripLog automatically start when you connect to a Power Source or Bluetooth and then drive over 5 mph. Additionally, you can configure MagicTrip to automatically start on a set timeframe."	
		+ "\n\nPlease go to menu > Settings > Auto Start Settings, to set it up.",
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				// True only before any tutorial option is chosen and within 86,400,000 ms of
				// install; for example, 3 hours after install the difference is 10,800,000, so the
				// tip passes.
				return getTutorialOption(context) == null && System.currentTimeMillis() - getAppInstallTime(context) < 24*60*60*1000;
			}
		}, null),
		
	MAGIC_TRIP(TIP, 1, 0, "Thank you for choosing MagicTrip",
		"With the MagicTrip feature, the app monitors your device's movement in the background."
		+ "\n\nOnce the app detects that your car is moving over a certain speed, a trip will be automatically started. When you stay at a place for 10 minutes, the trip will be stopped. "
		+ "After the trip has been stopped, you will have the ability to edit it and then save it."
		+ "\n\nIf the device is stationary, the app will shut off GPS completely to minimize the battery use."
		+  "\n\nNow you can close the app, take a ride, and watch the mileage tracking taking place.",
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				// Putting the constant first keeps a null tutorial option from throwing; the tip
				// appears only when the stored option equals this exact string.
				return "Magic".equals(getTutorialOption(context));
			}
		}, null),
		
	BLUETOOTH_AUTOSTART(TIP, 1, 0, "Thank you for choosing Bluetooth to auto start",
		"Please first select the Bluetooth devices to trigger auto start, as well as other settings."
		+ "\n\nOnce the phone is connected to the Bluetooth device and you drive your car over 5 mph, a trip will be automatically started."
		+ "\n\nWhen you turn off the engine, the trip will be stopped. You will then have a chance to edit it."
		+ "\n\nPlease go to the Auto Start Settings menu to set it up( or tap 'Show Me').",	
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				return "Bluetooth".equals(getTutorialOption(context));
			}
		},
		new Action()
		{
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, SettingsActivity.class));
			}
		}),
		
	POWER_AUTOSTART(TIP, 1, 0, "Thank you for choosing the Auto Start Power-N-Go option",
		"When the device is plugged in to a power source and your car's speed goes over 5 mph, a trip will be automatically started."
		+ "\n\nWhen you turn off the engine, the trip will be stopped. You will then have a chance to edit it."
		+ "\n\nFor more Auto Start settings, please tap the 'Show Me' button.",	
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				return "Power".equals(getTutorialOption(context));
			}
		},
		new Action()
		{
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, SettingsActivity.class));
			}
		}),
		
	APP_WIDGET(TIP, 1, 0, "Thank you for choosing to use TripLog Widgets",
		"You can place a TripLog widget on the Android home screen."
		+ "\n\nTo do so, open the All Apps screen, then press Widgets tab on the top left corner. "
		+ "Finally, choose TripLog widgets (2x2 preferred)."
		+ "\n\nClick the 'Show Me' button to find out more.",	
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				// Stops showing once a widget exists, even while the chosen tutorial option still
				// matches.
				return "Widget".equals(getTutorialOption(context)) && !WidgetProvider.isWidgetCreated(context);
			}
		}, new Action() {
			@Override
			public void execute(Context context)
			{	
				openUrl(context, "https://vendor-site.example/knowledgebase/widgets-android/");
			}
		}),
	MANUAL_START(TIP, 1, 0, "Thank you for choosing the Manual Start option",
		"To manually start a trip, press the \"Start Trip\" button, fill out the form and then press Save. "
		+ "Or, if you would like the app to track a new trip using your phone's GPS, press the \"GPS Tracking\" button and then press Save. "
		+ "When you arrive, press the \"Stop Trip\" button."
		+ "\n\nYou can also enter previous trips in manual input mode.", 
		new Showable()
		{
			@Override
			public boolean isShowable(Context context)
			{
				return "Manual".equals(getTutorialOption(context));
			}
		}, null),
	
	/**
	 * With no condition and no action this shows once to everyone, with a Close button instead of
	 * Show Me.
	 */
	DID_YOU_KNOW(
		TIP, 1, 0, "Welcome to TripLog", 
		"This popup box gives you tips, tricks, and fun facts. It shows up once every other day."
		+ "\n\nFor more tips and tricks, please go to menu > Info > Show Tips & Tricks.",
		null, null),
	
	BUSINESS_HOURS_ACTIVITY(
		TIP, 1, 0, "Set the Auto Start default activity by the hours", 
		"Now you can choose the default trip activity during and after your business hours."
		+ "\n\nRight now, it's set to Business during business hours, and Personal during after hours."
		+ "\n\nPlease go to menu > Settings > Auto Start Settings to configure your preferences.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, SettingsActivity.class));			
			}
		}),
	
	RECORD_ROUTE(
		TIP, 1, 0, "Record Trip Waypoints",
		"TripLog saves the GPS coordinates as trip routes when you use GPS tracking, and then shows them on the map."
		+ "\n\nIf you sync data to TripLog Web, the trip route will also be uploaded and displayed on the website."
		+ "\n\nYou can disable it or change the recording interval (the default is two minutes) at menu > Settings > Record Trip Waypoints.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, SettingsActivity.class));			
			}
		}),
	
	OBD(
		TIP, 1, 0, "OBD-II Device",
		"Now TripLog can connect to an OBD (On-board Diagnostics) scanner to accurately your vehicle's odometer."	
		+ "\n\nFor more information, please tap the Show Me button to visit the online help webpage.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				openUrl(context, "https://vendor-site.example/kb/obd-ii/");		
			}
		}),
	
	DEADLINE_2015(
		REMINDER, 1, 0, "2015 Tax Deadline", 
		"The US IRS Tax filing deadline is on Wednesday, April 15, 2015. That's in less than a month. Don't forget!",
		new Showable() {
			@Override
			public boolean isShowable(Context context)
			{
				// True only while the deadline lies strictly between now and the same moment one
				// calendar month later; once now passes the deadline the tip never qualifies
				// again.
				final Date now = new Date();
				final Date nextMonth = DateUtils.add(now, Calendar.MONTH, 1);
				final Date taxDeadline = DateUtils.getDate(2015, 4, 15);
				return now.before(taxDeadline) && nextMonth.after(taxDeadline);
			}
		}, null),

	/**
	 * Two-argument form: one showing, no gap, no title (so the dialog reads "Did you know?"), no
	 * condition and no action.
	 */
	FACT_001(FUN_FACT, "There are over 7 million words in the US tax law and regulations. That beats the Gettysburg Address, the Declaration of Independence, and the Holy Bible all rolled into one."),
	IMPORT_LOCATION(TIP, 1, 0, "Import locations from Google Maps",
			"Now you can import locations from Google Maps."
			+ "\n\nClick the location popup balloon, select 'Share this place', and then choose 'TripLog Locations'.", null, null),
	FACT_002(FUN_FACT, "The easiest US tax form, the 1040EZ, has 33 pages of instructions."),
	ROUND_TRIP(TIP, "This app supports recording round-trips (Home => Home) or two one-way trips (Home => Office, Office => Home). You can you use whichever method fits your style."),
	FACT_004(FUN_FACT, "The IRS sends out over 8 billion pages in forms and instructions every single year, that's nearly 300,000 trees (now they use recycled paper)."),
	
	MANUAL_LOCATION(
		TIP, 1, 0, "Manually Enter Trips",
		"You can choose to enter locations manually."
		+"\n\nGo to menu > Settings > Search for Location > Disabled entirely to stop tracking your current location.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, SettingsActivity.class));			
			}
		}),
	
	FACT_005(FUN_FACT, "There is a tax on illegal drugs in at least 23 states. When you buy an illegal drug, like marijuana or even moonshine, in Tennessee, you have 48 hours to report it to the Department of Revenue "
			+ "to pay your tax and get a stamp for the substance. No ID is needed, though there are a dozen cop cars sitting outside the office. (Just kidding about the cop cars.)"),
	
	/**
	 * Uses the six-argument form, so the long text becomes the message and the title stays null.
	 */
	CUSTOMIZE_REPORTS(
		TIP, 1, 0, "Looking for customizing the reports? It's available on the TripLog web service at https://vendor-site.example.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				openUrl(context, "https://vendor-site.example");
			}
		}),
	
	FACT_006(FUN_FACT, "Fountain soda drinks in Chicago are taxed at 9%. If it comes in a bottle or can then it's only taxed at 3%."),
	
	/**
	 * Up to two showings at least 30 days apart; Show Me opens the account screen.
	 */
	PURCHASE_DEDUTIBLE(
		TIP, 2, 30,
		"Any tax preparation fees and services, including the TripLog app, are tax deductible."
		+ "\n\nYou can view the options from menu > Account > Make Payment.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, AccountActivity.class));			
			}
		}),
	
	
	
	FACT_008(FUN_FACT, "According to the UK's Tax Avoidance Schemes Regulations 2006, \"it is illegal not to tell the taxman anything you don't want him to know, though you don't have to tell him anything you don't mind him knowing.\" "
			+ "What!?"),
	
	/**
	 * Up to two showings at least 60 days apart; 60 days in milliseconds exceeds the int range,
	 * which isRegularShowable handles with long arithmetic.
	 */
	SHARE(
		TIP, 2, 60,
		"You can refer this app to your friends and get 20% off for both of you. Just select menu > Info > Refer this app.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				share(context);
			}
		}),
	
	FACT_009(FUN_FACT, "21% of paper returns have errors, but only 0.5% of e-file returns have errors. Do your taxes electronically."),
	FACT_010(FUN_FACT, "There are 114,000 employees in the IRS, that's more than the CIA or the FBI."),
	FACT_011(FUN_FACT, "For each $100 that the IRS collects, it costs only 39 cents. It's probably the most efficient US government agency."),
	
	ACTIVITIES(
		TIP, 1, 0, "Multiple Business Activities",
		"If you have more than one business, you can rename \"Business\" to an entity name and add another entity."
		+ "\n\nGo to menu > Manage > Business Activities.",
		null, 
		new Action() {
			@Override
			public void execute(Context context)
			{
				context.startActivity(new Intent(context, CategoriesActivity.class));			
			}
		}),
	
	FACT_012(FUN_FACT, "94% of US corporations paid less than 5% of their total income in taxes. 61% paid no income tax between 1996 and 2000."),
	FACT_013(FUN_FACT, "In 1943, 39.8% of taxes collected came from corporations; in 2003, only 7.4%."),
	/**
	 * The lone semicolon ends the constant list; inserting constants above changes which tip
	 * showNextTip picks first.
	 */
	;
	
	/**
	 * Suffixes that getPreferenceKey joins into each tip's preference names for its last-shown
	 * date and show count.
	 */
	private static final String LAST_SHOWN_DATE = "LAST_SHOWN_DATE";
	private static final String NUM_TIMES_SHOWN = "NUM_TIMES_SHOWN";
	
	/**
	 * Fields are non-final because isShowable overwrites title, message, limits and action of a
	 * PROMOTION constant; enum constants are process-wide singletons, so those changes are seen by
	 * every later caller.
	 */
	private TipType type;
	private String title;
	private String message;
	private Showable showable;
	private Action action;
	private int nRepeats;
	private int repeatInterval;
	
	/**
	 * Shorthand for untitled entries shown once with no condition or action.
	 */
	Tip(TipType type, String message) {
		this(type, 1, 0, message, null, null);
	}
	
	/**
	 * Untitled form; showTip falls back to "Did you know?" when the title is null.
	 */
	Tip(TipType type, int nRepeats, int repeatInterval, String message, Showable showable, Action action) {
		this(type, nRepeats, repeatInterval, null, message, showable, action);
	}
	
	/**
	 * Full form; nRepeats caps total showings and repeatInterval is the minimum gap in whole days
	 * between them.
	 */
	Tip(TipType type, int nRepeats, int repeatInterval, String title, String message, Showable showable, Action action) {
		this.type = type;
		this.title = title;
		this.message = message;
		this.showable = showable;
		this.action = action;		
		this.nRepeats = nRepeats;
		this.repeatInterval = repeatInterval;
	}
	
	/**
	 * Builds keys such as "Tip.SHARE.NUM_TIMES_SHOWN"; for PROMOTION the current title is
	 * appended, so each differently titled promotion gets its own count and date.
	 */
	private String getPreferenceKey(String key) {
		return getClass().getSimpleName() + '.' + name() + '.' + key + (type == PROMOTION ? title : "");
	}
	
	private Date getLastShownDate(Context context) {
		return Preferences.getDate(context, getPreferenceKey(LAST_SHOWN_DATE));
	}
	
	private void setLastShownDate(Context context, Date date) {
		Preferences.setDate(context, getPreferenceKey(LAST_SHOWN_DATE), date);
	}
	
	private int getNumTimesShown(Context context) {
		return Preferences.getInt(context, getPreferenceKey(NUM_TIMES_SHOWN));
	}
	
	/**
	 * Read-then-write with no locking; the key is recomputed on each call, so for a PROMOTION it
	 * follows whatever title is current.
	 */
	private void incrementNumTimesShown(Context context) {
		int numTimesShown = getNumTimesShown(context);
		Preferences.setInt(context, getPreferenceKey(NUM_TIMES_SHOWN), numTimesShown + 1);
	}
	
	/**
	 * Non-promotion tips need only their stored limits and condition; promotions also need the
	 * bundle unpurchased, a successful blocking HTTP fetch and an open date window.
	 */
	private boolean isShowable(Context context) {
		if (type != PROMOTION) return isRegularShowable(context);
		
		if (isBundlePurchased(context)) return false;
		// Any exception from the fetch, the parsing or a missing start or end date lands in the
		// catch below and yields false.
		try	{			
			// Each record first overwrites this constant's fields, so isRegularShowable checks
			// counts under that record's title; the loop returns on the first record passing those
			// checks, open date window or not, and tries later records only when earlier ones
			// fail. If none pass, the fields keep the last record's values.
			for (final Promotion promotion: Promotion.fromSource()) {
				title = promotion.title;
		    	message = promotion.message;
		    	nRepeats = promotion.nRepeats;
		    	repeatInterval = promotion.repeatInterval;
				// An empty action string leaves no button action; otherwise a value starting with
				// "http" opens as a URL and anything else is used as an activity class name, with
				// an unknown name doing nothing.
				action = StringUtils.isEmpty(promotion.action) ? null : new Action()
				{
					@Override
					public void execute(Context context)
					{
						if (promotion.action.startsWith("http")) openUrl(context, promotion.action);
						else try
						{
							context.startActivity(new Intent(context, Class.forName(promotion.action)));
						}
						catch (ClassNotFoundException e) { /* ignore */ }
					}
				};
				// Both bounds are exclusive: the promotion shows only strictly after startDate and
				// strictly before endDate.
				if (isRegularShowable(context)) return promotion.startDate.getTime() < System.currentTimeMillis()
					&& System.currentTimeMillis() < promotion.endDate.getTime();
			}			
		}
		catch (Exception e) {
			/* ignore */
		}	
		return false;
	}
	
	private boolean isRegularShowable(Context context) {
		// Example: SHARE has nRepeats 2, so once its count reaches 2 showNextTip never chooses it
		// again.
		if (getNumTimesShown(context) >= nRepeats) return false;
		
		final Date lastShownDate = getLastShownDate(context);
		// A null date means never shown, so the gap check is skipped. The 24L makes the product
		// long: 60 days gives 5,184,000,000 ms, past the int maximum of 2,147,483,647; a
		// repeatInterval of 0 never blocks.
		if (lastShownDate != null && System.currentTimeMillis() - lastShownDate.getTime() < repeatInterval*24L*60*60*1000) return false;
		
		// A null Showable means the tip has no extra condition.
		return showable == null || showable.isShowable(context);
	}
	
	public static boolean checkAndUpdateLastTipsShownDate(Context context) {
		// Short-circuits: when the Did-you-know preference is off, the 48-hour (172,800,000 ms)
		// check keyed by the Tip class name is never evaluated.
		return Preferences.isEnableDidYouKnow(context) && CommonPreferences.checkAndUpdateDate(context, Tip.class.getName(), 48*60*60*1000);
	}
	
	/**
	 * Returns true once a dialog has been posted; the scan can run HTTP fetches for promotion
	 * tips, so it blocks the calling thread while they run.
	 */
	public static boolean showNextTip(Context context) {
		for (Tip tip: values()) if (tip.isShowable(context)) {
			showTip(context, tip);
			return true;
		}
		return false;
	}
	
	/**
	 * Shows the constant declared just before this one without checking isShowable, so an
	 * exhausted tip can reappear and its count still rises; a null result shows nothing.
	 */
	private static void showPrevTip(final Context context, final Tip tip) {
		final Tip prevTip = ArrayUtils.previousItem(values(), tip);
		if (prevTip != null) showTip(context, prevTip);
	}
	
	/**
	 * The dialog is only posted here; the bookkeeping at the end runs on the caller's thread right
	 * away, so a showing is counted even if the dialog never appears.
	 */
	private static void showTip(final Context context, final Tip tip) {
		runOnMainThread(context, new Runnable()
		{
			@Override
			public void run()
			{
				// BadTokenException is thrown when the context no longer has a valid window, for
				// example after its activity has finished; the popup is then dropped.
				try
				{
		            new AlertDialog.Builder(context)
		            .setIcon(tip.type.iconResourceId)
		    		.setTitle(tip.title != null ? tip.title : "Did you know?")
		    		.setMessage(tip.message)
		    		.setPositiveButton("< Prev", 
		    			new DialogInterface.OnClickListener()
		    			{
		    		        @Override
		    		        public void onClick(DialogInterface dialog, int which) {
		    		        	showPrevTip(context, tip);
		    		        }
		    		    })
		    		.setNeutralButton(tip.action == null ? "Close" : "Show Me", tip.action == null ? null :
		    			new DialogInterface.OnClickListener()
		    			{
		    		        @Override
		    		        public void onClick(DialogInterface dialog, int which) {
		    		        	tip.action.execute(context);
		    		        }
		    		    })
		    		.setNegativeButton("Next >", new DialogInterface.OnClickListener()
		    			{
		    		        @Override
		    		        public void onClick(DialogInterface dialog, int which) {
		    		        	// Next scans off the main thread because promotion checks may
		    		        	// fetch over the network; the toast is posted back to the main
		    		        	// thread when nothing qualifies.
		    		        	runBackground(context, new Runnable()
		    		        	{
		    		        		@Override
		    		        		public void run()
		    		        		{
		    		        			if (!showNextTip(context)) toastOnMainThread(context, "No more tips and fun facts, for now", Toast.LENGTH_SHORT);
		    		        		}
		    		        	});
		    		        }
		    		    })
		    		.show();
				} catch (BadTokenException e) { /* ignore */ }
			}
		});
		// Records now and bumps the count, which feed this tip's next isRegularShowable check.
		tip.setLastShownDate(context, new Date());
		tip.incrementNumTimesShown(context);
	}
	
	/**
	 * Callback behind the Show Me button; each constant supplies its own implementation, or null
	 * for none.
	 */
	private interface Action {
		void execute(Context context);
	}
}
