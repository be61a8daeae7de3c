/*
 * Static helpers around the Android platform: release checks, cursor reads, package and install
 * info, account email lookup, connectivity, sound playback, a client info string, Bluetooth
 * pairing, app launching and battery-optimization prompts. passMinRelease gates the
 * version-dependent calls, and some of those calls go through reflection. Most helpers catch
 * exceptions and return null, 0 or false instead of throwing. The battery-optimization pair shares
 * two counters in CommonPreferences. needToIgnoreBatteryOptimization reads them, and
 * requestIgnoreBatteryOptimization increments them.
 */
package com.ralveto.appshared.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.KeyguardManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.util.Patterns;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * General Android utilities.
 */
public class AndroidUtils {
    /**
     * Release strings meant for passMinRelease and showMinReleaseWarning.
     */
    public static final String ANDROID_2_1 = "2.1";
    public static final String ANDROID_2_2 = "2.2";
    public static final String ANDROID_2_3 = "2.3";
    public static final String ANDROID_4_0 = "4.0";
    public static final String ANDROID_4_2 = "4.2";
    public static final String ANDROID_4_3 = "4.3";
    public static final String ANDROID_5_0 = "5.0";
    public static final String ANDROID_6_0 = "6.0";

    /**
     * Matched exactly against Build.MODEL by isDeviceModelIn.
     */
    public static final String MODEL_NEXUS_6 = "Nexus 6";

    /**
     * @param context for example, Activity.
     * @return the device's Settings.Secure ANDROID_ID, or null if it is not available.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }

    public static boolean passMinRelease(String minRelease) {
        // Compare numerically so that e.g. "10" passes "6.0".
        String[] current = Build.VERSION.RELEASE.split("\\.");
        // Missing parts count as 0. For example, "6.0.1" against "6.0" compares 6=6 and 0=0, then
        // 1>0, which gives true. Equal versions also pass.
        String[] min = minRelease.split("\\.");
        try {
            for (int i = 0; i < Math.max(current.length, min.length); i++) {
                int c = i < current.length ? Integer.parseInt(current[i].trim()) : 0;
                int m = i < min.length ? Integer.parseInt(min[i].trim()) : 0;
                if (c != m) {
                    return c > m;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            // Any part that is not a number falls back to a plain string comparison, which is
            // lexicographic.
            return Build.VERSION.RELEASE.compareTo(minRelease) >= 0;
        }
    }

    /**
     * Returns true when the warning was shown, meaning the caller should not run the feature.
     */
    public static boolean showMinReleaseWarning(Activity activity, String minRelease) {
        if (passMinRelease(minRelease)) {
            return false;
        }
        ViewUtils.alert(activity, "Minimum Android Version " + minRelease + " Required", "Sorry, your current Android version is "
                + Build.VERSION.RELEASE + ". However, version " + minRelease + " or above is required for this feature.",
                null);
        return true;
    }

    public static boolean isDeviceModelIn(String... models) {
        return ArrayUtils.contains(models, Build.MODEL);
    }

    /**
     * A missing column gives null rather than an exception from getString(-1).
     */
    public static String getString(Cursor cursor, String column) {
        int columnIndex = cursor.getColumnIndex(column);
        return columnIndex < 0 ? null : cursor.getString(columnIndex);
    }

    /**
     * A missing column gives 0.
     */
    public static int getInt(Cursor cursor, String column) {
        int columnIndex = cursor.getColumnIndex(column);
        return columnIndex < 0 ? 0 : cursor.getInt(columnIndex);
    }

