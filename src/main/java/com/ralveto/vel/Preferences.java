/*
 * Static facade over the app's default SharedPreferences, extending CommonPreferences with this
 * app's settings, purchase state and one-time UI flags. Most getters and setters read or write one
 * key, either a resource-string key or a literal key, and return a fixed default when the key is
 * absent. A few often-read settings are cached in static fields by refresh(), and the private
 * getPref loads that cache lazily the first time it runs while shortDateFormat is still null.
 * Purchase checks combine the license flag, login state, stored purchase statuses, subscription
 * periods and bundled packages. Several getters derive a value from an older key when the newer
 * key was never written.
 */
package com.ralveto.vel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.util.DateUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.appwidget.WidgetProvider;
import com.ralveto.vel.domain.BillingCategory;
import com.ralveto.vel.domain.BillingProduct;
import com.ralveto.vel.domain.PurchaseStatus;
import com.ralveto.vel.module.obd.OBDConnection;
import com.ralveto.vel.module.report.ReportPeriod;
import com.ralveto.vel.module.setting.DateDefault;
import com.ralveto.vel.module.setting.ScreenWake;
import com.ralveto.vel.module.setting.SearchLocation;
import com.ralveto.vel.module.setting.SortLocationBy;
import com.ralveto.web.LoginResponse;

import java.util.Calendar;
import java.util.Date;

/**
 * Deprecation warnings are suppressed because the android.preference PreferenceManager used for
 * the default preferences is deprecated on the platform.
 */
@SuppressWarnings("deprecation")
public class Preferences extends CommonPreferences {
	/**
	 * Literal keys used for the contact name and address, rather than resource-string keys.
	 */
	private static final String PHONE_CONTACT_NAME = "PHONE_CONTACT_NAME";
	private static final String PHONE_CONTACT_ADDRESS = "PHONE_CONTACT_ADDRESS";
	//Cached values, loaded by refresh().
	private static boolean tripsReverseOrder;
	/**
	 * Holds 0 until refresh() or setRouteIntervalSeconds() assigns it, because this is a static
	 * int that no other code here sets.
	 */
	private static int routeIntervalSeconds;
	/**
	 * Remembers the option from the previous refresh() so a change to Magic can be detected; it is
	 * null before the first refresh().
	 */
	private static AutoStartOption autoStartOption;
	private static SortLocationBy sortLocationBy;
	private static boolean tripMileageDecimal;
	private static String shortDateFormat;
	/**
	 * A negative value marks manual entry of the price ending; the getters below treat it that
	 * way.
	 */
	private static float gasPriceEnding;
		
	private static SharedPreferences getPref(Context ctx) {
		return getPref(ctx, true);
	}
	
	/**
	 * shortDateFormat doubles as the cache-loaded marker, because refresh() always assigns it from
	 * a non-null default; refresh() itself passes false so that it never re-enters here.
	 */
	private static SharedPreferences getPref(Context ctx, boolean refreshIfNeeded) {
		if(refreshIfNeeded && shortDateFormat == null)
			refresh(ctx, false);
		
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}
	
	public static boolean isGpsStillTrackingWarningSkipped(Context ctx) {
		return getBoolean(ctx, R.string.gps_still_tracking_warning_skipped, false);
	}
	
	public static void setGpsStillTrackingWarningSkipped(Context ctx) {
		setBoolean(ctx, R.string.gps_still_tracking_warning_skipped, true);
	}
	
	public static Date getCheckNewVersionRemindDate(Context ctx) {
		return getDate(ctx, R.string.check_new_version_remind_date);
	}
	
	public static void setCheckNewVersionRemindDate(Context ctx, Date date) {
		setDate(ctx, R.string.check_new_version_remind_date, date);
	}
	
	/**
	 * The registration id is tied to the app version, so after an upgrade this returns null until
	 * setGcmRegId stores a fresh id with the current version.
	 */
	public static String getGcmRegId(Context ctx) {
		String currVer = AndroidUtils.getAppVersion(ctx);
		String savedVer = getString(ctx, "GCM_APP_VER", null);
		if(!currVer.equals(savedVer))
			return null;
		
		return getString(ctx, "GCM_REG_ID", null);
	}
	
