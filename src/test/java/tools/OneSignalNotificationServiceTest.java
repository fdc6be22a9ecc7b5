/*
 * Tests OneSignalNotificationService by building it with Robolectric and starting it with an
 * intent shaped like a push (push and feedMessage). After settling, each test checks three things:
 * the feed database for the message, the feedCount badge in shared preferences, and the
 * notifications recorded by Robolectric's NotificationManager shadow. The first test also sends
 * the notification's content intent and follows it to the screen it opens.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.onesignal.NotificationExtenderService;
import com.winering.wine.R;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import home.HomeActivityFront;
import home.HomeState;
import models.FeedMessage;
import start.App;

/**
 * A push carrying a feed message is stored for the journal, raises the badge count and,
 * when it asks for a notification, shows one that opens the home on the journal.
 */
@RunWith(RobolectricTestRunner.class)
public class OneSignalNotificationServiceTest {

	@Test
	public void feedMessagePushOpensTheJournal() throws Exception {
		HomeActivityFront home = App.home();
		// Read before the push, so the test checks the change whatever count the account starts
		// with.
		int badge = WRTools.getSharedPreferences().getInt("feedCount", 0);
		push(feedMessage(9001, "Dinner pairing tips", true, true));
		App.settle();

		assertTrue(stored("Dinner pairing tips"));
		assertEquals(badge + 1, WRTools.getSharedPreferences().getInt("feedCount", 0));
		// The shadow keeps every notification posted, so exactly one means this push showed one
		// notification.
		List<Notification> shown = shadowOf(notifications()).getAllNotifications();
		assertEquals(1, shown.size());
		Notification notification = shown.get(0);
		assertEquals("You have a new message", notification.tickerText.toString());
		assertEquals(R.drawable.ic_notification, notification.getSmallIcon().getResId());

		// Sending the PendingIntent records an activity start, which App.follow then creates as
		// the new top.
		notification.contentIntent.send();
		HomeActivityFront opened = (HomeActivityFront) App.follow(home);
		assertEquals(HomeState.JOURNAL, opened.getHomeState());
		assertTrue(App.texts(opened).contains("Journal"));
	}

	@Test
	public void feedMessageWithoutNotificationIsOnlyStored() throws Exception {
		HomeActivityFront home = App.home();
		int badge = WRTools.getSharedPreferences().getInt("feedCount", 0);
		push(feedMessage(9002, "Quiet update", false, false));
		App.settle();

		assertTrue(stored("Quiet update"));
		// With show_badge false, the count must equal its value from before the push.
		assertEquals(badge, WRTools.getSharedPreferences().getInt("feedCount", 0));
		assertEquals(0, shadowOf(notifications()).getAllNotifications().size());
	}

	private static boolean stored(String title) {
		DBHelper.getInstance().openDatabase();
		boolean stored = false;
		for (FeedMessage message : DBHelper.getInstance().getFeedMessages()) {
			// Matched by the template's title; other messages may be stored too, so any match
			// counts.
			stored |= title.equals(message.getMessage_template().getTitle());
		}
		DBHelper.getInstance().closeDatabase();
		return stored;
	}

	private static NotificationManager notifications() {
		return (NotificationManager) App.app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	static JSONObject feedMessage(long id, String title, boolean badge, boolean notify) throws Exception {
		JSONObject template = new JSONObject().put("id", id).put("title", title).put("subtitle", "From your sommelier");
		// additionalData carries the feed message, whose show_badge and show_notification flags
		// choose what the tests check; the same id goes on the message and on its template.
		JSONObject data = new JSONObject().put("id", id).put("created_at", "2024-06-01T18:00:00+0000").put("hide", false)
				.put("show_badge", badge).put("show_notification", notify).put("message_template", template);
		return new JSONObject().put("title", title).put("body", "From your sommelier").put("additionalData", data);
	}

	/** What the push service does with a push for this app: hands it to the app's notification extender. */
	static void push(JSONObject payload) {
		Intent intent = new Intent("com.onesignal.NotificationExtender").setClass(App.app(), OneSignalNotificationService.class)
				.putExtra(NotificationExtenderService.EXTRA_PAYLOAD, payload.toString());
		// startCommand(0, 1) passes no flags and start id 1, delivering the intent to
		// onStartCommand.
		Robolectric.buildService(OneSignalNotificationService.class, intent).create().startCommand(0, 1);
	}
}
