/*
 * Tracks the device position while an activity is shown and matches each fix against a list of
 * known locations, preferring named ones within a 100 m tolerance. When nothing matches, it
 * creates a new location and fills it from the fix. The start, pause, resume and stop methods
 * drive registerLocationListener and unregister, which choose between Google Play fused updates
 * and the system GPS provider, while the listening and paused flags gate every transition. Fixes
 * from either listener interface arrive in the single onLocationChanged, are posted to the main
 * thread and handled by processLocation, which reports matches to the BetterLocationListener and
 * closes the waiting dialog. Static helpers also query driving distance and time between two
 * locations, and expose connect, request and remove calls that other callers can guard with an
 * AtomicBoolean.
 */
package com.ralveto.vel.module.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.ralveto.appshared.CommonPreferences;
import com.ralveto.appshared.util.AndroidUtils;
import com.ralveto.appshared.util.GPSLocation;
import com.ralveto.appshared.util.LogUtils;
import com.ralveto.appshared.util.ViewUtils;
import com.ralveto.domain.MagicTripResponse;
import com.ralveto.type.Pair;
import com.ralveto.type.UnitSystem;
import com.ralveto.util.LocationUtils;
import com.ralveto.util.StringUtils;
import com.ralveto.vel.Preferences;
import com.ralveto.vel.domain.GPSTracking;
import com.ralveto.vel.domain.Location;
import com.ralveto.vel.module.setting.SearchLocation;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service to help find GPS location.
 * Try to find the closest known location to offer up.
 * If not found, use the location from google play service or system (GPS).
 */
public class LocationService implements LocationListener, android.location.LocationListener {
	
	private final Activity activity;
	private final BetterLocationListener betterLocationListener;
	/**
	 * Private copy of the candidate locations. processLocation replaces it with a larger copy
	 * instead of appending, so the list handed in by the caller never grows.
	 */
	private List<Location> locations;
	private ProgressDialog waitForLocationDialog;
	/**
	 * True only between pauseListening and the next registration. While paused, listening stays
	 * true.
	 */
	private boolean paused;
	public boolean listening;
	/**
	 * Fused-provider client. It is null until registerLocationListener connects one, and reset to
	 * null by unregister.
	 */
	private GoogleApiClient googleApiClient;
	
	public LocationService(Activity activity, BetterLocationListener betterLocationListener, List<Location> locations) {
		this.activity = activity;
		this.betterLocationListener = betterLocationListener;
		setLocation(locations);
	}
	
	public void setLocation(List<Location> locations) {
		// A null argument throws NullPointerException from the ArrayList copy constructor.
		this.locations = new ArrayList<Location>(locations);
	}
	
	public void startListening() {
		// Returns early only when updates are actively registered. A paused service re-registers
		// here just as resumeListening would, and a stopped one starts fresh.
		if (listening && !paused) {
			return;
		}
		registerLocationListener();
	}
	
	public void stopListening() {
		if (!listening) {
			return;
		}
		// Exceptions from unregistering or dismissing the dialog are swallowed, so the flags below
		// are always reset.
		try {
			unregister();
			closeWaitForLocationDialog();
			LogUtils.log(activity, "LocationService stopListening()");
		} catch (Exception ignored) {}
		listening = false;
		paused = false;
	}
	
	public void pauseListening() {
		if (!listening || paused) {
			return;
		}
		try {
			unregister();
			LogUtils.log(activity, "LocationService pauseListening()");
		} catch (Exception ignored) {}
		// Keeps listening true so that resumeListening and stopListening still act on a paused
		// service.
		listening = true;
		paused = true;
	}
	
	public void resumeListening() {
		// Acts only on a paused service. A stopped service has to go through startListening.
		if (!listening || !paused) {
			return;
		}
		registerLocationListener();
	}

