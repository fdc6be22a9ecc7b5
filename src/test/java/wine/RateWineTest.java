/*
 * Covers rating a wine from its card and the card's wishlist options, using wine 106 opened from
 * search. The main test opens the rating panel with love, picks a vintage, writes a comment and
 * chooses a place on a separate screen whose result returns to the card. It then saves and reads
 * the rating both from the phone database (localWine) and from the server
 * (WineDetailTest.storedRating). Finally it adds the wine to the wishlist and removes it through
 * the options menu. The second test clears the choice and expects the save to be refused, with
 * nothing stored in either place.
 */
package wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ringit.wineringsdk.R;

import api.APISingleton;
import models.Tag;
import models.Wine;
import reusable.MultipleChoiceDialog;
import start.App;
import tools.DBHelper;
import views.WRRateButtonView;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

/** "Would I like it", rating a wine (kept on the device, then uploaded), and the wishlist. */
@RunWith(RobolectricTestRunner.class)
public class RateWineTest {

	@Test
	public void rateAnUnratedWineThenWishlistIt() throws Exception {
		WinesActivity wines = WineScreens.open(App.home(), "Sauvignon", "Sauvignon Blanc");
		WineDetailFragment card = WineScreens.card(wines);
		// An unrated wine shows the would-I-like-it view, whose text starts with "Yes!". Rating
		// the wine hides it again, as checked below.
		assertEquals(View.VISIBLE, card.wiliview.getVisibility());
		assertTrue(card.wiliTextView.getText().toString().startsWith("Yes!"));

		card.getView().findViewById(R.id.love_button).performClick();
		card.getView().findViewById(R.id.change_vintage_button).performClick();
		App.settle();
		WineScreens.pick(wines, "2021");
		card.commentInputView.setText("Grapefruit and cut grass.");
		card.locationInputView.performClick();
		// The location field opens its own screen. Its first search result is tapped, and
		// App.returnResult hands the choice back to the card.
		Activity where = App.follow(wines);
		((EditText) where.findViewById(R.id.search_view)).setText("Picnic at Dolores Park");
		App.settle();
		((RecyclerView) where.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		App.returnResult(where, wines);
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();

		Tag local = localWine(106).getMostRecentRating();
		// The love choice stores the value "4", together with the picked year: "4 2021".
		assertEquals("4 2021", local.getValue() + " " + local.getYear());
		Tag uploaded = WineDetailTest.storedRating(106);
		assertEquals("Grapefruit and cut grass. / Picnic at Dolores Park", uploaded.getComment() + " / " + uploaded.getLocation());
		assertEquals(View.GONE, card.wiliview.getVisibility());

		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(App.find(wines, MultipleChoiceDialog.class), "Add to wishlist");
		// The wishlist state is read back from the server after each menu use, so the toggle is
		// checked where it is kept.
		assertTrue(storedWine(106).isOnWishlist());
		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(App.find(wines, MultipleChoiceDialog.class), "Remove from wishlist");
		assertFalse(storedWine(106).isOnWishlist());
	}

	/** A rating with no choice among the four buttons is refused, and nothing is stored. */
	@Test
	public void anEmptyRatingIsRefused() throws Exception {
		WinesActivity wines = WineScreens.open(App.home(), "Sauvignon", "Sauvignon Blanc");
		WineDetailFragment card = WineScreens.card(wines);
		card.getView().findViewById(R.id.love_button).performClick();
		// The panel is open; the choice is taken back (the view's own reset, as cancel does).
		((WRRateButtonView) card.getView().findViewById(R.id.rate_button_view)).deselectButtons();
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		assertTrue(App.texts(wines).contains("Please select a rating"));
		// The local wine may be absent altogether. Whether it exists or not, it must carry no
		// rating.
		assertNull(localWine(106) == null ? null : localWine(106).getMostRecentRating());
		assertNull(WineDetailTest.storedRating(106));
	}

	/**
	 * Reads one wine from the phone database between openDatabase and closeDatabase. It returns
	 * null when no row has that id.
	 */
	static Wine localWine(long id) {
		DBHelper.getInstance().openDatabase();
		Wine wine = DBHelper.getInstance().getWineWithWineId(id);
		DBHelper.getInstance().closeDatabase();
		return wine;
	}

	/**
	 * A blocking call that returns the server's copy of the wine.
	 */
	static Wine storedWine(long id) throws Exception {
		return APISingleton.getService().getWine(id).execute().body();
	}
}
