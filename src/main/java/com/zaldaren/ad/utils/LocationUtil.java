/*
 * One static listener on the network provider is kept at a time. init replaces any earlier
 * listener, each update overwrites currentLocation, and removeAllLocationListeners stops the
 * updates. getCurrentLocation can be null before any fix.
 */
package com.zaldaren.ad.utils;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

/**
 * Keeps the device's current location for ad targeting while updates are on.
 */
public class LocationUtil {
	private static LocationManager locationManager;
	private static LocationListener locationListener;
	private static Location currentLocation;

	public static void init(Activity activity) {
		// Unregisters the previous listener first, so repeated init calls leave only one
		// registered.
		removeAllLocationListeners();
		locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				currentLocation = location;
			}
		};
		try {
			currentLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// At most one update per 60 s or 100 m, on the main looper; a missing permission or
			// provider throws and is only logged.
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 100, locationListener,
					Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.w(AdUtils.TAG, "No location updates", e);
		}
	}

	public static Location getCurrentLocation() {
		return currentLocation;
	}

	public static void removeAllLocationListeners() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		// currentLocation is not cleared, so the last fix outlives the updates.
		locationListener = null;
	}
}
