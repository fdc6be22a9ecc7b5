/*
 * Runs label scans from the home camera through to the wine screen. A label file is picked or a
 * picture taken, then confirmed in ImageConfirmDialog; App.follow opens the ImageRecPagerActivity,
 * which shows one ImageRecMatchFragment page per label. Each page is settled by tapping a
 * suggestion, by a text search, or by no match plus a title, and submitting opens WinesActivity.
 * The tests then compare the phone's store, read through ScanScreens.localWine and DBHelper, with
 * what the API returns. Camera permission is granted before each test.
 */
package fenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import fenmevex.consumer.captureimage.CaptureImageFragment;
import fenmevex.consumer.match.ImageRecMatchFragment;
import fenmevex.consumer.match.ImageRecPagerActivity;
import home.HomeActivityFront;
import models.Tag;
import models.Wine;
import start.App;
import tools.DBHelper;
import views.WRInputView;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

/**
 * Label photos picked from the gallery or taken on the home camera, confirmed, uploaded and
 * recognised by the stand-in, matched (a suggestion, a text search, or no match with a title), submitted to the
 * phone's store and its upload queue; single and batch mode.
 */
@RunWith(RobolectricTestRunner.class)
public class LabelScanTest {

	@Before
	public void fresh() throws Exception {
		ScanScreens.allowCamera();
	}

	@Test
	public void pickedLabelIsMatchedThenRated() throws Exception {
		HomeActivityFront home = App.home();
		CaptureImageFragment camera = App.find(home, CaptureImageFragment.class);
		// The assertions below expect this label to resolve to wine id 103.
		ScanScreens.pick(home, camera, ScanScreens.label(103));
		App.find(home, ImageConfirmDialog.class).getView().findViewById(R.id.submit_button).performClick();
		ImageRecPagerActivity pager = (ImageRecPagerActivity) App.follow(home);

		ImageRecMatchFragment match = ScanScreens.page(pager, 0);
		// the stand-in's closest labels: this wine's, then the nearest other red's
		assertEquals(2, match.adapter.getItemCount());
		// Row 0 is the top suggestion. Submitting opens the wine screen with that wine's id and
		// the label_rec rate source, and the picture is stored as the wine's front image.
		ScanScreens.tapRow(match.getView().findViewById(R.id.recycler_view), 0);
		match.submitButton.performClick();
		WinesActivity wines = (WinesActivity) App.follow(pager);
		assertEquals(103L, wines.getIntent().getLongExtra("wine_id", 0));
		assertEquals("label_rec", wines.getIntent().getStringExtra("rateSourceLocation"));
		assertEquals("front", ScanScreens.localWine(103).getPrimaryImage().getPosition());

		WineDetailFragment card = App.find(wines, WineDetailFragment.class);
		card.getView().findViewById(R.id.love_button).performClick();
		card.getView().findViewById(R.id.change_vintage_button).performClick();
		App.settle();
		// The vintage chooser is answered with its "2015" entry, so the rating below is for that
		// year.
		ScanScreens.choose(wines, "2015");
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.follow(wines);

		// The latest local rating has the same id as the one the API now returns, with the chosen
		// year, so the rating was uploaded.
		Tag local = ScanScreens.localWine(103).getMostRecentRating();
		assertEquals("4", local.getValue());
		Tag uploaded = APISingleton.getService().getWine(103).execute().body().getMostRecentRating();
		assertEquals(local.getId(), uploaded.getId());
		assertEquals(2015, uploaded.getYear());
	}

	@Test
	public void batchMatchedByTextSearchAndSubmittedWithTitle() throws Exception {
		HomeActivityFront home = App.home();
		CaptureImageFragment camera = App.find(home, CaptureImageFragment.class);
		// Multi mode keeps the camera open after each confirm, so two labels are gathered before
		// Done opens the pager.
		camera.multiButton.performClick();
		ScanScreens.pick(home, camera, ScanScreens.label(101));
		App.find(home, ImageConfirmDialog.class).getView().findViewById(R.id.submit_button).performClick();
		App.settle();
		// the second one taken with the camera (Robolectric's camera gives a blank picture, like no label known)
		camera.getView().findViewById(R.id.camera_take_picture_button).performClick();
		shadowOf(camera.mCamera).invokeAutoFocusCallback(true, camera.mCamera);
		App.settle();
		App.find(home, ImageConfirmDialog.class).getView().findViewById(R.id.submit_button).performClick();
		App.settle();
		camera.doneButton.performClick();
		ImageRecPagerActivity pager = (ImageRecPagerActivity) App.follow(home);

		// page 1: not the suggested labels, a text search instead
		ImageRecMatchFragment first = ScanScreens.page(pager, 0);
		// Switching to no match and opening search lets the typed words narrow the results to one
		// wine, which becomes this page's match; Next then moves to page 2.
		first.noMatch.performClick();
		first.searchButton.performClick();
		((EditText) first.getView().findViewById(R.id.search_view)).setText("stag ridge cabernet");
		App.settle();
		assertEquals(1, first.adapter.getItemCount());
		ScanScreens.tapRow(first.getView().findViewById(R.id.recycler_view), 0);
		first.nextButton.performClick();
		App.settle();

		// page 2: the stand-in knows no such label; it becomes a new wine with a title
		ImageRecMatchFragment second = ScanScreens.page(pager, 1);
		assertTrue(second.noMatch.isChecked());
		assertEquals(0, second.adapter.getItemCount());
		second.wineDetailsButton.performClick();
		second.titleInput.setText("Hillside Blend");
		second.submitButton.performClick();
		WinesActivity wines = (WinesActivity) App.follow(pager);

		// WinesActivity.wines is static and holds the batch in page order: the matched wine first,
		// then the titled new one.
		assertEquals(2, WinesActivity.wines.size());
		assertEquals(101L, ((Wine) WinesActivity.wines.get(0)).getId());
		assertEquals("Hillside Blend", ((Wine) WinesActivity.wines.get(1)).getName());
		// the new wine went to the upload queue and, with the next screen, to the stand-in
		DBHelper.getInstance().openDatabase();
		// The database must be opened around the query; an empty dirty list means no wine is still
		// waiting to upload.
		assertEquals(0, DBHelper.getInstance().getDirtyWines().size());
		DBHelper.getInstance().closeDatabase();
		ArrayList<Wine> found = APISingleton.getService().fenmeVex("Hillside Blend", 0, 30).execute().body();
		assertEquals(1, found.size());
		assertTrue(found.get(0).getPrimaryImage() != null);
	}
}
