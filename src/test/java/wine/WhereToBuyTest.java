/*
 * Tests the where-to-buy list of a wine. whereToBuy opens the wine from search and taps its
 * banner, and merchants and offers read the rows straight from the list's adapter. The main test
 * places the phone at fixed coordinates and refreshes, so the list is sorted by distance from
 * there. It then filters by vintage and by pickup or shipping, sorts by price, searches by name,
 * clears everything and picks another place to list from. The other tests choose non-vintage for a
 * wine made in vintages and get an empty list, and refuse the location permission and still get
 * all four merchants.
 */
package wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import base.BaseAdapter;
import models.Lookup;
import models.WTBContainer;
import reusable.ConfirmationDialog;
import start.App;
import wine.consumer.wheretobuy.WhereToBuyFilterDialog;
import wine.consumer.wheretobuy.WhereToBuyFragment;
import wine.consumer.winedetail.WinesActivity;

/** Stores and online merchants of a wine near the user, filtered, sorted, searched, and near another place. */
@RunWith(RobolectricTestRunner.class)
public class WhereToBuyTest {

	@Test
	public void merchantsNearTheUserFilteredSortedAndElsewhere() throws Exception {
		// The phone's position is set before the screen opens, so the location the screen asks for
		// is this one.
		WineScreens.phoneAt(37.7599, -122.4148);
		FragmentActivity wtb = whereToBuy("Cabernet", "Reserve Cabernet Sauvignon");
		// The screen asked the phone where it is while the first list loaded: a pull to refresh lists from there.
		App.find(wtb, WhereToBuyFragment.class).onRefresh();
		App.settle();
		// Nearest first: two San Francisco shops, the Oakland warehouse, the Napa winery.
		assertEquals(Arrays.asList("Bayside Wine Shop", "Vine & Table", "Cellar Direct Warehouse", "Stag Ridge Tasting Room"), merchants(wtb));

		// By price, the 2016 vintage, for pickup only: the one shop that holds it for pickup.
		wtb.findViewById(R.id.filter).performClick();
		App.settle();
		WhereToBuyFilterDialog filter = App.find(wtb, WhereToBuyFilterDialog.class);
		// The price button sorts by price. Delivery and shipping are tapped off, which leaves
		// pickup only.
		filter.getView().findViewById(R.id.price_button).performClick();
		filter.getView().findViewById(R.id.delivery_button).performClick();
		filter.getView().findViewById(R.id.shipping_button).performClick();
		filter.vintageButton.performClick();
		App.settle();
		WineScreens.pick(wtb, "2016");
		filter.filterButton.performClick();
		App.settle();
		assertEquals(Arrays.asList("Bayside Wine Shop $64.99"), offers(wtb));
		// The clear button is visible while a filter is set.
		assertEquals(View.VISIBLE, wtb.findViewById(R.id.clear_filter_button).getVisibility());

		// Shipped instead: the cheaper warehouse comes first.
		wtb.findViewById(R.id.filter).performClick();
		App.settle();
		filter = App.find(wtb, WhereToBuyFilterDialog.class);
		// Pickup is tapped off and shipping back on, so the same filter now keeps shipped offers
		// only.
		filter.getView().findViewById(R.id.pickup_button).performClick();
		filter.getView().findViewById(R.id.shipping_button).performClick();
		filter.filterButton.performClick();
		App.settle();
		assertEquals(Arrays.asList("Cellar Direct Warehouse $59.00", "Bayside Wine Shop $64.99"), offers(wtb));

		((EditText) wtb.findViewById(R.id.search_view)).setText("bayside");
		App.settle();
		assertEquals(Arrays.asList("Bayside Wine Shop $64.99"), offers(wtb));

		// Back to the defaults, then as seen from Napa.
		wtb.findViewById(R.id.clear_filter_button).performClick();
		App.settle();
		// choose_location is passed to the fragment as a menu item. It opens a place search, and
		// the picked place is handed back through App.returnResult.
		App.find(wtb, WhereToBuyFragment.class).onOptionsItemSelected(new RoboMenuItem(R.id.choose_location));
		Activity places = App.follow(wtb);
		((EditText) places.findViewById(R.id.search_view)).setText("Oxbow");
		App.settle();
		WineScreens.tapRow((RecyclerView) places.findViewById(R.id.recycler_view), "Oxbow Public Market");
		App.returnResult(places, wtb);
		// The picked place's town shows on the screen, and the winery there now lists first.
		assertTrue(App.texts(wtb).contains("Napa"));
		assertEquals("Stag Ridge Tasting Room", merchants(wtb).get(0));
	}

