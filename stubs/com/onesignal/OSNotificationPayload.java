// Stand-in for OneSignal 3.x's OSNotificationPayload (see OneSignal.java for why): the title, body and additional
// data of one push, read from the JSON handed to NotificationExtenderService.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {
	public String title;
	public String body;
	public JSONObject additionalData;

	OSNotificationPayload(JSONObject json) {
		title = json.optString("title", null);
		body = json.optString("body", null);
		additionalData = json.optJSONObject("additionalData");
	}
}
