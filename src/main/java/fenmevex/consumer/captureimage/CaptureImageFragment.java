/*
 * Runs the camera screen that captures wine label photos or picks them from the gallery.
 * Permissions are checked on view creation and on resume, and the camera is opened on a background
 * task and attached to a preview view. A shutter press autofocuses, takes a JPEG and passes the
 * bytes to CaptureImagePresenter, whose callbacks show a confirm dialog or an error dialog. Photos
 * kept from the confirm dialog go back to the presenter, and in multi mode they gather in the
 * shared ImageRecMatchTools instance until done or cancel. The camera is released on pause or hide
 * and opened again on resume or show.
 */
package fenmevex.consumer.captureimage;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import base.BaseActivity;
import base.BaseFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import home.HomeActivity;
import home.HomeInterface;
import home.HomeState;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.DisplayFragmentDialog;

import fenmevex.CameraPreview;
import fenmevex.ImageConfirmDialog;
import fenmevex.ImageRecMatchTools;
import fenmevex.consumer.match.ImageRecPagerActivity;
import fenmevex.consumer.textsearch.WineSearchActivity;
import fenmevex.manager.captureimage.ManagerCaptureImageFragment;

import tools.WRTools;
import tools.WineRingApp;

import views.WRButton;

import wine.consumer.winedetail.WinesActivity;

/**
 * Implements the listener interfaces of the dialogs, camera callbacks and presenter it uses, so
 * their results come back to this instance.
 */
