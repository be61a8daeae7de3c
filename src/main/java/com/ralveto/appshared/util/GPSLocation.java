/*
 * Serializable snapshot of an Android Location, used to compare fixes in time and in space. The
 * constructor copies the coordinates and the optional values with their has-flags, but stamps
 * mTime with the device's current wall clock, and reads elapsed-realtime nanoseconds by
 * reflection, storing milliseconds or -1 when unknown. getCompareTime picks the monotonic elapsed
 * time when known and wall time otherwise, and the time-difference, speed and distance helpers
 * build on it. Distances are computed by turning both snapshots back into Location objects through
 * toLocation, which restores only the values whose has-flags are set.
 */
package com.ralveto.appshared.util;

import android.location.Location;
import android.os.SystemClock;
import android.support.v4.util.TimeUtils;
import android.util.Log;

import com.ralveto.Constants;
import com.ralveto.util.ArrayUtils;
import com.ralveto.util.LocationUtils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;

/**
 * Serializable copy of an Android Location.
 * 
 */
public class GPSLocation implements Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  private String mProvider;
  /**
   * Wall-clock milliseconds when the snapshot was made, not the fix time reported by the Location;
   * 0 means never set.
   */
  private long mTime = 0;
  // The elapsed real time since boot.
  private long elapsedRealtime;
  private double mLatitude = 0.0;
  private double mLongitude = 0.0;
  /**
   * Each has-flag mirrors the Location's, so toLocation sets only the values that were present.
   */
  private boolean mHasAltitude = false;
  private double mAltitude = 0.0f;
  private boolean mHasSpeed = false;
  private float mSpeed = 0;
  private boolean mHasBearing = false;
  private float mBearing = 0.0f;
  private boolean mHasAccuracy = false;
  private float mAccuracy = 0.0f;

  /**
   * A null Location leaves every field at its default, including mTime 0 and elapsedRealtime 0.
   */
  public GPSLocation(Location loc) {
    set(loc);
  }

  /**
   * The value is compared against SystemClock.elapsedRealtime() in getAgeMillis, so it is expected
   * in milliseconds.
   */
  public void setElapsedRealtimeNow(long elapsedRealtime) {
    // Before 4.2 the argument is ignored and -1, the unknown marker, is stored instead.
    this.elapsedRealtime = !AndroidUtils.passMinRelease("4.2") ? -1 : elapsedRealtime;
  }

  /**
   * Elapsed time or time of location.
   */
  public long getCompareTime() {
    // -1 marks the elapsed time as unknown, so wall time is used instead.
    return this.elapsedRealtime == -1 ? getTime() : elapsedRealtime;
  }

  public long getMillisSince(GPSLocation gps) {
    // A null argument counts as 0, so the result is this fix's whole compare time.
    return getCompareTime() - (gps == null ? 0 : gps.getCompareTime());
  }

  public long getAgeMillis() {
    // The age is measured on the same clock as the stored time: monotonic when known, otherwise
    // wall clock.
    return elapsedRealtime != -1 ? SystemClock.elapsedRealtime() - elapsedRealtime : System.currentTimeMillis()
        - getTime();
  }

  public Date getDate() {
    return new Date(getTime());
  }

  /**
   * Current speed based on delta time and delta distance.
   * 
   * @param gps
   *          may be null, returns 0.
   */
  public float getSpeedBetween(GPSLocation gps) {
    if (gps == null) {
      return 0;
    }
    // The absolute value makes the order of the two fixes irrelevant; 50 m over 5000 ms gives 10
    // m/s, and a zero gap gives 0 rather than infinity.
    long msec = Math.abs(getMillisSince(gps));
    return msec == 0 ? 0 : distanceTo(gps) * 1000 / msec;
  }

  /**
   * Returns distance between, accounting for either speed or delta dist.
   */
  public float distanceToWithSpeed(GPSLocation gps) {
    // The average speed times the elapsed seconds: speeds 10 and 20 m/s over 4000 ms give 15 * 4 =
    // 60 m; with a direct distance of 40 m the result is 50. gps must not be null.
    float distWithSpeed = (getSpeed() + gps.getSpeed()) * Math.abs(getMillisSince(gps)) / 2000;
    float dist = distanceTo(gps);
    // Use the direct distance if speed suggests less, otherwise the average of both.
    return distWithSpeed < dist ? dist : (distWithSpeed + dist) / 2;

  }

  /**
   * @return Return angle in degrees between 0 and 180.
   */
  public static double getAngleBetween(GPSLocation g1, GPSLocation center, GPSLocation g2) {
    // Latitude and longitude deltas are treated as flat y and x coordinates, with no correction
    // for the earth's curvature.
    double d1 = Math.atan2(g1.getLatitude() - center.getLatitude(), g1.getLongitude() - center.getLongitude());
    double d2 = Math.atan2(g2.getLatitude() - center.getLatitude(), g2.getLongitude() - center.getLongitude());
    double angle = Math.abs(Math.toDegrees(d1 - d2));
    // Folds the difference into 0 to 180 degrees, so a raw 350 becomes 10.
    if (angle <= 180) {
      return angle;
    } else {
      return 360 - angle;
    }
  }

  /**
   * @return The lat/long coordinates of this GPSLocation.
   */
  public String getCoordinates() {
    return LocationUtils.format(getLatitude()) + "," + LocationUtils.format(getLongitude());
  }

  /**
   * Distance between this and the input gps. If input is null returns max distance.
   */
  public float distanceTo(GPSLocation gps) {
    // Float.MAX_VALUE for a null argument makes any distance threshold treat the missing fix as
    // far away.
    return gps == null ? Float.MAX_VALUE : toLocation().distanceTo(gps.toLocation());
  }

  public static Location toLocation(GPSLocation gps) {
    return gps == null ? null : gps.toLocation();

  }

  private Location toLocation() {
    Location loc = new Location(mProvider);
    loc.setTime(mTime);
    loc.setLatitude(mLatitude);
    loc.setLongitude(mLongitude);
    if (mHasAltitude) {
      loc.setAltitude(mAltitude);
    }
    if (mHasSpeed) {
      loc.setSpeed(mSpeed);
    }
    if (mHasBearing) {
      loc.setBearing(mBearing);
    }
    if (mHasAccuracy) {
      loc.setAccuracy(mAccuracy);
    }

    // ELAPSED REAL TIME
    if (AndroidUtils.passMinRelease("4.2")) {
      // Invoke loc.setElapsedRealtimeNanos(elapsedRealtime * nanosPerMilli)
      Method method = null;
      try {
        method = Location.class.getMethod("setElapsedRealtimeNanos", long.class);
        // Stored milliseconds are scaled to nanoseconds.
        method.invoke(loc, elapsedRealtime * 1000000L);
      } catch (Exception ex) {
        Log.e("toLocation", "setElapsedRealtimeNanos", ex);
      }
    }

    return loc;
  }

  private void set(Location loc) {
    if (loc == null) {
      return;
    }
    mProvider = loc.getProvider();
    // The current wall clock is used rather than loc.getTime().
    mTime = System.currentTimeMillis();
    mLatitude = loc.getLatitude();
    mLongitude = loc.getLongitude();
    mHasAltitude = loc.hasAltitude();
    // Values are copied even when their has-flag is false; the flag decides whether they are used.
    mAltitude = loc.getAltitude();
    mHasSpeed = loc.hasSpeed();
    mSpeed = loc.getSpeed();
    mHasBearing = loc.hasBearing();
    mBearing = loc.getBearing();
    mHasAccuracy = loc.hasAccuracy();
    mAccuracy = loc.getAccuracy();

    // ELAPSED REAL TIME
    if (AndroidUtils.passMinRelease("4.2")) {
      final float nanosPerMilli = 1000000;
      try {
        Method method = Location.class.getMethod("getElapsedRealtimeNanos", ArrayUtils.EMPTY_CLASS_PARAMETERS);
        Object object = method.invoke(loc, (Object[]) ArrayUtils.EMPTY_OBJECT_PARAMETERS);
        // Nanoseconds are rounded to milliseconds, so 1,234,567,890 ns becomes 1235 ms.
        elapsedRealtime = Math.round((double) ((Long) object) / nanosPerMilli);
      } catch (Exception e) {
        // Any reflection failure marks the elapsed time unknown, so comparisons fall back to wall
        // time.
        elapsedRealtime = -1;
      }
    } else {
      elapsedRealtime = -1;
    }
  }

  public String getProvider() {
    return mProvider;
  }

  public long getTime() {
    return mTime;
  }

  public void setTime(long time) {
    mTime = time;
  }

  public boolean hasSpeed() {
    return mHasSpeed;
  }

  public float getSpeed() {
    return mSpeed;
  }

  public void setSpeed(float speed) {
    mSpeed = speed;
    // Setting a speed also marks it present, so toLocation includes it.
    mHasSpeed = true;
  }

  public double getLatitude() {
    return mLatitude;
  }

  public double getLongitude() {
    return mLongitude;
  }

  public boolean hasAccuracy() {
    return mHasAccuracy;
  }

  public float getAccuracy() {
    return mAccuracy;
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Location[");
    builder.append(mProvider);
    builder.append(String.format(" %.6f,%.6f", mLatitude, mLongitude));
    if (mHasAccuracy) {
      builder.append(String.format(" acc=%.0f", mAccuracy));
    } else {
      builder.append(" acc=???");
    }
    builder.append(" t=");

    if (mTime == 0) {
      builder.append("?!?");
    } else {
      builder.append(Constants.MEDIUM_TIME_FORMAT.format(getDate()));
    }

    // A value of 0 prints as unknown; any other value is formatted as a duration.
    if (elapsedRealtime == 0) {
      builder.append(" et=?!?");
    } else {
      builder.append(" et=");
      TimeUtils.formatDuration(elapsedRealtime, builder);
    }

    if (mHasAltitude) {
      builder.append(" alt=");
      builder.append(mAltitude);
    }
    if (mHasSpeed) {
      builder.append(" vel=");
      builder.append(mSpeed);
    }
    if (mHasBearing) {
      builder.append(" bear=");
      builder.append(mBearing);
    }
    builder.append(']');
    return builder.toString();
  }

}
