/*
 * Follows one cellar entry through its whole life. The Malbec is added to the cellar from its
 * card's options menu, and the cellar's badge setting is then changed directly through the API.
 * The entry is opened from the cellar's search, and its details, vintage, badge and group are
 * edited on its card before it is removed. Each step clicks, then waits with App.settle or
 * App.follow for the dialog or activity it opens, so every step depends on the one before it.
 * entry and groupOf read back what the server holds for the cellar.
 */
package wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import home.HomeActivityFront;
import models.Collection;
import models.Tag;
import reusable.ConfirmationDialog;
import reusable.MultipleChoiceDialog;
import reusable.addtocellar.AddToCellarDialog;
import start.App;
import views.WRInputView;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

/** A wine added to the cellar from its card, its entry managed from the cellar, then removed. */
@RunWith(RobolectricTestRunner.class)
public class CellarTest {
	/**
	 * Collection id passed to every cellar API call in this test.
	 */
	private static final long CELLAR = 306;

	@Test
	public void addManageAndRemoveACellarEntry() throws Exception {
		HomeActivityFront home = App.home();
		WinesActivity wines = WineScreens.open(home, "Malbec", "Malbec");
		WineScreens.card(wines).getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(App.find(wines, MultipleChoiceDialog.class), "Add to cellar");
		AddToCellarDialog add = App.find(wines, AddToCellarDialog.class);
		add.getView().findViewById(R.id.groupButton).performClick();
		App.settle();
		WineScreens.pick(wines, "Rack A");
		WineScreens.tap(add, "Save");
		// The entry is first saved for the 2020 vintage and later moved to 2019.
		assertEquals(2020, entry().getYear());

		// Meanwhile the cellar was set, on another device, to mark its entries with badges of their own.
		JsonObject badges = new JsonObject();
		// The badge method is changed through the API, not the screen, so the card must show a
		// setting it did not make itself. The badge field used below depends on it.
		badges.addProperty("badge_method", "badge");
		APISingleton.getService().editCollection(CELLAR, badges).execute();

		// The snackbar's action leads from the saved entry into the cellar.
		wines.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
		Activity cellar = App.follow(wines);
		((EditText) cellar.findViewById(R.id.search_view)).setText("Malbec");
		App.settle();
		WineScreens.tapRow((RecyclerView) cellar.findViewById(R.id.recycler_view), "Malbec");
		WinesActivity entry = (WinesActivity) App.follow(cellar);
		WineDetailFragment card = WineScreens.card(entry);

		card.addDetails.performClick();
		App.settle();
		EditDetailsDialog details = App.find(entry, EditDetailsDialog.class);
		((WRInputView) details.getView().findViewById(R.id.price_input_view)).setText("25");
		((WRInputView) details.getView().findViewById(R.id.quantity_input_view)).setText("6");
		((WRInputView) details.getView().findViewById(R.id.bin_input_view)).setText("B3");
		WineScreens.tap(details, "Save");
		// Price, quantity and bin show as "$25", "6" and "B3". Joining them checks all three
		// fields in one assert.
		assertEquals("$25 6 B3", card.paramPrice11.getText() + " " + card.paramQuan11.getText() + " " + card.paramBin11.getText());

		card.collectionVintage.performClick();
		App.settle();
		WineScreens.pick(entry, "2019");
		assertEquals("2019", card.collectionVintage.getText().toString());

		card.badge.setText("B12");
		card.badge.saveButton.performClick();
		App.settle();
		card.getView().findViewById(R.id.pencil).performClick();
		App.settle();
		WineScreens.pick(entry, "Fridge");
		// The group line shows the cellar, the group and the badge, so it reflects both the saved
		// badge and the pencil's group pick.
		assertEquals("Dana's Cellar  /  Fridge / B12", ((TextView) card.getView().findViewById(R.id.collectionGroup)).getText().toString());
		Tag stored = entry();
		assertEquals(2019, stored.getYear());
		assertEquals("B12", stored.getBadge());
		assertEquals("Fridge", groupOf(stored));

		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(App.find(entry, MultipleChoiceDialog.class), "Remove from cellar");
		WineScreens.tap(App.find(entry, ConfirmationDialog.class), "Remove");
		// Removing the entry closes its screen, and the server no longer lists a tag for either
		// vintage.
		assertTrue(entry.isFinishing());
		assertNull(entry());
	}

	/** The Malbec's entry (of its 2019 or 2020 vintage) in the cellar as the stand-in holds it, or null. */
	private static Tag entry() throws Exception {
		// Only the first 100 tags of the cellar are read. Matching on either vintage id finds the
		// entry before and after its vintage change.
		for (Tag tag : APISingleton.getService().getTags(CELLAR, 0, 100).execute().body()) {
			if (tag.getVintageId() == 1041 || tag.getVintageId() == 1042) {
				return tag;
			}
		}
		return null;
	}

	/**
	 * Looks through each group of the collection's first version for an ordering whose tag id
	 * equals the entry's id, and returns that group's name. It returns null when no group holds
	 * the entry. Each group costs one getOrderings call.
	 */
	private static String groupOf(Tag tag) throws Exception {
		Collection collection = APISingleton.getService().getCollection(CELLAR).execute().body();
		for (Collection.Version.Group group : collection.getFirstVersion().getGroups()) {
			ArrayList<Collection.Version.Group.Ordering> orderings = APISingleton.getService()
					.getOrderings(CELLAR, collection.getFirstVersion().getId(), group.getId(), 100, 0).execute().body();
			for (Collection.Version.Group.Ordering ordering : orderings) {
				if (ordering.getCollectionVintageTagId() == tag.getId()) {
					return group.getName();
				}
			}
		}
		return null;
	}
}
