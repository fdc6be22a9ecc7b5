// Stand-in for the Google Places SDK (com.google.android.libraries.places): Maven Central's versions lack
// FindCurrentPlaceRequest, PlaceLikelihood and AutocompleteSupportFragment, and the SDK answers from Google's
// servers. This one answers from a small place list of its own (api/net/PlacesClient.java). As in the SDK,
// initialize must run before createClient.
package com.google.android.libraries.places.api;

import android.content.Context;

import com.google.android.libraries.places.api.net.PlacesClient;

public class Places {
	private static Context appContext;

	public static void initialize(Context context, String apiKey) {
		// The apiKey is ignored here; the SDK uses it to authorize its requests to Google.
		appContext = context.getApplicationContext();
	}

	public static boolean isInitialized() {
		return appContext != null;
	}

	public static PlacesClient createClient(Context context) {
		if (!isInitialized()) {
			throw new IllegalStateException("Places must be initialized first.");
		}
		return new PlacesClient(appContext);
	}
}
