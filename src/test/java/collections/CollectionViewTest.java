/*
 * Exercises a shop collection's detail screen: its grouped wine list, text search, type filter
 * with price sort, a refresh that picks up a group renamed on the server, and the toolbar offered
 * to a non-manager. It also covers the description dialog, opening a wine, and a refresh whose
 * group-list requests fail. openStaffPicks is the shared way in: home, channels state, the shop's
 * channel, then the collection row. App.follow returns the activity each step starts. Server state
 * is read and changed through Screen's signed-in HTTP helpers. Screen.groupListsFail swaps the API
 * service so that only the group-list calls throw.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import channels.ChannelsFragment;
import collections.collectiondetails.CollectionDetailsActivity;
import collections.collectiondetails.CollectionDetailsFragment;
import home.HomeActivityFront;
import home.HomeState;
import reusable.DisplayTextDialog;
import start.App;
import wine.WineFilterDialog;
import wine.consumer.winedetail.WinesActivity;

@RunWith(RobolectricTestRunner.class)
public class CollectionViewTest {

	/** From the channels section: the shop's channel, then its collection. */
	static CollectionDetailsFragment openStaffPicks() {
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.CHANNELS);
		App.follow(home);
		ChannelsFragment channels = (ChannelsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CHANNELS.name());
		Screen.rowView(channels, Screen.row(channels, "Bayside")).performClick();
		Activity shop = App.follow(home);
		// A plain Fragment is enough here, since only its list is used.
		androidx.fragment.app.Fragment collections = Screen.fragment(shop);
		Screen.rowView(collections, Screen.row(collections, "Staff Picks")).performClick();
		Activity details = App.follow(shop);
		assertTrue(details instanceof CollectionDetailsActivity);
		return (CollectionDetailsFragment) Screen.fragment(details);
	}

	/** Wines under their groups; search; filter and sort; pull to refresh; no manager actions; description; open a wine. */
	@Test
	public void viewACollection() throws Exception {
		CollectionDetailsFragment details = openStaffPicks();
		Activity screen = details.getActivity();
		// Each group's header, marked "#", comes before its wines.
		assertEquals(Arrays.asList("#Reds", "Reserve Cabernet Sauvignon", "Pinot Noir", "#Whites", "Chablis Premier Cru", "Sauvignon Blanc",
				"#Sparkling & Rosé", "Brut Champagne", "Provence Rosé"), Screen.rows(details));

		EditText search = screen.findViewById(R.id.search_view);
		search.setText("pinot");
		// Settling lets the text change reach the list. The lowercase query still finds the wine,
		// and its group header stays above it.
		App.settle();
		assertEquals(Arrays.asList("#Reds", "Pinot Noir"), Screen.rows(details));
		// The query is cleared before filtering, so the search does not narrow the filtered list.
		search.setText("");
		App.settle();

		// Only the reds, by price.
		screen.findViewById(R.id.filter).performClick();
		App.settle();
		WineFilterDialog filter = Screen.dialog(details, WineFilterDialog.class);
		// Each type button taken off here leaves only the reds, and priceButton picks sorting by
		// price.
		filter.whiteFilterButton.performClick();
		filter.roseFilterButton.performClick();
		filter.sparklingFilterButton.performClick();
		filter.fortifiedFilterButton.performClick();
		filter.priceButton.performClick();
		filter.filterButton.performClick();
		App.settle();
		// Under price sorting the headers become price bands, lowest first, so the two reds swap
		// their grouped order.
		assertEquals(Arrays.asList("#$$ (US$15 – 30)", "Pinot Noir", "#$$$ (US$30 – 60)", "Reserve Cabernet Sauvignon"), Screen.rows(details));
		screen.findViewById(R.id.clear_filter_button).performClick();
		App.settle();
		// Clearing the filter brings back all nine rows: three headers and six wines.
		assertEquals(9, Screen.rows(details).size());

		// The shop renames a group on its side; a pull to refresh shows it.
		JsonObject version = Screen.get("collections/301").getAsJsonObject().getAsJsonArray("versions").get(0).getAsJsonObject();
		// The first group of the first version is the reds group, and its id forms the path for
		// the rename.
		long reds = version.getAsJsonArray("groups").get(0).getAsJsonObject().get("id").getAsLong();
		Screen.send("PUT", "collections/301/versions/" + version.get("id").getAsLong() + "/groups/" + reds, "{\"name\":\"Big Reds\"}");
		details.onRefresh();
		App.settle();
		assertEquals("#Big Reds", Screen.rows(details).get(0));
		// The refresh indicator must be off once the refresh has finished.
		assertFalse(((SwipeRefreshLayout) screen.findViewById(R.id.swipe_container)).isRefreshing());

		// A shop's collection offers no manager actions.
		Menu menu = details.toolbar.getMenu();
		assertNotNull(menu.findItem(R.id.action_bookmark));
		assertNotNull(menu.findItem(R.id.action_info));
		// Bookmark and info are offered, but the overflow menu is not.
		assertNull(menu.findItem(R.id.overflow));

		// Selecting the item straight on the fragment opens the description dialog without a real
		// toolbar tap.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.action_info));
		App.settle();
		assertTrue(Screen.texts(Screen.dialog(details, DisplayTextDialog.class)).contains("What our team is drinking this month."));

		Screen.rowView(details, Screen.row(details, "Pinot Noir")).performClick();
		Activity wine = App.follow(screen);
		assertTrue(wine instanceof WinesActivity);
		// The wine screen opens on the tapped wine as the second of six, the collection's wines in
		// list order.
		assertEquals(Arrays.asList("Pinot Noir", "2 of 6"), App.texts(wine).subList(0, 2));
	}

	/** A pull to refresh whose group lists can't be fetched keeps the wines stored for the collection. */
	@Test
	public void failedRefreshKeepsTheStoredWines() throws Exception {
		CollectionDetailsFragment details = openStaffPicks();
		// Inside the try, only calls for group wine lists fail. Closing it puts the real service
		// back even if an assertion throws.
		try (AutoCloseable offline = Screen.groupListsFail()) {
			details.onRefresh();
			App.settle();
			assertTrue(App.texts(details.getActivity()).contains(details.getString(R.string.call_failed_general)));
		}

		// A fresh start of the same screen from its intent shows all nine rows, so the wines
		// stored earlier survived the failed refresh.
		Activity again = App.start(details.getActivity().getIntent());
		assertEquals(9, Screen.rows((CollectionDetailsFragment) Screen.fragment(again)).size());
	}
}
