/*
 * Drives the offline rating upload from end to end. rateNewWineOnPhone writes a new wine tree
 * (wine, vintage, rating tag and a label file) through DBHelper and asks
 * WRTools.checkAndRunDirtyWineUpload to send it, and queued counts the wines DBHelper still
 * reports as dirty. The first test takes the network away through Robolectric's
 * ConnectivityManager shadow, so the wine stays queued. It then restores the network and pauses
 * and resumes the home screen, and checks the local rows, the ratings count and what the server
 * returns. The second test leaves the name empty, so the upload is refused and the rating stays
 * queued.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.File;
import java.io.FileOutputStream;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import home.HomeActivityFront;
import models.Media;
import models.Tag;
import models.Vintage;
import models.Wine;
import start.App;

/**
 * A rating made on the phone while offline (a wine typed in with its label photo, rated)
 * reaches the stand-in when the app comes back online.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadDirtyWinesTest {

	@Test
	public void offlineRatingIsUploadedOnResume() throws Exception {
		HomeActivityFront home = App.home();
		Told told = new Told();
		// The count is read before rating, so the check below compares against it and not a fixed
		// number. It is 0 when never set.
		int ratings = WRTools.getSharedPreferences().getInt("ratingsCount", 0);
		// The original NetworkInfo is kept so that setOnline can put the same object back.
		NetworkInfo network = setOffline();
		Wine rated = rateNewWineOnPhone("Hillside Syrah", 2016, "3");
		// The upload asked for during rating has its chance to run here. With no active network
		// the wine must still be queued: exactly 1 dirty wine.
		App.settle();
		assertEquals(1, queued());

		setOnline(network);
		// The pause and resume of the home screen is what gives the queued wine its next upload
		// attempt in this test.
		leaveAndReturn(home);
		App.follow(home);
		// Told is unregistered before the checks so it does not keep receiving events in later
		// tests. Its wine field holds the last Wine posted during the upload.
		EventBus.getDefault().unregister(told);

		// the local rows are rewritten with the server's ids, the count raised and the screens told
		assertEquals(0, queued());
		DBHelper.getInstance().openDatabase();
		// The row under the id made on the phone is gone. The wine is found only under the id
		// carried by the posted Wine.
		assertNull(DBHelper.getInstance().getWineWithWineId(rated.getId()));
		Wine stored = DBHelper.getInstance().getWineWithWineId(told.wine.getId());
		DBHelper.getInstance().closeDatabase();
		assertEquals("Hillside Syrah", stored.getName());
		Tag rating = stored.getMostRecentRating();
		// Positive ids on both the wine and its rating show that the rows were rewritten with the
		// ids the server gave.
		assertTrue(stored.getId() > 0 && rating.getId() > 0);
		// Exactly one rating was added to the stored count. For example, 4 before gives 5 after.
		assertEquals(ratings + 1, WRTools.getSharedPreferences().getInt("ratingsCount", 0));

		// the stand-in holds the rating with its label image and the image_id parameter
		Wine onServer = APISingleton.getService().getWine(stored.getId()).execute().body();
		Tag serverRating = onServer.getMostRecentRating();
		assertEquals(rating.getId(), serverRating.getId());
		assertEquals("3", serverRating.getValue());
		assertEquals("Peppery", serverRating.getComment());
		assertEquals(2016, serverRating.getYear());
		Media label = onServer.getVintages().get(0).getPrimaryImage();
		assertEquals("front", label.getPosition());
		// The rating's first parameter ties it to the uploaded label. Its key is image_id and its
		// value is the label media's id written as a decimal string.
		assertEquals("image_id", serverRating.getParameters().get(0).getKey());
		assertEquals(Long.toString(label.getId()), serverRating.getParameters().get(0).getValue());
	}

	/** A screen listening for changed wines. */
	public static class Told {
		/**
		 * volatile because the field may be written on the thread that posts the event and is read
		 * on the test thread.
		 */
		volatile Wine wine;

		/**
		 * The object registers itself when it is constructed. It must therefore exist before the
		 * upload posts its event, and the caller must unregister it.
		 */
		Told() {
			EventBus.getDefault().register(this);
		}

		@Subscribe
		public void onWine(Wine wine) {
			this.wine = wine;
		}
	}

	@Test
	public void refusedUploadKeepsTheRatingQueued() throws Exception {
		HomeActivityFront home = App.home();
		int ratings = WRTools.getSharedPreferences().getInt("ratingsCount", 0);
		// the stand-in refuses a wine without a name (422)
		Wine rated = rateNewWineOnPhone("", 2016, "2");
		// After the refused upload, the wine is still dirty, its local rating is unchanged and the
		// ratings count is not raised.
		App.follow(home);

		assertEquals(1, queued());
		DBHelper.getInstance().openDatabase();
		assertEquals("2", DBHelper.getInstance().getWineWithWineId(rated.getId()).getMostRecentRating().getValue());
		DBHelper.getInstance().closeDatabase();
		assertEquals(ratings, WRTools.getSharedPreferences().getInt("ratingsCount", 0));
	}

	/**
	 * As CreateWineActivity stores a wine typed in with its front label, and the rating screen
	 * (WineDetailPresenter.createNewRating) its rating: stored, then the upload is asked for.
	 */
	static Wine rateNewWineOnPhone(String name, int year, String value) throws Exception {
		// A small fixed byte content is written to a file in the app's files directory, so the
		// wine has a front label to send. The file is overwritten on every call.
		File front = new File(App.app().getFilesDir(), "front-label.jpg");
		try (FileOutputStream out = new FileOutputStream(front)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 1, 2, 3, 4 });
		}
		Wine wine = new Wine(name, "Hillside", "Napa Valley", "Syrah", "red", front, null);
		Vintage vintage = new Vintage(wine.getId(), year);
		vintage.setWine(wine);
		wine.addVintage(vintage);
		// The tag is linked both ways to its vintage and given the vintage's id, so
		// updateWineTable writes the whole tree from the wine in one call.
		Tag tag = Tag.newRatingTag(wine.getId(), year, value, "Home", "Peppery", 0);
		tag.setVintage(vintage);
		vintage.addTag(tag);
		tag.setVintageId(vintage.getId());
		DBHelper.getInstance().openDatabase();
		DBHelper.getInstance().updateWineTable(wine);
		DBHelper.getInstance().closeDatabase();
		// lastUploadedDirty is reset to 0 before each check, so a value left by an earlier run
		// does not carry over into this one.
		WRTools.getSharedPreferences().edit().putLong("lastUploadedDirty", 0).apply();
		WRTools.checkAndRunDirtyWineUpload();
		return wine;
	}

	static int queued() {
		DBHelper.getInstance().openDatabase();
		int queued = DBHelper.getInstance().getDirtyWinesWithTags().size();
		DBHelper.getInstance().closeDatabase();
		return queued;
	}

	static NetworkInfo setOffline() {
		ConnectivityManager cm = (ConnectivityManager) App.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// With a null active network the app finds no connection. The caller keeps the returned
		// info so it can restore it.
		shadowOf(cm).setActiveNetworkInfo(null);
		return network;
	}

	static void setOnline(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) App.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(network);
	}

	/** The user leaves the app and comes back to the same screen. */
	static void leaveAndReturn(Activity activity) {
		// The calls go through Instrumentation, so the activity's own onPause and onResume run as
		// they would when the user comes back.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
	}
}
