/*
 * Drives the channels section of the home screen through three scenarios: listing channels by
 * distance from a faked GPS fix and toggling a collection's saved bookmark, a collection's month
 * heading following a date change made on the server, and a refused location prompt. Each test
 * opens the home activity through App, switches it to the channels state, and hands it to
 * App.follow. It then finds the channels fragment by the state's name used as its tag. Saved state
 * is checked by reading the user's relationships back from the server through Screen, not by what
 * the screen shows.
 */
package channels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.ringit.wineringsdk.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import collections.Screen;
import collections.collections.CollectionsActivity;
import collections.collections.CollectionsFragment;
import fenmevex.ScanScreens;
import home.HomeActivityFront;
import home.HomeState;
import reusable.ConfirmationDialog;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class ChannelsTest {

	/** Channels by nearest venue from the phone's location; a channel's collections; save and unsave one. */
	@Test
	public void browseChannelsAndSaveACollection() throws Exception {
		// The phone is in Napa, next to the winery's tasting room.
		shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		// Turns system location on alongside the granted permissions, so the fix set below can be
		// used.
		Settings.Secure.putInt(App.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationManager locationManager = (LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE);
		Location napa = new Location(LocationManager.GPS_PROVIDER);
		napa.setLatitude(38.33);
		napa.setLongitude(-122.33);
		napa.setTime(System.currentTimeMillis());
		// Robolectric's location manager hands this fix back as the last known GPS location.
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, napa);

		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.CHANNELS);
		App.follow(home);
		// The fragment is registered under the HomeState's name as its tag, so name() finds it.
		ChannelsFragment channels = (ChannelsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CHANNELS.name());
		// The location went to the server; a pull to refresh lists the channels nearest first (online shops are off by default).
		channels.onRefresh();
		App.follow(home);
		// Rows are compared in adapter order, so this checks the nearest-first order as well as
		// which channels appear. No "#" entries are expected, so the list has no headers.
		assertEquals(Arrays.asList("Stag Ridge Winery", "Vine & Table", "Bayside Wine Shop", "Taste Tours"), Screen.rows(channels));
		// The nearest channel's distance text must be among the visible texts of the home screen.
		assertTrue(App.texts(home).containsAll(Arrays.asList("Stag Ridge Winery", "1 mi")));

		// Screen.row matches by substring, so a partial name picks the first channel containing
		// it. rowView scrolls the row into view and lays it out first, so the click lands on a
		// real view.
		Screen.rowView(channels, Screen.row(channels, "Bayside")).performClick();
		// The click starts another activity, and follow returns it: here the channel's collections
		// screen.
		Activity shop = App.follow(home);
		assertTrue(shop instanceof CollectionsActivity);
		CollectionsFragment collections = (CollectionsFragment) Screen.fragment(shop);
		assertTrue(App.texts(shop).containsAll(Arrays.asList("Bayside Wine Shop", "Staff Picks")));
		// Collection 301 starts out saved for this user, so the first bookmark tap below unsaves
		// it.
		assertEquals(Collections.singletonList("saved"), Screen.relationships(301));

		// Only the row's bookmark icon is tapped, not the row itself.
		Screen.rowView(collections, Screen.row(collections, "Staff Picks")).findViewById(R.id.bookmark).performClick();
		App.follow(shop);
		// After one tap the server holds no relationship to 301 at all.
		assertEquals(Collections.emptyList(), Screen.relationships(301));
		Screen.rowView(collections, Screen.row(collections, "Staff Picks")).findViewById(R.id.bookmark).performClick();
		App.follow(shop);
		// A second tap gives back exactly one saved link, not a duplicate.
		assertEquals(Collections.singletonList("saved"), Screen.relationships(301));
	}

	/** A collection the shop moved to another date shows, once opened, under its new month in the channel's list. */
	@Test
	public void collectionMovesToItsNewMonth() throws Exception {
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.CHANNELS);
		App.follow(home);
		ChannelsFragment channels = (ChannelsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CHANNELS.name());
		Screen.rowView(channels, Screen.row(channels, "Bayside")).performClick();
		Activity shop = App.follow(home);
		CollectionsFragment collections = (CollectionsFragment) Screen.fragment(shop);
		// Collections sit under "#Month Year" headers taken from their start date.
		assertEquals(Arrays.asList("#March 2024", "Staff Picks"), Screen.rows(collections));

		// The date changes on the server only, as from another device. Opening the collection's
		// row is what brings the new date into the shop's list.
		Screen.send("PUT", "collections/301", "{\"start_date\":\"2025-06-15T10:00:00+0000\"}");
		Screen.rowView(collections, Screen.row(collections, "Staff Picks")).performClick();
		App.follow(shop);
		// The header has moved from the old month to the new one.
		assertEquals(Arrays.asList("#June 2025", "Staff Picks"), Screen.rows(collections));
	}

	/** Location refused at the first prompt: not asked again, and one note says where to allow it. */
	@Test
	public void refusedLocation() throws Exception {
		// The scan section, first on screen, asks for nothing.
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.CHANNELS);
		App.follow(home);
		ChannelsFragment channels = (ChannelsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CHANNELS.name());
		// The channels section asks for location by itself once it is shown, and fine location
		// comes first in the request.
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		ScanScreens.answerPermissions(home, PackageManager.PERMISSION_DENIED);

		// The same request object means no second prompt followed the denial.
		assertSame(asked, shadowOf(home).getLastRequestedPermission());
		// Exactly one child fragment means the note was shown once, not stacked.
		assertEquals(1, channels.getChildFragmentManager().getFragments().size());
		assertTrue(Screen.texts(App.find(home, ConfirmationDialog.class)).contains(home.getString(R.string.location_allow_fail)));
	}
}
