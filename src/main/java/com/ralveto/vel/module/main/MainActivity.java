/*
 * Runs the app's tabbed home screen and the chores done each time it opens. onCreate first
 * refreshes preferences and handles launch extras (a one-off backup, automatic login, opening the
 * odometer form). It may then hand off to the tutorial, setup or mobile-or-web screen and finish.
 * Otherwise it builds the tabs and, once the storage permissions are in place, runs StartUpTask in
 * the background. StartUpTask performs its checks in a fixed order and shares the popupShown flag
 * with the activity, so a later tip is skipped when an earlier step already showed something. The
 * options menu opens other screens, the parking map, an info list and the odometer form, whose
 * dialog is rebuilt through onCreateDialog from the numberForm field.
 */
package com.ralveto.vel.module.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;
import android.widget.Toast;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.form.BaseForm;
import com.ralveto.appshared.form.NumberForm;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.appshared.web.AbstractSyncResponse.SyncStatus;
import com.ralveto.appshared.web.Api;
import com.ralveto.appshared.web.Sync;
import com.ralveto.type.DateRange;
import com.ralveto.type.NameAndAddress;
import com.ralveto.util.CollectionUtils;
import com.ralveto.util.DateUtils;
import com.ralveto.util.DigestUtils;
import com.ralveto.util.LocationUtilsAndroid;
import com.ralveto.util.NetUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.ExpenseReceipt;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.domain.TransactionType;
import com.ralveto.vel.domain.Trip;
import com.ralveto.vel.domain.Vehicle;
import com.ralveto.vel.module.account.AccountActivity;
import com.ralveto.vel.module.category.CategoriesActivity;
import com.ralveto.vel.module.expense.ExpensesActivity;
import com.ralveto.vel.module.gas.GasActivity;
import com.ralveto.vel.module.location.LocationService;
import com.ralveto.vel.module.location.LocationsActivity;
import com.ralveto.vel.module.reminder.Reminder;
import com.ralveto.vel.module.report.ReportsActivity;
import com.ralveto.vel.module.setting.SettingsActivity;
import com.ralveto.vel.module.taxrate.TaxRatesActivity;
import com.ralveto.vel.module.tip.Tip;
import com.ralveto.vel.module.transfer.BackupRestore;
import com.ralveto.vel.module.transfer.TransferActivity;
import com.ralveto.vel.module.trip.TripsActivity;
import com.ralveto.vel.module.vehicle.VehiclesActivity;
import com.ralveto.vel.tutorial.TutorialPageActivity;
import com.ralveto.vel.util.PermisionUtils;
import com.ralveto.web.LoginResponse;
import com.ralveto.web.PaymentPlan;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends TabActivity, so each tab hosts its own activity, started from the Intent given to the
 * tab spec.
 */
public class MainActivity extends TabActivity {
	/**
	 * Boolean extra; when true, onCreate skips the mobile-or-web prompt even if its other
	 * conditions hold.
	 */
	public static final String EXTRA_SKIP_MOBILE_WEB = "EXTRA_SKIP_MOBILE_WEB";
	/**
	 * Boolean extra; when true, onCreate writes a backup and then offers to open another app by
	 * its package name.
	 */
	public static final String EXTRA_BACKUP_REQUEST_FROM_2 = "EXTRA_BACKUP_REQUEST_FROM_2.0";
	/**
	 * Boolean extra; when true, onCreate opens the odometer adjustment flow once the tabs exist.
	 */
	public static final String EXTRA_ADJUST_ODOMETER = "EXTRA_ADJUST_ODOMETER";
	/**
	 * String extra holding an email address, passed to AutomaticLoginActivity.automaticLogin.
	 */
	public static final String EXTRA_AUTO_LOGIN_EMAIL = "EXTRA_AUTO_LOGIN_EMAIL";

	/**
	 * Most recent odometer form, kept so onCreateDialog can hand its dialog id back to it; each
	 * new form replaces the previous one.
	 */
	private NumberForm numberForm;
    /**
     * Set by StartUpTask steps that show a dialog or toast; showDidYouKnow and
     * showPrivacyPolicyChange return early when it is true. It is written both from the background
     * task and from main-thread runnables.
     */
    private boolean popupShown = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Preferences are refreshed before any other check, since the EULA, tab and startup
		// decisions below all read them.
		Preferences.refresh(this, true);
        
        // A backup request does not return from onCreate, so the rest of the method still runs. If
        // backup throws IOException, no alert is shown and startup continues as normal.
        if (getIntent().getBooleanExtra(EXTRA_BACKUP_REQUEST_FROM_2, false)) {
        	try {
        		BackupRestore.backup(this, false);

        		ViewUtils.alert(this, "Data backed up", "Data backup completed. Please continue to transfer data to the new app.", new DialogInterface.OnClickListener() {
        			@Override
        			public void onClick(DialogInterface dialog, int which) {
        				// Pressing OK opens the other app by package name and closes this screen.
        				AndroidUtils.openApp(MainActivity.this, "com.bizlog.triplog");
        				finish();
        			}
        		});
			} catch (IOException e) {
				// ignore
			}
        }

