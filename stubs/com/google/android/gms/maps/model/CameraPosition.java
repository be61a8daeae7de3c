// Stand-in for Google Maps' CameraPosition (no Play services app here). The app only receives it in
// GoogleMap.OnCameraChangeListener and reads nothing from it.
package com.google.android.gms.maps.model;

public class CameraPosition {
}
