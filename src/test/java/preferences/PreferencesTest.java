/*
 * Robolectric tests drive the journal section's Preferences screen through clicks and typed text,
 * then read back the row texts shown on screen. The helpers chain: preferences() reaches the
 * fragment from the home activity, shownList() picks whichever style list is visible, and
 * openStyle() taps a row in it to open the style's dialog. Every action is followed by
 * App.settle() before anything is read, so the views reflect the change. The expected rows come
 * from the fixture data the app loads.
 */
package preferences;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import home.HomeActivityFront;
import home.HomeState;
import journal.JournalScreens;
import preferences.preferencestyle.PreferenceStyleDialog;
import preferences.preferencestyle.PreferenceStyleFragment;
import recs.GetRecsFragment;
import recs.RecommendationActivity;
import recs.RecommendationFragment;
import start.App;

/** The taste preferences, a tab per wine type, and a style's card. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/** The journal section's Preferences tab. */
	static PreferencesFragment preferences(HomeActivityFront home) {
		// Switching to JOURNAL first makes the preferenceOption button part of the view tree; its
		// click moves home to the PREFERENCES state, as the first test asserts.
		home.switchToHomeState(HomeState.JOURNAL);
		App.settle();
		home.findViewById(R.id.preferenceOption).performClick();
		App.settle();
		return App.find(home, PreferencesFragment.class);
	}

	/** The style list on screen: the current tab's, or the search results. */
	static RecyclerView shownList(PreferencesFragment preferences) {
		// Several PreferenceStyleFragments can hold built views at once, one per tab plus the
		// search results. A fragment counts only if its view exists, it is the menu-visible one,
		// and its parent container is VISIBLE, so a page kept off screen or a hidden container is
		// passed over.
		for (Fragment fragment : preferences.getChildFragmentManager().getFragments()) {
			if (fragment instanceof PreferenceStyleFragment && fragment.getView() != null && fragment.isMenuVisible()
					&& ((View) fragment.getView().getParent()).getVisibility() == View.VISIBLE) {
				return fragment.getView().findViewById(R.id.recycler_view);
			}
		}
		// Reached when neither a tab nor the search results are showing, so the test fails with a
		// readable message rather than a null pointer.
		throw new AssertionError("no style list shown");
	}

	static PreferenceStyleDialog openStyle(HomeActivityFront home, PreferencesFragment preferences, String style) {
		// The row is looked up by text in whatever list is showing now, so the caller must first
		// select the right tab and clear any search.
		JournalScreens.tapRow(shownList(preferences), style);
		return App.find(home, PreferenceStyleDialog.class);
	}

	@Test
	public void aTabPerTypeSearchAcrossTypesAndAStylesCardLeadsToSuggestionsAndRecs() {
		HomeActivityFront home = App.home();
		PreferencesFragment preferences = preferences(home);
		assertEquals(HomeState.PREFERENCES, home.getHomeState());
		// Three tabs, Red first; its rows put level headers between the style names, e.g. Love
		// then Bold Reds, Like then Silky Reds.
		assertEquals(3, preferences.pager.getAdapter().getCount());
		assertEquals("Red", preferences.pager.getAdapter().getPageTitle(0).toString());
		assertEquals("[Love, Bold Reds, Like, Silky Reds]", JournalScreens.rows(shownList(preferences)).toString());
		preferences.pager.setCurrentItem(1);
		App.settle();
		// The second tab holds only its own type's styles.
		assertEquals("[Love, Crisp Whites]", JournalScreens.rows(shownList(preferences)).toString());

		((EditText) preferences.getView().findViewById(R.id.search_view)).setText("dry");
		App.settle();
		List<String> found = JournalScreens.rows(shownList(preferences));
		assertTrue(found.toString(), found.toString().contains("Dry Rosés"));
		assertFalse(found.toString(), found.toString().contains("Crisp Whites"));
		((EditText) preferences.getView().findViewById(R.id.search_view)).setText("");
		// Clearing the search brings back the tab list; without it shownList would still return
		// the search results for the taps below.
		App.settle();

		preferences.pager.setCurrentItem(0);
		App.settle();
		PreferenceStyleDialog card = openStyle(home, preferences, "Bold Reds");
		// For Bold Reds the card offers suggestions and hides the conflicts section.
		assertEquals(View.VISIBLE, card.getView().findViewById(R.id.suggestions).getVisibility());
		assertEquals(View.GONE, card.getView().findViewById(R.id.conflicts).getVisibility());
		card.getView().findViewById(R.id.suggestions).performClick();
		// The suggestions button starts a RecommendationActivity whose title is the low-experience
		// text and which lists one wine after the header row.
		RecommendationActivity suggestions = (RecommendationActivity) App.follow(home);
		RecommendationFragment list = App.find(suggestions, RecommendationFragment.class);
		assertEquals(home.getString(R.string.low_experience_suggestions), ((android.widget.TextView) list.getView().findViewById(R.id.toolbar_title)).getText().toString());
		assertEquals("[About these wines, Malbec | Malbec | Mendoza | $]", JournalScreens.rows(list.recyclerView).toString());

		// The card is opened again for the second button, since the first click left for the
		// suggestions screen.
		card = openStyle(home, preferences, "Bold Reds");
		card.getView().findViewById(R.id.recs).performClick();
		App.settle();
		// The recs button switches home to RECS with the style's type and the style itself already
		// set as a filter.
		assertEquals(HomeState.RECS, home.getHomeState());
		GetRecsFragment recs = App.find(home, GetRecsFragment.class);
		assertEquals("Red", recs.typeButtonView.getText().toString());
		assertEquals("[Bold Reds]", JournalScreens.rows(recs.filterTable).toString());
	}

	@Test
	public void noStylesYetAsksForRatings() {
		// A new user has no ratings, so no styles exist and the tabs give way to the empty layout.
		HomeActivityFront home = JournalScreens.newUser();
		PreferencesFragment preferences = preferences(home);
		assertEquals(View.VISIBLE, preferences.getView().findViewById(R.id.empty_layout).getVisibility());
		assertEquals(View.GONE, preferences.tabs.getVisibility());
		assertTrue(App.texts(home).contains(home.getString(R.string.please_rate)));

		// The empty layout's button sends the user to the camera state to rate wines.
		preferences.getView().findViewById(R.id.empty_button).performClick();
		assertEquals(HomeState.CAMERA, ((HomeActivityFront) App.follow(home)).getHomeState());
	}
}
