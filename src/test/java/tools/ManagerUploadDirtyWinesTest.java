/*
 * Checks that a wine stored locally while offline is uploaded once the app is back online and the
 * home screen resumes. addNewWineToCellar stores the wine and starts an upload check, and queued()
 * counts the wines still waiting. UploadDirtyWinesTest's helpers switch the network back and cycle
 * the activity. The test then checks the local database, the events caught by Told, and the
 * server's own wine, vintage and orderings. Every DBHelper read is wrapped in openDatabase and
 * closeDatabase.
 */
package tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.NetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import collections.collectiondetails.UpdateWineResults;
import home.HomeActivityFront;
import models.Collection;
import models.Tag;
import models.Vintage;
import models.Wine;
import start.App;

/**
 * A wine added to the user's cellar while offline (a new wine with its label photo, its
 * vintage, the collection tag and its place in a group) reaches the stand-in when the app comes back online.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagerUploadDirtyWinesTest {
	/**
	 * Collection id of the demo account's cellar; every tag and check below uses it.
	 */
	private static final long CELLAR = 306;

	@Test
	public void offlineCellarEntryIsUploadedOnResume() throws Exception {
		HomeActivityFront home = App.home();
		// Registered before anything is uploaded, so the events posted by the upload are caught.
		Told told = new Told();
		NetworkInfo network = UploadDirtyWinesTest.setOffline();
		DBHelper.getInstance().openDatabase();
		// The cellar's first version and its first group are where the new wine is filed and later
		// looked up on the server.
		Collection.Version.Group rackA = DBHelper.getInstance().getCollection(CELLAR).getVersions().get(0).getGroups().get(0);
		DBHelper.getInstance().closeDatabase();
		Wine added = addNewWineToCellar("Hillside Syrah", 2016, rackA);
		App.settle();
		// While offline the upload does not happen, so after settling the new wine is the one
		// dirty entry.
		assertEquals(1, queued());

		UploadDirtyWinesTest.setOnline(network);
		// Cycling the activity through pause and resume is where this test expects the upload to
		// start.
		UploadDirtyWinesTest.leaveAndReturn(home);
		App.follow(home);
		// Unregistered at once, so later posts no longer reach Told.
		EventBus.getDefault().unregister(told);

		// the local wine, tag and ordering are replaced by the server's, and the cellar's screens told
		assertEquals(0, queued());
		assertEquals(CELLAR, told.collectionId);
		DBHelper.getInstance().openDatabase();
		// Once the upload has replaced it, the wine's local id finds no row.
		assertNull(DBHelper.getInstance().getWineWithWineId(added.getId()));
		Wine stored = DBHelper.getInstance().getWineWithWineId(told.wine.getId());
		DBHelper.getInstance().closeDatabase();
		Tag entry = stored.getCollectionTag();
		assertTrue(stored.getId() > 0 && entry.getId() > 0 && entry.getVintageId() > 0);
		assertEquals(CELLAR, entry.getCollectionId());

		// the stand-in holds the wine, its vintage with the label, and the entry in Rack A
		Wine onServer = APISingleton.getService().getWine(stored.getId()).execute().body();
		assertEquals("Hillside Syrah", onServer.getName());
		Vintage vintage = onServer.getVintageWithYear(2016);
		assertEquals(entry.getVintageId(), vintage.getId());
		assertEquals("front", vintage.getPrimaryImage().getPosition());
		ArrayList<Collection.Version.Group.Ordering> rack = APISingleton.getService()
				.getOrderings(CELLAR, rackA.getVersionId(), rackA.getId(), 0, 0).execute().body();
		boolean placed = false;
		for (Collection.Version.Group.Ordering ordering : rack) {
			// The entry counts as placed if any ordering in the group refers to the new tag's id.
			placed |= ordering.getCollectionVintageTagId() == entry.getId();
		}
		assertTrue(placed);
	}

	/** As ManagerCreateWineActivity (uploadWine) and its presenter (uploadLater) store a wine added to a cellar group. */
	static Wine addNewWineToCellar(String name, int year, Collection.Version.Group group) throws Exception {
		// The wine's front label is a file in the app's files folder, written anew on each call.
		File front = new File(App.app().getFilesDir(), "front-label.jpg");
		try (FileOutputStream out = new FileOutputStream(front)) {
			out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xE0, 5, 6, 7, 8 });
		}
		Wine wine = new Wine(name, "Hillside", "Napa Valley", "Syrah", "red", front, null);
		// Links run both ways, from wine to vintage to tag to ordering and back, and each child
		// also holds its parent's ids.
		Vintage vintage = new Vintage(wine.getId(), year);
		vintage.setWine(wine);
		wine.addVintage(vintage);
		Tag tag = new Tag("collection", year, CELLAR);
		tag.setVintageId(vintage.getId());
		tag.setWineId(wine.getId());
		tag.setVintage(vintage);
		vintage.addTag(tag);
		Collection.Version.Group.Ordering ordering = new Collection.Version.Group.Ordering(tag, group.getId(), 10000);
		ordering.setTag(tag);
		tag.setOrdering(ordering);
		DBHelper.getInstance().openDatabase();
		// The wine and the ordering are written to separate tables; queued() later finds the wine
		// through getDirtyWinesWithOrderings.
		DBHelper.getInstance().updateWineTable(wine);
		DBHelper.getInstance().updateOrderingTable(ordering.getGroupId(), ordering);
		DBHelper.getInstance().closeDatabase();
		// lastUploadedManagerDirty is reset to 0 before the check runs, so a value left by an
		// earlier test cannot decide this call.
		WRTools.getSharedPreferences().edit().putLong("lastUploadedManagerDirty", 0).apply();
		WRTools.checkAndRunManagerDirtyWineUpload();
		return wine;
	}

	static int queued() {
		DBHelper.getInstance().openDatabase();
		// One means the wine is still waiting; zero means it was uploaded.
		int queued = DBHelper.getInstance().getDirtyWinesWithOrderings().size();
		DBHelper.getInstance().closeDatabase();
		return queued;
	}

	/** The cellar's screens: they listen for changed wines and changed collections. */
	public static class Told {
		volatile Wine wine;
		volatile long collectionId;

		Told() {
			EventBus.getDefault().register(this);
		}

		@Subscribe
		public void onWine(Wine wine) {
			this.wine = wine;
		}

		@Subscribe
		public void onCollection(UpdateWineResults update) {
			collectionId = update.getCollectionId();
		}
	}
}
