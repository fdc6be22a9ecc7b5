/*
 * Edits the user's cellar, collection 306, through EditCollectionActivity. The test publishes
 * first and keeps a snapshot of the collection's JSON. It then renames the cellar, sets a picture
 * from the gallery, cancels a camera attempt, and switches to the advanced panel to pick currency
 * and badge method before saving. The saved JSON must carry the new values and equal the snapshot
 * on each field the form does not edit, and the details screen must then show the new name.
 * Activity results go back through Screen.answer with the intent the screen started, taken from
 * the shadow in the order it was started.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import collections.collectiondetails.CollectionDetailsFragment;
import collections.editcollection.EditCollectionActivity;
import reusable.ImageEditDialog;
import start.App;
import views.WRInputView;

@RunWith(RobolectricTestRunner.class)
public class EditCollectionTest {

	/** Name, picture from the gallery, currency, badge method, basic and advanced; what the screen does not edit stays. */
	@Test
	public void editACollection() throws Exception {
		// Camera and storage permissions are granted for the gallery and camera steps below.
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CollectionDetailsFragment cellar = ManageCollectionTest.openCellar();
		// Publishing first means published is set in the snapshot, so the kept-fields check below
		// shows that saving does not reset it.
		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Publish");
		// The snapshot is taken after publishing and before editing, so it holds the state the
		// form opens with.
		JsonObject before = Screen.get("collections/306").getAsJsonObject();

		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Edit collection");
		Activity edit = App.follow(cellar.getActivity());
		assertTrue(edit instanceof EditCollectionActivity);
		androidx.fragment.app.Fragment form = Screen.fragment(edit);

		((WRInputView) edit.findViewById(R.id.name_input_view)).setText("Dana's Wine Wall");

		edit.findViewById(R.id.add_image_button).performClick();
		Screen.choose(form, "Open gallery");
		// The gallery pick is started for a result, and its intent is taken from the shadow so the
		// answer below can be sent back for it.
		Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File photo = new File(App.app().getCacheDir(), "label.png");
		// A real 40 by 60 PNG is written to the cache directory, so the picked uri points at an
		// image that can be decoded.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Screen.answer(edit, pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// Done in ImageEditDialog accepts the picked picture.
		Screen.click(form, ImageEditDialog.class, "Done");
		// The camera, then cancelled: the picture from the gallery stays.
		edit.findViewById(R.id.add_image_button).performClick();
		Screen.choose(form, "Take a picture");
		// A cancelled camera result with no data must not clear the picture from the gallery.
		Screen.answer(edit, shadowOf(edit).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);


		edit.findViewById(R.id.advanced_button).performClick();
		// The advanced button hides the ll1 panel and shows ll4, where the currency and badge
		// buttons live, and basic_button brings ll1 back.
		assertEquals(View.GONE, edit.findViewById(R.id.ll1).getVisibility());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ll4).getVisibility());
		edit.findViewById(R.id.currency_button).performClick();
		// Screen.select picks the option by its label.
		Screen.select(form, "EUR");
		edit.findViewById(R.id.badge_button).performClick();
		Screen.select(form, "Grouped numbering");
		assertTrue(App.texts(edit).containsAll(Arrays.asList("EUR", "Grouped numbering")));
		edit.findViewById(R.id.basic_button).performClick();
		assertEquals(View.VISIBLE, edit.findViewById(R.id.ll1).getVisibility());

		edit.findViewById(R.id.save_button).performClick();
		// App.settle lets the save request finish, after which the edit activity is finishing.
		App.settle();
		assertTrue(edit.isFinishing());
		JsonObject after = Screen.get("collections/306").getAsJsonObject();
		assertEquals("Dana's Wine Wall", after.get("name").getAsString());
		assertEquals("EUR", after.get("currency").getAsString());
		// The "Grouped numbering" choice is stored as badge_method "smalln".
		assertEquals("smalln", after.get("badge_method").getAsString());
		// The regex removes everything up to the last dot, so a stored path ending in ".png"
		// leaves "png".
		assertEquals("png", after.getAsJsonObject("primary_image").get("path").getAsString().replaceAll(".*\\.", ""));
		// Saving keeps what this screen does not edit.
		for (String kept : new String[] { "published", "start_date", "traits", "display_bin", "is_blind", "timezone" }) {
			// Each kept field is compared as JSON between the snapshot and the saved collection,
			// with the field name as the failure message.
			assertEquals(kept, before.get(kept), after.get(kept));
		}
		// One more settle lets the details screen under the finished edit screen pick up the new
		// name.
		App.settle();
		assertTrue(App.texts(cellar.getActivity()).contains("Dana's Wine Wall"));
	}
}
