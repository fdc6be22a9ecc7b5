/*
 * Exports the user's own cellar, collection 306, from its overflow menu as CSV, XLSX and PDF, and
 * checks what each export leaves behind. Each leaves a file in the public Downloads directory and
 * an ACTION_VIEW intent carrying a content uri with a read grant, and that uri resolves to the
 * same file. CSV and XLSX must match byte for byte what Screen.bytes returns for the server's
 * export paths. The PDF has no server path, so only its header is checked. failedDownload deletes
 * the cellar on the server first and checks that the export opens nothing, shows the server's
 * message and writes no file.
 */
package collections;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.OpenableColumns;

import com.ringit.wineringsdk.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import collections.collectiondetails.CollectionDetailsFragment;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class DownloadCollectionTest {

	/** Each format is saved to Downloads and handed to a viewer through the app's FileProvider. */
	@Test
	public void downloadAsCsvXlsxAndPdf() throws Exception {
		shadowOf(App.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// As on a phone, Downloads lies in the shared storage (Robolectric gives the two different roots).
		ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getParentFile().toPath());
		// openCellar comes from ManageCollectionTest and ends on the cellar's details screen.
		CollectionDetailsFragment cellar = ManageCollectionTest.openCellar();
		// Each row holds the menu label suffix, the file name expected in Downloads and at the end
		// of the uri, and the server path whose bytes the file must equal; PDF has none.
		String[][] formats = { { "CSV", "306.csv", "collections/306/csv" }, { "XLSX", "306.xlsx", "collections/306/excel" },
				{ "PDF", "306.pdf", null } };
		for (String[] format : formats) {
			// Each pass goes through the overflow menu and the "Download data" choice again.
			cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
			Screen.choose(cellar, "Download data");
			Screen.choose(cellar, "DOWNLOAD AS " + format[0]);
			// getNextStartedActivity removes the intent from the queue, so each pass sees only its
			// own download's viewer.
			Intent view = shadowOf(App.app()).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, view.getAction());
			Uri uri = view.getData();
			assertEquals("content", uri.getScheme());
			assertEquals("com.winering.wine.provider", uri.getAuthority());
			assertTrue(uri.getPath().endsWith("/" + format[1]));
			// Without the read grant, another app's viewer could not open the content uri.
			assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
			// The viewer finds the saved file behind the uri.
			File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), format[1]);
			byte[] bytes = Files.readAllBytes(saved.toPath());
			// Querying the uri through the content resolver checks that it maps to the saved file,
			// by matching its display name and byte size.
			try (Cursor cursor = App.app().getContentResolver().query(uri, null, null, null, null)) {
				assertTrue(cursor.moveToFirst());
				assertEquals(format[1], cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
				assertEquals(bytes.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
			}
			if (format[2] != null) {
				assertArrayEquals(Screen.bytes(format[2]), bytes);
			} else {
				// The first four bytes are read as ASCII and must be the standard PDF signature.
				assertEquals("%PDF", new String(bytes, 0, 4, "US-ASCII"));
			}
		}
	}

	/** A download the server refuses opens nothing and says why. */
	@Test
	public void failedDownload() throws Exception {
		shadowOf(App.app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Permissions are granted as in the first test, so only the server's refusal can stop the
		// download.
		CollectionDetailsFragment cellar = ManageCollectionTest.openCellar();
		// Another of the user's devices deletes the cellar meanwhile.
		Screen.send("DELETE", "channels/0/collections/306", null);
		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Download data");
		Screen.choose(cellar, "DOWNLOAD AS CSV");
		// No viewer is started, the server's error text appears on screen, and no file is left in
		// Downloads.
		assertNull(shadowOf(App.app()).getNextStartedActivity());
		assertTrue(App.texts(cellar.getActivity()).contains("No collection with id 306."));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "306.csv").exists());
	}

}
