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

import models.Tag;
import models.Wine;
import reusable.MultipleChoiceDialog;
import selection.SelectLocationActivity;
import start.App;
import tools.DBHelper;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

/** Job 2: "would I like it", rating a wine (kept on the device, then uploaded), and the wishlist. */
@RunWith(RobolectricTestRunner.class)
public class RateWineTest {

	@Test
	public void rateAnUnratedWineThenWishlistIt() throws Exception {
		WinesActivity wines = WineScreens.open(App.home(), "Sauvignon", "Sauvignon Blanc");
		WineDetailFragment card = WineScreens.card(wines);
		assertEquals(View.VISIBLE, card.wiliview.getVisibility());
		assertTrue(card.wiliTextView.getText().toString().startsWith("Yes!"));

		card.getView().findViewById(R.id.love_button).performClick();
		System.out.println("P1 " + card.getView().findViewById(R.id.rateLL).getVisibility()+" "+((views.WRRateButtonView) card.getView().findViewById(R.id.rate_button_view)).getRating());
		card.getView().findViewById(R.id.change_vintage_button).performClick();
		App.settle();
		WineScreens.pick(wines, "2021");
		System.out.println("P2 " + card.getView().findViewById(R.id.rateLL).getVisibility()+" "+((views.WRRateButtonView) card.getView().findViewById(R.id.rate_button_view)).getRating());
		card.commentInputView.setText("Grapefruit and cut grass.");
		card.locationInputView.performClick();
		Activity where = App.follow(wines);
		System.out.println("P3 " + card.getView().findViewById(R.id.rateLL).getVisibility()+" "+((views.WRRateButtonView) card.getView().findViewById(R.id.rate_button_view)).getRating());
		((EditText) where.findViewById(R.id.search_view)).setText("Picnic at Dolores Park");
		App.settle();
		((RecyclerView) where.findViewById(R.id.recycler_view)).getChildAt(0).performClick();
		WineScreens.returnResult(where, wines);
		System.out.println("P4 " + card.getView().findViewById(R.id.rateLL).getVisibility()+" "+((views.WRRateButtonView) card.getView().findViewById(R.id.rate_button_view)).getRating() + " " + (card == WineScreens.card(wines)));
		assertEquals("Picnic at Dolores Park", card.locationInputView.getText());
		System.out.println("BEFORE RATE " + App.texts(wines));
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		System.out.println("AFTER RATE " + App.texts(wines));

		Tag local = localWine(106).getMostRecentRating();
		assertEquals("4", local.getValue());
		assertEquals(2021, local.getYear());
		Tag uploaded = WineDetailTest.storedRating(106);
		assertEquals("Grapefruit and cut grass.", uploaded.getComment());
		assertEquals("Picnic at Dolores Park", uploaded.getLocation());
		assertEquals(View.GONE, card.wiliview.getVisibility());

		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(WineScreens.find(wines, MultipleChoiceDialog.class), "Add to wishlist");
		assertTrue(APIWine(106).isOnWishlist());
		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(WineScreens.find(wines, MultipleChoiceDialog.class), "Remove from wishlist");
		assertFalse(APIWine(106).isOnWishlist());
	}

	static Wine localWine(long id) {
		DBHelper.getInstance().openDatabase();
		Wine wine = DBHelper.getInstance().getWineWithWineId(id);
		DBHelper.getInstance().closeDatabase();
		return wine;
	}

	static Wine APIWine(long id) throws Exception {
		return api.APISingleton.getService().getWine(id).execute().body();
	}
}
