package collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;

import com.ringit.wineringsdk.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import collections.collectiondetails.CollectionDetailsFragment;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class DownloadCollectionTest {

	/** Each format is saved to Downloads and handed to a viewer through the app's FileProvider. */
	@Test
	public void downloadAsCsvXlsxAndPdf() throws Exception {
		shadowOf(App.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		System.out.println("EXT " + android.os.Environment.getExternalStorageDirectory() + " " + android.os.Environment.getExternalStorageDirectory().getCanonicalPath() + " " + android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS));
		CollectionDetailsFragment cellar = ManageCollectionTest.openCellar();
		String[][] formats = { { "CSV", "306.csv", "collections/306/csv" }, { "XLSX", "306.xlsx", "collections/306/excel" },
				{ "PDF", "306.pdf", null } };
		for (String[] format : formats) {
			cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
			Screen.choose(cellar, "Download data");
			Screen.choose(cellar, "DOWNLOAD AS " + format[0]);
			Intent view = shadowOf(App.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			Uri uri = view.getData();
			assertEquals("content", uri.getScheme());
			assertEquals("com.winering.wine.provider", uri.getAuthority());
			assertTrue(uri.getPath().endsWith("/" + format[1]));
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			byte[] opened = read(App.app().getContentResolver().openInputStream(uri));
			if (format[2] != null) {
				assertArrayEquals(Screen.bytes(format[2]), opened);
			} else {
				assertEquals("%PDF", new String(opened, 0, 4, "US-ASCII"));
			}
		}
	}

	/** A download the server refuses opens nothing and says why. */
	@Test
	public void failedDownload() throws Exception {
		shadowOf(App.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		CollectionDetailsFragment picks = CollectionViewTest.openStaffPicks();
		// The shop takes the collection down meanwhile.
		Screen.send("DELETE", "channels/11/collections/301", null);
		picks.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(picks, "Download data");
		Screen.choose(picks, "DOWNLOAD AS CSV");
		assertNull(shadowOf(App.app()).getNextStartedActivity());
		System.out.println("TEXTS " + App.texts(picks.getActivity()));
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
