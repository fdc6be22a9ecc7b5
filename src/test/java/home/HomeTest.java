/*
 * Tests the home screen: switching sections from the drawer, starting on a section given as an
 * extra, a settings message shown back on home, and session refresh. An expired access token is
 * renewed and the call retried, while a refused refresh token logs out to the first screen. pick
 * clicks a drawer row by its HomeState ordinal and returns what App.follow gives, and section
 * looks up fragments by their state-name tag. Native graphics mode lets App.picture draw the
 * screens.
 */
package home;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import channels.ChannelsFragment;

import com.ringit.wineringsdk.R;

import fenmevex.FenmeVexFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import intro.FirstActivity;
import settings.SettingsActivity;
import settings.changeinfo.ChangeInfoActivity;
import start.App;
import tools.WRTools;

/** The home screen: its sections, the messages it shows and the log-out on a refused session. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeTest {

	/**
	 * Row position and id both equal the state's ordinal; for a section inside home, App.follow
	 * gives back home itself, as the session test shows.
	 */
	private static Activity pick(HomeActivityFront home, HomeState state) {
		ListView drawer = home.findViewById(R.id.drawer_list);
		drawer.performItemClick(drawer.getAdapter().getView(state.ordinal(), null, drawer), state.ordinal(), state.ordinal());
		return App.follow(home);
	}

	private static Fragment section(HomeActivityFront home, HomeState tag) {
		return home.getSupportFragmentManager().findFragmentByTag(tag.name());
	}

	/**
	 * State, title and the drawer's checked row are checked together, so a section switch that
	 * leaves the drawer on an old row fails.
	 */
	private static void assertShowing(HomeActivityFront home, HomeState state, String title) {
		assertEquals(state, home.getHomeState());
		assertEquals(title, home.getTitle().toString());
		assertEquals(state.ordinal(), ((ListView) home.findViewById(R.id.drawer_list)).getCheckedItemPosition());
	}

	@Test
	public void opensOnScanThenSwitchesSectionsFromTheDrawer() throws Exception {
		HomeActivityFront home = App.home();
		assertShowing(home, HomeState.CAMERA, "Scan");
		assertTrue(section(home, HomeState.CAMERA) instanceof FenmeVexFragment);
		App.picture(home, "home");

		pick(home, HomeState.JOURNAL);
		assertShowing(home, HomeState.JOURNAL, "Journal");
		assertTrue(section(home, HomeState.JOURNAL).isVisible());
		// Sections are hidden, not removed, when another one is picked.
		assertTrue(section(home, HomeState.CAMERA).isHidden());
		// The up button's id opens the drawer.
		home.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		App.settle();
		// The drawer slides in as the screen is drawn.
		App.picture(home, "home-drawer");
		assertTrue(home.drawerLayout.isDrawerVisible(GravityCompat.START));

		pick(home, HomeState.CHANNELS);
		assertShowing(home, HomeState.CHANNELS, "Channels");
		assertTrue(section(home, HomeState.CHANNELS) instanceof ChannelsFragment);
		assertTrue(section(home, HomeState.JOURNAL).isHidden());
		App.picture(home, "home-channels");
	}

	@Test
	public void opensOnTheHomeStateExtra() throws Exception {
		App.home();
		// The extra carries the HomeState enum as a Serializable.
		Intent intent = new Intent(App.app(), HomeActivityFront.class).putExtra("homeState", HomeState.PREFERENCES);

		HomeActivityFront home = (HomeActivityFront) App.start(intent);

		assertShowing(home, HomeState.PREFERENCES, "Taste preferences");
		// Taste preferences are shown inside the JOURNAL section's HomeFragment, with its
		// showPreferences flag set.
		assertTrue(((HomeFragment) section(home, HomeState.JOURNAL)).showPreferences);
		// Starting on preferences never creates the camera section.
		assertNull(section(home, HomeState.CAMERA));
		App.picture(home, "home-preferences");
	}

	@Test
	public void settingsMessagesAreShownOnHome() {
		HomeActivityFront home = App.home();
		SettingsActivity settings = (SettingsActivity) pick(home, HomeState.SETTINGS);
		settings.findViewById(R.id.settings_profile_row).performClick();
		ChangeInfoActivity info = (ChangeInfoActivity) App.follow(settings);

		((views.WRInputView) info.findViewById(R.id.first_name_input_view)).setText("Danielle");
		info.findViewById(R.id.update_button).performClick();
		App.follow(info);

		assertTrue(info.isFinishing());
		assertTrue(App.texts(home).contains(home.getString(R.string.change_user_info_success)));
	}

	@Test
	public void anExpiredSessionIsRefreshedAndTheCallRetried() {
		HomeActivityFront home = App.home();
		pick(home, HomeState.CHANNELS);
		// The refresh token is kept so the test can later check that it was replaced.
		String refresh = WRTools.getSharedPreferences().getString("refresh_token", "");
		// commit writes synchronously, so the refresh that follows reads the expired token.
		WRTools.getSharedPreferences().edit().putString("access_token", "expired").commit();

		((ChannelsFragment) section(home, HomeState.CHANNELS)).onRefresh();

		// follow returning home itself means no other screen was started, so there was no logout.
		assertSame(home, App.follow(home));
		assertTrue(WRTools.isUserLoggedIn());
		assertNotEquals("expired", WRTools.getSharedPreferences().getString("access_token", ""));
		assertNotEquals(refresh, WRTools.getSharedPreferences().getString("refresh_token", ""));
		assertFalse(App.texts(home).contains("Your session has expired. Please log in again."));
	}

	@Test
	public void aRefusedRefreshLogsOutToTheFirstScreen() {
		HomeActivityFront home = App.home();
		pick(home, HomeState.CHANNELS);
		// Both tokens are bad, so the refresh cannot recover the session.
		WRTools.getSharedPreferences().edit().putString("access_token", "expired").putString("refresh_token", "revoked").commit();

		((ChannelsFragment) section(home, HomeState.CHANNELS)).onRefresh();

		assertTrue(App.follow(home) instanceof FirstActivity);
		assertFalse(WRTools.isUserLoggedIn());
	}
}
