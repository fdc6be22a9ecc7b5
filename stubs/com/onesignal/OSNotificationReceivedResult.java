// Stand-in for OneSignal 3.x's OSNotificationReceivedResult (see OneSignal.java for why): what
// NotificationExtenderService.onNotificationProcessing is given for one push.
package com.onesignal;

public class OSNotificationReceivedResult {
	public OSNotificationPayload payload;

	OSNotificationReceivedResult(OSNotificationPayload payload) {
		this.payload = payload;
	}
}
