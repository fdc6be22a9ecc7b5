// Stand-in for Play services location's LocationServices (com.google.android.gms.location): the served client's
// Task never completes without the phone's Play services. Hands out the FusedLocationProviderClient stand-in.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
