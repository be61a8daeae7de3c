/*
 * Stores one GPS fix of a trip as a database record that is serialized to JSON with the trip
 * referenced only by its server id. createNew builds a fix from a GPSLocation, reloads the trip
 * when its server id is still missing, and saves it. save rounds the coordinates and then either
 * uses the normal synced save or queues the fix with GPSTracking and stores it locally. Other
 * helpers turn fixes into points, saved Location records and distances.
 */
package com.ralveto.vel.domain;

import android.content.Context;
import android.text.format.DateFormat;

import com.ralveto.Constants;
import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.activeandroid.ActiveRecordBase;
import com.ralveto.appshared.activeandroid.annotation.Column;
import com.ralveto.appshared.activeandroid.annotation.Table;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.domain.AutoStartOption;
import com.ralveto.type.Point;
import com.ralveto.util.LocationUtils;
import com.ralveto.util.NumberUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.web.PaymentPlan;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@Table(name = "Route")
public class Route extends ActiveRecordBase<Route> {

    @Column(name = "trip")
    @JsonIgnore
    public Trip trip;

    @Column(name = "time")
    public Date time;

    @Column(name = "lat")
    public double lat;

    @Column(name = "lng")
    public double lng;

    @Column(name = "spd")
    public Integer spd;

    @Column(name = "acc")
    @JsonIgnore
    public Integer acc;

    public Route() {
    }

    public Route(Context context) {
        super(context);
    }

    /**
     * The trip field is ignored by Jackson, so the trip reaches JSON through this getter as its
     * server id, and setTripServerId resolves that id back to a local Trip.
     */
    @JsonProperty("trip")
    public Long getTripServerId() {
        return getServerId(trip);
    }

    public void setTripServerId(Long id) {
        trip = findByServerId(Trip.class, id);
    }

    @Override
    public boolean isGoodToSync() {
        // The JSON carries the trip only as its server id, so a fix is synced only after its trip
        // has one.
        return trip != null && trip.serverId != null;
    }

    public boolean hasCoordinates() {
        // Zero in either coordinate counts as missing, so a fix lying exactly on the equator or
        // the prime meridian is treated as having no coordinates.
        return lat != 0 && lng != 0;
    }

    @JsonIgnore
    public String getCoordinates() {
        return hasCoordinates() ? LocationUtils.format(lat) + ","
                + LocationUtils.format(lng) : "";
    }

    @JsonIgnore
    public String getCoordinatesAndSpeed() {
        // The speed and its unit label are appended only when isPositive holds for spd; otherwise
        // the result is the coordinates alone.
        return NumberUtils.isPositive(spd) ? getCoordinates() + " @ " + spd
                + CommonPreferences.getUnitSystem().getSpeed() : getCoordinates();
    }

    public String toString() {
        String retVal = DateFormat.format(Constants.SHORT_DATE_FORMAT, time)
                + " " + Constants.MEDIUM_TIME_FORMAT.format(time);
        retVal += " " + lat + "," + lng + " @ " + spd;
        return retVal;
    }

    public static Route createNew(Trip trip, GPSLocation l) {
        Route r = new Route(trip.getContext());
        r.time = l.getDate();
        r.lat = l.getLatitude();
        r.lng = l.getLongitude();
        // The speed is converted into the current unit system before it is stored, and the
        // accuracy is rounded to a whole number.
        r.spd = CommonPreferences.getUnitSystem().getSpeed(l.getSpeed());
        r.acc = Math.round(l.getAccuracy());
        if (trip.serverId == null) {
            // The trip may not be synced with the server yet, so refresh it
            // from the DB.
            trip.reload();
        }
        r.trip = trip;

        r.save();
        return r;
    }

    @Override
    public void save() {
        // Both coordinates are rounded to six decimal places before either save path, so
        // 37.1234567 becomes 37.123457.
        lat = Math.round(lat * 1e6) / 1e6;
        lng = Math.round(lng * 1e6) / 1e6;
        // The full super.save path is taken only outside debug builds and only when the plan is
        // ENTERPRISE or auto-start is time based; in every other case the record goes through the
        // local branch below.
        if (!AndroidUtils.isDebug(getContext())
                && (Preferences.getPaymentPlan() == PaymentPlan.ENTERPRISE
                || AutoStartOption.Time == Preferences
                .getAutoStartOption(getContext()))) {
            super.save();
        } else {
            // The fix is queued only when isNew holds, so saving an existing fix again does not
            // queue it a second time.
            if (isNew()) {
                new GPSTracking(getContext()).addToBeSynced(this);
            }
            syncTime = new Date();
            saveWithoutSync();
        }
    }

    public static void deleteOrphans(Context context) {
        // Deletes, without sync, every fix whose trip column is null.
        deleteWithoutSync(context, Route.class, "trip IS NULL");
    }

    public Location createLocation() {
        Location retVal = new Location(getContext());
        retVal.latitude = lat;
        retVal.longitude = lng;
        // Accuracy is set to 10 instead of being copied from acc, and the Location is saved before
        // it is returned.
        retVal.accuracy = 10;
        retVal.save();
        return retVal;
    }

    public Point toPoint() {
        return new Point(lat, lng);
    }

    public static List<Point> toPoints(List<Route> routes) {
        List<Point> retVal;
        // A null list gives null rather than an empty list; otherwise the result holds one point
        // per fix, in the same order.
        if (routes == null) {
            retVal = null;
        } else {
            retVal = new ArrayList<Point>(routes.size());
            for (Route r : routes) {
                retVal.add(r.toPoint());
            }
        }
        return retVal;
    }

    public float distanceFrom(Route r) {
        float retVal = 0;
        // The result is 0 when r is null or when either fix lacks coordinates.
        if (r != null && hasCoordinates() && r.hasCoordinates()) {
            retVal = LocationUtils.getSimpleDistance(lat, lng, r.lat, r.lng);
        }
        return retVal;
    }
}
