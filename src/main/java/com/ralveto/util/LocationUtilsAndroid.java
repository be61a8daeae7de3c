/*
 * Turns coordinates into an address and place names into coordinates, trying the platform Geocoder
 * first and falling back to the LocationUtils network lookups. The fallback runs when there is no
 * Context, when the Geocoder throws, or when it returns no result. Only a fallback lookup can
 * supply a place name; a Geocoder hit yields just an address line.
 */
package com.ralveto.util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;

import com.ralveto.type.NameAndAddress;
import com.ralveto.type.Point;

import java.io.IOException;
import java.util.List;

public class LocationUtilsAndroid {
	/**
	 * Reverse geocoding using the platform Geocoder, falling back to
	 * LocationIQ or Mapbox.
	 */
	public static NameAndAddress findAddress(Context context, double latitude,
			double longitude) throws Exception {
		// Invalid coordinates return null instead of throwing, so callers must handle both
		// outcomes.
		if (!LocationUtils.isValid(latitude, longitude)) {
			return null;
		}
		String address = null;
		try {
			if (context != null) {
				List<Address> list = new Geocoder(context).getFromLocation(
						latitude, longitude, 1);
				if (!CollectionUtils.isEmpty(list)) {
					address = list.get(0).getAddressLine(0);
				}
			}
		} catch (Exception e) {
			// fall back to the other services below
		}
		// This stays null when the Geocoder found an address, so the returned name is null in that
		// case.
		NameAndAddress lia = null;
		if (address == null) {
			// The region check picks LocationIQ for points it accepts and Mapbox for all others.
			lia = LocationUtils.inUSCAAU(latitude, longitude) ?
					LocationUtils.findAddressByLocationIQ(latitude, longitude) :
						LocationUtils.findAddressByMapbox(latitude, longitude);
			if (lia != null) {
				address = lia.getAddress();
			}
		}

		if (address == null) {
			// This is reached only when the Geocoder and the chosen service both produced no
			// address.
			throw new Exception("No address found at " + latitude + ","
					+ longitude);
		}
		return new NameAndAddress(lia != null ? lia.getName() : null,
				LocationUtils.formatAddress(address));
	}

	public static Point findCoordinates(Context context, String locationName)
			throws IOException {
		if (StringUtils.isEmpty(locationName)) {
			return null;
		}
		Point result = null;

		try {
			if (context != null) {
				List<Address> list = new Geocoder(context).getFromLocationName(
						locationName, 1);
				if (!CollectionUtils.isEmpty(list)) {
					result = new Point(list.get(0).getLatitude(), list.get(0)
							.getLongitude());
				}
				// Only a Geocoder hit returns here; a null Context, an exception or an empty list
				// all fall through to LocationUtils.findCoordinates.
				if (result != null) {
					return result;
				}
			}

		} catch (Exception e) {
			// fall back to LocationUtils below
		}

		return LocationUtils.findCoordinates(locationName);
	}
}
