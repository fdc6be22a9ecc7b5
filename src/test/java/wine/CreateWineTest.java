/*
 * Exercises creating a wine from a search that finds nothing. fromSearch opens home, searches for
 * an unknown name and taps the add row to reach CreateWineActivity with the title filled in. The
 * main test fills the vintage, brand, region, grape and type through pickers and suggest, and
 * attaches two gallery labels through pickLabel. After submitting, it checks through the API and
 * the Screen JSON that the upload sent the wine, that the phone keeps the server's vintage, and
 * that a rating reaches the same wine. The other tests cover the refusal of an empty name and both
 * answers to the camera permission, which answerCameraPermission plays through Robolectric's
 * activity shadow.
 */
package wine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.ringit.wineringsdk.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import collections.Screen;
import models.Wine;
import reusable.ImageEditDialog;
import reusable.MultipleChoiceDialog;
import start.App;
import views.WRInputViewAuto;
import wine.consumer.createwine.CreateWineActivity;
import wine.consumer.winedetail.WinesActivity;

/** A wine the search can't find, created from the search, uploaded by the dirty-wine job. */
@RunWith(RobolectricTestRunner.class)
public class CreateWineTest {
	/**
	 * The name must match no known wine, so that the search offers its add row.
	 */
	private static final String NAME = "Hillcrest Old Vine Zinfandel";

	@Test
	public void createAWineTheSearchCantFind() throws Exception {
		// The permissions are granted up front, so tapping a label button goes straight to its
		// choices instead of asking first.
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CreateWineActivity create = fromSearch();
		// The name typed into the search is carried over as the new wine's title.
		assertEquals(NAME, create.titleInputView.getText());
		create.changeVintageButton.performClick();
		App.settle();
		WineScreens.pick(create, "2019");
		// Each field gets a typed prefix, and then the full suggestion row is tapped. The stored
		// value therefore comes from the suggestion and not from the typed text.
		suggest(create.brandInputView, "Stag", "Stag Ridge");
		suggest(create.geographyInputView, "Napa", "United States > California > Napa Valley");
		suggest(create.grapeInputView, "Zin", "Zinfandel");
		create.wineTypeButton.performClick();
		App.settle();
		WineScreens.pick(create, "Red");

		pickLabel(create, create.frontImageButton);
		pickLabel(create, create.backImageButton);

		create.submitButton.performClick();
		// Submitting closes the create screen and opens the new wine's card.
		WinesActivity wines = (WinesActivity) App.follow(create);
		assertEquals(NAME, WineScreens.card(wines).titleTextView.getText().toString());
		// The card's start queued the dirty-wine upload, which has run: the stand-in holds the wine.
		ArrayList<Wine> found = APISingleton.getService().fenmeVex(NAME, 0, 30).execute().body();
		// Exactly one match shows the wine was uploaded once.
		assertEquals(1, found.size());
		Wine uploaded = APISingleton.getService().getWine(found.get(0).getId()).execute().body();
		// The values are joined so one failure shows all five. The region is kept as the last part
		// of the picked path ("United States > California > Napa Valley" gives "Napa Valley"), and
		// the type is lowercased ("Red" gives "red").
		assertEquals("Stag Ridge / Napa Valley / Zinfandel / red / 2019", uploaded.getBrand() + " / " + uploaded.getRegion() + " / " + uploaded.getGrape()
				+ " / " + uploaded.getType() + " / " + uploaded.getMostRecentVintage().getYear());
		assertNotNull(uploaded.getPrimaryImage());
		// The phone keeps the server's 2019 vintage in place of its local one; both labels point at it on the stand-in.
		tools.DBHelper.getInstance().openDatabase();
		Wine stored = tools.DBHelper.getInstance().getWineWithWineId(uploaded.getId());
		tools.DBHelper.getInstance().closeDatabase();
		// Exactly one vintage, carrying the server's id, means the local vintage was replaced and
		// not kept beside it. A false isWineDirtyOrChildren means nothing is left to upload.
		assertEquals(1, stored.getVintages().size());
		assertEquals(uploaded.getMostRecentVintage().getId(), stored.getMostRecentVintage().getId());
		assertFalse(stored.isWineDirtyOrChildren());
		// The raw wine JSON is read to see every image of the first vintage. Both labels must
		// carry the phone's vintage id as vintage_id.
		JsonArray labels = Screen.get("wines/" + uploaded.getId()).getAsJsonObject().getAsJsonArray("vintages").get(0).getAsJsonObject().getAsJsonArray("images");
		assertEquals(2, labels.size());
		for (JsonElement label : labels) {
			assertEquals(stored.getMostRecentVintage().getId(), label.getAsJsonObject().get("vintage_id").getAsLong());
		}

		// Rated on the card it opened: the rating goes to that wine, not to a second copy.
		WineScreens.card(wines).getView().findViewById(R.id.like_button).performClick();
		WineScreens.card(wines).getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		found = APISingleton.getService().fenmeVex(NAME, 0, 30).execute().body();
		// Still one match, so the rating did not create a second copy of the wine.
		assertEquals(1, found.size());
		assertEquals("3", APISingleton.getService().getWine(found.get(0).getId()).execute().body().getMostRecentRating().getValue());
	}