	public static void setGcmRegId(Context ctx, String regId) {
		setString(ctx, "GCM_REG_ID", regId);
		setString(ctx, "GCM_APP_VER", AndroidUtils.getAppVersion(ctx));
	}
	
	public static boolean isMileageLocked(Context ctx) {
		return getBoolean(ctx, R.string.mileage_locked, false);
	}
	
	public static void setMileageLocked(Context ctx, boolean lock){
		setBoolean(ctx, R.string.mileage_locked, lock);
	}
	
	public static boolean isMileageLockTipsShown(Context ctx){
		return getBoolean(ctx, "MILEAGE_LOCK_TIPS_SHOWN", false);
	}
	
	public static void setMileageLockTipsShown(Context ctx){
		setBoolean(ctx, "MILEAGE_LOCK_TIPS_SHOWN", true);
	}
		
	public static boolean isAddLocationTipsShown(Context ctx){
		return getBoolean(ctx, "ADD_LOCATION_TIPS_SHOWN", false);
	}
	
	public static void setAddLocationTipsShown(Context ctx){
		setBoolean(ctx, "ADD_LOCATION_TIPS_SHOWN", true);
	}
	
	public static boolean isEditLocationTipsShown(Context ctx){
		return getBoolean(ctx, "EDIT_LOCATION_TIPS_SHOWN", false);
	}
	
	public static void setEditLocationTipsShown(Context ctx){
		setBoolean(ctx, "EDIT_LOCATION_TIPS_SHOWN", true);
	}
	
	public static boolean isTagsTipsShown(Context ctx){
		return getBoolean(ctx, "TAGS_TIPS_SHOWN", false);
	}
	
	public static void setTagsTipsShown(Context ctx){
		setBoolean(ctx, "TAGS_TIPS_SHOWN", true);
	}
	
	public static String getContactName(Context ctx) {
		return getString(ctx, PHONE_CONTACT_NAME, null);
	}
	
	public static void setContactName(Context ctx, String name) {
		setString(ctx, PHONE_CONTACT_NAME, name);
	}
	
	public static String getContactAddress(Context ctx) {
		return getString(ctx, PHONE_CONTACT_ADDRESS, null);
	}
	
	public static void setContactAddress(Context ctx, String address) {
		setString(ctx, PHONE_CONTACT_ADDRESS, address);
	}
	
	public static String getReportSubtitle(Context ctx) {
		return getString(ctx, R.string.report_subtitle, null);
	}
	
	public static void setReportSubtitle(Context ctx, String reportSignature) {
		setString(ctx, R.string.report_subtitle, reportSignature);
	}	
		
	public static boolean isDailyBackupEnabled(Context ctx) {
		String key = ctx.getString(R.string.daily_backup_enabled);
		SharedPreferences pref = getPref(ctx);
		// Until the user sets this switch, the default follows whether power_user_package counts
		// as purchased; once the key exists, the stored value wins.
		return pref.contains(key) ? getBoolean(ctx, key, false) : isPurchased(ctx, BillingProduct.power_user_package);
	}
	
	public static void setDailyBackupEnabled(Context ctx, boolean enabled) {
		setBoolean(ctx, R.string.daily_backup_enabled, enabled);
	}
	
	public static boolean isDailyBackupToCloud(Context ctx) {
		String key = ctx.getString(R.string.daily_backup_to_cloud);
		SharedPreferences pref = getPref(ctx);
		// Uses the same rule as daily backup, but the default follows the cloud_storage purchase.
		return pref.contains(key) ? getBoolean(ctx, key, false) : isPurchased(ctx, BillingProduct.cloud_storage);
	}
	
	public static boolean isDailyBackupToCloudDisabledByUser(Context ctx) {
		// The default true means an absent key reads as not disabled, so this returns true only
		// after the user explicitly stored false.
		return !getBoolean(ctx, R.string.daily_backup_to_cloud, true);
	}
	
	public static void setDailyBackupToCloud(Context ctx, boolean enabled) {
		setBoolean(ctx, R.string.daily_backup_to_cloud, enabled);
	}
	
