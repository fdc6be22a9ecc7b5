/*
 * Walks one user through the wine card. It searches "Chardonnay" from home and opens the "Oaked
 * Chardonnay" result. It checks the card's texts, checks that tapping the image opens an
 * ImageDialog, and pages right, left and right again. It then uses the options of the card's first
 * rating row (copy comments, share, edit, delete) and rates the wine again. WineScreens does the
 * navigation, and App.settle() runs after each tap before anything is checked. storedRating reads
 * the rating back through APISingleton's service, so edits and deletes are checked in the stored
 * data as well as on screen.
 */
package wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ringit.wineringsdk.R;

import api.APISingleton;
import models.Tag;
import models.Wine;
import reusable.ImageDialog;
import reusable.MultipleChoiceDialog;
import start.App;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

/** The wine card reached from text search, paging among the results, and the card's ratings list. */
@RunWith(RobolectricTestRunner.class)
public class WineDetailTest {

	@Test
	public void wineCardPagesAndManagesItsRatings() throws Exception {
		WinesActivity wines = WineScreens.open(App.home(), "Chardonnay", "Oaked Chardonnay");
		WineDetailFragment card = WineScreens.card(wines);
		assertEquals("Oaked Chardonnay", card.titleTextView.getText().toString());
		assertEquals("Chardonnay\nNapa Valley", card.grapeRegionTextView.getText().toString());
		assertEquals("$$", card.priceView.getText().toString());
		// "1 of 3" shows the opened card is the first of three pages, so one step right reaches
		// the second result.
		assertEquals("1 of 3", ((android.widget.TextView) card.getView().findViewById(R.id.pageCount)).getText().toString());
		card.wineImageView.performClick();
		App.settle();
		assertNotNull(App.find(wines, ImageDialog.class).getView());

		// Next, back, next again: the second result, which the demo account rated.
		card.getView().findViewById(R.id.rightArrow).performClick();
		App.settle();
		// The card is looked up again after every page change: each page is its own
		// WineDetailFragment, and the variable still points at the first one.
		WineScreens.card(wines).getView().findViewById(R.id.leftArrow).performClick();
		App.settle();
		assertEquals("Oaked Chardonnay", WineScreens.card(wines).titleTextView.getText().toString());
		WineScreens.card(wines).getView().findViewById(R.id.rightArrow).performClick();
		App.settle();
		card = WineScreens.card(wines);
		assertEquals("Chablis Premier Cru", card.titleTextView.getText().toString());
		// The rating list is visible only while the wine has a rating; after Delete it is GONE.
		assertEquals(View.VISIBLE, card.tagRecyclerView.getVisibility());

		tapRating(card, "Copy comments");
		ClipboardManager clipboard = (ClipboardManager) wines.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("Flinty, lovely with oysters.", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		tapRating(card, "Share");
		// Share starts a chooser; the share intent itself travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(App.app()).getNextStartedActivity();
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http"));

		tapRating(card, "Edit");
		card.commentInputView.setText("Steely, long finish.");
		// Edit loads the rating into commentInputView, and the same rate_vintage_button that saves
		// a new rating saves the edit.
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		assertEquals("Steely, long finish.", storedRating(105).getComment());
		assertTrue(App.texts(wines).contains("Steely, long finish."));

		tapRating(card, "Delete");
		assertNull(storedRating(105));
		assertEquals(View.GONE, card.tagRecyclerView.getVisibility());

		// Rated anew after the edit: a new rating, not the edited one again.
		card.getView().findViewById(R.id.love_button).performClick();
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		assertNotNull(storedRating(105));
	}

	/**
	 * Always opens the options of the first row of tagRecyclerView, so the card must already show
	 * a rating; the option is then tapped by its text, and a text the MultipleChoiceDialog lacks
	 * ends in an AssertionError from WineScreens.tap.
	 */
	private static void tapRating(WineDetailFragment card, String option) {
		card.tagRecyclerView.getChildAt(0).performClick();
		App.settle();
		WineScreens.tap(App.find(card.getActivity(), MultipleChoiceDialog.class), option);
	}

	/** The demo account's rating of the wine as the stand-in holds it. */
	static Tag storedRating(long wineId) throws Exception {
		// execute() makes the call on this thread and waits for its answer; the result is null
		// once the rating is deleted, as the test asserts.
		Wine wine = APISingleton.getService().getWine(wineId).execute().body();
		return wine.getMostRecentRating();
	}
}
