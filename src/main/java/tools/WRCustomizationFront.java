/*
 * Wires the signed-in user into third-party SDKs: Intercom, OneSignal, Crashlytics and Mixpanel.
 * One hook runs the shared initial load, one logs out of Intercom and OneSignal and resets
 * Mixpanel, and one pushes the current user's id and profile fields to each service in turn.
 */
package tools;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.onesignal.OneSignal;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.UserAttributes;
import io.intercom.android.sdk.identity.Registration;

import models.User;

import org.json.JSONException;
import org.json.JSONObject;

public class WRCustomizationFront extends WRCustomization{
	public static void initialLoadFront(){
		WRTools.initialLoad();
	}

	/**
	 * Each call clears only that SDK's local identity; no app data is touched here.
	 */
	public static void clearAllDataFront(){
		Intercom.client().logout();
		OneSignal.logoutEmail();
		WineRingFront.getMixpanel().reset();
	}

	public static void addSDKPropertiesFront(){
		// If getUser returns null, the first getId call below throws NullPointerException.
		User currUser = WRTools.getUser();

		OneSignal.sendTag("user_id", Long.toString(currUser.getId()));

		// The stored HMAC is read twice and applied only when non-blank, before the user is
		// registered below; an absent key falls back to "" and is skipped.
		if(!WRTools.isNullOrWhitespace(WRTools.getSharedPreferences().getString("intercom_hmac", ""))) {
			Intercom.client().setUserHash(WRTools.getSharedPreferences().getString("intercom_hmac", ""));
		}

		// The numeric id becomes the same decimal string for every service, e.g. 42 becomes "42".
		Registration registration = Registration.create().withUserId(Long.toString(currUser.getId())).withEmail(currUser.getEmail());
		Intercom.client().registerIdentifiedUser(registration);

		UserAttributes userAttributes = new UserAttributes.Builder()
				.withName(currUser.getDisplayName())
				.withEmail(currUser.getEmail())
				.withCustomAttribute("gender", currUser.getGender())
				.withCustomAttribute("country", currUser.getCountry())
				.withCustomAttribute("zip", currUser.getZipCode())
				.withCustomAttribute("birthyear", currUser.getBirthYear())
				.build();

		Intercom.client().updateUser(userAttributes);

		// An IllegalStateException here skips any remaining Crashlytics keys and is swallowed, so
		// the Mixpanel step still runs.
		try{
			FirebaseCrashlytics.getInstance().setUserId(Long.toString(currUser.getId()));
			FirebaseCrashlytics.getInstance().setCustomKey("account_level", currUser.getAccountLevel());
			FirebaseCrashlytics.getInstance().setCustomKey("email", currUser.getEmail());
			FirebaseCrashlytics.getInstance().setCustomKey("gender", currUser.getGender());
			FirebaseCrashlytics.getInstance().setCustomKey("country", currUser.getCountry());
			FirebaseCrashlytics.getInstance().setCustomKey("birth_year", currUser.getBirthYear());
			FirebaseCrashlytics.getInstance().setCustomKey("first_name", currUser.getFirstName());
			FirebaseCrashlytics.getInstance().setCustomKey("last_name", currUser.getLastName());
			FirebaseCrashlytics.getInstance().setCustomKey("display_name", currUser.getDisplayName());
			FirebaseCrashlytics.getInstance().setCustomKey("user_id", Long.toString(currUser.getId()));
		}catch(IllegalStateException e){}

		// Both identify calls run before the properties are built, so a JSONException from put
		// leaves the user identified but with no profile set.
		try{
			WineRingFront.getMixpanel().getPeople().identify(Long.toString(currUser.getId()));
			WineRingFront.getMixpanel().identify(Long.toString(currUser.getId()));

			JSONObject props = new JSONObject();
			// Unlike the other services, Mixpanel gets user_id as a number, not a string.
			props.put("user_id",currUser.getId());
			props.put("$email", currUser.getEmail());
			props.put("country", currUser.getCountry());
			props.put("zip_code", currUser.getZipCode());
			props.put("gender", currUser.getGender());
			props.put("display_name",currUser.getDisplayName());
			props.put("birth_year",currUser.getBirthYear());

			WineRingFront.getMixpanel().getPeople().set(props);

		}catch(JSONException e) {}


	}
}
