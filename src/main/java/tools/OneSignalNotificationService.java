/*
 * Intercepts incoming push notifications before display. A payload with additional data is parsed
 * as a feed message, stored in the database and posted on the event bus. It may bump the feed
 * badge count, and it is shown only if it asks for a notification, with a ticker and a tap that
 * opens the journal state of the home screen. Payloads without additional data are always shown,
 * and every shown notification gets the app icon and colour.
 */
package tools;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.winering.wine.R;

import home.HomeActivityFront;
import home.HomeState;

import models.FeedMessage;

import org.greenrobot.eventbus.EventBus;

public class OneSignalNotificationService extends NotificationExtenderService
{
    @Override
    protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult)
    {
        boolean display = true;
        OverrideSettings overrideSettings = new OverrideSettings();
        if (receivedResult.payload.additionalData != null)
        {
            Log.d("Notification", "Feed message notification received!!");
            // Any non-null additional data is parsed as a feed message.
            FeedMessage message = (FeedMessage) WRTools.convertJsonToObject(receivedResult.payload.additionalData.toString(), FeedMessage.class);

            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().updateFeedMessageTable(message);
            DBHelper.getInstance().closeDatabase();

            // feed messages are only shown when they ask for a notification
            display = false;

            if (message.isShowBadge())
            {
                // Increments the stored feedCount by one, starting from 0 when it is absent, and
                // commits synchronously; then posts the current user on the event bus.
                WRTools.getSharedPreferences().edit().putInt("feedCount", WRTools.getSharedPreferences().getInt("feedCount", 0) + 1).commit();
                EventBus.getDefault().post(WRTools.getUser());
            }

            if (message.isShowNotification())
            {
                display = true;
                final PendingIntent pIntent;
                Intent notificationIntent = new Intent(WineRingFront.getAppContext(), HomeActivityFront.class);
                notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notificationIntent.putExtra("homeState", HomeState.JOURNAL);
                // Request code 0 and no flags. CLEAR_TOP closes any activities above an existing
                // home activity in the task, so that instance receives the intent.
                pIntent = PendingIntent.getActivity(WineRingFront.getAppContext(), 0, notificationIntent, 0);

                // The ticker and tap target; the icon and color are added on top below.
                overrideSettings.extender = new NotificationCompat.Extender()
                {
                    @Override
                    public NotificationCompat.Builder extend(NotificationCompat.Builder builder)
                    {
                        return builder
                                .setTicker(getString(R.string.new_feed_message))
                                .setCategory("recommendation")
                                .setContentIntent(pIntent);
                    }
                };
            }
            EventBus.getDefault().post(message);
        }

        // Every shown notification gets the icon and color set here, after any earlier extender.
        final NotificationCompat.Extender feedExtender = overrideSettings.extender;
        overrideSettings.extender = new NotificationCompat.Extender()
        {
            @Override
            public NotificationCompat.Builder extend(NotificationCompat.Builder builder)
            {
                // When the feed extender is set it runs first, so the icon and colour are applied
                // after its changes.
                if (feedExtender != null)
                    builder = feedExtender.extend(builder);
                return builder
                        .setSmallIcon(R.drawable.ic_notification)
                        .setColor(ContextCompat.getColor(WineRingFront.getAppContext(), R.color.action));
            }
        };

        if (display)
            displayNotification(overrideSettings);

        // Returning true keeps OneSignal from showing its default notification, so only
        // displayNotification above shows one.
        return true;
    }
}