	/**
	 * True when no backup date is recorded or the last backup fell on a different calendar day
	 * than now.
	 */
	public static boolean isDailyBackupNeeded(Context ctx) {
		Date lastBackupDate = getLastBackupDate(ctx);
		return lastBackupDate == null || !DateUtils.isSameDay(lastBackupDate, new Date());
	}
		
	public static PurchaseStatus getPurchaseStatus(Context ctx, BillingProduct product) {
		// A null product skips the lookup and passes null to the enum conversion.
		String name = product == null ? null : Preferences.getString(ctx, product.name(), null);
		return ObjectUtils.valueOf(PurchaseStatus.class, name);
	}
	
	/**
	 * @param date purchase date; null clears the stored date
	 */
	public static void setPurchaseStatus(Context ctx, BillingProduct product, PurchaseStatus status, Date date) {
		// A null status writes a null string under the product's name.
		setString(ctx, product.name(), status == null ? null : status.name());
		Date time = getDate(ctx, product.name() + "_time");
		// With no stored date, the comparison uses 0. Example: stored 1000 ms and date 500 ms
		// leaves 1000; date 2000 ms replaces it.
		long timeInMs = time == null ? 0 : time.getTime();
		//Keeps the latest purchase date.
		if(date == null)
			setDate(ctx, product.name() + "_time", null);
		else if(date.getTime() > timeInMs)
			setDate(ctx, product.name() + "_time", date);
	}
	
	public static boolean isPurchased(Context ctx, BillingProduct product) {
		return isPurchased(ctx, product, false);
	}
		
	/**
	 * Any non-null product counts as purchased once a license is validated or the user is logged
	 * in. Otherwise a subscription must have now inside its own subscribed period, or inside a
	 * bundle's period unless ignoreBundles is set. A one-time product needs a valid stored status,
	 * or a valid bundle purchase.
	 */
	public static boolean isPurchased(Context ctx, BillingProduct product, boolean ignoreBundles) {
		if(product == null)
			return false;
		
		if(isLicenseValidated(ctx) || isLoggedIn())
			return true;
		
		if(product.isSubscription()) {
			Date now = new Date();
			if(DateUtils.isWithin(now, product.getSubscribedPeriod(ctx))) 
				return true;

			if(!ignoreBundles)
				for(BillingProduct bundle : BillingProduct.BUNDLED_PACKAGES) 
					if(DateUtils.isWithin(now, bundle.getSubscribedPeriod(ctx))) 
						return true;
		} else {
			if(PurchaseStatus.isValidPurchase(getPurchaseStatus(ctx, product)))
				return true;
			
			if(!ignoreBundles && isBundlePurchased(ctx))
				return true;
		}
		return false;
	}
	
	/**
	 * Checks only the stored purchase status of each bundled package, not their subscription
	 * periods.
	 */
	public static boolean isBundlePurchased(Context ctx) {
		for(BillingProduct bundle : BillingProduct.BUNDLED_PACKAGES) 
			if(PurchaseStatus.isValidPurchase(getPurchaseStatus(ctx, bundle))) 
				return true;		
		return false;
	}
	
	/**
	 * Turns false after the first isTrialExpired call for the product, because that call records
	 * the start date.
	 */
	public static boolean isNeverTried(Context ctx, BillingProduct product) {
		return getDate(ctx, product.name() + "_start_use") == null;
	}
	
	/**
	 * The first call starts the trial clock by saving now, so this also works as the start of the
	 * trial. Example: with trialDays 7 and a start at day 0, it returns true only once the current
	 * time is past day 7.
	 */
	public static boolean isTrialExpired(Context ctx, BillingProduct product) {
		Date date = getDate(ctx, product.name() + "_start_use");
		if(date == null) {
			date = new Date();
			setDate(ctx, product.name() + "_start_use", date);
		} 
		Date expire = DateUtils.add(date, Calendar.DATE, product.trialDays);
		return expire.before(new Date());
	}
	
	/**
	 * Returns null when the stored status is not a valid purchase, even if a purchase date is
	 * still stored.
	 */
	public static Date getPurchaseDate(Context ctx, BillingProduct product) {
		if(!PurchaseStatus.isValidPurchase(getPurchaseStatus(ctx, product)))
			return null;
		return getDate(ctx, product.name()+"_time");
	}
	
