// Stand-in for Google Play services' LocationServices (no Play services app here). A
// GoogleApiClient never connects, so the fused location API refuses requests the way the real one
// does on an unconnected client.
package com.google.android.gms.location;

import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        /**
         * Throws for any client, while the library throws only when the client is not connected.
         */
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener, Looper looper) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }

        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
    }
}