	public static boolean isGooglePlayAvailable(Context context) {
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	private void registerLocationListener() {
		LogUtils.log(activity, "LocationService registerLocationListener() started");
		final SearchLocation searchLocation = Preferences.getSearchLocation(activity);
		// Returning here leaves listening unchanged, so a later startListening tries again.
		if (searchLocation == SearchLocation.Disabled || activity.isFinishing()) {
			return;
		}
		// Closes a dialog left from an earlier registration before a new one may be shown.
		closeWaitForLocationDialog();
		// Use the cached location if it is accurate enough.
		final GPSLocation location = new GPSTracking(activity).getLocation();
		LogUtils.log(activity, "LocationService got cached location=" + location);
		// Only a cached fix under 100 m takes this shortcut. For example, a 40 m fix is processed
		// at once and no updates are requested, so the flags stay as they were.
		if (location != null && location.getAccuracy() < SAME_LOCATION_DELTA_METERS) {
			ViewUtils.runOnMainThread(activity, new Runnable() {
				@Override
				public void run() {
					processLocation(location);
				}
			});
			return;
		}
		
		LogUtils.log(activity, "LocationService searchLocation=" + searchLocation
				+ ", isScreenLocked=" + AndroidUtils.isScreenLocked(activity));
		// The dialog reference is kept so processLocation or stopListening can close it once a
		// usable fix arrives.
		if (searchLocation == SearchLocation.Message && !AndroidUtils.isScreenLocked(activity)) {
			waitForLocationDialog = ViewUtils.showProgressDialog(activity,
					"Waiting for location...",
					"Searching for accurate location (range less than 100m or 328ft) by GPS or Wi-Fi, please wait. It could take up to a minute.\n\n" +
							"Please turn on system settings location services if you need to. You can close this message by Back button, and it won't stop searching.\n\n"
							+ "For manual input, you can turn this off from TripLog menu > Settings > Search for Location.", null, true);
		}
		
		if (isGooglePlayAvailable(activity)
				// When the magic trip response setting is Quick, always use system GPS.
				&& Preferences.getMagicTripResponse(activity) != MagicTripResponse.Quick) {
			// Intervals of 0 ask for updates as often as they come, and a null guard means no
			// AtomicBoolean check. The returned client is stored so unregister can remove and
			// disconnect it.
			googleApiClient = connectAndRequestUpdates(activity, googleApiClient, 0, 0, this, null);
		} else {
			requestGPSUpdates(activity, 0, 0f, this, null);
		}
		// Set right away, even though fused updates start only later, in onConnected.
		listening = true;
		paused = false;
	}

	private void unregister() {
		// Picks the provider by re-evaluating the same two conditions as registerLocationListener,
		// not by recording which one was used.
		if (!isGooglePlayAvailable(activity) || Preferences.getMagicTripResponse(activity) == MagicTripResponse.Quick) {
			removeGPSUpdates(activity, this, null);
		} else {
			removeUpdates(googleApiClient, this, null);
		}
		// disconnect accepts null, so the GPS path passes through here too.
		disconnect(googleApiClient);
		googleApiClient = null;
	}
	
	/**
	 * Serves both as the accuracy limit for fixes and as the default matching tolerance.
	 */
	private static final int SAME_LOCATION_DELTA_METERS = 100;
	
	public static Location findClosestLocation(List<Location> locations, double latitude, double longitude, float accuracy) {
		// Wraps raw coordinates and accuracy in a platform Location so the GPSLocation overload
		// can be reused.
		android.location.Location location = new android.location.Location("");
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(accuracy);
		return findClosestLocation(locations, new GPSLocation(location));
	}
	
	public static Location findClosestLocation(List<Location> locations, GPSLocation location) {
		return findClosestLocation(locations, location, SAME_LOCATION_DELTA_METERS);
	}
		
	/**
	 * Find location by distance. If found, return the one with its name filled.
	 * @param maxDelta how far away from current location to be considered the same position. 
	 */
	public static Location findClosestLocation(List<Location> locations, GPSLocation gpsLocation, int maxDelta) {
		// Both accuracies are subtracted from the raw distance, so the test is how close the two
		// uncertainty circles come. For example, items 150 m apart with accuracies 30 and 40 score
		// 80, which passes a 100 m limit. Overlapping circles give negative scores, which rank as
		// closer still.
		if (locations == null || gpsLocation == null) {
			return null;
		}
		float closestNamedLocationDistance = Float.MAX_VALUE;
		float closestUnnamedLocationDistance = Float.MAX_VALUE;
		Location closestNamedLocation = null;
		Location closestUnnamedLocation = null;
		for (Location item : locations) {
			if (!item.hasCoordinates()) {
				continue;
			}
			// Named and unnamed best matches are tracked separately, so a farther named match
			// beats a nearer unnamed one. Strict comparisons keep the earlier item on ties.
			if (StringUtils.isEmpty(item.name)) {
				float distance = item.distanceTo(gpsLocation) - item.accuracy - gpsLocation.getAccuracy();
				if (distance < maxDelta && distance < closestUnnamedLocationDistance) {
					closestUnnamedLocation = item;
					closestUnnamedLocationDistance = distance;
				}
				
				continue;
			}
			float distance = item.distanceTo(gpsLocation) - item.accuracy - gpsLocation.getAccuracy();
			if (distance < maxDelta && distance < closestNamedLocationDistance) {
				closestNamedLocationDistance = distance;
				closestNamedLocation = item;
			}
		}
		// Prefer named location.
		if (closestNamedLocation != null) {
			return closestNamedLocation;
		}
		return closestUnnamedLocation;
	}
	
	/**
	 * Uses the same accuracy-adjusted distance as findClosestLocation. A null on either side
	 * counts as not close.
	 */
	public static boolean closeEnough(Location location1, GPSLocation location2, int maxDelta) {
		if (location1 == null || location2 == null) {
			return false;
		}
		return location1.distanceTo(location2) - location1.accuracy - location2.getAccuracy() < maxDelta;
	}
	
	@Override
	public void onLocationChanged(android.location.Location location) {
		LogUtils.log(activity, "LocationService.onLocationChanged=" + location);
		if (location == null) {
			return;
		}
		// The fix is converted through GPSTracking, then posted to the main thread, because
		// processLocation updates the list and touches views.
		final GPSLocation gpsLocation = new GPSTracking(activity).setLocation(location);
		ViewUtils.runOnMainThread(activity, new Runnable() { public void run() {
			processLocation(gpsLocation);
		}});
	}

	private void processLocation(GPSLocation gpsLocation) {
		// Fixes with accuracy over 100 m are dropped. Exactly 100 m passes here, although the
		// cached-fix shortcut needs strictly less.
		if (gpsLocation == null || gpsLocation.getAccuracy() > SAME_LOCATION_DELTA_METERS) {
			return;
		}

		Location closestLocation = findClosestLocation(locations, gpsLocation);
		if (closestLocation != null) {
			// A new, unnamed match is refined in place only by a more accurate fix. For example,
			// stored accuracy 60 and a fix of 25 update it, while a fix of 80 changes nothing and
			// reports nothing. Named or saved matches go straight to the listener.
			if (closestLocation.isNew() && StringUtils.isEmpty(closestLocation.name)) {
				if (gpsLocation.getAccuracy() < closestLocation.accuracy) {
					closestLocation.fromGPSLocation(gpsLocation, betterLocationListener);
				}
			} else {
				betterLocationListener.onBetterLocationFound(closestLocation);
			}
		} else {
			// If too far away, create a new one.
			closestLocation = new Location(activity);
			// Adding the new location to the copied list lets later fixes match it instead of
			// creating yet another one.
			locations = new ArrayList<Location>(locations);
			locations.add(closestLocation);
			closestLocation.fromGPSLocation(gpsLocation, betterLocationListener);
		}
		// Focus is cleared only when a dialog was actually showing and has now been dismissed.
		if (closeWaitForLocationDialog()) {
			// Clear the current focus once the waiting dialog has been closed.
			View currentFocus = activity.getCurrentFocus();
			if (currentFocus != null) {
				currentFocus.clearFocus();
			}
		}
	}

	private boolean closeWaitForLocationDialog() {
		// Returns false when there is nothing to dismiss or the activity is finishing. Otherwise
		// it returns true, even if dismiss threw.
		if (activity.isFinishing() || waitForLocationDialog == null || !waitForLocationDialog.isShowing()) {
			return false;
		}
		try {
			waitForLocationDialog.dismiss();
			LogUtils.log(activity, "LocationService waitForLocationDialog.dismiss()");
		} catch (Exception ignored) {}
		waitForLocationDialog = null;
		return true;
	}
	
	/**
	 * Provider state callbacks are ignored. Only fixes matter.
	 */
	@Override public void onProviderDisabled(String provider) {}
	@Override public void onProviderEnabled(String provider) {}
	@Override public void onStatusChanged(String provider, int status, Bundle bundle) {}
	
	/**
	 * Find mileage meters and seconds between.
	 */
	public static Pair<Long> findDistanceTime(Location a, Location b, boolean distanceAvoidToll) throws IOException {
		// An endpoint is geocoded only when it lacks coordinates but has an address. IOException
		// from geocoding propagates to the caller. The returned pair holds meters, then seconds,
		// and is null when either side still lacks coordinates.
		if (!a.hasCoordinates() && StringUtils.isNotEmpty(a.address)) {
			a.addressToCoordinates();
		}
		if (!b.hasCoordinates() && StringUtils.isNotEmpty(b.address)) {
			b.addressToCoordinates();
		}
		if (a.hasCoordinates() && b.hasCoordinates()) {
			return LocationUtils.findDistanceTime(a.latitude, a.longitude, b.latitude, b.longitude, distanceAvoidToll);
		} else {
			return null;
		}
	}
	
	public interface OnQueryDistanceListener {
		void onComplete(int mileage, int minutes);
	}
	
	public static void queryDrivingDistance(final Activity activity, 
			final Location from, final Location to,
			final OnQueryDistanceListener onQueryDistanceListener) {
		// Since && binds tighter than ||, each endpoint must be non-null and have either
		// coordinates or an address.
		if (from == null || to == null
				|| !from.hasCoordinates() && StringUtils.isEmpty(from.address)
				|| !to.hasCoordinates() && StringUtils.isEmpty(to.address)) {
			ViewUtils.alert(activity, "Driving Distance", "Please enter both from and to locations and make sure they have a street address or latitude/longitude coordinates.", null);
			return;
		}
		// The runnable given to showProgressDialog performs the lookup and hands all result
		// dialogs to the main thread.
		ViewUtils.showProgressDialog(activity, "Query Driving Distance", "Connecting to Maps service...", new Runnable() {
			public void run() {
				final Long meters, seconds;
				try {
					Pair<Long> result = findDistanceTime(from, to, Preferences.distanceAvoidTolls());
					if (result == null) {
						// A null result becomes an IOException, so it shares the connection-failed
						// alert.
						throw new IOException("The data retrieved cannot be recognized.");
					}
					meters = result.getItem1();
					seconds = result.getItem2();
				} catch (final IOException e) {
					ViewUtils.alertOnMainThread(activity, "Connection failed", "Unable to connect to Maps service. " + e.getMessage(), null);
					return;
				}
				ViewUtils.runOnMainThread(activity, new Runnable() { public void run() {
					// A missing meters value gets its own alert, shown before the finishing check.
					if (meters == null) {
						ViewUtils.alert(activity, "Driving distance", "Unable to determine the driving distance by locations \"" + from + "\" and \"" + to
								+ "\".\n\nPlease make sure both locations have valid addresses or latitude/longitude coordinates.", null);
						return;
					}
					if (activity.isFinishing()) {
						return;
					}
					UnitSystem unitSystem = CommonPreferences.getUnitSystem();
					// Meters are converted to the user's unit and rounded. Seconds become minutes
					// rounded to nearest, so 1,530 s gives 25.5 and then 26. Missing seconds give
					// 0.
					final int mileage = Math.round(unitSystem.getMileage(meters));
					final int minutes = seconds == null ? 0 : Math.round(seconds / 60f);
					new AlertDialog.Builder(activity)
						.setTitle("Apply Driving Distance")
						.setMessage("Maps service suggests the driving distance from \"" + from + "\" to \"" + to + "\" is " + mileage + " " + unitSystem.getLength() + ", and the driving time is " + minutes + " minutes.\n\nDo you want to apply to this trip?")
						.setPositiveButton("Apply", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Apply returns the rounded values exactly as shown in the
								// message.
								onQueryDistanceListener.onComplete(mileage, minutes);
							}
						})
						.setNeutralButton("Directions", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Directions opens a maps page built from each endpoint's address,
								// or its coordinates when there is no address.
								ViewUtils.openUrl(activity, "http://maps.google.com/maps?saddr=" + from.getAddressOrCoordinates() + "&daddr=" + to.getAddressOrCoordinates());
							}
						})
						.setNegativeButton("Cancel", null)
					.show();
				}});
			}
		});
	}

	public static GoogleApiClient connectAndRequestUpdates(final Context context,
														   GoogleApiClient existingClient,
														   final int interval, final int fatestInterval,
														   final LocationListener listner,
														   final AtomicBoolean listening) {
		LogUtils.log(context, "LocationService connectAndRequestUpdates");
		// A null client is built, connected asynchronously and returned, with the request made
		// later in onConnected. An existing client gets a request only if it is already connected;
		// one still connecting gets none from this call. The caller must keep the returned client
		// for removal and disconnecting.
		if (existingClient == null) {
			final GoogleApiClient client = new GoogleApiClient.Builder(context)
					.addApiIfAvailable(LocationServices.API)
					.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
						@Override
						public void onConnectionFailed(ConnectionResult connectionResult) {
							// Connection failure only shows a toast and requests nothing.
							ViewUtils.toast(context, "Please install Google Play Services", Toast.LENGTH_LONG);
						}
					})
					.build();
			client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
				@Override
				public void onConnected(Bundle bundle) {
					requestLocationUpdates(context, client, interval, fatestInterval, listner, listening);
				}

				@Override
				public void onConnectionSuspended(int i) {

				}
			});
			client.connect();
			return client;
		}
		if (existingClient.isConnected()) {
			requestLocationUpdates(context, existingClient, interval, fatestInterval, listner, listening);
		}
		return existingClient;
	}

	private static void requestLocationUpdates(Context context, GoogleApiClient client, int interval, int fatestInterval,
											   LocationListener listner, final AtomicBoolean listening) {
		LogUtils.log(context, "LocationService requestLocationUpdates start, listening=" + listening);
		// With a guard, compareAndSet from false to true allows one active request per guard, and
		// a guard already true returns early. A null guard always requests.
		if (listening != null && !listening.compareAndSet(false, true)) {
			return;
		}
		try {
			// High accuracy, with callbacks delivered on the main looper.
			LocationServices.FusedLocationApi.requestLocationUpdates(client,
					new LocationRequest()
							// Set the update interval
							.setInterval(interval)
							// Set the fastest update interval
							.setFastestInterval(fatestInterval)
							.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY),
					listner, context.getMainLooper());
			LogUtils.log(context, "LocationService requestLocationUpdates done. interval=" + interval + ", fatestInterval=" + fatestInterval + ", listening=" + listening);
		} catch (Exception e) {
			// Resetting the guard after a failure, such as a missing location permission, lets a
			// later call retry.
			if (listening != null) {
				listening.set(false);
			}
			ViewUtils.toastOnMainThread(context, "Unable to find location. Please turn on location permission.", Toast.LENGTH_LONG);
		}
	}

	public static boolean removeUpdates(GoogleApiClient client, LocationListener listner, final AtomicBoolean listening) {
		// The guard is flipped to false before the client check, so a disconnected client still
		// leaves the guard false while returning false.
		if (listening != null && !listening.compareAndSet(true, false)) {
			return false;
		}
		if (client == null || !client.isConnected()) {
			return false;
		}
		try {
			LocationServices.FusedLocationApi.removeLocationUpdates(client, listner);
			LogUtils.log(client.getContext(), "LocationService removeUpdates done. listening=" + listening);
		} catch (Exception ignored) {}
		// Returns true whenever removal was attempted, even if it threw.
		return true;
	}

	public static void disconnect(GoogleApiClient client) {
		// Also disconnects a client that is still connecting, which cancels the pending
		// connection.
		if (client != null && (client.isConnected() || client.isConnecting())) {
			client.disconnect();
		}
	}

	public static boolean isGPSEnabled(Context context) {
		return getLocationManager(context).isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	public static void requestGPSUpdates(Context context, long minTime, float minDistance, android.location.LocationListener listener, final AtomicBoolean listening) {
		// Uses the same compareAndSet guard as the fused request, so a second request on a true
		// guard is skipped.
		if (listening != null && !listening.compareAndSet(false, true)) {
			return;
		}
		try {
			getLocationManager(context).requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance,
					listener, context.getMainLooper());
			LogUtils.log(context, "LocationService requestGPSUpdates done. minTime=" + minTime + ", minDistance=" + minDistance + ", listening=" + listening);
		} catch (Exception e) {
			if (listening != null) {
				listening.set(false);
			}
			ViewUtils.toastOnMainThread(context, "Unable to find location. Please turn on location permission.", Toast.LENGTH_LONG);
		}
	}

	public static boolean removeGPSUpdates(Context context, android.location.LocationListener listener, final AtomicBoolean listening) {
		// Returns false only when a guard shows nothing is registered. Otherwise it removes the
		// listener and returns true.
		if (listening != null && !listening.compareAndSet(true, false)) {
			return false;
		}
		getLocationManager(context).removeUpdates(listener);
		LogUtils.log(context, "LocationService removeGPSUpdates done. listening=" + listening);
		return true;
	}

	private static LocationManager getLocationManager(Context context) {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}
	
	public interface BetterLocationListener {
		/**
		 * Receives an existing matched location, either named or no longer new.
		 */
		void onBetterLocationFound(Location closestLocation);
	}
}
