/*
 * Shows one trip on a map: the trip id comes from the launching intent, and once the map is ready
 * the trip is loaded and drawn as start and stop markers, one marker per route point and a single
 * line. onCreate only inflates the layout and requests the map, and onMapReady does the drawing.
 * lineOptions and bounds are created in onMapReady before addLocation and addRoute run, because
 * both helpers append to them. The camera is fitted to the collected bounds on the first camera
 * change.
 */
package com.ralveto.vel.module.trip;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateFormat;
import android.widget.Toast;

import com.ralveto.Constants;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.type.Point;
import com.ralveto.util.ObjectUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.R;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.domain.Route;
import com.ralveto.vel.domain.Trip;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Date;
import java.util.List;

public class RouteActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Key of a long extra holding the trip id; a missing extra reads as 0, which closes the
     * activity.
     */
    public static final String EXTRA_TRIP_ID = "EXTRA_TRIP_ID";
    private long tripId;
    private GoogleMap map;
    /**
     * Collects line points in drawing order: start location, then either the stored polyline
     * points or the route points, then the end location.
     */
    private PolylineOptions lineOptions;
    /**
     * Holds the same points as the line, so the camera fit covers the whole drawn path.
     */
    private LatLngBounds.Builder bounds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.log(this, "RouteActivity onCreate");
        try {
            super.onCreate(savedInstanceState);
            tripId = getIntent().getLongExtra(EXTRA_TRIP_ID, 0);
            // Returning before setContentView ends the activity without loading the map;
            // onMapReady checks the id again.
            if (tripId == 0) {
                finish();
                return;
            }
            LogUtils.log(this, "setContentView");
            setContentView(R.layout.route_map);
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            LogUtils.log(this, "mapFragment" + mapFragment);
            mapFragment.getMapAsync(this);
            LogUtils.log(this, "getMapAsync");
        } catch (Exception e) {
            LogUtils.log(this, ObjectUtils.getStackTrace(e));
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        LogUtils.log(this, "onMapReady googleMap=" + googleMap);
        this.map = googleMap;
        if (tripId == 0) {
            return;
        }
        final Trip trip = Trip.load(this, Trip.class, tripId);
        if (trip == null) {
            return;
        }
        // With a stored polyline, its points form the path and route points become markers only;
        // otherwise the route points themselves form the path. The polyline variant is wider and
        // drawn with an AA alpha, so it is semi-transparent, while the fallback line is opaque.
        boolean hasPolyline = StringUtils.isNotEmpty(trip.polyline);
        lineOptions = hasPolyline ? new PolylineOptions().width(12).color(0xAA0D5E92)
                : new PolylineOptions().width(6).color(0xFF0D5E92);
        bounds = new LatLngBounds.Builder();
        // Call order here is the order of points in the line, so the start goes first and the end
        // last.
        addLocation(map, trip.fromLocation, trip.getRealStartTime(), R.drawable.ic_marker_start);
        if (hasPolyline) {
            for (Point p : trip.polylineToPoints()) {
                // Point x is used as latitude and y as longitude.
                LatLng pos = new LatLng(p.x, p.y);
                lineOptions.add(pos);
                bounds.include(pos);
            }
        }
        List<Route> routes = trip.getRoutes();
        for (Route r : routes) {
            addRoute(map, r, !hasPolyline);
        }
        addLocation(map, trip.toLocation, trip.getRealEndTime(), R.drawable.ic_marker_stop);

        // With no polyline and no routes, the line would hold at most the two endpoints, so only
        // the markers are shown.
        if (hasPolyline || !routes.isEmpty()) {
            map.addPolyline(lineOptions);
        }
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition arg0) {
                // bounds.build() throws if no point was ever included, for example when neither
                // location has coordinates and there are no points, so the camera is then left
                // as is. Bounds hold the same points as the line. 50 is the edge padding in
                // pixels.
                if (!lineOptions.getPoints().isEmpty()) {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
                }
                // The listener removes itself, so the fit happens once and later user pans are
                // left alone.
                map.setOnCameraChangeListener(null);
            }
        });
        ViewUtils.toast(this, "Tap device Back button to return", Toast.LENGTH_SHORT);
        LogUtils.log(this, "onMapReady done");
    }

    private void addLocation(GoogleMap map, Location location, Date time, int icon) {
        // A null location adds nothing; one without coordinates shows a toast and is left out of
        // both the line and the bounds.
        if (location == null) {
            return;
        } else if (!location.hasCoordinates()) {
            ViewUtils.toast(this, "Location \"" + location + "\" does not have GPS coordinates", Toast.LENGTH_LONG);
            return;
        }
        LatLng pos = new LatLng(location.latitude, location.longitude);

        map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(icon))
                .position(pos)
                .title(location.toString())
                .snippet(StringUtils.joinLines(location.getSubtitle(),
                        time == null ? null :
                                DateFormat.format(Constants.SHORT_DATE_FORMAT, time)
                                        + " " + Constants.SHORT_TIME_FORMAT.format(time))
                        ));
        lineOptions.add(pos);
        bounds.include(pos);
    }

    /**
     * Always adds a centered marker whose title is the point's date and time; the point joins the
     * line and bounds only when addToLines is set.
     */
    private void addRoute(GoogleMap map, Route r, boolean addToLines) {
        LatLng pos = new LatLng(r.lat, r.lng);
        map.addMarker(new MarkerOptions()
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_marker_pin))
                .position(pos).anchor(0.5f, 0.5f)
                .title(DateFormat.format(Constants.SHORT_DATE_FORMAT, r.time)
                        + " " + Constants.MEDIUM_TIME_FORMAT.format(r.time))
                .snippet(r.getCoordinatesAndSpeed()));
        if (addToLines) {
            lineOptions.add(pos);
            bounds.include(pos);
        }
    }
}
