/*
 * Exercises three failure paths of the label scan from the home screen's camera fragment: a denied
 * camera permission, a picture that cannot be decoded, and an upload made while the API is
 * unreachable. Each test starts at App.home and finds the CaptureImageFragment. ScanScreens
 * helpers answer permissions, pick label files, tap dialog buttons and switch reachability. The
 * assertions then check dialogs, the camera preview, shared preferences and what the API returns
 * afterwards.
 */
package fenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import api.APISingleton;
import fenmevex.consumer.captureimage.CaptureImageFragment;
import fenmevex.consumer.match.ImageRecMatchFragment;
import fenmevex.consumer.match.ImageRecPagerActivity;
import home.HomeActivityFront;
import models.Wine;
import reusable.ConfirmationDialog;
import start.App;
import tools.WRTools;
import wine.consumer.winedetail.WinesActivity;

/** The label scan's error paths: the camera refused, a photo the camera can't deliver, the upload failing. */
@RunWith(RobolectricTestRunner.class)
public class LabelScanProblemsTest {

	@Test
	public void refusedCameraPointsToTheSettings() throws Exception {
		HomeActivityFront home = App.home();
		CaptureImageFragment camera = App.find(home, CaptureImageFragment.class);
		// Opening the home screen asks for the camera, so the last request is checked before it is
		// answered as denied.
		ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
		assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
		ScanScreens.answerPermissions(home, PackageManager.PERMISSION_DENIED);

		// The refusal is stored under cameraPermissionsDenied, and the fragment opens no camera.
		assertTrue(WRTools.getSharedPreferences().getBoolean("cameraPermissionsDenied", false));
		assertNull(camera.mCamera);
		ConfirmationDialog denied = App.find(home, ConfirmationDialog.class);
		assertTrue(ScanScreens.texts(denied.getView()).contains(home.getString(R.string.android_camera_allow_fail)));
		ScanScreens.tap(denied.getView(), home.getString(R.string.settings));
		// The Settings button starts the app-details settings page; the scheme-specific part of
		// its data URI is this package's name.
		Intent settings = shadowOf(App.app()).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals(App.app().getPackageName(), settings.getData().getSchemeSpecificPart());
	}

	/** Robolectric's camera delivers an empty picture, which real graphics can't decode: the person is told, and gets the camera back. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void pictureThatCantBeReadGivesTheCameraBack() throws Exception {
		// The camera is allowed before App.home, so the fragment has a camera from the start,
		// which the next lines require.
		ScanScreens.allowCamera();
		HomeActivityFront home = App.home();
		CaptureImageFragment camera = App.find(home, CaptureImageFragment.class);
		assertNotNull(camera.mCamera);
		camera.getView().findViewById(R.id.camera_take_picture_button).performClick();
		// The shot is taken once the autofocus callback fires, so the test fires it by hand; the
		// preview then stops while the picture is handled.
		shadowOf(camera.mCamera).invokeAutoFocusCallback(true, camera.mCamera);
		App.settle();
		assertFalse(shadowOf(camera.mCamera).isPreviewing());

		ConfirmationDialog error = App.find(home, ConfirmationDialog.class);
		assertTrue(ScanScreens.texts(error.getView()).contains("The picture could not be decoded."));
		// Okay on the error brings the camera controls back, restarts the preview, and leaves no
		// file in ImageRecMatchTools.
		ScanScreens.tap(error.getView(), home.getString(R.string.okay));
		assertEquals(View.VISIBLE, camera.cameraControls.getVisibility());
		assertTrue(shadowOf(camera.mCamera).isPreviewing());
		assertEquals(0, ImageRecMatchTools.getInstance(false).getFiles().size());
	}

	/** With the API out of reach the label gets no suggestions; titled, it waits on the phone and goes up later. */
	@Test
	public void failedUploadLeavesTheLabelToBeTitled() throws Exception {
		ScanScreens.allowCamera();
		HomeActivityFront home = App.home();
		CaptureImageFragment camera = App.find(home, CaptureImageFragment.class);
		java.io.File label = ScanScreens.label(101);
		// The API is unreachable only around the pick, confirm and upload. It is restored once the
		// pager opens, so the later submission can get through.
		ScanScreens.unreachable(true);
		ScanScreens.pick(home, camera, label);
		App.find(home, ImageConfirmDialog.class).getView().findViewById(R.id.submit_button).performClick();
		ImageRecPagerActivity pager = (ImageRecPagerActivity) App.follow(home);
		ScanScreens.unreachable(false);

		ImageRecMatchFragment match = ScanScreens.page(pager, 0);
		// With no suggestions, the no-match choice is checked and cannot be changed, so the test
		// takes the title path.
		assertEquals(0, match.adapter.getItemCount());
		assertTrue(match.noMatch.isChecked());
		assertFalse(match.noMatch.isEnabled());
		match.wineDetailsButton.performClick();
		match.titleInput.setText("Cellar Door Mystery");
		match.submitButton.performClick();
		WinesActivity wines = (WinesActivity) App.follow(pager);

		// The server's search finds the titled wine, with an image. The id passed to WinesActivity
		// is negative.
		ArrayList<Wine> found = APISingleton.getService().fenmeVex("Cellar Door Mystery", 0, 30).execute().body();
		assertEquals(1, found.size());
		assertTrue(wines.getIntent().getLongExtra("wine_id", 0) < 0);
		assertNotNull(found.get(0).getPrimaryImage());
	}
}