		String email = getIntent().getStringExtra(EXTRA_AUTO_LOGIN_EMAIL);
		if (email != null) {
			AutomaticLoginActivity.automaticLogin(email, this);
		}

		// Until the EULA is accepted the home screen is never built: a null tutorial option sends
		// the user to the tutorial, anything else goes to setup, and this activity finishes either
		// way.
		if (!CommonPreferences.isEulaAccepted(this)) {
		    if (Preferences.getTutorialOption(this) == null) {
		        // goes to welcome page, then calls setup when setup (initialization) is needed.
		        startActivity(new Intent(this, TutorialPageActivity.class));
		        finish();
		    } else {
		        // EULA still needs to be accepted after initialization
		        startActivity(new Intent(this, SetupActivity.class));
		        finish();
		    }
			return;

		} else if (Preferences.userSelectedTripLogWeb(this) == null && !CommonPreferences.isLoggedIn()
					&& System.currentTimeMillis() - AndroidUtils.getAppInstallTime(this) > (long)15 * 24 * 60 * 60 * 1000
                && (getIntent() == null || !getIntent().getBooleanExtra(EXTRA_SKIP_MOBILE_WEB, false))) {
			// only ask once the app has been installed for more than 15 days
		    startActivity(new Intent(this, MobileOrWebActivity.class));
		    // The mobile-or-web prompt needs all of: no choice stored yet, not logged in, more
		    // than 15 days since install, and no EXTRA_SKIP_MOBILE_WEB. The 15 days come to 15 ×
		    // 24 × 60 × 60 × 1000 = 1,296,000,000 ms, computed as long from the cast on. The
		    // activity then finishes and returns before any tabs are built.
		    finish();
		    return;
		}
        
        // Reached only on a normal start, so tutorial, setup and mobile-or-web launches never run
        // this preparation.
        SetupActivity.setupTaxRates(this, Preferences.getCountry(this));
        TransactionType.addSystemTypes(this);

		setContentView(R.layout.main);

		Resources res = getResources();
        TabHost tabHost = getTabHost();  // The activity TabHost

        // Tabs are added in display order. Fuel and transactions are optional, so the reports
        // tab's index ranges from 1 to 3, and only the trips tab has a fixed index (0).
        tabHost.addTab(tabHost.newTabSpec("trips")
        		.setIndicator("Trips", res.getDrawable(R.drawable.tab_trips))
        		.setContent(new Intent(this, TripsActivity.class)));

        if (Preferences.showFuel(this)) {
        	tabHost.addTab(tabHost.newTabSpec("fuel")
        			.setIndicator("Fuel", res.getDrawable(R.drawable.tab_gas))
        			.setContent(new Intent(this, GasActivity.class)));
        }

        if (Preferences.showExpenses(this)) {
        	tabHost.addTab(tabHost.newTabSpec("expenses")
        			.setIndicator("Transactions", res.getDrawable(R.drawable.tab_expenses))
        			.setContent(new Intent(this, ExpensesActivity.class)));
        }

        tabHost.addTab(tabHost.newTabSpec("reports")
        		.setIndicator("Reports", res.getDrawable(R.drawable.tab_reports))
        		.setContent(new Intent(this, ReportsActivity.class)));

        // Always starts on the trips tab.
        tabHost.setCurrentTab(0);

