/*
 * Keeps the app's settings in the default SharedPreferences through typed get/set pairs that take
 * either a key string or a string resource id, and mirrors a subset (units, currency, zone, email,
 * password, plan, country, lock and debug flags, auto start) in static fields. The first
 * preference access in a process, while unitSystem is still null, runs refresh to load those
 * fields; after that each setter writes the stored value and then its field, and the getters for
 * mirrored values read only the field. Auto start mode is resolved in layers: an organisation
 * option saved from the login response, then the user's own choice, then older boolean settings.
 * The class also writes all preferences to a comma-separated file and reads them back, formats
 * currency amounts with the stored symbol, and picks sign-on and support contact by the user's
 * email domain.
 */
package com.ralveto.appshared;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bizlog.appshared.R;
import com.ralveto.Country;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.FileUtils;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.domain.AutoStartPowerSource;
import com.ralveto.domain.MagicTripResponse;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.AWSZone;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.web.LoginResponse;
import com.ralveto.web.PaymentPlan;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommonPreferences {
	private static final String SETTING_FILE = "setting";
	
	/**
	 * Cached copies filled by refresh and kept in step by the matching setters; until refresh has
	 * run they are null or zero, which is why several getters supply their own defaults.
	 */
	private static UnitSystem unitSystem;
	private static Country country;
	private static String currencySymbol;
    private static AWSZone awsZone;
    private static String userEmail;
    private static MagicTripResponse magicTripResponse;
	private static String webPassword;
    private static PaymentPlan paymentPlan;
    private static AutoStartOption autoStartOption;
    private static int autoStartTimeoutMinutes;
    
    private static boolean userLocked;
    private static boolean unlockDelete;
	private static boolean debugLogs;
	private static String serverUrl;
    
    /**
     * Symbol tables read by currencyString(float, int): symbols in the first are appended with no
     * space, the second prefixed with a space, the third appended with a space; any other symbol
     * is prefixed directly.
     */
    private static String[] CURRENCIES1 = new String[]{"Lek", "руб"};
    private static String[] CURRENCIES2 = new String[]{"Kn", "R", "Rp", "TZS"};
    private static String[] CURRENCIES3 = new String[]{"€", "Kč", "kr", "Ft", "CHF", "zł", "₣", "TL"};
    /**
     * Email domains matched exactly, case-sensitively, by isCHSGaUser; a subdomain or an
     * upper-case domain does not match.
     */
    private static final Set<String> chsgaDomains = new HashSet<>(Arrays.asList("aanddpharmacy.com", "aanddrehab.com", "affinishospice.org", "amicitahh.org", "ansleyparkhealth.org", "archwaytransitional.org", "avalonhealthrehabilitation.org", "azaleahealth.org", "barnesvillehealth.org", "belarborhealth.org", "bolingreenhealth.org", "boswellparkerhealth.org", "brentwoodhealth.org", "brownhealthrehabilitation.org", "camelliahealth.org", "chaplinwoodhealth.org", "cherryblossomhealth.org", "chf-ga.org", "chs-ga.org", "chv-ga.org", "comerhealth.org", "communitycarepharmacy.org", "cpc-ga.org", "dawsonhealth.org", "eaglehealthrehabilitation.org", "eatontonhealth.org", "ecpdistributors.org", "eldercarepharmacy.com", "eldercarepharmacy.org", "ethicahealth.org", "fourcountyhealth.org", "gibsonhealth.org", "gibsonlivingcenter.org", "gordonhealth.org", "grayhealth.org", "greenacreshealth.org", "greenepointhealth.org", "harringtonparkhealth.org", "hartcarecenter.org", "hartwellhealth.org", "hcs-ga.org", "healthsystemrealestate.org", "helplink-ga.org", "heritageinnbarnesville.org", "heritageinnhealth.org", "heritageinnsandersville.org", "hsc-ga.org", "hsd-ga.org", "hsr-ga.org", "independenceplus.org", "integrarehab.com", "integrarehab.org", "leecountyhealthrehabilitation.org", "lilliangcarterhealth.org", "lynnhavenhealth.org", "magnoliamanorpharmacy.com", "magnoliamanorpharmacy.org", "magnoliamanorrehab.org", "meadowsparkhealth.org", "midgeorgiaambulance.com", "midgeorgiaambulance.org", "montezumahealth.org", "newnanhealthrehabilitation.org", "nextstepcare.org", "northridgehealthrehabilitation.org", "northridgemc.org", "oakviewhealth.org", "oakviewwaverlyhall.org", "oconeehealth.org", "optimusdiagnostics.org", "orchardhealth.org", "ourcommunityambulance.org", "oxleyparkhealth.org", "providencesparta.org", "quintonmemorialhealth.org", "regencyparkhealth.org", "ridgewoodmanorhealth.org", "riversidehealthrehabilitation.org", "riverviewhealth.net", "sandersvillehealth.org", "sas-ga.org", "saswebops.com", "scotthealth.org", "shadyacreshealth.org", "shs-ga.org", "source-ga.org", "southernlivingcenter.org", "southlandhealthrehabilitation.org", "spartahealthrehabilitation.org", "stevensparkhealth.org", "stonebrookesuites.org", "suitesoakview.org", "taylorcountyhealth.org", "thomsonhealth.org", "toombshealth.org", "townsendparkhealth.org", "traditionshealthrehabilitation.org", "treutlencountyhealth.org", "treutlenliving.org", "warrentonhealth.org", "waycrosshealth.org", "winthrophealth.org", "wooddalehealth.org", "wynfieldparkhealth.org", "zebulonparkhealth.org"));
	
    private static SharedPreferences getPref(Context context) {
        return getPref(context, true);
    }
    /**
     * Passing false skips the lazy load; refresh itself and backup use it, so reading preferences
     * there never starts a refresh.
     */
    private static SharedPreferences getPref(Context context, boolean lazyRefresh) {
        if (lazyRefresh && unitSystem == null) {
            refresh(context);
        }
        
		return PreferenceManager.getDefaultSharedPreferences(context);
    }
    
    public static Date getDate(Context context, int key) {
        return getDate(context, context.getString(key));
    }
    /**
     * Dates are stored as epoch milliseconds, and 0 means unset, so a stored epoch-zero date also
     * reads back as null.
     */
    public static Date getDate(Context context, String key) {
        if (context == null) return null;
        
        Date dr = null;
        long value = getPref(context).getLong(key, 0);
        if (value != 0) dr = new Date(value);
        
        return dr;
    }
    public static void setDate(Context context, int resourceKey, Date date) {
        setDate(context, context.getString(resourceKey), date);
    }
    /**
     * Null is stored as 0, which getDate then returns as null. Like every setter here it uses
     * commit, so the write finishes before returning.
     */
    public static void setDate(Context context, String key, Date date) {
        if (context == null) return;
        
        getPref(context).edit().putLong(key, date == null ? 0 : date.getTime()).commit();
    }
    
    public static int getInt(Context context, int key) {
        return getInt(context, context.getString(key));
    }
    public static int getInt(Context context, String key) {
        return getInt(context, key, 0);
    }
    public static int getInt(Context context, int key, int def) {
    	return getInt(context, context.getString(key), def);
    }
    /**
     * A null context returns 0 rather than def; the other typed getters likewise return false, 0
     * or null.
     */
    public static int getInt(Context context, String key, int def) {
        if (context == null) return 0;
        return getPref(context).getInt(key, def);
    }
    public static void setInt(Context context, int key, int value) {
        setInt(context, context.getString(key), value);
    }
    public static void setInt(Context context, String key, int value) {
        if (context == null) return;
        
        getPref(context).edit().putInt(key, value).commit();
    }
    public static long getLong(Context context, int key, long def) {
        return getLong(context, context.getString(key), def);
    }
    public static long getLong(Context context, String key, long def) {
        if (context == null) return 0;
        return getPref(context).getLong(key, def);
    }
    public static void setLong(Context context, int key, long value) {
        setLong(context, context.getString(key), value);
    }
    public static void setLong(Context context, String key, long value) {
        if (context == null) return;
        
        getPref(context).edit().putLong(key, value).commit();
    }
    
    public static boolean getBoolean(Context context, int key, boolean def) {
        return getBoolean(context, context.getString(key), def);
    }
    public static boolean getBoolean(Context context, String key, boolean def) {
        if (context == null) return false;
        return getPref(context).getBoolean(key, def);
    }
    public static void setBoolean(Context context, int key, boolean value) {
        setBoolean(context, context.getString(key), value);
    }
    public static void setBoolean(Context context, String key, boolean value) {
        if (context == null) return;
        getPref(context).edit().putBoolean(key, value).commit();
    }
    public static String getString(Context context, int key, String def) {
    	return getString(context, context.getString(key), def);
    }
    public static String getString(Context context, String key, String def) {
    	if (context == null) return null;
    	return getPref(context).getString(key, def);
    }
    public static void setString(Context context, int key, String value) {
    	setString(context, context.getString(key), value);
    }
    public static void setString(Context context, String key, String value) {
        if (context == null) return;
        getPref(context).edit().putString(key, value).commit();
    }
    public static float getFloat(Context context, String key, float def) {
        return getPref(context).getFloat(key, def);
    }
    public static void setFloat(Context context, String key, float value) {
    	if (context == null) return;
        getPref(context).edit().putFloat(key, value).commit();
    }
    
    /**
     * Returns true and stamps the current time when the key was never set or more than
     * ellapsedTime milliseconds have passed; with 86400000 and a stamp 25 hours old it returns
     * true and restarts the window, while a stamp 23 hours old returns false and is left alone.
     */
    public static boolean checkAndUpdateDate(Context context, String key, long ellapsedTime) {
        Date lastTime = getDate(context, key);
        if (lastTime == null || System.currentTimeMillis() - lastTime.getTime() > ellapsedTime) {
            setDate(context, key, new Date());
            return true;
        }
        return false;
    }
    
    /**
     * This method returns the old value and set the status to true.
     */
    public static boolean checkAndMark(Context context, String key) {
        // The first call for a key returns false; every later call returns true until unmark
        // clears it.
        boolean marked = getBoolean(context, key, false);
        setBoolean(context, key, true);
        
        return marked;
    }
    
    public static void unmark(Context context, String key) {
    	setBoolean(context, key, false);
    }
    
    //[EULA
    public static boolean isEulaAccepted(Context context) {
        return CommonPreferences.getBoolean(context, R.string.eula_accepted, false);
    }
    
    public static void setEulaAccepted(Context context) {
        CommonPreferences.setBoolean(context, R.string.eula_accepted, true);
    }
    
    //[Country
    public static Country getCountry(Context context) {
    	// Reads only the cached field, so it stays null before refresh or when nothing valid was
    	// stored under "COUNTRY".
    	return country;
    }
    
    public static void setCountry(Context context, Country c) {
    	setString(context, "COUNTRY", ObjectUtils.toString(c));
    	country = c;
    }
    
    public static boolean isUserLocked() {
    	return userLocked;
    }
    
    public static void setUserLocked(Context context, boolean b) {
    	setBoolean(context, "USER_LOCKED", b);
    	userLocked = b;
    }
    
    public static boolean isUnlockDelete() {
    	return unlockDelete;
    }
    
    public static void setUnlockDelete(Context context, boolean b) {
    	setBoolean(context, "UNLOCK_DELETE", b);
    	unlockDelete = b;
    }
    
    public static boolean isDebugLogs() {
    	return debugLogs;
    }
    
    public static void setDebugLogs(Context context, boolean b) {
    	setBoolean(context, "DEBUG_LOGS", b);
    	debugLogs = b;
    }
    
    /** Base URL of a web server that replaces the app's own (e.g. "http://127.0.0.1:8080/web"); S3 is then on its host at the next port. Null: the app's servers. */
    public static String getServerUrl() {
    	return StringUtils.trimToNull(serverUrl);
    }
    
    public static void setServerUrl(Context context, String url) {
    	setString(context, "SERVER_URL", url);
    	serverUrl = url;
    }

    //[Unit system
    public static UnitSystem getUnitSystem() {
    	// Falls back to English only while the cache is empty; refresh supplies the same default
    	// for a missing or unparsed stored value.
    	return unitSystem == null ? UnitSystem.English : unitSystem;
    }
    
    public static void setUnitSystem(Context context, UnitSystem system){
    	setString(context, R.string.unit_system, system.name());
    	unitSystem = system;
    }
    
    public static String getCurrencySymbol() {
    	return currencySymbol == null ? "$" : currencySymbol;
    }
    public static void setCurrencySymbol(Context context, String value) {
    	setString(context, R.string.currency_symbol, value);
    	currencySymbol = value;
    }
    
    public static AWSZone getAWSZone(Context context){
    	// Unlike the other cached getters, this one loads its own value when the field is still
    	// null, defaulting to Virginia.
    	if (awsZone == null) {
    		String val = getString(context, R.string.aws_zone, null);
    		awsZone = ObjectUtils.valueOf(AWSZone.class, val, AWSZone.Virginia);
    	}
    	return awsZone;
    }
    public static void setAWSZone(Context context, AWSZone value){
    	setString(context, R.string.aws_zone, value.name());
    	awsZone = value;
    }
    
    public static Country guessCountry(Context context) {
    	Country c = getCountry(context);
    	if (c != null) return c;
    	// A stored country always wins; otherwise it is inferred from the zone, currency symbol
    	// and unit system, each of which has a default, so a guess is always attempted.
    	return Country.guessCountry(getAWSZone(context), getCurrencySymbol(), getUnitSystem());
    }
    
    //[User information
    public static void setUserFirstName(Context context, String firstName) {
    	setString(context, R.string.user_first_name, firstName);
    }
    
    public static void setUserLastName(Context context, String lastName) {
    	setString(context, R.string.user_last_name, lastName);
    }

    public static String getUserFirstName(Context context) {
    	return getString(context, R.string.user_first_name, null);
    }

    public static String getUserLastName(Context context) {
    	return getString(context, R.string.user_last_name, null);
    }
    
    public static String getUserEmail() {
    	// The cached address is trimmed and lower-cased before validation; anything that fails
    	// isValidEmail yields null, so the domain checks below only see valid lower-case addresses
    	// or null.
    	String email = StringUtils.toLowerCase(StringUtils.trimToNull(userEmail));
    	if (StringUtils.isValidEmail(email) == false) return null;
    	return email;
    }
    
    public static String getUserEmailWithDefault(Context context) {
    	String email = getUserEmail();
    	// Falls back to the device's primary account address when no valid stored address exists.
    	if (!StringUtils.isNotEmpty(email)) email = AndroidUtils.getDevicePrimaryEmail(context);
    	return email;
    }
    
    public static void setUserEmail(Context context, String email) {
    	setString(context, R.string.user_email, email);
    	userEmail = email;
    }
    
    //[Web Password
    public static String getWebPassword() {
    	return webPassword;
    }
    
    public static void setWebPassword(Context context, String password) {
    	setString(context, R.string.web_password, password);
    	webPassword = password;
    }
    
    public static boolean isLoggedIn() {
    	// Needs a stored web password and one of three plans; PERSONAL counts for login but not
    	// for canSync. Because refresh defaults a missing plan to BUSINESS, a stored password
    	// alone is enough once refresh has run.
    	return getWebPassword() != null && 
    			(getPaymentPlan() == PaymentPlan.BUSINESS || getPaymentPlan() == PaymentPlan.ENTERPRISE || getPaymentPlan() == PaymentPlan.PERSONAL);
    }

    public static boolean canSync() {
    	return getWebPassword() != null && 
    			(getPaymentPlan() == PaymentPlan.BUSINESS || getPaymentPlan() == PaymentPlan.ENTERPRISE);
    }

    //[Sync time
    public static Date getSyncTime(Context context){    	
    	Date dr = getDate(context, "pref.sync.time");
    	// The first call stores the current time, so later calls return that first-read time until
    	// setSyncTime changes it.
    	if (dr == null) {
    		dr = new Date();
    		setSyncTime(context, dr);
    	}
    	
    	return dr;
    }
    
    public static void setSyncTime(Context context, Date syncTime){    	
    	setDate(context, "pref.sync.time", syncTime);
    }
    
    public static Date getLastSuccessfulSyncTime(Context context){    	
    	return getDate(context, "pref.last.successful.sync.time");
    }
    
    public static void setLastSuccessfulSyncTime(Context context, Date syncTime){    	
    	setDate(context, "pref.last.successful.sync.time", syncTime);
    }
    
    //[Payment plan
    public static PaymentPlan getPaymentPlan() {
    	return paymentPlan;
    }
    public static void setPaymentPlan(Context context, PaymentPlan plan) {
    	setString(context, R.string.payment_plan, ObjectUtils.toString(plan));
    	paymentPlan = plan;
    }
    
    //[User id in the server
    public static Long getServerUserId(Context context) {
    	// Zero stands for no server user; the primitive is boxed, so this never returns null.
    	return getLong(context, "pref.user.server.id", 0);
    }
    
    public static void setServerUserId(Context context, Long userId) {
    	setLong(context, "pref.user.server.id", userId == null ? 0 : userId);
    }
    
    public static String getTutorialOption(Context context){
    	return getString(context, "TUROTIAL_OPTION", null);
    }
    
    public static void setTutorialOption(Context context, String value){
    	setString(context, "TUROTIAL_OPTION", value);
    }
    
    //[Auto start
    public static boolean isAutoStartEnabled(Context context) {
    	// Any resolved option except Disabled counts as enabled, including ones that need no
    	// background service.
    	AutoStartOption option = getAutoStartOption(context);
    	return option != AutoStartOption.Disabled;
    }
	
    /**
     * Only these three modes are reported as needing a service; Magic and any other enabled mode
     * are not.
     */
    public static boolean isAutoStartServiceRequired(Context context) {
    	AutoStartOption option = getAutoStartOption(context);
    	return option == AutoStartOption.Power ||
    			option == AutoStartOption.Bluetooth ||
    			option == AutoStartOption.Beacon;
    }
    
	/**
	 * Writes only the stored choice; the cached autoStartOption is updated only in refresh, and a
	 * company option from login still overrides this value in getAutoStartOption.
	 */
	public static void setAutoStartOption(Context context, AutoStartOption value){
    	setString(context, R.string.auto_start_option, value.name());
    }
    public static MagicTripResponse getMagicTripResponse(Context context) {
		return magicTripResponse;
	}
    public static boolean getShowMagicTripDetailedNotif(Context context) {
    	return getBoolean(context, R.string.magic_trip_detailed_notif, true);
    }
    public static boolean getAutoStopPopup(Context context) {
    	return getBoolean(context, R.string.auto_stop_popup, false);
    }
    public static AutoStartPowerSource getAutoStartPowerSource(Context context) {
    	// With no stored power source, the older boolean decides: true gives ALL, false or missing
    	// gives AC.
    	AutoStartPowerSource ps = ObjectUtils.valueOf(AutoStartPowerSource.class, getString(context, R.string.auto_start_power_source, null));
    	if (ps == null) {
    		boolean computers = getBoolean(context, R.string.auto_start_to_pc, false);
    		if (computers) ps = AutoStartPowerSource.ALL;
    		else ps = AutoStartPowerSource.AC;
    	}
    	
    	return ps;
    }
    public static int getAutoStartTimeoutMinutes(Context context) {
    	// Reads the value computed and clamped by refresh, not the stored preference.
    	return autoStartTimeoutMinutes;
    }
    public static long getBluetoothVehicleId(Context context, String bluetoothId) {
    	return getLong(context, bluetoothId + "_VEHICLE", 0);
    }
    public static void setBluetoothVehicleId(Context context, String bluetoothId, long vehicleId) {
    	setLong(context, bluetoothId + "_VEHICLE", vehicleId);
    }
    public static int getAutoStartSpeedThreshold(Context context) {
    	// The threshold is stored as text; a non-numeric value gives 5.
    	return NumberUtils.toInt(getString(context, R.string.auto_save_speed_threshold, "5"), 5);
    }
    public static int getVehicleInitialOdometer(Context context, long vehicleId) {
    	return getInt(context, "INI_ODO_" + vehicleId, 0);
    }
    public static void setVehicleInitialOdometer(Context context, long vehicleId, int odometer) {
    	setInt(context, "INI_ODO_" + vehicleId, odometer);
    }
    
    public static AutoStartOption getAutoStartOption(Context context) {
    	// An organisation option saved by storeLoginPref overrides everything the user chose.
    	AutoStartOption option = getCompanyAutoStartOption(context);
    	if (option != null) return option;
    	
    	option = ObjectUtils.valueOf(AutoStartOption.class, getString(context, R.string.auto_start_option, null));
    	if (option == null) {
    		// Older setting: missing counts as true, so a fresh install resolves to Power, or to
    		// Bluetooth once any Bluetooth address has been saved.
    		boolean value = getBoolean(context, R.string.auto_start_trip, true);
    		if (!value) option = AutoStartOption.Disabled;
    		else {
    			Set<String> btAddresses = getAutoStartBluetoothAddresses(context);
    			if (btAddresses.isEmpty()) option = AutoStartOption.Power;
    			else option = AutoStartOption.Bluetooth;
    		}
    	}
    	
    	return option;
    }
    
    public static Set<String> getAutoStartBluetoothAddresses(Context context) {
    	String addresses = getString(context, R.string.auto_start_bluetooth_address, null);
    	// Addresses are stored as one comma-joined string; the set removes duplicates and an unset
    	// value gives an empty set rather than null.
    	String[] addr = StringUtils.split(addresses, ',');
    	if (addr == null) return new HashSet<String>();
    	return new HashSet<String>(Arrays.asList(addr));
    }
    
    public static void setAutoStartBluetoothAddresses(Context context, Set<String> btAddresses) {
    	// Joined with commas to match the split in getAutoStartBluetoothAddresses.
    	setString(context, R.string.auto_start_bluetooth_address, StringUtils.join(btAddresses, ","));
    }
    
    public static String getBusinessHoursDefaultActivity(Context context) {
    	return getString(context, R.string.business_hours_default_activity, "Business");
    }
    
    public static void setBusinessHoursDefaultActivity(Context context, String val) {
    	setString(context, R.string.business_hours_default_activity, val);
    }
    
    public static String getAfterHoursDefaultActivity(Context context) {
    	return getString(context, R.string.after_hours_default_activity, "Personal");
    }
    
    public static void setAfterHoursDefaultActivity(Context context, String val) {
    	setString(context, R.string.after_hours_default_activity, val);
    }
    
    public static String getAutoStartStartTime(Context context) {
    	return getString(context, R.string.auto_start_start_time, context.getString(R.string.auto_start_default_start_time));
    }
    
    public static String getAutoStartEndTime(Context context) {
    	return getString(context, R.string.auto_start_end_time, context.getString(R.string.auto_start_default_end_time));
    }
    
    public static void refresh(Context context) {
        // Loads without the lazy check; unitSystem is assigned first, so once it holds a value the
        // nested getString calls inside getAutoStartOption pass through getPref without entering
        // refresh again.
        SharedPreferences pre = getPref(context, false);
        unitSystem = ObjectUtils.valueOf(UnitSystem.class, pre.getString(context.getString(R.string.unit_system), null), UnitSystem.English);        
        currencySymbol = pre.getString(context.getString(R.string.currency_symbol), "$");
    	awsZone = ObjectUtils.valueOf(AWSZone.class, pre.getString(context.getString(R.string.aws_zone), null), AWSZone.Virginia);
    	userEmail = pre.getString(context.getString(R.string.user_email), null);
        webPassword = pre.getString(context.getString(R.string.web_password), null);
        paymentPlan = PaymentPlan.fromString(pre.getString(context.getString(R.string.payment_plan), null));
        // A missing or unparsed plan is cached as BUSINESS, which makes canSync true whenever a
        // web password is stored.
        paymentPlan = paymentPlan == null ? PaymentPlan.BUSINESS : paymentPlan;
        country = ObjectUtils.valueOf(Country.class, pre.getString("COUNTRY", null));
        userLocked = pre.getBoolean("USER_LOCKED", false);
        unlockDelete = pre.getBoolean("UNLOCK_DELETE", false);
        debugLogs = pre.getBoolean("DEBUG_LOGS", false);
        serverUrl = pre.getString("SERVER_URL", null);
        
        // Switching to Magic auto start resets the timeout to 5 minutes
        if (autoStartOption != null && autoStartOption != AutoStartOption.Magic && getAutoStartOption(context) == AutoStartOption.Magic) {
        	// The previous cached option is null on the first refresh in a process, so the reset
        	// happens only when a later refresh sees the mode change to Magic.
        	pre.edit().putInt(context.getString(R.string.auto_start_timeout), 5).commit();
        }
        
        // Updated after the comparison above so the next refresh compares against this result.
        autoStartOption = getAutoStartOption(context);
        
        magicTripResponse = ObjectUtils.valueOf(MagicTripResponse.class, pre.getString(context.getString(R.string.magic_trip_response), null), MagicTripResponse.Normal);
        // Default 3 minutes; clamped to at least 1, and to at least 3 in Magic mode, so a stored 0
        // becomes 1 normally and 3 under Magic, and a stored 2 under Magic becomes 3.
        autoStartTimeoutMinutes = pre.getInt(context.getString(R.string.auto_start_timeout), 3);
        if (autoStartTimeoutMinutes < 1) autoStartTimeoutMinutes = 1;
        if (autoStartTimeoutMinutes < 3 && autoStartOption == AutoStartOption.Magic) autoStartTimeoutMinutes = 3;
    }
    
    public static boolean isCameraInstructionSkipped(Context context) {
    	return getBoolean(context, R.string.camera_instruction_skipped, false);
    }
    
    public static void setCameraInstructionSkipped(Context context) {
    	setBoolean(context, R.string.camera_instruction_skipped, true);
    }
    
    public static boolean isBatterySaverWarningHidden(Context context) {
    	return getBoolean(context, "battery.saver.warning.hidden", false);
    }
    
    public static void setBatterySaverWarningHidden(Context context) {
    	setBoolean(context, "battery.saver.warning.hidden", true);
    }    
    
    public static String getImageFilePath(Context context) {
    	return getString(context, R.string.image_file_path, null);
    }
    public static void setImageFilePath(Context context, String path) {
    	setString(context, R.string.image_file_path, path);
    }
    
    public static Date getLastBackupDate(Context context) {
    	return getDate(context, R.string.last_backup_date);
    }
    
    public static void setLastBackupDate(Context context) {
    	setDate(context, R.string.last_backup_date, new Date());
    }
    
	/**
	 * Writes one line per preference with the fields key, value type's simple class name, and
	 * value text, so a boolean DEBUG_LOGS entry becomes DEBUG_LOGS, Boolean, true. Entries with a
	 * null key or value are skipped. Types other than String, Boolean, Integer, Long and Float are
	 * written but ignored by restore.
	 */
	public static File backup(Context context, File parentFolder) throws IOException {
		File filePath = new File(parentFolder, SETTING_FILE);
		BufferedWriter writer = FileUtils.openFileWriter(context, filePath);
		// Uses the non-refreshing accessor so a backup never loads the cache as a side effect.
		for (Map.Entry<String, ?> v : getPref(context, false).getAll().entrySet()) {
			if (v.getKey() == null || v.getValue() == null) continue;
			
			writer.write(StringUtils.toCsv(v.getKey()));
			writer.write(',');
			writer.write(v.getValue().getClass().getSimpleName());
			writer.write(',');
			writer.write(StringUtils.toCsv(v.getValue().toString()));
			writer.newLine();
		}
		writer.close();
		return filePath;
	}
    
	public static void restore(Context context, File parentFolder) throws IOException {
		File filePath = new File(parentFolder, SETTING_FILE);
		// A missing file is not an error; nothing changes.
		if (!filePath.exists()) return;
		
		String line;
		BufferedReader reader = FileUtils.openFileReader(filePath);
		// All lines go into one editor and are committed together at the end; the cached static
		// fields are not reloaded here, so they keep their old values until refresh runs again.
		SharedPreferences.Editor edit = getPref(context).edit();
		while ((line = reader.readLine()) != null) {
			List<String> data = StringUtils.fromCsvLine(line);
			// Lines with fewer than three fields or an empty value are skipped, so an empty string
			// setting is never restored; values that fail to parse as their type are dropped too.
			if (data.size() < 3 || StringUtils.isEmpty(data.get(2))) continue;
			
			String key = data.get(0), type = data.get(1), value = data.get(2);
			if ("String".equals(type)) {
				edit.putString(key, value);
			} else if ("Boolean".equals(type)) {
				Boolean flag = StringUtils.toBooleanObject(value);
				if (flag != null) edit.putBoolean(key, flag);
			} else if ("Integer".equals(type)) {
				Integer val = NumberUtils.toInteger(value);
				if (val != null) edit.putInt(key, val);
			} else if ("Long".equals(type)) {
				Long val = NumberUtils.toLong(value);
				if (val != null) edit.putLong(key, val);
			} else if ("Float".equals(type)) {
				Float val = NumberUtils.toFloat(value);
				if (val != null) edit.putFloat(key, val);
			}
		}
		edit.commit();
		reader.close();
	}
	
	/**
	 * Copies a login response into preferences. Locked, unlock-delete, password and plan go
	 * through the setters that also update the cache; the password is kept when the response has
	 * none.
	 */
	public static void storeLoginPref(Context context, LoginResponse res) {
        setUserLocked(context, res.isLocked());
        setUnlockDelete(context, res.isUnlockDelete());
        if (StringUtils.isNotEmpty(res.getPassword())) setWebPassword(context, res.getPassword());
        setPaymentPlan(context, res.getPlan());
		setBoolean(context, "login.is.admin", res.isAdmin());
		// The response carries hide flags; they are stored inverted as show flags, which default
		// to true before any login.
		setBoolean(context, "login.show.expenses", !res.isHideExpenses());
		setBoolean(context, "login.show.fuel", !res.isHideFuel());
		setBoolean(context, "login.show.mileagerates", !res.isHideMileageRates());
		setBoolean(context, "login.show.odometers", !res.isHideOdometers());
		setBoolean(context, "login.show.parkingtolls", !res.isHideParkingTolls());
		setBoolean(context, "login.show.receipts", !res.isHideReceipts());
		setBoolean(context, "login.show.trucks", !res.isHideTrucks());
		setBoolean(context, "login.show.approval", res.isShowApproval());
		setBoolean(context, "login.show.concur", res.isShowConcur());
		// Overwritten on every login, so a response without an option clears the organisation
		// override and the user's own choice applies again; when present it is also copied to the
		// user-level key.
		setString(context, "company.auto.start.option", res.getAutoStartOption() == null ? null : res.getAutoStartOption().name());
		if (res.getAutoStartOption() != null) setString(context, "pref.auto.start.option", res.getAutoStartOption().name());
		// A null organisation id is stored as 0.
		setLong(context, "org.id", res.getOrgId() != null ? res.getOrgId() : 0);
		setString(context, "org.affiliate", res.getAffiliate());
		setString(context, "org.name", res.getOrgName());
		setString(context, "org.specialSwitch", res.getSpecialSwitch());
	}
	
	public static boolean isNotEnterpriseDriver(Context context) {
		// True for every plan except ENTERPRISE, and for ENTERPRISE users flagged as admin.
		return getPaymentPlan() != PaymentPlan.ENTERPRISE || isAdmin(context);
	}
	
	public static boolean isAdmin(Context context) {
		// Defaults to true, so admin-only features are available until a login response says
		// otherwise.
		return getBoolean(context, "login.is.admin", true);
	}
	
	public static boolean showExpenses(Context context) {
		return getBoolean(context, "login.show.expenses", true);
	}
	
	public static boolean showFuel(Context context) {
		return getBoolean(context, "login.show.fuel", true);
	}
	
	public static boolean showMileageRates(Context context) {
		return getBoolean(context, "login.show.mileagerates", true);
	}
	
	public static boolean showOdometers(Context context) {
		return getBoolean(context, "login.show.odometers", true);
	}
	
	public static boolean showParkingTolls(Context context) {
		return getBoolean(context, "login.show.parkingtolls", true);
	}
	
	public static boolean showReceipts(Context context) {
		return getBoolean(context, "login.show.receipts", true);
	}
	
	public static boolean showTrucks(Context context) {
		return getBoolean(context, "login.show.trucks", true);
	}
	
	public static boolean showApproval(Context context) {
		// Unlike the other show flags, these two default to false until a login enables them.
		return getBoolean(context, "login.show.approval", false);
	}
	
	public static boolean showConcur(Context context) {
		return getBoolean(context, "login.show.concur", false);
	}
	
	public static long getOrgId(Context context) {
		return getLong(context, "org.id", 0);
	}
	
	public static String getAffiliate(Context context) {
		return getString(context, "org.affiliate", null);
	}
	
	public static String getOrgName(Context context) {
		return getString(context, "org.name", null);
	}
	
	public static String getSpecialSwitch(Context context) {
		return getString(context, "org.specialSwitch", null);
	}
	
	public static AutoStartOption getCompanyAutoStartOption(Context context) {
		// Null when no organisation option was saved or the stored name doesn't match an option.
		return ObjectUtils.valueOf(AutoStartOption.class, getString(context, "company.auto.start.option", null));
	}

	public static String currencyString(float amount) {
		String v = currencyString(Math.abs(amount), 2);
		// Negatives are wrapped in parentheses; NaN also fails the test and is wrapped. If
		// NumberUtils gives "3.50" for the absolute value, -3.5 with a "$" symbol becomes
		// "($3.50)".
		if (!(amount >= 0)) return "(" + v + ")";
		else return v;
	}
	
	public static String currencyString(float amount, int digits) {
		String curr = getCurrencySymbol();
		String val = NumberUtils.toString(amount, digits);
		// With the value text "3.50", "руб" gives "3.50руб", "Kn" gives "Kn 3.50", "€" gives "3.50
		// €", and an unlisted "$" gives "$3.50".
		if (ArrayUtils.contains(CURRENCIES1, curr)) return val + curr;
		if (ArrayUtils.contains(CURRENCIES2, curr)) return curr + " " + val;
		if (ArrayUtils.contains(CURRENCIES3, curr)) return val + " " + curr;
		return curr + val;
	}
	
	public static boolean requiresSSO(String email) {
		// True when any of the three domain checks matches; the suffix checks are case-sensitive
		// and a null email matches none of them.
		return isHumanaUser(email) || isCHSGaUser(email) || isMhmrtcUser(email);
	}
	
	public static boolean isHumanaUser(String email) {
		return email != null && (email.endsWith("@humad.com") || email.endsWith("@humana.com"));
	}
	
	public static boolean isCHSGaUser(String email) {
		// Takes the text after the "@" and looks it up whole in the domain set.
		String domain = StringUtils.substringAfter(email, "@");
		return chsgaDomains.contains(domain);
	}
	
	public static boolean isMhmrtcUser(String email) {
		return email != null && email.endsWith("@mhmrtc.org");
	}
	
	public static boolean isNovartisUser(String email) {
		return email != null && email.endsWith("@novartis.com");
	}
	
	public static String[] supportEmail(Context context) {
		int id;
		// Checks are tried in this order and the first match picks the address resource; the
		// organisation switch value must equal "MBURSE" exactly. The result is always a
		// one-element array.
		if (isHumanaUser(getUserEmail())) id = R.string.humana_contact_email;
		else if (isMhmrtcUser(getUserEmail())) id = R.string.mhmrtc_contact_email;
		else if ("MBURSE".equals(getSpecialSwitch(context))) id = R.string.mburse_contact_email;
		else id = R.string.contact_email;
		return new String[]{context.getString(id)};
	}
	
	public static boolean distanceAvoidTolls() {
		// Toll avoidance follows the cached user email's domain only, not any stored preference.
		return isMhmrtcUser(getUserEmail());
	}
}
