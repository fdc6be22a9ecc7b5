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

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import classes.SKSSignupActivity;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import reusable.ConfirmationDialog;
import reusable.TooltipDialog;
import start.App;
import tools.WRTools;
import views.WRScanner;

/**
 * Issue 15, job 5: the appliance cellar sign-up scans the appliance's model code (10 characters) and
 * serial (12) with the scan screen, which hands both back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScanActivityTest {

	@Test
	public void scansModelAndSerialForTheSignup() {
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		SKSSignupActivity signup = signup();
		signup.findViewById(com.winering.wine.R.id.scan_button).performClick();
		Intent asked = shadowOf(signup).peekNextStartedActivityForResult().intent;
		ScanActivity scan = (ScanActivity) App.follow(signup);
		assertTrue(scan.getSupportFragmentManager().findFragmentByTag(TooltipDialog.class.getSimpleName()).isAdded());

		decode(scan, "ABC");             // neither a model nor a serial
		decode(scan, "WR12345678");      // the model
		App.settle();
		assertTrue(App.texts(scan).contains("Great! Now scan the serial number."));
		assertFalse(scan.isFinishing());
		decode(scan, "SN0000123456");    // the serial
		assertTrue(scan.isFinishing());

		// the system hands the result back to the sign-up screen
		shadowOf(signup).receiveResult(asked, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
		App.settle();
		assertTrue(App.texts(signup).contains("Model WR12345678, serial SN0000123456"));
		assertTrue(signup.findViewById(com.winering.wine.R.id.register_button).isEnabled());
	}

	@Test
	public void deniedCameraPointsToTheSettings() {
		SKSSignupActivity signup = signup();
		WRTools.getSharedPreferences().edit().putBoolean("doNotShowScan", true).apply(); // "don't show again" ticked earlier
		signup.findViewById(com.winering.wine.R.id.scan_button).performClick();
		ScanActivity scan = (ScanActivity) App.follow(signup);
		assertNull(scan.getSupportFragmentManager().findFragmentByTag(TooltipDialog.class.getSimpleName()));

		// the user denies the camera in the system's permission dialog, which then closes
		scan.onRequestPermissionsResult(200, new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED,
				PackageManager.PERMISSION_DENIED });
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(scan);
		App.settle();

		assertTrue(WRTools.getSharedPreferences().getBoolean("cameraPermissionsDenied", false));
		ConfirmationDialog denied = (ConfirmationDialog) scan.getSupportFragmentManager().findFragmentByTag(ConfirmationDialog.class.getSimpleName());
		assertEquals(scan.getString(com.ringit.wineringsdk.R.string.android_camera_allow_fail), ((android.widget.TextView) denied.getView().findViewById(com.ringit.wineringsdk.R.id.message)).getText().toString());
		denied.getView().findViewById(com.ringit.wineringsdk.R.id.affirmativeButton).performClick();
		Intent settings = shadowOf(scan).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.winering.wine", settings.getDataString());
	}

	/** The no-cellar screen of the appliance edition, its register button. */
	private static SKSSignupActivity signup() {
		HomeActivityFront home = App.home();
		WRTools.getSharedPreferences().edit().putBoolean("isSKS", true).apply();
		home.switchToHomeState(HomeState.NO_CELLAR);
		App.settle();
		home.findViewById(com.winering.wine.R.id.register_cellar).performClick();
		return (SKSSignupActivity) App.follow(home);
	}

	/** What the ZBar decoder does with a CODE128 barcode in front of the camera. */
	private static void decode(ScanActivity scan, String contents) {
		((WRScanner) scan.mainRL.getChildAt(0)).onBarcodeDecoded(contents, BarcodeFormat.CODE128);
	}
}