        // setIntent(null) afterwards makes later getIntent() calls return null, which the null
        // checks here allow for.
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_ADJUST_ODOMETER, false)) {
			adjustOdometer();
			setIntent(null);
		}

        // When verifyStoragePermissions returns true the startup task runs now. Otherwise it
        // starts only from onRequestPermissionsResult, if the permissions are then granted.
        if (PermisionUtils.verifyStoragePermissions(this))
		    ViewUtils.runBackground(this, new StartUpTask());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returning true while finishing consumes the selection without opening anything on a
		// closing activity.
		if (isFinishing())
			return true;

		switch (item.getItemId()) {
		case R.id.mnu_parking:
			showParking();
			return true;

		case R.id.mnu_settings: {
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		}

		case R.id.mnu_account: {
			startActivity(new Intent(this, AccountActivity.class));
			return true;
		}

		case R.id.mnu_data: {
			startActivity(new Intent(this, TransferActivity.class));
			return true;
		}

		case R.id.mnu_info: {
			final Activity activity = this;
			// The positions in the item array drive the switch by index, not by the order of the
			// case labels: 0 help, 1 email, 2 referral share, 3 tips, 4 rating, 5 website.
			new AlertDialog.Builder(this)
			.setTitle("App version " + AndroidUtils.getAppVersion(this))
			.setNegativeButton(android.R.string.cancel, null)
			.setItems(new String[] {"Online Help", "Email Us", "Refer Us and Get 20% Off", "Show Tips & Tricks", "Rate Us on Play Store", "Visit Our Website"},
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0: // Help
						ViewUtils.openUrl(activity, "https://app-vendor.example/kb/android-app/");
						break;
					case 1: // email us
						ViewUtils.sendEmail(activity, getString(R.string.short_app_name) + " for Android", "");
						break;
					case 5: // website
						ViewUtils.openUrl(activity, "https://app-vendor.example");
						break;
					case 4: // Rate us
						// Opens the store listing for this app's own package name.
						ViewUtils.openUrl(activity, "market://details?id=" + getPackageName());
						break;
					case 2: // Tell a friend
						share(activity);
						break;
					case 3: // Tips
						Tip.showNextTip(activity);
						break;
					}
				}
			})
			.show();
			return true;
		}

		case R.id.mnu_manage: {
			final Activity activity = this;
			// Each item's index maps to a case below, so adding or reordering entries in the array
			// needs matching case changes.
			new AlertDialog.Builder(this)
			.setTitle("Manage")
			.setNegativeButton(android.R.string.cancel, null)
			.setItems(new String[] {"Vehicles", "Locations", "Business Activities", "Mileage Rates", "Adjust Vehicle Odometer"}, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						startActivity(new Intent(activity, VehiclesActivity.class));
						break;
					case 1:
						startActivity(new Intent(activity, LocationsActivity.class));
						break;
					case 2:
						startActivity(new Intent(activity, CategoriesActivity.class));
						break;
					case 3:
						startActivity(new Intent(activity, TaxRatesActivity.class));
						break;
					case 4:
						adjustOdometer();
						break;
					}
				}
			})
			.show();
			return true;
		}

		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * With no active vehicle an alert is shown, one vehicle is edited directly, and two or more
	 * first ask which one to adjust.
	 */
	private void adjustOdometer() {
		final List<Vehicle> vehicles = Vehicle.getAllActiveVehicles(this);
		if (vehicles.size() == 0) {
			ViewUtils.alert(this, "No Vehicle", "Please add a vehicle in menu > Manage > Vehicles.", null);
		} else if (vehicles.size() == 1) {
			adjustVehicleOdometer(vehicles.get(0));
		} else {
			new AlertDialog.Builder(this)
				.setTitle("Choose Vehicle to Adjust Odometer")
				.setNegativeButton(android.R.string.cancel, null)
				.setItems(CollectionUtils.toStringArray(vehicles), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						adjustVehicleOdometer(vehicles.get(which));
					}
				})
				.show();
		}
	}

	private void adjustVehicleOdometer(final Vehicle vehicle) {
		// The form opens prefilled with the vehicle's current odometer reading.
		numberForm = new NumberForm(this, "Current Odometer Reading from Dashboard", Vehicle.getCurrentOdometer(this, vehicle), new BaseForm.FormListener<Number>() {
			@Override
			public void onAfterSave(Number number) {
				final Activity activity = MainActivity.this;
				// Null or negative entries are ignored. The values 999999 and 0 act as debug
				// commands and are never saved as a reading. Any other value becomes the vehicle's
				// initial odometer.
				if (number == null || number.intValue() < 0)
					return;

				if (number.intValue() == 999999) {
					CommonPreferences.setDebugLogs(activity, true);
					ViewUtils.toast(activity, "Debug logs turned ON", Toast.LENGTH_LONG);
					return;
				}

				if (number.intValue() == 0) { // debug
					CommonPreferences.setDebugLogs(activity, false);
					// Debug logging is switched off first. Then the log file, a preferences backup
					// and a version file from the log's folder are zipped into <log>.zip; a zip
					// IOException is ignored and the email intent is still built.
					File logFile = LogUtils.getLogFile(activity);
					File zipFile = new File(logFile.getPath() + ".zip");
					try {
						FileUtils.zip(zipFile, logFile, CommonPreferences.backup(activity, logFile.getParentFile()),
								BackupRestore.createVersionFile(activity, logFile.getParentFile()));
					} catch (IOException logException) {
						// ignore
					}

					// The zip is attached through the URI from ViewUtils.uriFromFile, and
					// FLAG_GRANT_READ_URI_PERMISSION lets the chosen app read it.
					Intent intent = new Intent(Intent.ACTION_SEND)
						.setType("text/plain")
						.putExtra(Intent.EXTRA_SUBJECT, "TripLog debug logs")
						.putExtra(Intent.EXTRA_TEXT, AndroidUtils.getClientInfo(activity))
						.putExtra(Intent.EXTRA_EMAIL, CommonPreferences.supportEmail(activity))
						.putExtra(Intent.EXTRA_STREAM, ViewUtils.uriFromFile(activity, zipFile))
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			    activity.startActivity(Intent.createChooser(intent, "Send debug logs through email"));
					ViewUtils.toast(activity, "Debug logs turned OFF, send it now", Toast.LENGTH_LONG);

					// After the zip is made, any earlier .old file is deleted and the current log
					// is renamed to <log>.old, so only one previous log is kept.
					File old = new File(logFile.getPath() + ".old");
			    FileUtils.delete(old);
			    logFile.renameTo(old);

				} else {
					// Example: entering 45210 stores 45210 as the initial odometer under this
					// vehicle's id.
					Preferences.setVehicleInitialOdometer(MainActivity.this, vehicle.getId(), number.intValue());
				}
			}
		});
		numberForm.show();
    }

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only the form held in numberForm can be rebuilt; other ids fall through to the default
		// handling.
		if (numberForm != null && id == numberForm.getDialogId()) {
			return numberForm.onCreate();
		}

		return super.onCreateDialog(id);
	}

	/**
	 * Static so it can be called with any Context; any exception from starting the chooser is
	 * swallowed.
	 */
	public static void share(Context context) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "Recommending " + context.getString(R.string.app_name))
				.putExtra(Intent.EXTRA_TEXT, "I'm using this awesome Android app, called TripLog. It tracks vehicle mileage using GPS. I highly recommend it. https://app-vendor.example");
		try {
			context.startActivity(Intent.createChooser(shareIntent, "Share this app via"));
		} catch (Exception e) {
			// ignore
		}
	}

	private void showParking() {
		final GPSTracking gpsTracking = new GPSTracking(this);
		final Date time = gpsTracking.getParkingTime();
		// A null parking time means GPS tracking has recorded no stop, so an explanation is shown
		// instead of a map.
		if (time == null) {
			ViewUtils.alert(this, "Last parked", "This shows where you parked the vehicle. Please use GPS tracking to enable this feature.", null);
			return;
		}

		String coordinate = gpsTracking.getParkingCoordinate();
		// Builds a geo URI that centres on the coordinate at zoom 18 and labels the pin, e.g.
		// geo:C?z=18&q=C(Stopped at <date> <time>), where C is the stored coordinate string.
		StringBuilder uri = new StringBuilder("geo:");
		uri.append(coordinate).append("?z=18&q=").append(coordinate).append("(Stopped at ").append(DateFormat.format(Constants.DATE_LABEL_FORMAT, time)).append(' ').append(Constants.SHORT_TIME_FORMAT.format(time)).append(')');

		// Any exception from opening the URI is ignored.
		try {
			ViewUtils.openUrl(this, uri.toString());
		} catch (Exception e) {
			// ignore
			return;
		}
	}

	/**
	 * Reports usage details by HTTP GET, only when online and at most as often as
	 * checkAndUpdateDate allows for LAST_SEND_MOBILE_USER_INFO with a seven-day interval
	 * (604,800,000 ms). Network errors are swallowed and the response is not read.
	 */
	public static void sendMobileUserInfo(Context context) {
		if (!AndroidUtils.isInternetOn(context))
			return;

		if (!CommonPreferences.checkAndUpdateDate(context, "LAST_SEND_MOBILE_USER_INFO", 7 * 24 * 60 * 60 * 1000L))
			return;

		String email = CommonPreferences.getUserEmailWithDefault(context);

		Date currentDate = new Date();
		// hasInApp becomes true at the first product that is either a subscription whose period
		// contains now, or a one-time product with a valid purchase status; later products are not
		// checked.
		boolean hasInApp = false;
		for (BillingProduct product : BillingProduct.values()) {
			if (product.isSubscription()) {
				if (DateUtils.isWithin(currentDate, product.getSubscribedPeriod(context))) {
					hasInApp = true;
					break;
				}

			} else if (PurchaseStatus.isValidPurchase(Preferences.getPurchaseStatus(context, product))) {
				hasInApp = true;
				break;
			}
		}

		String adId = Preferences.getString(context, "adId", null);

		StringBuilder sb = new StringBuilder("https://app-vendor.example/web/email/mobileUser");
		// Only the email is URI-encoded; the other values are appended as they are.
		sb.append("?email=").append(Uri.encode(email))
			.append("&ver=").append(AndroidUtils.getAppVersion(context))
			.append("&os=").append("Android")
			.append("&osVer=").append(Build.VERSION.RELEASE)
			.append("&country=").append(Locale.getDefault().getCountry())
			.append("&sync=").append(Preferences.canSync())
			.append("&inapp=").append(hasInApp)
			.append("&plan=").append(Preferences.getPaymentPlan().name())
			;
		// The adId parameter is added only when one was stored.
		if (adId != null) {
			sb.append("&adId=").append(adId);
		}

		try {
			NetUtils.httpGet(sb.toString());
		} catch (IOException e) {
			// ignore
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// The task needs at least three results, with the first and third granted. Any other
		// outcome, including a shorter array, finishes the activity.
		if (requestCode == PermisionUtils.PERMISSION_REQUEST_CODE) {
			// empty results mean the request was cancelled
			if (grantResults.length > 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
					&& grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				ViewUtils.runBackground(this, new StartUpTask());
			} else {
				finish();
			}
		}
	}

	/**
	 * Runs the startup chores in order on the thread ViewUtils.runBackground supplies. Steps that
	 * show UI post to the main thread and may set popupShown, which showDidYouKnow checks after
	 * them.
	 */
	private class StartUpTask implements Runnable {
		private final Activity activity = MainActivity.this;

		@Override
		public void run() {
			// The boolean result is not used here, and this step does not set popupShown, so its
			// alert can still be followed by a tip.
			checkBatteryOptimization();
			sendMobileUserInfo(activity);
			checkWebLogin();
			remindSubscriptionExpiracy();
			dailyBackup();
			uploadPhotos();
			showDidYouKnow();
			showReminders();
			fillInLocationCoordinates();

			// Both calls share one try, so if skipMediaScanner throws, Sync.submitRetry is skipped
			// for this start.
			try {
				skipMediaScanner();
				Sync.submitRetry(activity);
			} catch (Exception e) {
				// ignore
			}
		}

		/**
		 * Returns at once when Google Play services are available. Otherwise it posts an alert
		 * whose button opens the services' store listing, and sets popupShown.
		 */
		private void checkGooglePlayServices() {
			if (LocationService.isGooglePlayAvailable(activity)) return;

			ViewUtils.alertOnMainThread(activity, "Install Google Play Services",
					"TripLog requires Google Play Services for GPS tracking. Please continue to install or update the services app.",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							try {
								ViewUtils.openUrl(activity, "market://details?id=com.google.android.gms");
							} catch (Exception e) {
								// ignore
							}
						}
					}
			);
			popupShown = true;
		}

		/**
		 * Applies only when auto start is enabled and the other app's package is not installed.
		 * Power save mode is checked first, so at most one of the two alerts is posted per call;
		 * the return tells whether one was.
		 */
		private boolean checkBatteryOptimization() {
			if (!Preferences.isAutoStartEnabled(activity) || AndroidUtils.isAppInstalled(activity, "com.bizlog.triplog"))
				return false;

			if (AndroidUtils.isPowerSaveMode(activity)) {
				ViewUtils.alertOnMainThread(activity, "Turn off battery save mode",
						"Auto start does not work properly in the battery save mode. Please turn it off.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(Settings.ACTION_BATTERY_SAVER_SETTINGS));
							}
						}
				);
				return true;
			}

			if (AndroidUtils.needToIgnoreBatteryOptimization(activity)) {
				ViewUtils.alertOnMainThread(activity, "Press ALLOW on the next screen",
						"In order for TripLog to properly track mileage in the background, please continue and press YES/ALLOW to turn off battery optimizations.",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								AndroidUtils.requestIgnoreBatteryOptimization(activity);
							}
						}
				);
				return true;
			}

			return false;
		}

		/**
		 * Runs only for a logged-in user, at most as often as checkAndUpdateDate allows for
		 * LAST_CHECK_WEB_LOGIN with a one-day interval (86,400,000 ms). Any exception, including a
		 * network failure, ends the check silently.
		 */
		private void checkWebLogin() {
			try {
				if (!CommonPreferences.isLoggedIn() || !CommonPreferences.checkAndUpdateDate(activity, "LAST_CHECK_WEB_LOGIN", 24 * 60 * 60 * 1000L))
					return;

				SyncStatus status = Sync.checkLogin(activity);
				// Login failures other than plain LOGIN_FAILED clear the stored web password and
				// point the user to the account screen; DISABLED also wipes local data. Plain
				// LOGIN_FAILED and successes both take the else branch.
				if (SyncStatus.loginFailed(status) && status != SyncStatus.LOGIN_FAILED) {
					popupShown = true;
					CommonPreferences.setWebPassword(activity, null);
					ViewUtils.alertOnMainThread(activity, SyncStatus.getTitle(status),
							SyncStatus.getMessage(status),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									startActivity(new Intent(activity, AccountActivity.class));
								}
							}
					);
					if (status == SyncStatus.DISABLED) {
						BackupRestore.wipeOutData(activity);
					}

				} else {
					// The login response is stored before the trial and rating checks read it.
					LoginResponse response = Api.loginWithoutPassword(activity);
					Preferences.storeLoginPref(activity, response);
					// An expired trial is reported with totals summed over every trip. Example:
					// trips of 12.4 and 30.3 give 42.7, shown rounded as 43 in the current length
					// unit.
					if (response.isTrial() && response.getNextBillDate().before(new Date())) {
						final List<Trip> trips = Trip.query(activity, Trip.class);
						float mileage = 0;
						float deduction = 0;
						for (Trip trip : trips) {
							mileage += trip.getMileage();
							deduction += trip.getDeduction();
						}
						ViewUtils.alertOnMainThread(activity, "30-day Free Trial Expired",
								"Your TripLog 30-day free trial has expired. You have recorded "
										+ Math.round(mileage) + ' '
										+ Preferences.getUnitSystem().getLength() + " and "
										+ CommonPreferences.currencyString(deduction) + " in tax deductions or reimbursement.\n\n"
										+ "To keep the data and other app features, please continue and click the 'Make Payment' button.",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										startActivity(new Intent(activity, AccountActivity.class));
									}
								}
						);
					}

					// Ask patrons to like us
					if ((response.getPlan() == PaymentPlan.BUSINESS || response.getPlan() == PaymentPlan.PERSONAL) && !response.isTrial() && response.getNextBillDate().after(new Date())
							&& !Preferences.checkAndMark(activity, "ASKED_FOR_LIKE_OR_NOT")
							&& DigestUtils.uniqueHashNumber(Preferences.getWebPassword(), 30) +1 == Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) {
						// The question needs a BUSINESS or PERSONAL plan, not in trial, with a
						// future bill date, and no ASKED_FOR_LIKE_OR_NOT mark. Today's day of
						// month must also equal uniqueHashNumber(password, 30) + 1; for a hash of
						// 14 it can only appear on the 15th.
						ViewUtils.confirmOnMainThread(activity, "Quick Question",
								"Do you like this app?",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The yes answer leads here, to a rating offer; the second
										// listener below handles no with an email offer. Each
										// reposts to the main thread and checks isFinishing first.
										ViewUtils.runOnMainThread(activity, new Runnable() {
											@Override
											public void run() {
												// make sure the activity is still showing.
												if (activity.isFinishing()) return;

												new AlertDialog.Builder(activity)
														.setTitle("Thank you")
														.setMessage("Would you like to rate us a 5-star?")
														.setPositiveButton("Rate Us", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																ViewUtils.openUrl(activity, "market://details?id=" + getPackageName());
															}
														})
														.setNeutralButton("Later", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																// Later clears the mark, so the question can come
																// back on a future matching day.
																Preferences.unmark(activity, "ASKED_FOR_LIKE_OR_NOT");
															}
														})
														.setNegativeButton("No", null)
														.show();
											}
										});
									}
								},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The no answer leads here, to an offer to email support;
										// its Later button also clears the mark.
										ViewUtils.runOnMainThread(activity, new Runnable() {
											@Override
											public void run() {
												// make sure the activity is still showing.
												if (activity.isFinishing()) return;

												new AlertDialog.Builder(activity)
														.setTitle("How can we help you?")
														.setMessage("Please raise your questions or concerns.")
														.setPositiveButton("Email Us", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																ViewUtils.sendEmail(activity, getString(R.string.short_app_name) + " for Android", "");
															}
														})
														.setNeutralButton("Later", new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog, int which) {
																Preferences.unmark(activity, "ASKED_FOR_LIKE_OR_NOT");
															}
														})
														.setNegativeButton("No", null)
														.show();
											}
										});
									}
								}
						);
					}
				}

			} catch (Exception loginException) {
				// ignore
			}
		}

		/**
		 * Skipped when cloud storage is purchased or no subscription period exists. Otherwise a
		 * reminder is shown while expireDays lies between 0 and 7 inclusive.
		 */
		private void remindSubscriptionExpiracy() {
			if (Preferences.isPurchased(activity, BillingProduct.cloud_storage)) return;

			final DateRange range = BillingProduct.getCloudStorageSubscribedPeriod(activity);
			if (range == null) return; // need first subscription

			// Example: 3 gives the title 'Cloud Storage has expired' and the text 'has expired for
			// 3 days', while 0 gives 'expires today' in both places.
			final int expireDays = DateUtils.daysDiff(new Date(), range.getEndExclusive());
			// remind on the expire day and 7 days after expired
			if (expireDays < 0 || expireDays > 7) return;

			// Set on this thread before the dialog is posted, so the later tip check in run
			// already sees it.
			popupShown = true;
			ViewUtils.runOnMainThread(activity, new Runnable() {
				@Override
				public void run() {
					// make sure the activity is still showing.
					if (activity.isFinishing()) return;

					new AlertDialog.Builder(activity)
							.setTitle("Cloud Storage " + (expireDays == 0 ? "expires today" : expireDays < 0 ? "expires soon" : "has expired"))
							.setMessage("The Cloud Storage yearly subscription " + (expireDays == 0 ? "expires today" : (expireDays < 0 ? "expires in " : "has expired for ") + Math.abs(expireDays) + " days") + ". To be able to continue using this service, please renew the Cloud Storage from the purchase page. Thank you.\n\nThis reminder will disappear after expired for 7 days.")
							.setPositiveButton("Renew Cloud Storage", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									activity.startActivity(new Intent(activity, AccountActivity.class));
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.show();
				}
			});
		}

		/**
		 * A failed backup is reported only when daily backup is enabled, and that toast also sets
		 * popupShown.
		 */
		private void dailyBackup() {
			try {
				BackupRestore.dailyBackup(activity);
			} catch (IOException backupException) {
				if (Preferences.isDailyBackupEnabled(activity)) {
					ViewUtils.toastOnMainThread(activity, "Backup Failed", Toast.LENGTH_SHORT);
					popupShown = true;
				}
			}
		}

		private void uploadPhotos() {
			// Needs photo upload turned on, and either upload over cell data allowed or Wi-Fi on.
			if (!Preferences.isUploadPhoto(activity) || !(Preferences.isUploadOnCell(activity) || AndroidUtils.isWifiOn(activity)))
				return;

			// Receipts without a url are pending. Records whose photo file is gone are deleted
			// instead of being uploaded.
			List<ExpenseReceipt> receipts = ExpenseReceipt.query(activity, ExpenseReceipt.class, null, "url IS NULL");
			int bytes = 0;
			final List<ExpenseReceipt> receiptsToUpload = new ArrayList<ExpenseReceipt>();
			for (ExpenseReceipt receipt : receipts) {
				if (FileUtils.exists(receipt.getFile())) {
					receiptsToUpload.add(receipt);
					bytes += receipt.getFile().length();
				} else {
					receipt.delete(); // the photo file no longer exists
				}
			}
			if (receiptsToUpload.isEmpty()) return;

			// The size is shown in MB with one decimal, e.g. 3,145,728 bytes ÷ 1,048,576 = 3.0.
			final String finalMB = NumberUtils.toString(bytes/(1024*1024f), 1);

			ViewUtils.runOnMainThread(activity, new Runnable() {
				@Override
				public void run() {
					if (activity.isFinishing()) return;

					new AlertDialog.Builder(ViewUtils.getRootActivity(activity))
							.setTitle("Upload Photos")
							.setMessage("There are " + receiptsToUpload.size() + " receipt photo(s) waiting to be uploaded to the Cloud Storage. The total size is " + finalMB + "MB.\n\nOnce uploaded, you can share and download them from the HTML reports. The data transfer is encrypted and you will never lose your data even if you lost your phone.\n\nWould you like to continue?")
							.setPositiveButton("Upload", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									ExpenseReceipt.upload(activity, receiptsToUpload);
								}
							})
							.setNeutralButton("Cancel", null)
							.setNegativeButton("Turn Off", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
										Preferences.setUploadPhoto(activity, false);
										ViewUtils.alert(activity, "Turned Off", "The receipt photos will not be backed up to the cloud, and cannot be shared with anyone else.\n\nYou can turn it back on from Menu > Settings > Upload Receipts to Cloud.", null);
								}
							})
							.show();
					// Set only once this dialog is shown on the main thread, which can be after
					// showDidYouKnow has already read the flag.
					popupShown = true;
				}
			});
		}

		/**
		 * Proceeds only when isDailyBackupNeeded returns true and no remind date from the last
		 * seven days is stored; it then reads the store page for this package.
		 */
		private void checkNewVersion() {
			if (!Preferences.isDailyBackupNeeded(activity))
				return;

			Date lastCheckDate = Preferences.getCheckNewVersionRemindDate(activity);
			if (lastCheckDate != null && DateUtils.add(lastCheckDate, Calendar.DAY_OF_MONTH, 7).after(new Date()))
				return; // don't check too often

			try {
				String url = "https://play.google.com/store/apps/details?id=" + getPackageName();
				String response = NetUtils.httpGet(url);
				if (response == null) return;

				String VERSION_SEEK = "softwareVersion";
			    int offset = response.indexOf(VERSION_SEEK);
				if (offset == -1) return;

				// The version is the text after the first '>' that follows the softwareVersion
				// marker, up to the next '<'. It is compared with the installed version as plain
				// strings, so 3.1 counts as newer than 3.0.
				offset = response.indexOf(">", offset) + 1;
				final String latestVersion = response.substring(offset, response.indexOf("<", offset));
				if (latestVersion.compareTo(AndroidUtils.getAppVersion(activity)) > 0) {
					ViewUtils.runOnMainThread(activity, new Runnable() {
						@Override
						public void run() {
							// make sure the activity is still showing.
							if (activity.isFinishing()) return;

							new AlertDialog.Builder(activity)
									.setTitle("Upgrade")
									.setMessage("A new version " + latestVersion + " is available on the Android Market. Would you like to upgrade?")
									.setPositiveButton("Upgrade Now", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ViewUtils.openUrl(activity, "market://details?id=" + getPackageName());

										}
									})
									.setNegativeButton("Remind in 7 Days", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Stores today, which the date check above uses to
											// skip the next seven days.
											Preferences.setCheckNewVersionRemindDate(activity, new Date());
										}
									})
									.show();
						}
					});
					popupShown = true;
				}

			} catch (Exception e) {
				// ignore it
			}
		}

		/**
		 * Shows a tip only when no earlier step set popupShown and the Tip date check allows it.
		 */
		private void showDidYouKnow() {
			if (popupShown) return;

			if (Tip.checkAndUpdateLastTipsShownDate(activity))
				Tip.showNextTip(activity);
		}

		private void showReminders() {
			Reminder.remind(activity);
		}

		/**
		 * Needs cell data or Wi-Fi, then hands the lookups to a further runBackground call.
		 */
		private void fillInLocationCoordinates() {
			if (!(AndroidUtils.isCellDataOn(activity) || AndroidUtils.isWifiOn(activity)))
				return;

			ViewUtils.runBackground(activity, new Runnable() {
				@Override
				public void run() {
					// First pass: locations with an address, accuracy under 250, and a zero
					// latitude or longitude are geocoded from their address; a failure skips only
					// that location.
					List<Location> locations = Location.query(activity, Location.class, null, "address <> '' AND accuracy < 250 AND (latitude == 0 OR longitude == 0)");
					for (Location loc : locations) {
						try {
							loc.addressToCoordinates();
							// A 10 ms pause separates lookups.
							Thread.sleep(10);
						} catch (Exception e) {
							// skip this location
						}
					}
					// Second pass: locations with coordinates but a null address get the looked-up
					// address, plus a name only when theirs is empty. Nothing is saved when no
					// address is found.
					locations = Location.query(activity, Location.class, null, "latitude != 0 AND longitude != 0 AND address IS NULL");
					for (Location loc : locations) {
						try {
							NameAndAddress nameAddress = LocationUtilsAndroid.findAddress(activity, loc.latitude, loc.longitude);
							if (nameAddress != null && StringUtils.isNotEmpty(nameAddress.getAddress())) {
								loc.address = nameAddress.getAddress();
								if (StringUtils.isNotEmpty(nameAddress.getName()) && StringUtils.isEmpty(loc.name)) {
									loc.name = nameAddress.getName();
								}
								loc.save();
							}
							Thread.sleep(10);
						} catch (Exception e) {
							// skip this location
						}
					}
				}
			});
		}

		/**
		 * Shown at most once, only when no earlier popup appeared, and only for installs made
		 * before the date built by DateUtils.getDate. A true result from checkAndMark for
		 * SHOW_PRIVACY_POLICY_CHANGE also stops it.
		 */
		private void showPrivacyPolicyChange() {
			if (popupShown) return;

			if (AndroidUtils.getAppInstallTime(activity) >= DateUtils.getDate(2015, 12, 18).getTime()) return;

			if (Preferences.checkAndMark(activity, "SHOW_PRIVACY_POLICY_CHANGE")) return;

			ViewUtils.twoButtonDialogOnMainThread(activity,
					"Privacy Policy Change",
					"We have recently changed our privacy policy.  Please take a moment to review it.",
					"View Online",
					"Close",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ViewUtils.openUrl(activity, "https://app-vendor.example/privacy-policy");
						}
					},
					null
			);
		}

		/**
		 * Acts only when the .nomedia marker under the external receipts folder does not exist.
		 */
		private void skipMediaScanner() throws IOException {
			File dir = FileUtils.getExternalFile(activity, "receipts", ".nomedia");
			if (!dir.exists()) {
				File backupDir = dir.getParentFile();
				// init records whether the receipts folder existed before the marker was made;
				// only then do the rename and broadcast run.
				boolean init = backupDir.exists();
				dir.mkdirs(); // mark folder
				dir.createNewFile(); // mark folder

				if (init) {
					// move the folder aside, trigger a media rescan, then move it back
					File tempDir = new File(backupDir.getParentFile(), "receipts_temp");
					backupDir.renameTo(tempDir);
					try {
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + backupDir.getParentFile().getAbsolutePath())));
					} catch (SecurityException e) {
						// newer systems refuse this broadcast; the folder is still moved back below
					}
					tempDir.renameTo(backupDir);
				}
			}
		}
	}
}
