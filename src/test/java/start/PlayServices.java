/*
 * Robolectric shadow of GoogleApiAvailability, installed through robolectric.properties: its
 * replacement method answers SUCCESS to every availability check, whatever the context.
 */
package start;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's part: the phone has Google Play services installed (Robolectric's host has none, so the library's
 * check would answer SERVICE_INVALID). Set in robolectric.properties.
 */
@Implements(GoogleApiAvailability.class)
public class PlayServices {
	@Implementation
	protected int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