	/**
	 * power_user_package covers every year; otherwise the one-year report product for that year
	 * must be purchased, and a null product there yields false.
	 */
	public static boolean isReportPurchased(Context ctx, int year) {
		if(isPurchased(ctx, BillingProduct.power_user_package))
			return true;		
		
		BillingProduct product = BillingProduct.valueOf(BillingCategory.ONE_YEAR_REPORT, year);
		boolean yearIsPurchased = isPurchased(ctx, product);
		return yearIsPurchased;
	}
		
	/**
	 * Returns false on the first call and marks the flag at the same time, so later calls return
	 * true; callers get one chance to restore.
	 */
	public static boolean isTransactionRestored(Context ctx) {
		boolean restored = getBoolean(ctx, R.string.transaction_restored, false);
		if(!restored) {
			setBoolean(ctx, R.string.transaction_restored, true);
		}
		return restored;
	}
		
	/**
	 * Keys carry the widget id as a suffix, so each widget instance keeps its own settings; the
	 * defaults are true, true and false.
	 */
	public static boolean isAutoStartGPS(Context ctx, int appWidgetId) {
		return getBoolean(ctx, "APPWIDGET_AUTO_START_GPS"+appWidgetId, true);
	}
	
	public static void setAutoStartGPS(Context ctx, int appWidgetId, boolean start) {
		setBoolean(ctx, "APPWIDGET_AUTO_START_GPS"+appWidgetId, start);
	}
	
	public static boolean isAutoSaveTrip(Context ctx, int appWidgetId) {
		return getBoolean(ctx, "APPWIDGET_AUTO_SAVE_TRIP"+appWidgetId, true);
	}
	
	public static void setAutoSaveTrip(Context ctx, int appWidgetId, boolean save) {
		setBoolean(ctx, "APPWIDGET_AUTO_SAVE_TRIP"+appWidgetId, save);
	}
	
	public static boolean isShowRecordedOdometer(Context ctx, int appWidgetId) {
		return getBoolean(ctx, "APPWIDGET_SHOW_RECORDED_ODOMETER"+appWidgetId, false);
	}
	
	public static void setShowRecordedOdometer(Context ctx, int appWidgetId, boolean show) {
		setBoolean(ctx, "APPWIDGET_SHOW_RECORDED_ODOMETER"+appWidgetId, show);
	}
	
	/**
	 * Remembers the reported month and returns the number of remembered reported months.
	 */
	public static int getNumOfReportedMonths(Context ctx, int year, ReportPeriod period) {
		// Stored as one string of month keys joined with commas.
		String savedMonths = getString(ctx, "pref.num.of.reported.months", "");
		String[] monthsArr = StringUtils.split(savedMonths, ',');
		
		// Example: year 2023 and a period shortName of Q1 give the key 2023Q1.
		String currMonth = String.valueOf(year)+period.shortName;
		// An already remembered month returns the current count without writing anything.
		if(savedMonths.contains(currMonth))
			return monthsArr.length;
		
		setString(ctx, "pref.num.of.reported.months", savedMonths+","+currMonth);
		return monthsArr.length+1;
	}
	
