/*
 * Tests open SelectLocationActivity from a wine's rating card or from the where-to-buy screen, and
 * check the rows it builds from the phone's position, typed text and the last place chosen. wine()
 * reaches a wine through the Type tab search, openPicker() taps the card's location button, and
 * cardLocation() reads that button back after the picker's result is handed over with
 * App.returnResult. Each row reads as its title and its subtitle in brackets. The picker keeps the
 * last chosen place between visits.
 */
package selection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import fenmevex.ScanScreens;
import fenmevex.consumer.textsearch.WineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import start.App;
import tools.WRTools;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

/** Picking a location through the Places stand-in (nearby places, autocomplete, typed text, last location). */
@RunWith(RobolectricTestRunner.class)
public class SelectLocationTest {

	/** Home, the Type tab, a wine opened from the search: its rating card. */
	static WinesActivity wine(String query) {
		HomeActivityFront home = App.home();
		// The KEYBOARD state is the Type tab that holds WineSearchFragment.
		home.switchToHomeState(HomeState.KEYBOARD);
		App.settle();
		WineSearchFragment search = App.find(home, WineSearchFragment.class);
		((EditText) search.getView().findViewById(R.id.search_view)).setText(query);
		App.settle();
		// The first result is tapped, whatever its name.
		ScanScreens.tapRow(search.getView().findViewById(R.id.recycler_view), 0);
		return (WinesActivity) App.follow(home);
	}

	static SelectLocationActivity openPicker(WinesActivity wines) {
		WineDetailFragment card = App.find(wines, WineDetailFragment.class);
		card.getView().findViewById(R.id.location_input_view).performClick();
		return (SelectLocationActivity) App.follow(wines);
	}

	static String cardLocation(WinesActivity wines) {
		// The location is read from the WRButtonView's own getText.
		return ((views.WRButtonView) App.find(wines, WineDetailFragment.class).getView().findViewById(R.id.location_input_view)).getText();
	}

	static void allowLocation() {
		// Only refusedLocation leaves this out, so its picker has to ask for the permission.
		shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void placeForARating() throws Exception {
		allowLocation();
		// With the phone placed, the nearby rows come nearest first, so row 0 is the closest
		// place.
		ScanScreens.phoneAt(37.7599, -122.4148);
		WinesActivity wines = wine("kiwi cove");

		// nearby places, nearest first; then the places the typed text finds, after the text itself
		SelectLocationActivity where = openPicker(wines);
		RecyclerView list = where.findViewById(R.id.recycler_view);
		assertEquals("[Ferry Building Marketplace][1 Ferry Building, San Francisco, CA, United States]", ScanScreens.rows(list).get(0));
		((EditText) where.findViewById(R.id.search_view)).setText("market");
		App.settle();
		assertEquals(Arrays.asList("[market][My input]", "[Ferry Building Marketplace][1 Ferry Building, San Francisco, CA, United States]",
				"[Oxbow Public Market][610 1st St, Napa, CA, United States]", "[Pike Place Market][85 Pike St, Seattle, WA, United States]",
				"[Chelsea Market][75 9th Ave, New York, NY, United States]", "[Borough Market][8 Southwark St, London, England, United Kingdom]"),
				ScanScreens.rows(list));
		// Index 2 is the second found place, since row 0 is the typed text.
		ScanScreens.tapRow(list, 2);
		App.returnResult(where, wines);
		assertEquals("Oxbow Public Market", cardLocation(wines));

		// next time the last place comes first, and typed text is offered as it is
		where = openPicker(wines);
		list = where.findViewById(R.id.recycler_view);
		// On the next visit the last chosen place leads, labelled My last location.
		assertEquals("[Oxbow Public Market][My last location]", ScanScreens.rows(list).get(0));
		((EditText) where.findViewById(R.id.search_view)).setText("Picnic at Dolores Park");
		App.settle();
		// Text that matches no place leaves only itself and the last location.
		assertEquals(Arrays.asList("[Picnic at Dolores Park][My input]", "[Oxbow Public Market][My last location]"), ScanScreens.rows(list));
		ScanScreens.tapRow(list, 0);
		App.returnResult(where, wines);
		// Choosing the typed text stores it as the card's location as it is.
		assertEquals("Picnic at Dolores Park", cardLocation(wines));
	}

	/** Where to buy asks for a place with coordinates: only found places are offered, and their city and position are kept. */
	@Test
	public void placeWithCoordinatesForWhereToBuy() throws Exception {
		allowLocation();
		ScanScreens.phoneAt(37.7599, -122.4148);
		WinesActivity wines = wine("kiwi cove");
		// The where-to-buy button opens the shop list, whose menu holds the location choice.
		App.find(wines, WineDetailFragment.class).getView().findViewById(R.id.wtb_view).performClick();
		Activity shops = App.follow(wines);
		wine.consumer.wheretobuy.WhereToBuyFragment wtb = App.find((androidx.fragment.app.FragmentActivity) shops, wine.consumer.wheretobuy.WhereToBuyFragment.class);
		// The menu item is handed straight to onOptionsItemSelected with a RoboMenuItem rather
		// than tapped in a toolbar.
		wtb.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.choose_location));
		SelectLocationActivity where = (SelectLocationActivity) App.follow(shops);
		((EditText) where.findViewById(R.id.search_view)).setText("bordeaux");
		App.settle();
		RecyclerView list = where.findViewById(R.id.recycler_view);
		// No My input row here: only found places, which carry coordinates.
		assertEquals(Arrays.asList("[La Cité du Vin][134 Quai de Bacalan, Bordeaux, Nouvelle-Aquitaine, France]"), ScanScreens.rows(list));
		ScanScreens.tapRow(list, 0);
		App.returnResult(where, shops);