	/** Non-vintage only, for a wine made in vintages: no merchant has it (0 is "non-vintage", -1 "any vintage"). */
	@Test
	public void noMerchantHasTheChosenVintage() {
		FragmentActivity wtb = whereToBuy("Cabernet", "Reserve Cabernet Sauvignon");
		wtb.findViewById(R.id.filter).performClick();
		App.settle();
		WhereToBuyFilterDialog filter = App.find(wtb, WhereToBuyFilterDialog.class);
		filter.vintageButton.performClick();
		App.settle();
		// The chosen vintage matches no merchant's offer, so the list is empty and the empty-state
		// texts appear.
		WineScreens.pick(wtb, "NON-VINTAGE");
		filter.filterButton.performClick();
		App.settle();
		assertTrue(merchants(wtb).isEmpty());
		assertTrue(App.texts(wtb).containsAll(Arrays.asList("No merchants found", "Refresh")));
	}

	/** The user refuses the location: on coming back the screen says how to allow it, and still lists the merchants. */
	@Test
	public void locationRefused() {
		FragmentActivity wtb = whereToBuy("Cabernet", "Reserve Cabernet Sauvignon");
		// Opening the screen asked for the fine location permission first. The refusal is fed back
		// as if the user had denied it.
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(wtb).getLastRequestedPermission();
		assertEquals(android.Manifest.permission.ACCESS_FINE_LOCATION, asked.requestedPermissions[0]);
		wtb.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED });
		WineScreens.pauseAndResume(wtb);
		ConfirmationDialog denied = App.find(wtb, ConfirmationDialog.class);
		assertTrue(WineScreens.texts(denied.getView()).contains("Location permission was denied."));
		// All four merchants are still listed without the user's location.
		assertEquals(4, merchants(wtb).size());
	}

	/** Opens the wine from search and taps its where-to-buy banner. */
	static FragmentActivity whereToBuy(String query, String name) {
		WinesActivity wines = WineScreens.open(App.home(), query, name);
		WineScreens.card(wines).wtbView.performClick();
		return (FragmentActivity) App.follow(wines);
	}

	/** The merchants listed, top to bottom. */
	static List<String> merchants(Activity wtb) {
		List<String> names = new ArrayList<>();
		for (WTBContainer row : rows(wtb)) {
			// A row holds either a venue or a lookup. For a lookup row, the name is that of the
			// lookup's first venue.
			names.add(row.getVenue() != null ? row.getVenue().getDisplayName() : row.getLookup().getVenues().get(0).getDisplayName());
		}
		return names;
	}

	/** The offers listed, top to bottom: merchant and price. */
	static List<String> offers(Activity wtb) {
		List<String> offers = new ArrayList<>();
		for (WTBContainer row : rows(wtb)) {
			// The price comes from the row's lookup, or from the venue's first lookup when the row
			// is a venue. It is appended after "$" exactly as getBottle_price returns it.
			Lookup lookup = row.getLookup() != null ? row.getLookup() : row.getVenue().getLookups().get(0);
			String merchant = row.getVenue() != null ? row.getVenue().getDisplayName() : lookup.getVenues().get(0).getDisplayName();
			offers.add(merchant + " $" + lookup.getBottle_price());
		}
		return offers;
	}

	private static List<WTBContainer> rows(Activity wtb) {
		// Items are read from the adapter and not from the views on screen, so rows scrolled out
		// of sight count too. Every item is cast to WTBContainer.
		BaseAdapter adapter = (BaseAdapter) ((RecyclerView) wtb.findViewById(R.id.recycler_view)).getAdapter();
		List<WTBContainer> rows = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			rows.add((WTBContainer) adapter.getItem(i));
		}
		return rows;
	}
}