	/** Without a name nothing is stored: the field is marked and the user told. */
	@Test
	public void aNameIsRequired() {
		CreateWineActivity create = fromSearch();
		// The name is cleared after the search filled it, and a vintage is still chosen, so the
		// name is the only thing missing.
		create.titleInputView.setText("");
		create.changeVintageButton.performClick();
		App.settle();
		WineScreens.pick(create, "2019");
		create.submitButton.performClick();
		App.settle();
		assertTrue(App.texts(create).contains("Please enter a name"));
		assertFalse(create.isFinishing());
		tools.DBHelper.getInstance().openDatabase();
		// An empty list of dirty wines means nothing was written for upload.
		assertTrue(tools.DBHelper.getInstance().getDirtyWines().isEmpty());
		tools.DBHelper.getInstance().closeDatabase();
	}

	/** The camera permission asked for the front label: refused, the user is told how to allow it; allowed, the front label's choices open (only those). */
	@Test
	public void cameraPermissionForTheFrontLabel() {
		CreateWineActivity create = fromSearch();
		// The first answer is a denial, which must bring up a ConfirmationDialog explaining how to
		// allow the camera.
		answerCameraPermission(create, android.content.pm.PackageManager.PERMISSION_DENIED);
		assertTrue(WineScreens.texts(App.find(create, reusable.ConfirmationDialog.class).getView()).contains("Camera permission was denied."));

		answerCameraPermission(create, android.content.pm.PackageManager.PERMISSION_GRANTED);
		// Once the permission is granted, exactly one MultipleChoiceDialog is open, and it is the
		// front label's.
		java.util.List<MultipleChoiceDialog> choices = WineScreens.findAll(create, MultipleChoiceDialog.class);
		assertEquals(1, choices.size());
		assertTrue(WineScreens.texts(choices.get(0).getView()).startsWith("[Front label]"));
	}

	/** Taps the front label, answers the system's permission question, and comes back to the screen. */
	private static void answerCameraPermission(CreateWineActivity create, int answer) {
		create.frontImageButton.performClick();
		App.settle();
		org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(create).getLastRequestedPermission();
		if (answer == android.content.pm.PackageManager.PERMISSION_GRANTED) {
			// Only a granted answer is also granted in the shadow app, so later permission checks
			// agree with the answer given.
			shadowOf(App.app()).grantPermissions(asked.requestedPermissions);
		}
		create.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { answer, answer, answer });
		// The activity is paused and resumed so it handles the answer as it would on returning
		// from the system dialog.
		WineScreens.pauseAndResume(create);
	}

	/** Home, the text search, a name it doesn't know, and its "can't find it" row. */
	private static CreateWineActivity fromSearch() {
		home.HomeActivityFront home = App.home();
		WineScreens.search(home, NAME).getView().findViewById(R.id.add_wine_button).performClick();
		return (CreateWineActivity) App.follow(home);
	}

	/** Taps a label button and picks the photo from the gallery. */
	private static void pickLabel(CreateWineActivity create, View button) throws Exception {
		button.performClick();
		App.settle();
		WineScreens.tap(App.find(create, MultipleChoiceDialog.class), "Open gallery");
		// The gallery intent is taken from the shadow app, and a result carrying the label file's
		// Uri is fed back to the activity as if it came from the gallery.
		Intent gallery = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(create).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(label())));
		WineScreens.pauseAndResume(create);
		// The picked photo opens an ImageEditDialog, and Done keeps the photo as the label.
		WineScreens.tap(App.find(create, ImageEditDialog.class), "Done");
	}

	/** Types the start of a value into the field and picks the suggestion the stand-in offers. */
	private static void suggest(WRInputViewAuto field, String typed, String suggestion) {
		// The field is focused before typing, as a user would do. Its suggestions are the rows of
		// the recycler view inside the field.
		field.editText().requestFocus();
		field.setText(typed);
		App.settle();
		WineScreens.tapRow((RecyclerView) field.findViewById(R.id.recycler_view), suggestion);
	}

	/** A label photo in the phone's gallery. */
	private static File label() throws Exception {
		// Saves a 40 by 30 single-colour bitmap as a PNG at quality 100 in the cache directory.
		// The file is overwritten on each call, so both labels use the same image.
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.rgb(200, 180, 60));
		File file = new File(App.app().getCacheDir(), "label.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