		assertEquals("Bordeaux", WRTools.getSharedPreferences().getString("fulfillSortCity", ""));
		// The city and the position are kept in shared preferences, the position as floats, hence
		// the 0.001 tolerance.
		assertEquals(44.8625, WRTools.getSharedPreferences().getFloat("fulfillSortLat", 0), 0.001);
		assertEquals(-0.5502, WRTools.getSharedPreferences().getFloat("fulfillSortLon", 0), 0.001);
		// The shop screen then shows the chosen city as its first text.
		assertEquals("Bordeaux", App.texts(shops).get(0));
	}

	/** Location refused: the typed text still serves, and the app says once where to allow it. */
	@Test
	public void refusedLocation() throws Exception {
		WinesActivity wines = wine("kiwi cove");
		SelectLocationActivity where = openPicker(wines);
		// Without a granted permission the picker asks for fine location on opening.
		ShadowActivity.PermissionsRequest asked = shadowOf(where).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		// Denying makes the picker show a note instead of asking again.
		ScanScreens.answerPermissions(where, android.content.pm.PackageManager.PERMISSION_DENIED);
		// not asked again: only the note on where to allow it
		assertSame(asked, shadowOf(where).getLastRequestedPermission());
		reusable.ConfirmationDialog denied = App.find(where, reusable.ConfirmationDialog.class);
		// The dialog is the only fragment in the manager, so nothing else was opened with it.
		assertEquals(1, where.getSupportFragmentManager().getFragments().size());
		ScanScreens.tap(denied.getView(), where.getString(R.string.settings));
		// The dialog's settings button opens the app's detail settings page.
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(App.app()).getNextStartedActivity().getAction());

		((EditText) where.findViewById(R.id.search_view)).setText("Picnic at Dolores Park");
		App.settle();
		RecyclerView list = where.findViewById(R.id.recycler_view);
		// With no position, the typed text is the only row offered.
		assertEquals(Arrays.asList("[Picnic at Dolores Park][My input]"), ScanScreens.rows(list));
	}
}
