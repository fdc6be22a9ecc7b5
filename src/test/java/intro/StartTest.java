/*
 * Checks where the launcher sends the user in four cases: a fresh install, an upgrade, a logged-in
 * start with emptied local data, and a forced update. Each test builds its state with App helpers
 * and stored preferences, then starts through the package's launch intent. It then inspects the
 * screen App returns and the versionCode preference that the start writes.
 */
package intro;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.ringit.wineringsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import home.HomeActivityFront;
import journal.JournalTools;
import start.App;
import tools.WRTools;

/** The launcher's routes: fresh install, upgrade, logged in, forced update. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private static Intent launcher() {
		// Uses the package's real launch intent, so routing runs as it does from the device
		// launcher.
		return App.app().getPackageManager().getLaunchIntentForPackage(App.app().getPackageName());
	}

	@Test
	public void freshInstallOpensTheLogInForm() {
		Activity screen = App.launch();

		assertTrue(screen instanceof FirstActivity);
		assertTrue(App.texts(screen).containsAll(java.util.Arrays.asList("Log in", "Sign up", "[Enter your email]", "[Enter your password]")));
		// A fresh start stores the installed version code, 1 here, which the upgrade test later
		// sees move to 2.
		assertEquals(1, WRTools.getSharedPreferences().getInt("versionCode", 0));
	}

	@Test
	public void upgradeMigratesTheDatabaseAndKeepsTheUserLoggedIn() {
		App.home();
		// The installed app is now version 2; the user last ran version 1.
		PackageInfo info = shadowOf(App.app().getPackageManager()).getInternalMutablePackageInfo(App.app().getPackageName());
		// Raising versionCode in the mutable package info makes the next start see an upgrade from
		// 1 to 2.
		info.versionCode = 2;

		Activity screen = App.start(launcher());

		assertTrue(screen instanceof HomeActivityFront);
		// The upgrade keeps the user on home, stores the new version and keeps the journal data.
		assertEquals(2, WRTools.getSharedPreferences().getInt("versionCode", 0));
		assertFalse(JournalTools.getInstance().getWinesFromDB().isEmpty());
	}

	@Test
	public void loggedInStartLoadsTheDataAndOpensHome() {
		App.home();
		// Only the session is kept: the lists must come from the stand-in again.
		String token = WRTools.getSharedPreferences().getString("access_token", "");
		long userId = WRTools.getUserId();
		// Everything is wiped, then only the token and user id are written back with commit, so
		// the start sees a logged-in user with empty tables.
		WRTools.clearAllData();
		WRTools.getSharedPreferences().edit().putString("access_token", token).putLong("user_id", userId).commit();

		Activity screen = App.start(launcher());

		assertTrue(screen instanceof HomeActivityFront);
		assertFalse(JournalTools.getInstance().getWinesFromDB().isEmpty());
		assertFalse(channels.ChannelsTools.getInstance().getChannelsFromDB().isEmpty());
	}

	@Test
	public void forcedUpdateShowsTheUpdateScreenAndStaysThere() {
		// These three preferences together make the launcher route to the update screen.
		WRTools.getSharedPreferences().edit().putBoolean("shouldUpdate", true).putInt("shouldUpdateVersion", 2)
				.putString("shouldUpdateMessage", "Version 2 is required.").commit();

		Activity screen = App.launch();

		assertTrue(screen instanceof ShouldUpdateActivity);
		assertEquals(java.util.Arrays.asList("Version 2 is required.", "Update"), App.texts(screen));
		App.settle();
		// Even after settling, nothing else has started, so the update screen stays in front.
		assertNull(shadowOf(App.app()).getNextStartedActivity());
		screen.findViewById(R.id.update).performClick();
		// The update button must start a VIEW intent.
		assertEquals(Intent.ACTION_VIEW, shadowOf(App.app()).getNextStartedActivity().getAction());
	}
}
