/*
 * Checks that the location LocationHelper uploads changes the distances the channels section
 * shows. fixAt writes a location into shared preferences and enqueues LocationHelper as
 * JobIntentService work. App.follow then runs that job through App.runJobs. channels() refreshes
 * the section and returns the texts after the Events heading.
 */
package tools;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.core.app.JobIntentService;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import channels.ChannelsFragment;
import home.HomeActivityFront;
import home.HomeState;
import start.App;

/**
 * The last location the app got is sent to the API, which then measures the distances it
 * shows (the channels' nearest shop) from there.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationHelperTest {

	@Test
	public void lastLocationIsSentToTheApi() {
		HomeActivityFront home = App.home();
		fixAt(38.2975f, -122.2869f); // Napa
		App.follow(home);

		List<String> channels = channels(home);
		assertEquals("Stag Ridge Winery", channels.get(0));
		// Entry 0 is the nearest channel's name and entry 1 its distance, in the order the section
		// lists them.
		assertEquals("4 mi", channels.get(1));
	}

	@Test
	public void noFixSendsNothing() {
		HomeActivityFront home = App.home();
		// Zero coordinates are the no-fix case, which this test expects to leave the server's
		// location unchanged.
		fixAt(0f, 0f);
		App.follow(home);

		// still measured from the account's own place in San Francisco
		List<String> channels = channels(home);
		assertEquals("Bayside Wine Shop", channels.get(0));
		assertEquals("1 mi", channels.get(1));
	}

	/** The channels section, pulled to refresh: the channels' names and distances, nearest first. */
	private static List<String> channels(HomeActivityFront home) {
		home.switchToHomeState(HomeState.CHANNELS);
		((ChannelsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CHANNELS.name())).onRefresh();
		App.follow(home);
		List<String> texts = App.texts(home);
		// Every text after Events is taken as the channel list, so the section must show Events
		// above its channels.
		return texts.subList(texts.indexOf("Events") + 1, texts.size());
	}

	/** As the location screens keep a fix (ChannelsFragment.getLastKnownLocation) and hand it to LocationHelper. */
	private static void fixAt(float lat, float lon) {
		WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", lat).apply();
		WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", lon).apply();
		WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", 12f).apply();
		// The apply() edits are in memory at once, so the job sees them; it is scheduled through
		// the JobScheduler, where App.runJobs finds it on the next settle.
		JobIntentService.enqueueWork(WineRingApp.getAppContext(), LocationHelper.class, 124, new Intent(WineRingApp.getAppContext(), LocationHelper.class));
	}
}
