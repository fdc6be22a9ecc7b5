/*
 * Scans CODE128 barcodes with the camera to collect a model code and a serial code, then returns
 * them to the caller as "model" and "serial" result extras. The "needModel" and "needSerial"
 * extras can drop either code; both stay required when no extras arrive. Camera and storage
 * permissions are checked on create and requested either directly or after an explanation dialog.
 * A denial is saved in shared preferences, posted on the event bus and answered on the next resume
 * with a dialog leading to app settings. The scanner view is rebuilt on every resume and
 * configuration change and stopped on pause.
 */
package home;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.TooltipDialog;

import tools.WRTools;
import tools.WineRingApp;

import views.WRScanner;

public class ScanActivity extends BaseActivity implements WRScanner.ResultHandler, ConfirmationDialog.ConfirmInterface {
	private WRScanner mScannerView;

	protected RelativeLayout mainRL;

	private String model;
	private String serial;

	/**
	 * Both default to true and are overwritten only when the launching intent carries extras.
	 */
	private boolean needModel = true;
	private boolean needSerial = true;

	/**
	 * Set when a permission request is denied and cleared by onResume, so the denial dialog
	 * appears once per denial.
	 */
	private boolean showPermissionDeniedMessage;

	private static final int ID_PERMISSION = 0;
	private static final int ID_POST_DENIAL = 1;

