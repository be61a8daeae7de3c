// Stand-in for Google Play services' GooglePlayServicesUtil. There is no Play services app here:
// availability is SERVICE_MISSING, and since nothing can be installed to fix that, no error counts
// as recoverable, so callers show their own message.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
    /**
     * Always SERVICE_MISSING, whatever the device.
     */
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }

    /**
     * Always false; the library counts SERVICE_MISSING as recoverable.
     */
    public static boolean isUserRecoverableError(int errorCode) {
        return false;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity).setTitle("Google Play services")
                .setMessage("Google Play services is not available (error " + errorCode + ").").create();
    }
}