    /**
     * Returns null when the package lookup fails.
     */
    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns milliseconds since the epoch, or 0 on failure. From 2.3 on, firstInstallTime is read
     * through reflection. Older releases use the APK file's last-modified time instead.
     */
    public static long getAppInstallTime(Context context) {
        try {
            if (passMinRelease(ANDROID_2_3)) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return (Long) PackageInfo.class.getField("firstInstallTime").get(packageInfo);
            } else {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
                File apkFile = new File(appInfo.sourceDir);
                return apkFile.lastModified();
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the first account name that matches the email pattern, or null if none matches or
     * the lookup throws. That email is also stored as the user email when none is stored yet.
     */
    public static String getDevicePrimaryEmail(Context context) {
        try {
            String possibleEmail;
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            for (Account account : AccountManager.get(context).getAccounts()) {
                possibleEmail = new String(account.name);
                LogUtils.log(context, "possibleEmail=" + possibleEmail);
                if (emailPattern.matcher(possibleEmail).matches()) {
                    if (StringUtils.isEmpty(CommonPreferences.getUserEmail())) {
                        CommonPreferences.setUserEmail(context, possibleEmail);
                    }
                    return possibleEmail;
                }
            }
        } catch (Exception e) {
            LogUtils.log(context, ObjectUtils.getStackTrace(e));
        }
        return null;
    }

    private static ConnectivityManager getConnectivityManager(Context context) {
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /** Returns true if Wifi is on. */
    public static boolean isWifiOn(Context context) {
        // "On" here means connected, not just enabled.
        NetworkInfo wifi = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /** Returns true if cell data is on. */
    public static boolean isCellDataOn(Context context) {
        NetworkInfo moble = getConnectivityManager(context).getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        return moble != null && moble.isConnected();
    }

    /** Returns true if Internet is on. */
    public static boolean isInternetOn(Context context) {
        NetworkInfo activeNetwork = getConnectivityManager(context).getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Playback runs through ViewUtils.runBackground. The player resets and releases itself on
     * completion. Any failure, including MediaPlayer.create returning null, is silently ignored.
     */
    public static void playSound(final Context context, final int resId) {
        ViewUtils.runBackground(context, new Runnable() {
            @Override
            public void run() {
                try {
                    MediaPlayer player = MediaPlayer.create(context, resId);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.reset();
                            mp.release();
                        }
                    });
                    player.start();
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds a string such as "v" + version + "-" + country + offset + "-Android-" + release + "-"
     * + plan in lower case. The user email is appended when one is stored. For example, version
     * 3.2, country US and a -5 hour zone start "v3.2-US-5-Android-".
     */
    public static String getClientInfo(Context context) {
        long offset = TimeZone.getDefault().getRawOffset();
        // The raw offset ignores daylight saving. Integer division truncates, so a +5:30 zone
        // appears as +5.
        offset = offset / 3600000;

        StringBuilder sb = new StringBuilder(32);
        sb.append('v');
        sb.append(getAppVersion(context));
        sb.append('-');
        sb.append(Locale.getDefault().getCountry());
        // Only non-negative offsets need an explicit sign, because negative ones print their own
        // minus.
        if (offset >= 0) {
            sb.append('+');
        }
        sb.append(offset);
        // One specific package name gets the "Android2" marker instead of "Android".
        if ("com.bizlog.triplog".equals(context.getPackageName())) {
            sb.append("-Android2-");
        } else {
            sb.append("-Android-");
        }
        sb.append(Build.VERSION.RELEASE);
        sb.append('-');
        sb.append(StringUtils.toLowerCase(ObjectUtils.toString(CommonPreferences.getPaymentPlan())));
        if (CommonPreferences.getUserEmail() != null) {
            sb.append('-');
            sb.append(CommonPreferences.getUserEmail());
        }
        return sb.toString();
    }

    public static boolean isScreenLocked(Context context) {
        KeyguardManager kgMgr = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return kgMgr.inKeyguardRestrictedInputMode();
    }

    public static boolean isLandscapeMode(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Returns an empty list when the device has no Bluetooth adapter or reports no bonded set.
     */
    public static List<BluetoothDevice> getPairedBluetoothDevices() {
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
            if (devices != null) {
                list.addAll(devices);
            }
        }
        return list;
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // getPackageInfo throws when the package is absent, and the catch below turns that
            // into false.
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (Exception e) {
        }
        return false;
    }

    public static void openApp(Context context, String packageName) {
        openApp(context, packageName, null);
    }

    /**
     * Does nothing when the package has no launch intent. A non-null keyName is added as a boolean
     * extra set to true.
     */
    public static void openApp(Context context, String packageName, String keyName) {
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (launchIntent != null) {
            if (keyName != null) {
                launchIntent.putExtra(keyName, true);
            }
            context.startActivity(launchIntent);
        }
    }

    /** Returns true if power saving mode is on (only Android Lollipop and above supports this feature). */
    public static boolean isPowerSaveMode(Context context) {
        // Before 5.0 the result is false. From 5.0 on, the method is called through reflection,
        // and false is returned if that fails.
        if (!passMinRelease(ANDROID_5_0)) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            return (Boolean) PowerManager.class.getMethod("isPowerSaveMode").invoke(pm);
        } catch (Exception e) {
            Log.e(context.getClass().getName(), "isPowerSaveMode", e);
        }
        return false;
    }

    /**
     * Returns true if the app is not yet exempt from battery optimizations and the user has not been asked often
     * enough.
     */
    public static boolean needToIgnoreBatteryOptimization(Context context) {
        if (!passMinRelease(ANDROID_6_0)) {
            return false;
        }
        // Stop asking once both the request and the settings screen have been shown.
        if (CommonPreferences.getInt(context, "COUNT_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS") >= 2
                && CommonPreferences.getInt(context, "COUNT_IGNORE_BATTERY_OPTIMIZATION_SETTINGS") >= 1) {
            return false;
        }
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        try {
            // True means the app is not yet exempt. A reflection failure gives false, so no prompt
            // follows.
            return !(Boolean) PowerManager.class.getMethod("isIgnoringBatteryOptimizations", String.class).invoke(
                    pm, context.getPackageName());
        } catch (Exception e) {
            Log.e(context.getClass().getName(), "requestIgnoreBatteryOptimization", e);
        }
        return false;
    }

    /**
     * Trace: calls one and two raise the request counter to 1 and then 2, and each opens the
     * per-app request. Call three opens the settings list and raises its counter to 1. Later calls
     * do nothing. If the request screen fails to start, its counter has already been raised, and
     * the same call falls through to the settings step.
     */
    public static void requestIgnoreBatteryOptimization(Context context) {
        int count = CommonPreferences.getInt(context, "COUNT_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS");
        if (count < 2) {
            CommonPreferences.setInt(context, "COUNT_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS", count + 1);
            try {
                context.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + context.getPackageName())));
                return;
            } catch (Exception e) {
            }
        }
        count = CommonPreferences.getInt(context, "COUNT_IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        if (count < 1) {
            CommonPreferences.setInt(context, "COUNT_IGNORE_BATTERY_OPTIMIZATION_SETTINGS", count + 1);
            try {
                context.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (Exception e) {
            }
        }
    }

    public static boolean isDebug(Context context) {
        // Always false, whatever the context.
        return false;
    }
}
