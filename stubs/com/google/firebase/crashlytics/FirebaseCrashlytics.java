// Stand-in for Firebase Crashlytics (com.google.firebase.crashlytics.FirebaseCrashlytics). The served one needs an
// initialised FirebaseApp (google-services config) and pulls firebase-common 20, which clashes with the firebase 18
// that Play services appinvite brings. Keeps the user id and custom keys in memory; it reports nothing.
package com.google.firebase.crashlytics;

import java.util.HashMap;
import java.util.Map;

public class FirebaseCrashlytics {
	private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

	private String userId;
	private final Map<String, Object> customKeys = new HashMap<>();

	/**
	 * Works without a FirebaseApp, whereas Crashlytics' getInstance throws IllegalStateException.
	 */
	public static FirebaseCrashlytics getInstance() {
		return instance;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setCustomKey(String key, String value) {
		customKeys.put(key, value);
	}

	public void setCustomKey(String key, int value) {
		customKeys.put(key, value);
	}
}
