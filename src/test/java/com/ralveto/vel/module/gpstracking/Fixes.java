/*
 * Test helpers that give the emulated device GPS without a network, drain the record of started
 * services, and feed GPS fixes through the shadow location manager. fix advances the shadow clock
 * before it stamps each Location, so calls are spaced by exactly the seconds given, and both the
 * wall time and the elapsed-realtime stamp move forward. It then idles the main looper, so
 * whatever the delivery queued has run before the caller checks the result.
 */
package com.ralveto.vel.module.gpstracking;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** GPS fixes for the tracking services, as the location manager delivers them. */
public class Fixes {
	/** GPS on; no network, so new Locations look up no address. */
	public static void gpsOnOffline(Context c) {
		// With a null active network the device reads as having no connection at all.
		shadowOf(c.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		shadowOf(c.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	/** Of the services started since the last look, the last intent for the given one, or null. */
	public static Intent startedService(Class<?> service) {
		Intent last = null;
		// Each getNextStartedService call removes one recorded intent, so the loop empties the
		// queue. Intents for other services are dropped too, and a later call sees only services
		// started after this one.
		for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
			if (i.getComponent().getClassName().equals(service.getName())) last = i;
		return last;
	}

	/** After the given seconds, a fix on longitude -122 at the latitude (0.001 degree is 111 m); no speed if negative. */
	public static void fix(int secondsLater, double lat, float speed, float accuracy) {
		// The clock moves first so the stamps below carry the new time. For example, three calls
		// of fix(3, ...) give fixes 3 s apart.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(secondsLater));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(-122);
		// A Location has no speed unless one is set, so a negative argument leaves the fix without
		// one.
		if (speed >= 0) l.setSpeed(speed);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		// Runs the work queued on the main looper, so listeners have handled the fix before fix
		// returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
