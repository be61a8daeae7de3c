// Stand-in for Google Play services' ConnectionResult (Play services needs its app on the device,
// which this build and Robolectric lack). Only the result codes the app compares.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
