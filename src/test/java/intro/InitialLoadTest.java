/*
 * Checks what the app loads in the background after signing in: each local table filled from the
 * API, and the welcome config message stored under the preference key "1". The second test ages
 * the stored config and user timestamps. It then shows that a restart fetches both again only once
 * they are older than five days.
 */
package intro;

import static org.junit.Assert.*;

import android.content.Intent;

import channels.ChannelsTools;
import connections.ConnectionTools;

import java.util.concurrent.TimeUnit;

import journal.FeedTools;
import journal.JournalTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import preferences.PreferencesTools;
import start.App;
import tools.UserCollectionsTools;
import tools.WRTools;

/** The background load after log-in and on each start of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class InitialLoadTest {

	/**
	 * The config message the API returns for key "1"; both tests compare against it.
	 */
	private static final String WELCOME = "Welcome back! Rate a few wines to sharpen your recommendations.";

	@Test
	public void logInLoadsTheUsersDataAndTheConfig() {
		App.home();

		// Five journal wines and five channels are the counts the API serves for App's default
		// user; the other lists need only be non-empty.
		assertEquals(5, JournalTools.getInstance().getWinesFromDB().size());
		assertFalse(PreferencesTools.getInstance().getStylesFromDB().isEmpty());
		assertEquals(5, ChannelsTools.getInstance().getChannelsFromDB().size());
		assertFalse(UserCollectionsTools.getInstance().getUserCollectionsFromDB("saved").isEmpty());
		assertFalse(ConnectionTools.getInstance().getConnectionsFromDB().isEmpty());
		assertFalse(FeedTools.getInstance().getFeedFromDB().isEmpty());
		assertEquals(WELCOME, WRTools.getSharedPreferences().getString("1", null));
	}

	@Test
	public void configAndUserAreFetchedAgainOnlyAfterFiveDays() {
		App.home();
		Intent launcher = App.app().getPackageManager().getLaunchIntentForPackage(App.app().getPackageName());

		// Four days old is within the five-day limit, so the restart keeps the old message and
		// name.
		stale(TimeUnit.DAYS.toMillis(4));
		App.start(launcher);
		assertEquals("Old message", WRTools.getSharedPreferences().getString("1", null));
		assertEquals("Old Name", WRTools.getSharedPreferences().getString("display_name", null));

		// Six days old is past the limit, so config and user are fetched again and overwrite the
		// old values.
		stale(TimeUnit.DAYS.toMillis(6));
		App.start(launcher);
		assertEquals(WELCOME, WRTools.getSharedPreferences().getString("1", null));
		assertEquals("Dana Demo", WRTools.getSharedPreferences().getString("display_name", null));
	}

	/** Config and user as stored some time ago, with values the stand-in no longer has. */
	private static void stale(long age) {
		// The stored fetch time is now minus age; for 4 days that is 345,600,000 ms before now.
		long then = System.currentTimeMillis() - age;
		// commit() writes synchronously, so the old values and both lastGrabbed timestamps are
		// stored before App.start reads them.
		WRTools.getSharedPreferences().edit().putString("1", "Old message").putString("display_name", "Old Name")
				.putLong("lastGrabbedConfig", then).putLong("lastGrabbedUser", then).commit();
	}
}
