// Stand-in for Google Maps' OnMapReadyCallback (no Play services app here; see SupportMapFragment).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