public class CaptureImageFragment extends BaseFragment implements ConfirmationDialog.ConfirmInterface, Camera.PictureCallback, Camera.AutoFocusCallback,
             CaptureImageMvpView, ImageConfirmDialog.ImageRecWineInterface {
 //region Outlets
 public FrameLayout preview;
 public ImageView labelFrameImageView;
 public ImageView flashButton, multiButton, cancelButton;
 public RelativeLayout cameraControls;
 public SimpleDraweeView previousPictureButton;
 public WRButton doneButton;
 //endregion Outlets


 //region Constants
 public static final int ID_PERMISSION = 0;
 /**
  * Request codes given to ConfirmationDialog and matched in affirmativeClicked and
  * negativeClicked; showExplanationMessage and showPermissionDeniedMessage pass the literals 0 and
  * 2, which equal ID_PERMISSION and ID_POST_DENIAL.
  */
 public static final int ID_ERROR = 1;
 public static final int ID_POST_DENIAL = 2;
 public static final int ID_BATCH = 5;
 //endregion Constants


 //region Presenters
 public CaptureImagePresenter captureImagePresenter;
 //endregion Presenters


 //region Interfaces
 private HomeInterface homeInterface;
 //endregion Interfaces


 //region Variables
 public boolean firstLoad = true;
 /**
  * browse comes from the fragment arguments; doNotClear, when true, keeps ImageRecMatchTools data
  * through onViewCreated; showPermissionDeniedMessage defers the denial dialog to the next
  * onResume.
  */
 public boolean showPermissionDeniedMessage, browse, doNotClear = false;
 /**
  * Set only in OpenCamera.onPostExecute and cleared in pauseCamera, so null means no camera is
  * held and setupCamera may open one.
  */
 public Camera mCamera;
 public CameraPreview mPreview;
 //endregion Variables


 //region Listeners
 @Override
 public void bindViews() {
  // Uses getView(), so it needs the fragment's view to exist already.
  super.bindViews();

  preview = getView().findViewById(R.id.camera_preview);
  previousPictureButton = getView().findViewById(R.id.camera_previous_picture_button);
  labelFrameImageView = getView().findViewById(R.id.camera_label_frame_image_view);
  multiButton = getView().findViewById(R.id.camera_multi_button);
  doneButton = getView().findViewById(R.id.done_button);
  cancelButton = getView().findViewById(R.id.cancel_button_ci);
  cameraControls = getView().findViewById(R.id.camera_controls);
  flashButton = getView().findViewById(R.id.camera_flash_button);

  getView().findViewById(R.id.camera_take_picture_button).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    takePictureClicked();
   }
  });

  getView().findViewById(R.id.camera_flash_button).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    flashChanged();
   }
  });

  getView().findViewById(R.id.camera_previous_picture_button).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View view) {
    getPictures();
   }
  });

  getView().findViewById(R.id.camera_multi_button).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    multiPressed();
   }
  });

  getView().findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    donePressed();
   }
  });

  getView().findViewById(R.id.cancel_button_ci).setOnClickListener(new View.OnClickListener() {
   @Override
   public void onClick(View v) {
    confirmCancel();
   }
  });
 }


 public void takePictureClicked() {
  try {
   // Failures here, such as a null or released camera, only log; the parameter check runs before
   // the controls hide.
   mCamera.getParameters();
   hideCameraControls();
   // Cancels any focus pass in progress before starting a new one; onAutoFocus then takes the
   // picture, and its JPEG arrives at onPictureTaken.
   mCamera.cancelAutoFocus();
   mCamera.autoFocus(this);
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "Failed Pic", e);
  }
 }


 /**
  * reset restarts the preview that onPictureTaken stopped and shows the controls before the
  * confirm dialog is added on the child fragment manager.
  */
 public void openImageRecWine(File file) {
  reset();
  ImageConfirmDialog imageConfirmDialog = ImageConfirmDialog.newInstance(file, browse, false);
  FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
  fragmentTransaction.add(imageConfirmDialog, imageConfirmDialog.getClass().getSimpleName());
  fragmentTransaction.commitAllowingStateLoss();
 }


 /**
  * Runs after the error dialog closes and before each confirm dialog; the null check covers the
  * time before the camera opens or after pauseCamera.
  */
 public void reset() {
  try {
   showCameraControls();
   if (mCamera != null) {
    mCamera.startPreview();
   }
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "Reset failed!", e);
  }
 }


 /**
  * A selected button means the flash is on, so an unselected press sets FLASH_MODE_ON with the
  * filled icon and then becomes selected. The toggle comes last, so if setParameters throws (for
  * example on a camera without flash) the state stays as it was.
  */
 public void flashChanged() {
  try {
   if (mCamera != null) {
    if (flashButton.isSelected()) {
     Camera.Parameters params = mCamera.getParameters();
     params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
     mCamera.setParameters(params);
     flashButton.setImageResource(R.drawable.ic_flash_solid);
    } else {
     Camera.Parameters params = mCamera.getParameters();
     params.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
     mCamera.setParameters(params);
     flashButton.setImageResource(R.drawable.ic_flash_filled);
    }

    flashButton.setSelected(!flashButton.isSelected());
   }
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "Flash change fail!", e);
  }
 }


 public void getPictures() {
  Intent intent = new Intent(Intent.ACTION_PICK);
  intent.setType("image/*");
  // Request code 501 is matched in onActivityResult.
  startActivityForResult(intent, 501);
 }


 /**
  * Works on the ImageRecMatchTools instance for the manager or consumer variant and discards its
  * current data before flipping the mode. While multi mode is on, the button shows the
  * single-camera icon, and the multi icon otherwise.
  */
 public void multiPressed() {
  boolean isManager = this instanceof ManagerCaptureImageFragment;
  ImageRecMatchTools.getInstance(isManager).clearData(false);
  ImageRecMatchTools.getInstance(isManager).setMultiMode(!ImageRecMatchTools.getInstance(isManager).isMultiMode());
  if (ImageRecMatchTools.getInstance(isManager).isMultiMode()) {
   showSnackBar(getString(R.string.switched_multi), false);
   multiButton.setImageResource(R.drawable.ic_camera_single_colored);
  } else {
   showSnackBar(getString(R.string.switched_single), false);
   multiButton.setImageResource(R.drawable.ic_camera_multi_colored);
  }
 }


 public void donePressed() {
  captureImagePresenter.finishUp();
 }


 /**
  * The flag is stored under "browse" and read back in getDataFromIntent; CaptureImageActivity
  * passes its "wili" extra here.
  */
 public static CaptureImageFragment newInstance(boolean browse) {
  CaptureImageFragment captureImageFragment = new CaptureImageFragment();
  Bundle args = new Bundle();
  args.putBoolean("browse", browse);
  captureImageFragment.setArguments(args);
  return captureImageFragment;
 }


 @Override
 public void getDataFromIntent() {
  super.getDataFromIntent();
  // The arguments set by newInstance must be present, or getArguments() is null and this throws.
  browse = getArguments().getBoolean("browse");
 }


 @Override
 public void onViewCreated(View view, Bundle savedInstanceState) {
  super.onViewCreated(view, savedInstanceState);

  // repeatingWorkKey has to be set before initializePresenter, which passes it to the presenter's
  // constructor.
  repeatingWorkKey = "search";

  if (!doNotClear) {
   // Clears all stored match data on each fresh view unless doNotClear was set beforehand.
   ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImageFragment).clearData(true);
  }

  initializePresenter();

  setHasOptionsMenu(true);
  createMenu();

  // With request true, a missing permission triggers the explanation dialog or the system prompt,
  // and the answer comes to onRequestPermissionsResult.
  doWeHaveProperPermissions(true);
 }


 /**
  * Builds the presenter only once, so a recreated view keeps the same presenter.
  */
 public void initializePresenter() {
  if (captureImagePresenter == null) {
   captureImagePresenter = new CaptureImagePresenter(repeatingWorkKey, this);
  }
 }


 @Override
 public View onCreateView(LayoutInflater inflater, ViewGroup container,
             Bundle savedInstanceState) {
  return inflater.inflate(R.layout.fragment_capture_image, container, false);
 }


 public void handleToolbar() {
  // toolbarRL here is the inherited field, which is not the local variable of the same name in
  // createMenu; setupLayout calls this.
  toolbarRL.setVisibility(View.GONE);
 }


 /**
  * Cancels a camera open still in flight, whose onCancelled releases any camera it got, and
  * detaches the presenter from this view.
  */
 @Override
 public void onDestroy() {
  super.onDestroy();
  if (openCamera != null) {
   openCamera.cancel(true);
  }
  if (captureImagePresenter != null) {
   captureImagePresenter.detachView();
  }
 }


 /**
  * The presenter answers through getLastSuccess, which shows the thumbnail on the gallery button.
  */
 public void setupLastPictureTaken() {
  if (doWeHaveProperPermissions(false)) {
   captureImagePresenter.getLastPictureTaken();
  }
 }


 /**
  * Below API 23 (M) permissions are granted at install, so this returns true. Otherwise it is true
  * only when camera, read-storage and write-storage are all granted. When request is true, a
  * CAMERA rationale shows the ID_PERMISSION dialog, or else the system prompt is requested with
  * code 200. The result is still false, since any grant arrives later.
  */
 private boolean doWeHaveProperPermissions(boolean request) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
   if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
             || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
    if (request) {
     if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
      showExplanationMessage();
     } else {
      requestPermissions(new String[]{Manifest.permission.CAMERA,
                  Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
     }
    }
    return false;
   } else {
    return true;
   }
  }
  return true;
 }


 /**
  * Camera.open() opens the first back-facing camera and returns null if there is none; an open
  * failure is logged, and null is returned as well.
  */
 public Camera getCameraInstance() {
  Camera c = null;
  try {
   c = Camera.open();
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "Get camera instance fail!", e);
  }
  return c;
 }


 /**
  * Holds the latest open task so that pauseCamera, onDestroy and setupCamera can cancel it.
  */
 public OpenCamera openCamera;


 /**
  * Opens the camera off the main thread in doInBackground, then attaches the preview on the main
  * thread in onPostExecute.
  */
 public class OpenCamera extends AsyncTask<Void, Void, Void> {
  private Camera camera;

  @Override
  protected Void doInBackground(Void... voids) {
   camera = getCameraInstance();
   return null;
  }


  @Override
  protected void onCancelled(Void result) {
   // A camera opened after the task was cancelled is not kept.
   if (camera != null) {
    camera.release();
   }
  }


  @Override
  protected void onPostExecute(Void args) {
   // mCamera is set even if the fragment is no longer added. The preview view is swapped only
   // while added, and any earlier CameraPreview is removed first so that one sits in the frame.
   mCamera = camera;
   if (isAdded()) {
    if (mPreview != null) {
     preview.removeView(mPreview);
    }
    mPreview = new CameraPreview(getContext(), mCamera);
    preview.addView(mPreview);
   }
  }
 }


 /**
  * Opens a camera only when permissions are granted and none is held, and cancels a pending task
  * first so two opens cannot overlap. onResume calls it, and so does onHiddenChanged when the
  * fragment is shown.
  */
 private void setupCamera() {
  if (doWeHaveProperPermissions(false) && mCamera == null) {
   if (openCamera != null) {
    openCamera.cancel(true);
   }
   openCamera = new OpenCamera();
   openCamera.execute();
  }
 }


 @Override
 public void onPictureTaken(byte[] data, Camera camera) {
  try {
   // In single mode the earlier photo is dropped before this one is added; in multi mode the batch
   // is kept.
   ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImageFragment).clearIfNotMulti();
   mCamera.stopPreview();
   // Passes the on-screen label frame's width and height with the JPEG bytes; false marks a camera
   // shot, while the gallery path in onActivityResult passes true.
   captureImagePresenter.getFileLocation(data, labelFrameImageView.getWidth(), labelFrameImageView.getHeight(), false);
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "On picture taken fail!", e);
  }
 }


 @Override
 public void getFileSuccess(File newfile) {
  // Dropped if the fragment has been detached. openImageRecWine's reset restarts the preview and
  // shows the controls again.
  if (isAdded()) {
   hideCameraControls();
   openImageRecWine(newfile);
  }
 }


 /**
  * The error dialog's buttons (ID_ERROR) give the camera back.
  */
 @Override
 public void getFileFailed(String message) {
  // Not shown once the fragment is detached; its buttons reach affirmativeClicked or
  // negativeClicked with ID_ERROR.
  if (isAdded()) {
   ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_ERROR, message, getString(R.string.okay));
   FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
   fragmentTransaction.add(confirmationDialog, confirmationDialog.getClass().getSimpleName());
   fragmentTransaction.commitAllowingStateLoss();
  }
 }


 @Override
 public void onAutoFocus(boolean b, Camera camera) {
  try {
   // Takes the picture whether or not focusing succeeded; only the JPEG callback is given, and it
   // goes to onPictureTaken.
   mCamera.takePicture(null, null, this);
   mCamera.getParameters();
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "On auto focus fail!", e);
  }
 }


 @Override
 public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
  super.onRequestPermissionsResult(requestCode, permissions, grantResults);
  // Code 200 comes from doWeHaveProperPermissions or the dialog buttons. Success needs exactly
  // three results, all granted; an empty array from a cancelled prompt counts as a denial. Each
  // outcome posts an analytics JSONObject on EventBus and stores "cameraPermissionsDenied". A
  // denial sets a flag so that onResume shows the dialog instead of this callback.
  switch (requestCode) {
   case 200:
    if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
              && grantResults[1] == PackageManager.PERMISSION_GRANTED
              && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
     try {
      JSONObject usr = new JSONObject();
      usr.put("analyticsType", "analyticsPeople");
      usr.put("permission_gallery", true);
      usr.put("permission_camera", true);
      EventBus.getDefault().post(usr);
     } catch (JSONException e) {
      Log.e(this.getClass().getSimpleName(), e.toString());
     }
     WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", false).commit();
    } else {
     try {
      JSONObject usr = new JSONObject();
      usr.put("analyticsType", "analyticsPeople");
      usr.put("permission_gallery", false);
      usr.put("permission_camera", false);
      EventBus.getDefault().post(usr);
     } catch (JSONException e) {
      Log.e(this.getClass().getSimpleName(), e.toString());
     }
     showPermissionDeniedMessage = true;
     WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", true).commit();

     Log.e(this.getClass().getSimpleName(), "Denied.");
    }
    break;
  }
 }


 public void showExplanationMessage() {
  // Code 0 is ID_PERMISSION; both buttons of this dialog request the permissions again.
  ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(0, getString(R.string.android_camera_explanation), getString(R.string.allow));
  FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
  fragmentTransaction.add(confirmationDialog, confirmationDialog.getClass().getSimpleName());
  fragmentTransaction.commitAllowingStateLoss();
 }


 public void showPermissionDeniedMessage() {
  // Code 2 is ID_POST_DENIAL: the affirmative button opens this app's system settings page, and
  // the negative one opens the HomeActivity drawer.
  ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(2, getString(R.string.android_camera_allow_fail), getString(R.string.settings));
  FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
  fragmentTransaction.add(confirmationDialog, confirmationDialog.getClass().getSimpleName());
  fragmentTransaction.commitAllowingStateLoss();
 }


 @Override
 public void affirmativeClicked(int requestCode, Parcelable extra) {
  if (requestCode == ID_PERMISSION) {
   requestPermissions(new String[]{Manifest.permission.CAMERA,
               Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
  } else if (requestCode == ID_ERROR) {
   reset();
  } else if (requestCode == ID_POST_DENIAL) {
   Intent intent = new Intent();
   intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
   intent.setData(Uri.fromParts("package", WineRingApp.getAppContext().getPackageName(), null));
   startActivity(intent);
  } else if (requestCode == ID_BATCH) {
   // Create new batch.
   boolean isManager = this instanceof ManagerCaptureImageFragment;
   ImageRecMatchTools.getInstance(isManager).clearData(true);
   doneButton.setVisibility(View.GONE);
   cancelButton.setVisibility(View.GONE);
   multiButton.setVisibility(View.VISIBLE);
   multiButton.setImageResource(R.drawable.ic_camera_multi_colored);
  }
 }


 @Override
 public void goToMatch() {
  // Called by the presenter; ignored once the fragment is detached.
  if (isAdded()) {
   startActivity(new Intent(getActivity(), ImageRecPagerActivity.class));
  }
 }


 @Override
 public void negativeClicked(int requestCode) {
  // For ID_PERMISSION, both buttons lead to the same system prompt.
  if (requestCode == ID_PERMISSION) {
   requestPermissions(new String[]{Manifest.permission.CAMERA,
               Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
  } else if (requestCode == ID_POST_DENIAL) {
   if (getActivity() instanceof HomeActivity) {
    ((HomeActivity) getActivity()).openDrawer();
   }
  } else if (requestCode == ID_ERROR) {
   reset();
  }
 }


 @Override
 public void retakePressed() {
  // Called by the confirm dialog on retake; the stored photo added last is removed.
  ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImageFragment).removeLast();
 }


 @Override
 public void submitSuccess(ArrayList<Wine> wines) {
  // The count event is posted on each call, even when the fragment is detached or the list is
  // empty. Only a non-empty list opens WinesActivity: for three wines it receives all three
  // through the static field, plus wines.get(0)'s id as "wine_id".
  Map<String, Integer> map = new HashMap<>();
  map.put("label_recs_completed_count", 1);
  EventBus.getDefault().post(map);

  if (isAdded() && wines.size() > 0) {
   ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImageFragment).clearData(false);
   multiButton.setVisibility(View.VISIBLE);
   doneButton.setVisibility(View.GONE);
   cancelButton.setVisibility(View.GONE);
   Intent intent = new Intent(getActivity(), WinesActivity.class);
   WinesActivity.wines = wines;
   intent.putExtra("wine_id", wines.get(0).getId());
   intent.putExtra("rateSourceLocation", "label_rec");
   startActivity(intent);
  }
 }


 @Override
 public void continuePressed(File newfile, boolean edited, int index) {
  if (isAdded()) {
   boolean isManager = this instanceof ManagerCaptureImageFragment;
   if (ImageRecMatchTools.getInstance(isManager).isMultiMode()) {
    multiButton.setVisibility(View.GONE);
    doneButton.setVisibility(View.VISIBLE);
    cancelButton.setVisibility(View.VISIBLE);
    showSnackBar(getString(R.string.photo_received));
   }
   captureImagePresenter.updateFile(newfile, edited, browse);
  }
 }
 //endregion Listeners


 //region Helpers
 public void hideCameraControls() {
  try {
   AlphaAnimation hide = new AlphaAnimation(1, 0);
   hide.setDuration(300);
   hide.setAnimationListener(new Animation.AnimationListener() {
    @Override
    public void onAnimationStart(Animation animation) {

    }


    @Override
    public void onAnimationEnd(Animation animation) {
     if (isAdded()) {
      cameraControls.setVisibility(View.GONE);
     }
    }


    @Override
    public void onAnimationRepeat(Animation animation) {

    }
   });

   cameraControls.startAnimation(hide);
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "Hide camera controls fail!", e);
  }
 }


 public void showCameraControls() {
  try {
   AlphaAnimation show = new AlphaAnimation(0, 1);
   show.setDuration(300);

   // Shown at once and then faded in over 300 ms; starting this animation replaces a running hide
   // fade.
   cameraControls.setVisibility(View.VISIBLE);
   cameraControls.startAnimation(show);
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "Show cam controls fail!", e);
  }
 }


 @Override
 public void onPause() {
  super.onPause();
  pauseCamera();
 }


 /**
  * Cancels a pending open, then stops the preview and unhooks its callbacks before removing the
  * view and releasing the camera. Setting mCamera to null lets a later setupCamera open a fresh
  * one.
  */
 public void pauseCamera() {
  try {
   if (openCamera != null) {
    openCamera.cancel(true);
   }
   if (mCamera != null) {
    mCamera.stopPreview();
    mCamera.setPreviewCallback(null);
    mPreview.getHolder().removeCallback(mPreview);
    preview.removeView(mPreview);
    mCamera.release();
    mCamera = null;
   }
  } catch (Exception e) {
   Log.e(this.getClass().getSimpleName(), "On pause fail!", e);
  }
 }


 @Override
 public void onResume() {
  // Order: the last-picture thumbnail, then the camera, then the home state. The denial flag is
  // cleared before its dialog is shown, so it appears once per denial.
  super.onResume();
  setupLastPictureTaken();
  setupCamera();
  if (homeInterface != null) {
   homeInterface.homeStateChanged(HomeState.CAMERA);
  }
  if (showPermissionDeniedMessage) {
   showPermissionDeniedMessage = false;
   showPermissionDeniedMessage();
  }
 }


 @Override
 public void onHiddenChanged(boolean hidden) {
  super.onHiddenChanged(hidden);
  if (hidden) {
   pauseCamera();
  } else {
   setupCamera();
  }
 }


 @Override
 public void setupLayout() {
  super.setupLayout();
  // In browse mode the multi button is hidden, so photos are taken one at a time.
  if (browse) {
   multiButton.setVisibility(View.GONE);
  }
  handleToolbar();
 }


 @Override
 public boolean onOptionsItemSelected(MenuItem item) {
  // The up button asks for confirmation only while a multi batch holds at least one file;
  // otherwise it falls through to super.
  if (item.getItemId() == android.R.id.home) {
   boolean isManager = this instanceof ManagerCaptureImageFragment;
   if (ImageRecMatchTools.getInstance(isManager).isMultiMode() && ImageRecMatchTools.getInstance(isManager).getFiles().size() > 0) {
    confirmCancel();
    return true;
   }
  } else if (item.getItemId() == R.id.action_keyboard) {
   // Inside HomeActivity the keyboard action switches home state; elsewhere it opens
   // WineSearchActivity with browse under "wili", the key CaptureImageActivity reads.
   if (getActivity() != null && getActivity() instanceof HomeActivity) {
    ((HomeActivity) getActivity()).switchToHomeState(HomeState.KEYBOARD);
   } else {
    Intent intent = new Intent(getActivity(), WineSearchActivity.class);
    intent.putExtra("wili", browse);
    startActivity(intent);
   }
   return true;
  }
  return super.onOptionsItemSelected(item);
 }


 public void confirmCancel() {
  // Only the affirmative button clears the batch, through ID_BATCH in affirmativeClicked.
  ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_BATCH, getString(R.string.batch_unsaved), getString(R.string.okay));
  FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
  transaction.add(confirmationDialog, confirmationDialog.getClass().getSimpleName());
  transaction.commitAllowingStateLoss();
 }


 @Override
 public void onActivityResult(int requestCode, int resultCode, Intent data) {
  super.onActivityResult(requestCode, resultCode, data);

  switch (requestCode) {
   case 501:
    // Needs a successful result with a non-null URI; a cancelled pick or a missing URI is ignored.
    if (resultCode == Activity.RESULT_OK && data != null) {
     Uri result = data.getData();
     if (result != null) {
      ImageRecMatchTools.getInstance(this instanceof ManagerCaptureImageFragment).clearIfNotMulti();
      captureImagePresenter.getFileLocation(result, labelFrameImageView.getWidth(), labelFrameImageView.getHeight(), true);
     }
    }
    break;
  }
 }


 @Override
 public void getLastSuccess(Object lastPicTaken) {
  // The thumbnail is drawn at 60 dp square, converted to pixels.
  WRTools.showImage(previousPictureButton, lastPicTaken, WRTools.convertDpToPixel(60), WRTools.convertDpToPixel(60));
 }


 @Override
 public void onAttach(Context context) {
  super.onAttach(context);

  // homeInterface is set only when the host implements HomeInterface, and onDetach clears it;
  // onResume skips the state update while it is null.
  if (context instanceof HomeInterface) {
   homeInterface = (HomeInterface) context;
  }
 }


 @Override
 public void onPrepareOptionsMenu(Menu menu) {
  super.onPrepareOptionsMenu(menu);
  // The menu is rebuilt on each prepare as well as in onViewCreated.
  createMenu();
 }


 public void createMenu() {
  /** Retrieves toolbar and/or view where the menu will be. */
  Toolbar toolbarRL;
  // The toolbar is taken from this fragment first, then from a BaseActivity host, then from a
  // DisplayFragmentDialog parent; if none applies, no menu is added.
  if (this.toolbar != null) {
   toolbarRL = this.toolbar;
  } else if (getActivity() != null && getActivity() instanceof BaseActivity) {
   toolbarRL = ((BaseActivity) getActivity()).toolbar;
  } else {
   if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
    toolbarRL = ((DisplayFragmentDialog) getParentFragment()).toolbar;
   } else {
    return;
   }
  }

  Menu menu = toolbarRL.getMenu();
  if (menu != null) {
   // Clearing before inflating keeps repeated calls from duplicating the menu items.
   menu.clear();
  }

  toolbarRL.inflateMenu(R.menu.menu_capture_image);
 }


 @Override
 public void onDetach() {
  super.onDetach();
  homeInterface = null;
 }
}