	public static void showRateUsNotice(final Context ctx) {
		// A dialog cannot be shown on an activity that is finishing, so nothing is recorded or
		// shown then.
		if(ctx instanceof Activity && ((Activity) ctx).isFinishing())
			return;			
		
		Date startDate = getDate(ctx, "pref.start.using.date");
		Boolean showNotice;
		// The first call only records when use started, so the notice can never appear on that
		// same call.
		if(startDate == null) {
			setDate(ctx, "pref.start.using.date", new Date());
			showNotice = false;
		} else {
			// 30*24*3600 is an int and multiplying by 1000L makes the result long, 2,592,000,000
			// ms, which is above the int maximum of 2,147,483,647.
			showNotice = System.currentTimeMillis() - startDate.getTime() > 30*24*3600*1000L;			
		}
		if(!showNotice)
			return;
		
		boolean noticeShown = getBoolean(ctx, "pref.rate.us.notice.shown", false);
		if(Boolean.valueOf(noticeShown))
			return;
		
		new AlertDialog.Builder(ctx)
			.setTitle("Rate this app")
			.setMessage("It has been quite a while since you started using TripLog. If you like the app, please give us 5-star rating in Play Store. We will put our best effort in making better products. Thank you!")
			.setPositiveButton("Rate 5 Stars", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ViewUtils.openUrl(ctx, "market://details?id=" + ctx.getPackageName());
				}
			})
			.setNegativeButton(android.R.string.cancel, null)
			.show();
		
		// Set right after show() whatever button the user picks, so the notice appears at most
		// once.
		Preferences.setBoolean(ctx, "pref.rate.us.notice.shown", true);
	}
	
	public static boolean isRecordTimeWhenManualInput(Context ctx) {
		return getBoolean(ctx, R.string.record_time_when_manual_input, false);
	}
	
	public static OBDConnection getOBDConnection(Context ctx) {
		// OBDConnection.None is passed as the fallback for an absent or unmatched stored name.
		return ObjectUtils.valueOf(OBDConnection.class, getString(ctx, R.string.obd_connection, null), OBDConnection.None);		
	}
	
	public static String getOBDBluetoothAddress(Context ctx) {
		return getString(ctx, R.string.obd_bluetooth_device, null);		
	}
	
	public static void setOBDBluetoothAddress(Context ctx, String value) {
		setString(ctx, R.string.obd_bluetooth_device, value);
	}
	
	public static boolean isUploadPhoto(Context ctx) {
		return getBoolean(ctx, R.string.upload_photo, true);
	}
	
	public static void setUploadPhoto(Context ctx, boolean upload) {
		setBoolean(ctx, R.string.upload_photo, upload);
	}
	
	public static boolean isUploadOnCell(Context ctx) {
		return getBoolean(ctx, R.string.upload_on_cell, true);
	}
	
	public static void setUploadOnCell(Context ctx, boolean upload) {
		setBoolean(ctx, R.string.upload_on_cell, upload);
	}
	
	public static ScreenWake getScreenWake(Context ctx) {
		// The newer screen_wake name takes precedence over the older keep_wake flag.
		ScreenWake value = ObjectUtils.valueOf(ScreenWake.class, getString(ctx, R.string.screen_wake, null));
		if(value == null) {
			SharedPreferences pref = getPref(ctx);
			// With neither key stored, the result is Auto; keep_wake true maps to Dim and false
			// maps to Off.
			if(!pref.contains(ctx.getString(R.string.keep_wake))) 
				value = ScreenWake.Auto;
			else {
				//Fall back to the older keep_wake setting.
				boolean keepWake = getBoolean(ctx, R.string.keep_wake, true);
				value = keepWake ? ScreenWake.Dim : ScreenWake.Off;
			}
		}
		return value;
	}
	
	public static boolean isTripsReverseOrder() {
		return tripsReverseOrder;
	}
		
	public static boolean showTripMileageDecimal() {
		return tripMileageDecimal;
	}
	
	/**
	 * Returns the cached value and does not read storage.
	 */
	public static int getRouteIntervalSeconds(Context ctx) {
		return routeIntervalSeconds;
	}
	
	public static void setRouteIntervalSeconds(Context ctx, Integer secs) {
		// A null argument is ignored, so a missing server value keeps the current setting.
		if(secs == null)
			return;
		// Stored as a string because refresh() reads this key with getString and parses it;
		// updating the cache too makes the new value take effect without a refresh.
		setString(ctx, R.string.route_interval_seconds, secs.toString());
		routeIntervalSeconds = secs;
	}
	
	private static boolean isUseLocation(Context ctx) {
		return getBoolean(ctx, R.string.use_location, true);
	}
	
	/**
	 * An absent use_location key or a true value gives Message; only an explicit false gives
	 * Disabled.
	 */
	public static SearchLocation getSearchLocation(Context ctx) {
		SearchLocation value = ObjectUtils.valueOf(SearchLocation.class, getString(ctx, R.string.search_location, null));
		if(value == null) {
			SharedPreferences pref = getPref(ctx);
			if(!pref.contains(ctx.getString(R.string.use_location))) 
				value = SearchLocation.Message;
			else if(isUseLocation(ctx))
				value = SearchLocation.Message;
			else
				value = SearchLocation.Disabled;
		}
		return value;
	}
	
	public static DateDefault getDateDefault(Context ctx) {
		// Today is the fallback when no valid date_default name is stored.
		return ObjectUtils.valueOf(DateDefault.class, Preferences.getString(ctx, R.string.date_default, null), DateDefault.Today);
	}
	
	/**
	 * Returns the cached value from refresh(), with StreetName as the fallback there.
	 */
	public static SortLocationBy getSortLocationBy(Context ctx) {
		return sortLocationBy;
	}
	
	public static String getBackupDirectory(Context ctx) {
		return getString(ctx, R.string.backup_directory, null);
	}
	
	public static int getWarningMileage(Context ctx) {
		return getInt(ctx, R.string.warning_mileage, 100);
	}
		
	/**
	 * Updates storage, the cache and Constants together so date formatting changes at once.
	 */
	public static void setShortDateFormat(Context ctx, String pattern) {
		Preferences.setString(ctx, R.string.short_date_format, pattern);
		shortDateFormat = pattern;
		
		Constants.setDateFormat(shortDateFormat);
	}
	
	public static boolean isManualEnterGasPriceEnding(){
		return gasPriceEnding < 0;
	}
	
	public static float getGasPriceEnding() {
		// Clamps the manual-entry marker to 0 so callers never receive a negative ending.
		return gasPriceEnding < 0 ? 0 : gasPriceEnding;
	}
		
	public static void setGasPriceEnding(Context ctx, float endingPrice){
		// The precision argument is 0 for the negative marker and 3 otherwise, matching the three
		// decimals of the 0.009 default read in refresh().
		setString(ctx, R.string.gas_price_ending, NumberUtils.toString(endingPrice, endingPrice < 0 ? 0 : 3));		
		gasPriceEnding = endingPrice;
	}
	
	public static boolean isUseCanadianTieredRate(Context ctx) {
		return getBoolean(ctx, R.string.canadian_tiered_rate, false);
	}
	
	public static void setUseCanadianTieredRate(Context ctx, boolean set) {
		setBoolean(ctx, R.string.canadian_tiered_rate, set);
	}
	
	public static boolean isUseUKTieredRate(Context ctx) {
		return getBoolean(ctx, R.string.uk_tiered_rate, false);
	}
	
	public static void setUseUKTieredRate(Context ctx, boolean set) {
		setBoolean(ctx, R.string.uk_tiered_rate, set);
	}
	
	public static boolean isLicenseValidated(Context ctx) {
		return getBoolean(ctx, R.string.license_validated, false);
	}
	
	public static void setLicenseValidated(Context ctx, boolean value) {
		setBoolean(ctx, R.string.license_validated, value);
	}

	public static boolean isEnableDidYouKnow(Context ctx) {
		return getBoolean(ctx, R.string.enable_did_you_know, true);
	}
	
	public static boolean hasTaxYearStartMonth(Context ctx) {
		return Preferences.getString(ctx, R.string.tax_year_start_month, null) != null;
	}
	
	public static int getTaxYearStartMonth(Context ctx) {
		String sMonth = Preferences.getString(ctx, R.string.tax_year_start_month, null);
		// Calendar.JANUARY is 0, so the default is 1; months here are stored 1-based.
		return NumberUtils.toInt(sMonth, Calendar.JANUARY+1);
	}
	
	public static void setTaxYearStartMonth(Context ctx, int month) {
		Preferences.setString(ctx, R.string.tax_year_start_month, String.valueOf(month));
	}
	
	public static long getDefaultVehicleId(Context ctx) {
		return getLong(ctx, "DEFAULT_VEHICLE_ID", 0);
	}
	
	public static void setDefaultVehicleId(Context ctx, long vehicleId) {
		setLong(ctx, "DEFAULT_VEHICLE_ID", vehicleId);
	}
	
	public static Boolean userSelectedTripLogWeb(Context ctx) {
		String value = getString(ctx, "USER_SELECTED_TRIPLOG_WEB", null);
		return StringUtils.toBooleanObject(value);
	}
	
	public static void setUserSelectedTripLogWeb(Context ctx, Boolean val) {
		// String.valueOf stores a null argument as the text "null".
		setString(ctx, "USER_SELECTED_TRIPLOG_WEB", String.valueOf(val));
	}
	
	/**
	 * Order of precedence: Disabled when a specific other package is installed, then a non-null
	 * company option, then the stored auto_start_option.
	 */
	public static AutoStartOption getAutoStartOption(Context ctx) {
		if(AndroidUtils.isAppInstalled(ctx, "com.bizlog.triplog"))
			return AutoStartOption.Disabled;
		
		AutoStartOption value = getCompanyAutoStartOption(ctx);
		if(value != null)
			return value;
					
		value = ObjectUtils.valueOf(AutoStartOption.class, getString(ctx, R.string.auto_start_option, null));
		// Without a stored option, older settings decide: auto_start_trip false gives Disabled, no
		// Bluetooth addresses gives Power, otherwise Bluetooth.
		if(value == null) {
			if(!getBoolean(ctx, R.string.auto_start_trip, true)) {
				value = AutoStartOption.Disabled;
			} else if(getAutoStartBluetoothAddresses(ctx).isEmpty()) 
				value = AutoStartOption.Power;
			else
				value = AutoStartOption.Bluetooth;
		}
		return value;
	}
	
	/**
	 * Reloads every cached field and pushes the date and 24-hour settings into Constants; pass
	 * refreshState true to also restart background services and redraw widgets.
	 */
	public static void refresh(Context ctx, boolean refreshState) {
		// false prevents getPref from calling refresh() again.
		SharedPreferences pref = getPref(ctx, false);
		// Shared settings are refreshed first, before this class reads its own keys.
		CommonPreferences.refresh(ctx);
		
		tripsReverseOrder = pref.getBoolean(ctx.getString(R.string.trips_reverse_order), false);
		
		tripMileageDecimal = pref.getBoolean(ctx.getString(R.string.trip_mileage_decimal), true);
		
		shortDateFormat = pref.getString(ctx.getString(R.string.short_date_format), "M/d/yy");
		Constants.setDateFormat(shortDateFormat);
		
		Constants.setUse24Hour(pref.getBoolean(ctx.getString(R.string.use_24_hour), false));
		
		// 0.009 is the default when the key is absent and also the fallback given to the parser.
		gasPriceEnding = NumberUtils.toFloat(pref.getString(ctx.getString(R.string.gas_price_ending), "0.009"), 0.009F);
		
		routeIntervalSeconds = NumberUtils.toInt(pref.getString(ctx.getString(R.string.route_interval_seconds), "120"), 120);
		// Only the cached value is replaced; the stored string keeps 30 or 60.
		if(routeIntervalSeconds == 30 || routeIntervalSeconds == 60) {
			routeIntervalSeconds = 120; //Replace 30/60 seconds with 120 seconds.
		}
		
		// Runs only when a previous refresh cached an option other than Magic and the option is
		// now Magic, so the first refresh after start never writes; commit() saves the timeout of
		// 5 before continuing.
		if(autoStartOption != null && autoStartOption != AutoStartOption.Magic && getAutoStartOption(ctx) == AutoStartOption.Magic) {
			pref.edit().putInt(ctx.getString(R.string.auto_start_timeout), 5).commit();
		}
		autoStartOption = getAutoStartOption(ctx);
		
		// StreetName is the fallback for an absent or unmatched name.
		sortLocationBy = ObjectUtils.valueOf(SortLocationBy.class, pref.getString(ctx.getString(R.string.sort_location), null), SortLocationBy.StreetName);

		if(refreshState) {
			VelApplication.startBackgroundServices(ctx);
			WidgetProvider.updateAllWidgets(ctx);
		}
	}
	
	public static void storeLoginPref(Context ctx, LoginResponse loginResponse) {
		CommonPreferences.storeLoginPref(ctx, loginResponse);
		// After the shared login data is stored, the server's route interval is applied; a null
		// interval leaves the current one unchanged.
		setRouteIntervalSeconds(ctx, loginResponse.getRouteIntervalSeconds());
	}
}
