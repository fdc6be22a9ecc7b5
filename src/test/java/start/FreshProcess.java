/*
 * Stands in for the app's Application so that each test's onCreate empties static state that
 * outlives a test in the same JVM. The app's own singletons and value caches are cleared first.
 * Then, by reflection, static fields inside EventBus, Material's SnackbarManager, FileProvider and
 * JobIntentService are reset. Each reflective reset throws IllegalStateException if its field
 * cannot be found or set, so a renamed field fails every test rather than leaving state behind.
 */
package start;

import channels.ChannelsTools;
import connections.ConnectionTools;
import journal.FeedTools;
import journal.JournalTools;
import preferences.PreferencesTools;
import tools.UserCollectionsTools;
import tools.WRTools;
import tools.WineRingFront;

/**
 * The app's Application as a new process starts it: Robolectric keeps the app's static fields from one test to the next
 * in the same JVM, where Android would start each run with none. Set in robolectric.properties.
 */
public class FreshProcess extends WineRingFront {
	@Override
	public void onCreate() {
		super.onCreate();
		WRTools.clearValues();
		UserCollectionsTools.getInstance().clearData();
		JournalTools.getInstance().clearData();
		ConnectionTools.getInstance().clearData();
		ChannelsTools.getInstance().clearData();
		PreferencesTools.getInstance().clearData();
		FeedTools.getInstance().clearData();
		// EventBus's default bus still holds the subscribers of the last test's screens and presenters.
		try {
			java.lang.reflect.Field bus = org.greenrobot.eventbus.EventBus.class.getDeclaredField("defaultInstance");
			bus.setAccessible(true);
			// With the static set to null, the next EventBus.getDefault() builds a new bus with no
			// subscribers.
			bus.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// Material's SnackbarManager still holds the record of a snackbar the last test left on show, which holds back the next one.
		try {
			java.lang.reflect.Field snackbars = Class.forName("com.google.android.material.snackbar.SnackbarManager").getDeclaredField("snackbarManager");
			snackbars.setAccessible(true);
			// Nulling the singleton makes the next snackbar create a new manager with nothing
			// recorded.
			snackbars.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// FileProvider keeps the roots it read, under the last test's own files folder.
		try {
			java.lang.reflect.Field roots = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
			// The cached map is emptied in place, so the next FileProvider lookup reads its roots
			// again under this test's folders.
			roots.setAccessible(true);
			((java.util.Map<?, ?>) roots.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		// JobIntentService keeps each service's enqueuer, bound to the job scheduler of the app it was first used with.
		try {
			java.lang.reflect.Field enqueuers = androidx.core.app.JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
			// Emptied, so the next enqueueWork creates an enqueuer for the current application.
			enqueuers.setAccessible(true);
			((java.util.Map<?, ?>) enqueuers.get(null)).clear();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
