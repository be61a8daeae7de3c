// Stand-in for Google Play services' fused-location LocationListener (no Play services app here).
// Its one method matches android.location.LocationListener's, so one method serves both.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
