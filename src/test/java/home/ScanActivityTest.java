/*
 * Drives the scan screen end to end under Robolectric. A user with no cellar reaches the sign-up
 * screen through the drawer, and the sign-up starts the scanner for a result. Fake decodes are
 * then fed straight into the scanner view, with no camera involved. The first test follows the
 * returned model and serial back into the sign-up, registers, and finds the new cellar in
 * Collections. The second test takes the camera-denial path, which ends on the app's system
 * settings page. Every step relies on App helpers to launch, sign in, follow started activities
 * and run pending work, so each screen must settle before it is inspected.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import classes.SKSSignupActivity;
import collections.Screen;
import intro.FirstActivity;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import reusable.ConfirmationDialog;
import reusable.TooltipDialog;
import start.App;
import tools.WRTools;
import views.WRScanner;

/**
 * The appliance cellar sign-up scans the appliance's model code (10 characters) and
 * serial (12) with the scan screen, which hands both back (reached from a cellar-less user's Cellar section).
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	@Test
	public void scansModelAndSerialForTheSignup() {
		// Camera and storage are granted before the scanner opens so this test follows the granted
		// path; the denial test below grants nothing.
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SKSSignupActivity signup = signup();
		signup.findViewById(com.winering.wine.R.id.scan_button).performClick();
		// The start request is only peeked, not consumed, so App.follow can still open the scan
		// screen; the intent is kept so the result can be replayed into the sign-up later.
		Intent asked = shadowOf(signup).peekNextStartedActivityForResult().intent;
		ScanActivity scan = (ScanActivity) App.follow(signup);
		// With no "don't show again" flag stored, the tooltip dialog is added when the scanner
		// opens; the denial test stores that flag and expects no tooltip.
		assertTrue(scan.getSupportFragmentManager().findFragmentByTag(TooltipDialog.class.getSimpleName()).isAdded());

		// Three characters fit neither the 10-character model nor the 12-character serial, so this
		// decode must change nothing and the screen keeps waiting for the model.
		decode(scan, "ABC");             // neither a model nor a serial
		decode(scan, "WR12345678");      // the model
		// Settling lets the prompt for the serial be shown before the screen's texts are read.
		App.settle();
		assertTrue(App.texts(scan).contains("Great! Now scan the serial number."));
		// After the model alone the screen must stay open; it finishes only once the serial
		// arrives as well.
		assertFalse(scan.isFinishing());
		decode(scan, "SN0000123456");    // the serial
		assertTrue(scan.isFinishing());

		// the system hands the result back to the sign-up screen
		shadowOf(signup).receiveResult(asked, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		// Robolectric does not deliver activity results by itself, so the scan screen's result
		// code and data were replayed with receiveResult; settling then lets the sign-up show both
		// values.
		App.settle();
		assertTrue(App.texts(signup).contains("Model WR12345678, serial SN0000123456"));
		// Registering opens a new home screen, which App.follow picks up below.
		signup.findViewById(com.winering.wine.R.id.register_button).performClick();

		// the app opens anew on the new cellar, listed in Collections
		HomeActivityFront home = (HomeActivityFront) App.follow(signup);
		ListView drawer = home.findViewById(com.winering.wine.R.id.drawer_list);
		// Drawer rows are addressed by HomeState ordinal, so this assumes the drawer lists its
		// rows in HomeState order; the same number serves as both position and id.
		int collections = HomeState.VIEW_COLLECTIONS.ordinal();
		drawer.performItemClick(drawer.getAdapter().getView(collections, null, drawer), collections, collections);
		App.settle();
		// The Collections fragment is tagged with the HomeState name, so the lookup depends on
		// that naming.
		Fragment cellars = home.getSupportFragmentManager().findFragmentByTag(HomeState.VIEW_COLLECTIONS.name());
		assertTrue(Screen.rows(cellars).contains("Signature Kitchen Suite cellar"));
	}

	@Test
	public void deniedCameraPointsToTheSettings() {
		SKSSignupActivity signup = signup();
		// The flag is stored before the tap so the tooltip is never added and the permission
		// request is reached directly; apply() is enough because reads in the same process see the
		// value at once.
		WRTools.getSharedPreferences().edit().putBoolean("doNotShowScan", true).apply(); // "don't show again" ticked earlier
		signup.findViewById(com.winering.wine.R.id.scan_button).performClick();
		ScanActivity scan = (ScanActivity) App.follow(signup);
		assertNull(scan.getSupportFragmentManager().findFragmentByTag(TooltipDialog.class.getSimpleName()));

		// the user denies the camera in the system's permission dialog, which then closes
		scan.onRequestPermissionsResult(200, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED });
		// The screen is resumed by hand, as happens when the system dialog closes, so any work the
		// screen does on resume after a denial runs before the checks.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
		App.settle();

		// The denial is remembered in preferences under cameraPermissionsDenied.
		assertTrue(WRTools.getSharedPreferences().getBoolean("cameraPermissionsDenied", false));
		ConfirmationDialog denied = (ConfirmationDialog) scan.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.class.getSimpleName());
		assertEquals(scan.getString(com.ringit.wineringsdk.R.string.android_camera_allow_fail), ((android.widget.TextView) denied.getView().findViewById(com.ringit.wineringsdk.R.id.message)).getText().toString());
		// The affirmative button of the denial dialog must open this package's details page in the
		// system settings.
		denied.getView().findViewById(com.ringit.wineringsdk.R.id.affirmativeButton).performClick();
		Intent settings = shadowOf(scan).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.winering.wine", settings.getDataString());
	}

	/** A user without a cellar: the drawer's Cellar section, its register button. */
	private static SKSSignupActivity signup() {
		// The last argument false takes the log-in path rather than sign-up, so this user already
		// exists.
		HomeActivityFront home = (HomeActivityFront) App.signIn((FirstActivity) App.launch(), "sam@example.com", "sommelier", false);
		ListView drawer = home.findViewById(com.winering.wine.R.id.drawer_list);
		int cellar = HomeState.NO_CELLAR.ordinal();
		drawer.performItemClick(drawer.getAdapter().getView(cellar, null, drawer), cellar, cellar);
		App.settle();
		// The no-cellar page is checked before its register button is tapped.
		assertTrue(App.texts(home).contains("Register my cellar"));
		home.findViewById(com.winering.wine.R.id.register_cellar).performClick();
		return (SKSSignupActivity) App.follow(home);
	}

	/** What the ZBar decoder does with a CODE128 barcode in front of the camera. */
	private static void decode(ScanActivity scan, String contents) {
		((WRScanner) scan.mainRL.getChildAt(0)).onBarcodeDecoded(contents, BarcodeFormat.CODE128);
	}
}
