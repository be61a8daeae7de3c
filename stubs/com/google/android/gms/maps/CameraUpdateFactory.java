// Stand-in for Google Maps' CameraUpdateFactory (no Play services app here).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Needs no map initialization here.
        return new CameraUpdate(bounds, padding);
    }
}
