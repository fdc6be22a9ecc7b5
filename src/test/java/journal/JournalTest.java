/*
 * Tests the home screen's journal section: its list and month labels, search, rating filter and
 * sort, and a filter dialog remade from its arguments. It also covers a refresh that picks up a
 * rating made elsewhere, removing a saved collection, opening a wine, a collection and a feed
 * link, and a new user's empty state. Each test reaches the journal the same way, through
 * journal(), which switches the home activity's state and looks up the fragment after settling.
 * Rows are read as text lines through JournalScreens. Server effects are checked with direct
 * APISingleton calls.
 */
package journal;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import api.APISingleton;
import collections.collectiondetails.CollectionDetailsActivity;
import home.HomeActivityFront;
import home.HomeState;
import models.Tag;
import start.App;
import tools.WRTools;
import wine.WineFilterDialog;
import wine.consumer.winedetail.WinesActivity;

/** The journal of ratings, wishlist, saved lists and feed. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

	static JournalFragment journal(HomeActivityFront home) {
		home.switchToHomeState(HomeState.JOURNAL);
		// Settling runs the pending fragment transaction, so find can see the journal fragment.
		App.settle();
		return App.find(home, JournalFragment.class);
	}

	static RecyclerView list(JournalFragment journal) {
		return journal.getView().findViewById(R.id.recycler_view);
	}

	@Test
	public void listsTheJournalByDateThenSearchesFiltersAndSorts() {
		HomeActivityFront home = App.home();
		JournalFragment journal = journal(home);
		// The rows are joined into one string, so each expected text can be found whatever row
		// holds it.
		String rows = JournalScreens.rows(list(journal)).toString();
		for (String shown : new String[] { "Reserve Cabernet Sauvignon", "Rioja Reserva", "Staff Picks", "Welcome to your journal", "May 2024" }) {
			assertTrue(shown + " in " + rows, rows.contains(shown));
		}

		((EditText) journal.getView().findViewById(R.id.search_view)).setText("pinot");
		App.settle();
		// Rows containing " | " are counted as wine rows, and the search leaves exactly one.
		assertEquals(1, JournalScreens.rows(list(journal)).stream().filter(row -> row.contains(" | ")).count());
		assertTrue(JournalScreens.rows(list(journal)).toString().contains("Pinot Noir"));

		journal.getView().findViewById(R.id.filter).performClick();
		App.settle();
		WineFilterDialog filter = App.find(home, WineFilterDialog.class);
		// rate_button both limits the list to rated entries and sets the rating sort, as the
		// checks below show.
		filter.getView().findViewById(R.id.rate_button).performClick();
		filter.getView().findViewById(R.id.filter_button).performClick();
		App.settle();

		List<String> rated = JournalScreens.rows(list(journal));
		assertFalse(rated.toString().contains("Staff Picks"));
		assertFalse(rated.toString().contains("Rioja Reserva"));
		// Under rating order, Pinot Noir must be listed before Provence Rosé.
		assertTrue(rated.toString(), rated.toString().indexOf("Pinot Noir") < rated.toString().indexOf("Provence Rosé"));
		assertEquals(View.VISIBLE, journal.getView().findViewById(R.id.clear_filter_button).getVisibility());
		// The chosen sort is held statically in WineSortType and read back here.
		assertEquals(WineSortType.RATING, WineSortType.getLastWineSortType());

		journal.getView().findViewById(R.id.clear_filter_button).performClick();
		App.settle();
		assertTrue(JournalScreens.rows(list(journal)).toString().contains("Staff Picks"));
		// The clear button is hidden again once no filter is set.
		assertEquals(View.GONE, journal.getView().findViewById(R.id.clear_filter_button).getVisibility());

		// The phone turns with the filter open: Android makes the dialog anew from its arguments, under the journal.
		journal.getView().findViewById(R.id.filter).performClick();
		App.settle();
		filter = App.find(home, WineFilterDialog.class);
		WineFilterDialog restored = new WineFilterDialog();
		// Only the arguments carry over to the new dialog.
		restored.setArguments(filter.getArguments());
		filter.dismiss();
		// It is shown under the journal's child manager, tagged with the class's simple name.
		restored.show(journal.getChildFragmentManager(), WineFilterDialog.class.getSimpleName());
		App.settle();
		restored.getView().findViewById(R.id.rate_button).performClick();
		restored.getView().findViewById(R.id.filter_button).performClick();
		App.settle();
		// The remade dialog still applies the rating sort.
		assertEquals(WineSortType.RATING, WineSortType.getLastWineSortType());
	}

	@Test
	public void pullToRefreshFetchesNewRatingsAndASavedListIsRemoved() throws Exception {
		HomeActivityFront home = App.home();
		JournalFragment journal = journal(home);
		// A rating made on another device.
		Tag rating = Tag.newRatingTag(108, 2020, "4", null, null, 0);
		// The rating is made straight through the API, so the journal has not seen it yet.
		assertTrue(APISingleton.getService().createTag(WRTools.getUserId(), rating).execute().isSuccessful());
		assertFalse(JournalScreens.rows(list(journal)).toString().contains("Riesling Kabinett"));

		journal.onRefresh();
		App.settle();
		// Only the refresh brings the new rating into the list.
		assertTrue(JournalScreens.rows(list(journal)).toString().contains("Riesling Kabinett"));

		// Tapping the bookmark on the saved collection's row removes it from the saved lists.
		JournalScreens.row(list(journal), "Staff Picks").findViewById(R.id.bookmark).performClick();
		App.settle();
		assertFalse(JournalScreens.rows(list(journal)).stream().anyMatch(row -> row.startsWith("Staff Picks")));
		assertTrue(App.texts(home).toString(), App.texts(home).contains(home.getString(R.string.saved_lists_remove_success)));
		// The server keeps no user-collection link to 301. Entries with no collection are skipped
		// before their ids are read.
		assertEquals(0, APISingleton.getService().getUserCollections(WRTools.getUserId(), 100, 0).execute().body().stream().filter(u -> u.getCollection() != null && u.getCollection().getId() == 301).count());
	}

	@Test
	public void opensAWineACollectionAndAFeedLink() {
		HomeActivityFront home = App.home();
		JournalFragment journal = journal(home);

		JournalScreens.tapRow(list(journal), "Pinot Noir");
		WinesActivity wines = (WinesActivity) App.follow(home);
		// A wine row starts the wines screen with the wine's id in the wine_id extra.
		assertEquals(102, wines.getIntent().getLongExtra("wine_id", 0));
		assertTrue(App.texts(wines).contains("Pinot Noir"));

		JournalScreens.tapRow(list(journal), "Staff Picks");
		CollectionDetailsActivity details = (CollectionDetailsActivity) App.follow(home);
		// A collection row starts the details screen with the collection's id in the collection_id
		// extra.
		assertEquals(301, details.getIntent().getLongExtra("collection_id", 0));

		// The feed item's wine view sends a view intent with a link, not an in-app screen.
		JournalScreens.row(list(journal), "Sam Sommelier loved a wine").findViewById(R.id.indentedWineView).performClick();
		// peekNextStartedActivity reads the started intent without taking it off the queue.
		Intent link = Shadows.shadowOf(App.app()).peekNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://links.app.example/wines/101", link.getDataString());
	}

	@Test
	public void anEmptyJournalAsksForARating() {
		HomeActivityFront home = JournalScreens.newUser();
		JournalFragment journal = journal(home);
		assertEquals(0, list(journal).getAdapter().getItemCount());
		assertEquals(View.VISIBLE, journal.getView().findViewById(R.id.empty_layout).getVisibility());
		// The empty layout shows both prompt strings.
		assertTrue(App.texts(home).containsAll(java.util.Arrays.asList(home.getString(R.string.it_all_begins), home.getString(R.string.rate_some_wines))));

		journal.getView().findViewById(R.id.empty_button).performClick();
		// The empty button moves home to the camera state.
		assertEquals(HomeState.CAMERA, ((HomeActivityFront) App.follow(home)).getHomeState());
	}
}
