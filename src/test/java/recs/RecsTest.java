/*
 * Tests build a group recommendation on the RECS home state through GetRecsFragment and read the
 * list that RecommendationActivity shows. The helpers chain: recs() opens the state and picks a
 * wine type, addToGroup() and addFilter() open the people screen or a filter picker and hand its
 * result back to home with App.returnResult, and getRecs() presses the button and follows to the
 * result. Filter rows keep the order they were added in until an item move reorders them.
 * inSanFrancisco() must run before any screen that needs the phone's position.
 */
package recs;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import home.HomeActivityFront;
import home.HomeState;
import journal.JournalScreens;
import recs.creategroup.CreateGroupActivity;
import recs.locationlist.LocationListActivity;
import recs.locationlist.LocationListFragment;
import recs.stylefood.RecStyleFragment;
import recs.stylefood.StyleFoodActivity;
import reusable.DisplayTextShortDialog;
import start.App;
import wine.consumer.winedetail.WinesActivity;

/** Recommendations for a group, and the recommendation list. */
@RunWith(RobolectricTestRunner.class)
public class RecsTest {

	/** The phone is in San Francisco, near the shop and the wine bar. */
	static void inSanFrancisco() {
		// Permissions, location mode and a last GPS fix are all set, so any check of one of them
		// before the position is read finds location available.
		shadowOf(App.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		Settings.Secure.putInt(App.app().getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		LocationManager locationManager = (LocationManager) App.app().getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(37.77);
		here.setLongitude(-122.42);
		// The fix carries the current time rather than zero.
		here.setTime(System.currentTimeMillis());
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
	}

	static GetRecsFragment recs(HomeActivityFront home, String type) {
		home.switchToHomeState(HomeState.RECS);
		App.settle();
		GetRecsFragment recs = App.find(home, GetRecsFragment.class);
		// A null type leaves the type button alone, as for a new user whose screen shows only the
		// empty layout.
		if (type != null) {
			recs.typeButtonView.performClick();
			App.settle();
			JournalScreens.pick(home, type);
		}
		return recs;
	}

	/** Adds the person to the group through the people screen. */
	static void addToGroup(HomeActivityFront home, GetRecsFragment recs, String name, boolean orderMatters) {
		// The rows are read and the result dropped before the first child is taken; clicking row 0
		// is what opens the people screen.
		JournalScreens.rows(recs.recyclerView);
		recs.recyclerView.getChildAt(0).performClick();
		CreateGroupActivity group = (CreateGroupActivity) App.follow(home);
		JournalScreens.tapRow(group.bottomTable, name);
		// The order-matters toggle is pressed only when asked; the first test checks it then shows
		// as selected on the recs screen.
		if (orderMatters) {
			group.findViewById(R.id.order_matters).performClick();
		}
		group.findViewById(R.id.done_button).performClick();
		// The group screen's result is handed to home the same way each filter picker's is below.
		App.returnResult(group, home);
	}

	static void addFilter(HomeActivityFront home, int kind) {
		home.findViewById(R.id.addFilter).performClick();
		App.settle();
		// kind is a string resource id; its text is the option picked in the filter menu, e.g.
		// R.string.inventory.
		JournalScreens.pick(home, home.getString(kind));
	}

	static RecommendationActivity getRecs(HomeActivityFront home, GetRecsFragment recs) {
		recs.getRecsButton.performClick();
		// The cast expects the press to have started the recommendation screen.
		return (RecommendationActivity) App.follow(home);
	}

	static String recommended(RecommendationActivity result) {
		return JournalScreens.rows(App.find(result, RecommendationFragment.class).recyclerView).toString();
	}

	@Test
	public void aGroupsRecommendationFromTypePeopleInventoryStyleAndPrices() {
		inSanFrancisco();
		HomeActivityFront home = App.home();
		GetRecsFragment recs = recs(home, "Red");
		assertEquals(HomeState.RECS, home.getHomeState());

		addToGroup(home, recs, "Sam Sommelier", true);
		assertTrue(recs.order_matters.isSelected());
		assertTrue(App.texts(home).contains(home.getString(R.string.order_matters)));
		// With one person added and order mattering, the people list holds three items.
		assertEquals(3, recs.recyclerView.getAdapter().getItemCount());

		addFilter(home, R.string.inventory);
		LocationListActivity where = (LocationListActivity) App.follow(home);
		LocationListFragment places = App.find(where, LocationListFragment.class);
		// The inventory picker opens on the user's cellar; the nearby tab lists the shop picks
		// found from the San Francisco position, and the test goes back to the cellar tab to tap
		// its row.
		assertEquals("[Dana's Cellar | San Francisco, CA]", JournalScreens.rows(places.recyclerView).toString());
		where.findViewById(R.id.nearbyOption).performClick();
		App.settle();
		assertTrue(JournalScreens.rows(places.recyclerView).contains("Staff Picks | Bayside Wine Shop"));
		where.findViewById(R.id.cellarOption).performClick();
		App.settle();
		JournalScreens.tapRow(places.recyclerView, "Dana's Cellar");
		App.returnResult(where, home);

		addFilter(home, R.string.preference_style);
		StyleFoodActivity styles = (StyleFoodActivity) App.follow(home);
		JournalScreens.tapRow(App.find(styles, RecStyleFragment.class).bottomTable, "Bold Reds");
		styles.findViewById(R.id.done_button).performClick();
		App.returnResult(styles, home);

		// A maximum of 70 and a minimum of 100 are both accepted as rows; the contradiction is
		// refused only when recommendations are asked for, and the minimum is removed below before
		// that happens.
		addFilter(home, R.string.max_price);
		JournalScreens.enter(home, "70");
		addFilter(home, R.string.min_price);
		JournalScreens.enter(home, "100");
		assertEquals(Arrays.asList("Dana's Cellar", "Bold Reds", "< $70", "> $100"), JournalScreens.rows(recs.filterTable));
		// The style first (a drag step), and the minimum price taken off again.
		((FlexibleAdapter<?>) recs.filterTable.getAdapter()).onItemMove(1, 0);
		// After moving row 1 to 0, the style leads; the cancel button on the minimum-price row
		// removes that filter.
		JournalScreens.row(recs.filterTable, "> $100").findViewById(R.id.cancel_button).performClick();
		App.settle();
		assertEquals(Arrays.asList("Bold Reds", "Dana's Cellar", "< $70"), JournalScreens.rows(recs.filterTable));

		// The group, the reordered filters and the maximum price lead to a single red wine after
		// the header row.
		RecommendationActivity result = getRecs(home, recs);
		assertEquals("[About these wines, Reserve Cabernet Sauvignon | Cabernet Sauvignon | Napa Valley | $$$]", recommended(result));
	}

	@Test
	public void theListTellsItsAnchoredStyleAndOpensAWine() {
		HomeActivityFront home = App.home();
		// Type White alone, with no group or filters, still gives a list headed by the About row.
		RecommendationActivity result = getRecs(home, recs(home, "White"));
		RecommendationFragment list = App.find(result, RecommendationFragment.class);
		String wines = recommended(result);
		assertTrue(wines, wines.startsWith("[About these wines, Chablis Premier Cru"));

		// The header row opens a dialog telling the style the list was anchored to, with its name
		// and description.
		JournalScreens.tapRow(list.recyclerView, "About these wines");
		DisplayTextShortDialog style = App.find(result, DisplayTextShortDialog.class);
		String text = ((TextView) style.getView().findViewById(R.id.dialog_text)).getText().toString();
		assertTrue(text, text.startsWith(home.getString(R.string.anchored_style) + "\n\nCrisp Whites\nZesty, mineral whites"));
		// The dialog is dismissed and the queue settled before another row is tapped.
		style.dismiss();
		App.settle();

		JournalScreens.tapRow(list.recyclerView, "Chablis Premier Cru");
		WinesActivity wine = (WinesActivity) App.follow(result);
		// The default 0 means a missing wine_id extra fails the check instead of matching.
		assertEquals(105, wine.getIntent().getLongExtra("wine_id", 0));
		assertTrue(App.texts(wine).contains("Chablis Premier Cru"));
	}

	@Test
	public void aGroupsFoodsComeFromTheGroupsStyles() {
		HomeActivityFront home = App.home();
		// Sparkling is a type for which the user alone has no style.
		GetRecsFragment recs = recs(home, "Sparkling");
		// Alone: no sparkling style of the user's own, so no food.
		addFilter(home, R.string.food);
		StyleFoodActivity foods = (StyleFoodActivity) App.follow(home);
		assertTrue(App.texts(foods).contains(home.getString(R.string.choose_food_empty)));
		// Finishing without a choice and handing back the result returns to home with no food
		// filter.
		foods.finish();
		App.returnResult(foods, home);

		// With Sam, who loves a Champagne: the foods of the group's styles.
		addToGroup(home, recs, "Sam Sommelier", false);
		addFilter(home, R.string.food);
		foods = (StyleFoodActivity) App.follow(home);
		// With the second person added, the food picker lists the foods tied to the group's
		// sparkling styles.
		assertEquals("[Charcuterie, Oysters, Sushi]", JournalScreens.rows(foods.findViewById(R.id.recycler_view)).toString());
		JournalScreens.tapRow(foods.findViewById(R.id.recycler_view), "Oysters");
		App.returnResult(foods, home);

		// The Oysters filter leads to a list that includes the Champagne.
		String wines = recommended(getRecs(home, recs));
		assertTrue(wines, wines.contains("Brut Champagne"));
	}

	@Test
	public void theStylePickerTakesTheTappedStyleUnderASearchAndLeavesTheGroupsStyles() {
		HomeActivityFront home = App.home();
		GetRecsFragment recs = recs(home, "Red");
		addToGroup(home, recs, "Sam Sommelier", false);
		addFilter(home, R.string.preference_style);
		StyleFoodActivity styles = (StyleFoodActivity) App.follow(home);
		RecStyleFragment picker = App.find(styles, RecStyleFragment.class);
		// The picker's lower table shows the group's three red styles.
		assertEquals("[Bold Reds, Silky Reds, Earthy Reds]", JournalScreens.rows(picker.bottomTable).toString());

		((EditText) styles.findViewById(R.id.search_view)).setText("earthy");
		App.settle();
		// Under the search only Earthy Reds matches; tapping it moves it to the upper table.
		JournalScreens.tapRow(picker.bottomTable, "Earthy Reds");
		assertEquals("[Earthy Reds]", JournalScreens.rows(picker.topTable).toString());
		((EditText) styles.findViewById(R.id.search_view)).setText("");
		App.settle();
		// With the search cleared, the lower table shows the two styles not taken.
		assertEquals("[Bold Reds, Silky Reds]", JournalScreens.rows(picker.bottomTable).toString());
		// Back without Done: the group's styles, kept for the next visit, are all there still.
		styles.finish();
		App.returnResult(styles, home);
		// Leaving without Done keeps the group's stored styles unchanged, so all three are read
		// back in their order.
		java.util.List<String> kept = new java.util.ArrayList<>();
		for (models.PreferenceStyle style : models.GroupStyle.getMostRecentGroupStyle().getPreferenceStyles()) {
			kept.add(style.getName());
		}
		assertEquals(Arrays.asList("Bold Reds", "Silky Reds", "Earthy Reds"), kept);
	}

	@Test
	public void noProfileYetAsksForRatings() {
		HomeActivityFront home = JournalScreens.newUser();
		// Passing null skips the type picker, which the empty screen does not show.
		GetRecsFragment recs = recs(home, null);
		assertEquals(View.VISIBLE, recs.getView().findViewById(R.id.empty_layout).getVisibility());
		// wholeRL, the main layout, is hidden while the empty layout asks for ratings.
		assertEquals(View.GONE, recs.wholeRL.getVisibility());
		assertTrue(App.texts(home).contains(home.getString(R.string.recs_no_profile)));

		recs.getView().findViewById(R.id.empty_button).performClick();
		assertEquals(HomeState.CAMERA, ((HomeActivityFront) App.follow(home)).getHomeState());
	}

	@Test
	public void aMinimumPriceAboveTheMaximumIsRefused() {
		HomeActivityFront home = App.home();
		GetRecsFragment recs = recs(home, "Red");
		// A minimum of 80 is entered before a maximum of 30, so the pair conflicts.
		addFilter(home, R.string.min_price);
		JournalScreens.enter(home, "80");
		addFilter(home, R.string.max_price);
		JournalScreens.enter(home, "30");

		recs.getRecsButton.performClick();
		// The press starts no new screen, so following stays on home, which shows the refusal
		// text.
		assertSame(home, App.follow(home));
		assertTrue(App.texts(home).toString(), App.texts(home).contains("The minimum price is above the maximum price."));
	}

	@Test
	public void noResultsSayWhy() {
		HomeActivityFront home = App.home();
		// A Fortified type with a ten-dollar maximum matches no wine.
		GetRecsFragment recs = recs(home, "Fortified");
		addFilter(home, R.string.max_price);
		JournalScreens.enter(home, "10");

		RecommendationActivity result = getRecs(home, recs);
		// Only the header row remains.
		assertEquals("[About these wines]", recommended(result));
		// The dialog explaining the empty result appears on its own, without a tap.
		DisplayTextShortDialog why = App.find(result, DisplayTextShortDialog.class);
		assertEquals("No wines match these filters yet. Try removing one.", ((TextView) why.getView().findViewById(R.id.dialog_text)).getText().toString());
		why.dismiss();
		App.settle();
		// No style to tell of.
		JournalScreens.tapRow(App.find(result, RecommendationFragment.class).recyclerView, "About these wines");
		assertTrue(App.texts(result).contains(home.getString(R.string.unknown_error)));
	}
}
