// Stand-in for Google Play services' GoogleApiAvailability. There is no Play services app here, so
// it always answers SERVICE_MISSING and the app takes its own LocationManager path.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * Always SERVICE_MISSING, unlike the library, which checks the device.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SERVICE_MISSING;
    }
}
