// Stand-in for Play services location's FusedLocationProviderClient: the served one's Task never completes without
// the phone's Play services. Answers from Android's LocationManager instead: the newest last known fix of the
// enabled providers, as an already completed Task (its result is null when no provider has a fix).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient {
	private final LocationManager locationManager;

	FusedLocationProviderClient(Context context) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	// Throws SecurityException without a location permission, as LocationManager does.
	public Task<Location> getLastLocation() {
		Location newest = null;
		for (String provider : locationManager.getProviders(true)) {
			Location location = locationManager.getLastKnownLocation(provider);
			if (location != null && (newest == null || location.getTime() > newest.getTime())) {
				newest = location;
			}
		}
		return Tasks.forResult(newest);
	}
}
