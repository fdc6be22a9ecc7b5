/*
 * Tests the home camera section's text search. type opens the Type tab, sets the text and settles.
 * Each test then checks the result count and what the next screen was started with.
 */
package fenmevex;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import com.ringit.wineringsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenmevex.consumer.textsearch.WineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import start.App;
import wine.consumer.createwine.CreateWineActivity;
import wine.consumer.winedetail.WinesActivity;

/** The home camera section's Type tab searches the stand-in as one types; a result opens, or a new wine is made. */
@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

	/** The Type tab of the camera section the app opens on, with this typed and the search run. */
	static WineSearchFragment type(HomeActivityFront home, String text) {
		// The section is found by its HomeState tag, so the home screen must be on the camera
		// section, as it is when App.home returns.
		FenmeVexFragment section = (FenmeVexFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CAMERA.name());
		section.getView().findViewById(R.id.type_rl).performClick();
		App.settle();
		// The Type tab's fragment is a child of the section, tagged "Type", and it exists only
		// once the tab tap has settled.
		WineSearchFragment search = (WineSearchFragment) section.getChildFragmentManager().findFragmentByTag("Type");
		((EditText) search.getView().findViewById(R.id.search_view)).setText(text);
		App.settle();
		return search;
	}

	@Test
	public void searchOpensTheWine() {
		HomeActivityFront home = App.home();
		WineSearchFragment search = type(home, "stag ridge cabernet");
		assertEquals(1, search.adapter.getItemCount());
		ScanScreens.tapRow(search.getView().findViewById(R.id.recycler_view), 0);
		WinesActivity wines = (WinesActivity) App.follow(home);
		// The wine id and the rate source extra show which result was opened and from which
		// search.
		assertEquals(101L, wines.getIntent().getLongExtra("wine_id", 0));
		assertEquals("text_search", wines.getIntent().getStringExtra("rateSourceLocation"));
		assertEquals("Reserve Cabernet Sauvignon", App.texts(wines).get(0));
	}

	@Test
	public void cantFindItMakesANewWine() {
		HomeActivityFront home = App.home();
		WineSearchFragment search = type(home, "Chateau Nowhere");
		// No results show the add row; the typed text is then passed on as the new wine's name.
		assertEquals(0, search.adapter.getItemCount());
		assertEquals(View.VISIBLE, search.getView().findViewById(R.id.addRL).getVisibility());
		search.getView().findViewById(R.id.add_wine_button).performClick();
		CreateWineActivity create = (CreateWineActivity) App.follow(home);
		assertEquals("Chateau Nowhere", create.getIntent().getStringExtra("name"));
		assertEquals(true, App.texts(create).contains("Chateau Nowhere"));
	}
}
