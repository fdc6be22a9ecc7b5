// Stand-in for OneSignal 3.x's NotificationExtenderService (see OneSignal.java for why; no push service delivers
// here). A started Service: the push arrives as a JSON string in the start intent's EXTRA_PAYLOAD extra
// ({"title": .., "body": .., "additionalData": {..}}, every key optional). onStartCommand hands it to the app's
// onNotificationProcessing on the main thread; displayNotification builds the notification, lets the app's
// extender change it, and posts it through NotificationManager.
package com.onesignal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {
	public static final String EXTRA_PAYLOAD = "com.onesignal.payload";
	static final String CHANNEL_ID = "onesignal_default";

	private static int lastNotificationId;
	private OSNotificationReceivedResult current;

	public static class OverrideSettings {
		public NotificationCompat.Extender extender;
	}

	protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult notification);

	/**
	 * OneSignal 3.x calls onNotificationProcessing from a background worker thread, but this stub
	 * calls it from onStartCommand.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String json = intent == null ? null : intent.getStringExtra(EXTRA_PAYLOAD);
		if (json != null) {
			try {
				current = new OSNotificationReceivedResult(new OSNotificationPayload(new JSONObject(json)));
				// true means "the app has displayed what it wants": the app always returns true, so no default is shown
				onNotificationProcessing(current);
			} catch (JSONException e) {
				// not a push payload: dropped
			} finally {
				current = null;
			}
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	// Only valid while onNotificationProcessing runs: it shows the push being processed.
	protected void displayNotification(OverrideSettings overrideSettings) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setContentTitle(current.payload.title)
				.setContentText(current.payload.body)
				.setSmallIcon(android.R.drawable.ic_dialog_info)
				.setAutoCancel(true);
		if (overrideSettings != null && overrideSettings.extender != null) {
			builder = overrideSettings.extender.extend(builder);
		}
		manager.notify(++lastNotificationId, builder.build());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
