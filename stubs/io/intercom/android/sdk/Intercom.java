// Stand-in for the Intercom SDK (io.intercom.android.sdk.Intercom). The served intercom-sdk-base pulls in Compose,
// coroutines and OkHttp 4 (which clashes with the app's OkHttp 3), and its messenger needs Intercom's servers.
// Keeps no state beyond the user the app registered (id, e-mail, hash, attributes); displayMessenger shows nothing.
package io.intercom.android.sdk;

import io.intercom.android.sdk.identity.Registration;

import java.util.HashMap;
import java.util.Map;

public class Intercom {
	private static final Intercom client = new Intercom();

	private boolean unidentified;
	private String userId;
	private String email;
	private String userHash;
	private final Map<String, Object> attributes = new HashMap<>();

	/**
	 * Works without Intercom.initialize, whereas the SDK's client() throws IllegalStateException.
	 */
	public static Intercom client() {
		return client;
	}

	public void registerUnidentifiedUser() {
		logout();
		unidentified = true;
	}

	public void registerIdentifiedUser(Registration registration) {
		unidentified = false;
		userId = registration.getUserId();
		email = registration.getEmail();
	}

	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}

	public void updateUser(UserAttributes userAttributes) {
		attributes.putAll(userAttributes.attributes);
	}

	// The messenger is Intercom's hosted chat; there is none here, so nothing is shown.
	public void displayMessenger() {
	}

	public void logout() {
		unidentified = false;
		userId = null;
		email = null;
		userHash = null;
		attributes.clear();
	}
}