	@Override
	public void bindViews() {
		super.bindViews();

		mainRL = (RelativeLayout) findViewById(R.id.mainRL);
	}

	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);

		// The return value is ignored here; the call is made only for its side effect of asking
		// for missing permissions.
		doWeHaveProperPermissions(true);

		// The tooltip shows unless the "doNotShowScan" preference is true; it defaults to false,
		// so it shows on first use.
		if (!WRTools.getSharedPreferences().getBoolean("doNotShowScan", false)) {
			TooltipDialog tooltipDialog = TooltipDialog.newInstance("Scan", getString(R.string.scan_instructions), getString(R.string.got_it));
			tooltipDialog.show(getSupportFragmentManager(), tooltipDialog.getClass().getSimpleName());
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		initCamera();
	}

	/**
	 * On API 23 and above, returns false when any of camera, read-storage or write-storage is
	 * missing; below 23 it returns true because permissions are granted at install. With needAsk
	 * set, a camera rationale leads to the explanation dialog, whose Allow button requests through
	 * affirmativeClicked with the same code 200; otherwise the request is made directly.
	 */
	private boolean doWeHaveProperPermissions(boolean needAsk) {
		if (Build.VERSION.SDK_INT >= 23) {
			if (
					ContextCompat.checkSelfPermission(ScanActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
							ContextCompat.checkSelfPermission(ScanActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
							ContextCompat.checkSelfPermission(ScanActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
					) {
				if (needAsk) {
					if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
						showExplanationMessage();
					}
					else {
						requestPermissions(new String[]
										{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
								200);
					}
				}

				return false;
			}
		}

		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == 200) {
			// Success needs exactly three results, all granted. An interrupted request returns
			// empty arrays and is treated as a denial.
			if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
				try {
					// Posts an analytics JSON object on the event bus; the gallery flag follows
					// the same grant result as the camera flag.
					JSONObject appPermissions = new JSONObject();

					appPermissions.put("analyticsType", "analyticsPeople");
					appPermissions.put("permission_gallery", true);
					appPermissions.put("permission_camera", true);

					EventBus.getDefault().post(appPermissions);
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}

				// commit() writes the preference synchronously, so the flag is stored before the
				// method returns.
				WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", false).commit();
			}
			else {
				try {
					JSONObject appPermissions = new JSONObject();

					appPermissions.put("analyticsType", "analyticsPeople");
					appPermissions.put("permission_gallery", false);
					appPermissions.put("permission_camera", false);

					EventBus.getDefault().post(appPermissions);
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}

				WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", true).commit();

				// The denial dialog is deferred to onResume through this flag rather than shown
				// from the permission callback.
				showPermissionDeniedMessage = true;

				Log.e(getClass().getSimpleName(), "Denied.");
			}
		}
	}

	public void showExplanationMessage() {
		// The dialog's ID routes its Allow button in affirmativeClicked; commitAllowingStateLoss
		// lets it be added even after state was saved.
		ConfirmationDialog permissionsDialog = ConfirmationDialog.newInstance(ID_PERMISSION, getString(R.string.android_camera_explanation), getString(R.string.allow));
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.add(permissionsDialog, permissionsDialog.getClass().getSimpleName());
		ft.commitAllowingStateLoss();
	}

	public void showPermissionDeniedMessage() {
		ConfirmationDialog deniedDialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.android_camera_allow_fail), getString(R.string.settings));
		FragmentTransaction ftDenied = getSupportFragmentManager().beginTransaction();
		ftDenied.add(deniedDialog, deniedDialog.getClass().getSimpleName());
		ftDenied.commitAllowingStateLoss();
	}

	@Override
	public void affirmativeClicked(int id, Parcelable data) {
		// ID_PERMISSION repeats the three-permission request with code 200, so
		// onRequestPermissionsResult handles it. ID_POST_DENIAL opens this package's app details
		// settings page.
		if (id == ID_PERMISSION) {
			requestPermissions(new String[]
							{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
					200);
		}
		else if (id == ID_POST_DENIAL) {
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", WineRingApp.getAppContext().getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
		}
	}

	@Override
	public void negativeClicked(int id) {

	}

	@Override
	public void setContentView() {
		super.setContentView();
		setContentView(R.layout.activity_scaner);
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();

		// When extras exist, a missing key reads as false, so a caller passing any extras must set
		// both flags it wants required.
		if (getIntent().getExtras() != null) {
			needModel = getIntent().getExtras().getBoolean("needModel");
			needSerial = getIntent().getExtras().getBoolean("needSerial");
		}
	}

	@Override
	public void setupLayout() {
		super.setupLayout();

		title.setText(getString(R.string.scan_codes));
	}

	@Override
	public void onResume() {
		super.onResume();

		if (showPermissionDeniedMessage) {
			showPermissionDeniedMessage = false;

			showPermissionDeniedMessage();
		}

		initCamera();
	}

	public void initCamera() {
		// Clears the container and stops any earlier scanner before building a new one, so only
		// one scanner holds the camera.
		mainRL.removeAllViews();

		if (mScannerView != null) {
			mScannerView.stopCamera();
		}

		mScannerView = new WRScanner(ScanActivity.this);

		List<BarcodeFormat> formats = new ArrayList<>();

		// Only CODE128 is decoded; formats are set and the result handler registered before the
		// camera starts.
		formats.add(BarcodeFormat.CODE128);
		mScannerView.setFormats(formats);
		mainRL.removeAllViews();
		mainRL.addView(mScannerView, 0);
		mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
		mScannerView.setupScanner();
		mScannerView.setAspectTolerance(0.1f);
		mScannerView.startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume always builds the scanner before any pause, so it is non-null here.
		mScannerView.stopCamera();           // Stop camera on pause
	}

	@Override
	public void handleResult(Result rawResult) {
		// Codes are told apart by length: 10 characters fill the model and 12 fill the serial.
		// Each is taken only while still needed and empty, and other lengths are ignored. With
		// both required, a 12-character scan stores the serial and shows the great_serial
		// snackbar; a later 10-character scan stores the model and returns both. With needSerial
		// false, one 10-character scan finishes at once with a null serial extra.
		if (needModel && model == null && rawResult.getContents().length() == 10) {
			if (needSerial && serial == null) {
				showSnackBar(getString(R.string.great_model));
			}

			model = rawResult.getContents();
			// The result is sent only once every required code is filled; a code that is not
			// required may still be null.
			if ((!needModel || model != null) && (!needSerial || serial != null)) {
				Intent intent = new Intent();
				intent.putExtra("model", model);
				intent.putExtra("serial", serial);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
		else if (needSerial && serial == null && rawResult.getContents().length() == 12) {
			if (needModel && model == null) {
				showSnackBar(getString(R.string.great_serial));
			}

			serial = rawResult.getContents();
			if ((!needModel || model != null) && (!needSerial || serial != null)) {
				Intent intent = new Intent();
				intent.putExtra("model", model);
				intent.putExtra("serial", serial);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
}
