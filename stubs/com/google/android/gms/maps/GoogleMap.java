// Stand-in for Google Maps' GoogleMap (no Play services app here; see SupportMapFragment). It draws
// nothing: it keeps the lines, markers, camera and camera listener the app gives it, in public
// fields.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<PolylineOptions> polylines = new ArrayList<PolylineOptions>();
    public final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    public CameraUpdate camera;
    public OnCameraChangeListener cameraChangeListener;

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    /**
     * Only records the update and never calls cameraChangeListener, unlike the library, which
     * calls it after the camera moves.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }
}
