// Stand-in for the OneSignal 3.x SDK (com.onesignal.OneSignal). The served 3.16.1 is built on the pre-AndroidX
// support library and Firebase Cloud Messaging 16.x and needs OneSignal's servers to push anything. Keeps the tags
// the app sends in memory.
package com.onesignal;

import java.util.HashMap;
import java.util.Map;

public class OneSignal {
	private static final Map<String, String> tags = new HashMap<>();

	public static void sendTag(String key, String value) {
		tags.put(key, value);
	}

	// The app never links an e-mail to the device (it calls no setEmail), so there is nothing to unlink.
	public static void logoutEmail() {
	}
}
