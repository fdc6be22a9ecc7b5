/*
 * Manager version of the image-recognition match screen. For the label photo in `file`, the user
 * either keeps a match or fills in wine details: name, brand, region, grape, type and a back-label
 * photo. Every edit is written straight into the Wine stored for `file` in the shared
 * ImageRecMatchTools details map, and canWeMoveForward reads that same Wine to allow or block
 * paging in the parent. Brand, region and grape fields debounce typing and ask
 * ManagerImageRecMatchPresenter for suggestions, which come back through the MvpView callbacks.
 * Permission and activity results only set flags; onResume turns those flags into dialogs and
 * attaches listeners that onPause removes again.
 */
package fenmevex.manager.match;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import base.BaseRecyclerViewItem;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import models.Collection;
import models.Tag;
import models.Wine;
import models.WineType;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.ImageDialog;
import reusable.ImageEditDialog;
import reusable.MultipleChoiceDialog;
import reusable.SelectItemDialog;

import fenmevex.ImageRecMatchTools;
import fenmevex.consumer.match.ImageRecMatchFragment;

import tools.WRTools;
import tools.WineRingApp;

import views.WRButtonView;
import views.WRInputView;
import views.WRInputViewAuto;

public class ManagerImageRecMatchFragment extends ImageRecMatchFragment implements ManagerImageRecMatchMvpView, MultipleChoiceDialog.MultipleChoiceInterface, ImageEditDialog.EditImageInterface, ConfirmationDialog.ConfirmInterface {

	public WRInputViewAuto brandInputView;
	public WRInputViewAuto geographyInputView;
	public WRInputViewAuto grapeInputView;
	public WRButtonView wineTypeButton;
	public SimpleDraweeView backImageButton;
	public ScrollView submit_info;
	/**
	 * Tag of the ordering found for `file`; when it or `file` is null, setupLayout and onResume
	 * skip all of their manager setup.
	 */
	private Tag tag;
	private ManagerImageRecMatchPresenter managerPresenter;
	/**
	 * Set when the permissions are granted; onResume clears it and reopens the photo menu.
	 */
	private boolean openPhotoDialog;
	/**
	 * Set when a permission is refused; onResume clears it and shows the dialog that leads to the
	 * app settings.
	 */
	private boolean showPermissionDeniedMessage;
	/**
	 * Set after a camera or gallery result; onResume clears it and opens the edit dialog with a
	 * cancel button.
	 */
	private boolean openEditDialog;
	/**
	 * Current back-label photo; when non-null, the photo menu also offers showing it full size and
	 * editing it.
	 */
	private File imageFile;
	/**
	 * Photo held before a camera capture, put back if the capture returns without RESULT_OK.
	 */
	private File previousImageFile;

	public static ManagerImageRecMatchFragment newInstance(File file) {
		ManagerImageRecMatchFragment frag = new ManagerImageRecMatchFragment();
		Bundle args = new Bundle();
		// The label photo travels as a serializable argument under the key "file".
		args.putSerializable("file", file);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void bindViews() {
		super.bindViews();
		// Replaces the parent's title view with this layout's own title input.
		titleInput = (WRInputView) getView().findViewById(R.id.title_input_view_2);
		brandInputView = (WRInputViewAuto) getView().findViewById(R.id.brand_input_view);
		geographyInputView = (WRInputViewAuto) getView().findViewById(R.id.geography_input_view);
		grapeInputView = (WRInputViewAuto) getView().findViewById(R.id.grape_input_view);
		wineTypeButton = (WRButtonView) getView().findViewById(R.id.wine_type_input_button);
		backImageButton = (SimpleDraweeView) getView().findViewById(R.id.back_image_button);
		submit_info = (ScrollView) getView().findViewById(R.id.submit_info);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The presenter is only created in onViewCreated, so it is null if the view was never
		// created.
		if (managerPresenter != null) {
			managerPresenter.detachView();
		}
	}

	@Override
	public void wineDetailsClicked() {
		super.wineDetailsClicked();

		// Swaps the no-match area for the details form; canWeMoveForward only accepts a typed name
		// while this form is visible.
		noMatchLL.setVisibility(View.GONE);
		submit_info.setVisibility(View.VISIBLE);
	}

	@Override
	public String getErrorMessage() {
		return getString(R.string.select_match_error_manager);
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();

		// Looks up the ordering queued for this photo; its tag is what makes the photo usable on
		// this screen.
		Collection.Version.Group.Ordering ordering = ImageRecMatchTools.getInstance(true).getOrderingMap().get(file);
		if (ordering != null) {
			tag = ordering.getTag();
		}
		// If the photo, its ordering or its tag is missing, the fragment leaves the flow, posting
		// a failure event and then a general error message on the EventBus. The isAdded check
		// keeps getString and leaveFragment from running on a detached fragment.
		if (isAdded() && (file == null || ordering == null || tag == null)) {
			EventBus.getDefault().post(new ImageRecMatchTools(false, true));
			leaveFragment();
			EventBus.getDefault().post(getString(R.string.call_failed_general));
		}
	}

	@Override
	public void setupLayout() {
		super.setupLayout();
		if (file != null && tag != null) {
			wineDetailsButton.setText(getString(R.string.add_wine_details_non));
			searchButton.setText(getString(R.string.would_you_search_name_non));
			// Shows the empty placeholder in the 94 x 125 dp back-image slot.
			WRTools.showImage(backImageButton, (File) null, WRTools.convertDpToPixel(94), WRTools.convertDpToPixel(125));
		}
	}

	@Override
	public void fillInFields() {
		super.fillInFields();

		Wine wine = ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file);
		// Only a no-match entry that already holds a back image or any non-blank text is restored.
		// For example, a Wine with just a brand reopens the details form and fills the brand
		// field.
		if (noMatch.isChecked() && (wine.getBackImage() != null || !WRTools.isNullOrWhitespace(wine.getName()) || !WRTools.isNullOrWhitespace(wine.getBrand()) || !WRTools.isNullOrWhitespace(wine.getRegion()) || !WRTools.isNullOrWhitespace(wine.getGrape()) || !WRTools.isNullOrWhitespace(wine.getType()))) {
			wineDetailsClicked();
			titleInput.setText(wine.getName());
			brandInputView.setText(wine.getBrand());
			geographyInputView.setText(wine.getRegion());
			grapeInputView.setText(wine.getGrape());
			wineTypeButton.setText(wine.getType());
			if (wine.getBackImage() != null) {
				// Copies the stored back image's path into imageFile, so the photo menu offers
				// viewing and editing it.
				imageFile = new File(wine.getBackImage().getPath());
				WRTools.showImage(backImageButton, imageFile, WRTools.convertDpToPixel(94), WRTools.convertDpToPixel(125));
			}
		}
	}

	protected void openPhotoDialog() {
		// Without all three permissions this only starts the request; after a grant the menu
		// reappears from onResume.
		if (doWeHaveProperPermissions(true)) {
			ArrayList<String> photos = new ArrayList<>();
			photos.add(getString(R.string.take_picture));
			photos.add(getString(R.string.open_gallery));
			// The choices map to optionClicked positions 0 to 3, so their order must stay the
			// same; the last two are only offered when a photo exists.
			if (imageFile != null) {
				photos.add(getString(R.string.show_full_size));
				photos.add(getString(R.string.edit_photo));
			}
			// Type 3 identifies this menu in optionClicked.
			MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(3, getString(R.string.wine_label), photos);
			dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Only request code 200, the one doWeHaveProperPermissions asks with, is handled, and all
		// three results must be granted. A shorter or different-length result is treated as a denial.
		if (requestCode == 200) {
			if (grantResults.length != 3 || grantResults[0] != PackageManager.PERMISSION_GRANTED || grantResults[1] != PackageManager.PERMISSION_GRANTED || grantResults[2] != PackageManager.PERMISSION_GRANTED) {
				try {
					JSONObject mapEvent = new JSONObject();
					mapEvent.put("analyticsType", "analyticsPeople");
					mapEvent.put("permission_gallery", false);
					mapEvent.put("permission_camera", false);
					EventBus.getDefault().post(mapEvent);
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}
				// Stored with commit, which writes the flag to shared preferences synchronously.
				WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", true).commit();
				// The dialog is not shown here; onResume shows it once the fragment is resumed.
				showPermissionDeniedMessage = true;
                Log.e(getClass().getSimpleName(), "Denied.");
            } else {
				// The photo menu is reopened from onResume rather than from this callback.
				openPhotoDialog = true;
				try {
					JSONObject mapEvent = new JSONObject();
					mapEvent.put("analyticsType", "analyticsPeople");
					mapEvent.put("permission_gallery", true);
					mapEvent.put("permission_camera", true);
					EventBus.getDefault().post(mapEvent);
				} catch (JSONException e) {
					Log.e(getClass().getSimpleName(), e.toString());
				}
				WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", false).commit();
			}
		}
	}

	public void showPermissionDeniedMessage() {
		// Dialog id 2 sends its affirmative button to the app-settings branch of
		// affirmativeClicked.
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(2, getString(R.string.android_camera_allow_fail), getString(R.string.settings));
		dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
	}

	/**
	 * The explanation dialog (1) asks for the permissions again; the denial dialog (2) opens the
	 * app's settings.
	 */
	@Override
	public void affirmativeClicked(int dialogId, Parcelable parcelable) {
		if (dialogId == ID_PERMISSION) {
			// Asks again for the same three permissions with code 200, so the answer lands in
			// onRequestPermissionsResult.
			requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
		} else if (dialogId == ID_POST_DENIAL) {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			// The package URI opens the details page of this app in the system settings.
			intent.setData(Uri.fromParts("package", WineRingApp.getAppContext().getPackageName(), null));
			startActivity(intent);
		}
	}

	@Override
	public void negativeClicked(int dialogId) {
	}

	private void dispatchTakePictureIntent() {
		try {
			// Any earlier imageFile is replaced before the camera starts; a cancelled capture
			// puts it back in onActivityResult.
			previousImageFile = imageFile;
			// A new temp file receives the camera output.
			imageFile = ImageTools.getTempMediaFile(true);
			// The camera app gets a content URI for the temp file through FileProvider, whose
			// authority here is the package name plus ".provider".
			Uri photoURI = FileProvider.getUriForFile(getActivity(), WineRingApp.getAppContext().getPackageName() + ".provider", imageFile);
			Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
			startActivityForResult(takePictureIntent, 500);
		} catch (IOException e) {
		}
	}

	private void dispatchGetPhotoIntent() {
		// Code 501 marks a gallery pick in onActivityResult.
		Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
		getPictureIntent.setType("image/*");
		startActivityForResult(getPictureIntent, 501);
	}

	/**
	 * This checks if we have the proper permissions to open the camera
	 *
	 * @param requestPermissions If true, it will request the correct permissions if we don't have them, otherwise it will just return false.
	 * @return If we have all of the proper permissions it return true, otherwise false.
	 */
	private boolean doWeHaveProperPermissions(boolean requestPermissions) {
		// Below API 23 permissions are granted at install, so the check passes at once; otherwise
		// camera, read and write storage must all be granted already.
		if (Build.VERSION.SDK_INT >= 23 && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
			if (requestPermissions) {
				// Only the camera permission decides whether the explanation dialog (id 1) is
				// shown before asking again.
				if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
					ConfirmationDialog dialog = ConfirmationDialog.newInstance(1, getString(R.string.android_camera_explanation), getString(R.string.allow));
					dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
				} else {
					requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
				}
			}
			// Returns false even when a request was started, because the answer arrives later in
			// onRequestPermissionsResult.
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 501 && resultCode == FragmentActivity.RESULT_OK && data != null) {
			try {
				// The picked URI is resolved to a file path; if that throws ImageException,
				// imageFile keeps its earlier value and no edit dialog opens.
				imageFile = new File(ImageTools.getRealPathFromURI(data.getData()));
				openEditDialog = true;
			} catch (ImageException e) {
			}
		} else if (requestCode == 500 && resultCode == FragmentActivity.RESULT_OK) {
			// The camera wrote into the temp file that is already imageFile, so only the edit
			// dialog is scheduled.
			openEditDialog = true;
		} else if (requestCode == 500) {
			// No picture was taken, so the earlier choice is kept.
			imageFile = previousImageFile;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Without a valid photo and tag, none of the manager controls are wired.
		if (file != null && tag != null) {
			// Each pending flag is cleared before it is acted on, so each dialog opens only once.
			if (openPhotoDialog) {
				openPhotoDialog = false;
				openPhotoDialog();
			}
			if (showPermissionDeniedMessage) {
				showPermissionDeniedMessage = false;
				showPermissionDeniedMessage();
			}
			if (openEditDialog) {
				openEditDialog = false;
				editImage(true);
			}

			brandInputView.setListener(new WRInputViewAuto.WRInputViewAutoListener() {
				@Override
				public void afterTextChanged(String text) {
					// countDownTimer is one field shared by the brand, region and grape listeners,
					// so a keystroke in any of them cancels a pending search from another. Each
					// keystroke restarts a 1000 ms timer, so the search runs only after typing
					// pauses for a second; the 500 ms ticks do nothing.
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					if (!isAdded()) {
						return;
					}
					// The typed text is saved to the shared Wine on every change, even before a
					// suggestion is chosen.
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setBrand(text);
					// An empty field clears its suggestion list instead of searching, and a field
					// without focus, such as one filled by fillInFields, does not search at all.
					if (brandInputView.getText().length() == 0) {
						brandInputView.clearDataSet();
					} else if (brandInputView.hasFocus()) {
						countDownTimer = new CountDownTimer(1000, 500) {
							@Override
							public void onTick(long millisUntilFinished) {
								// This method is for counting down the timer, we never use it.
							}

							@Override
							public void onFinish() {
								managerPresenter.searchBrands(brandInputView.getText().toString());
							}
						}.start();
					}
				}

				@Override
				public void itemSelected(String item) {
					// A chosen suggestion overwrites the typed brand in the shared Wine.
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setBrand(item);
				}
			});
			geographyInputView.setListener(new WRInputViewAuto.WRInputViewAutoListener() {
				@Override
				public void afterTextChanged(String text) {
					// Same debounce as the brand field, here searching regions.
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					if (!isAdded()) {
						return;
					}
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setRegion(text);
					if (geographyInputView.getText().length() == 0) {
						geographyInputView.clearDataSet();
					} else if (geographyInputView.hasFocus()) {
						countDownTimer = new CountDownTimer(1000, 500) {
							@Override
							public void onTick(long millisUntilFinished) {
								// This method is for counting down the timer, we never use it.
							}

							@Override
							public void onFinish() {
								managerPresenter.searchGeographies(geographyInputView.getText().toString());
							}
						}.start();
					}
				}

				@Override
				public void itemSelected(String item) {
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setRegion(item);
				}
			});
			grapeInputView.setListener(new WRInputViewAuto.WRInputViewAutoListener() {
				@Override
				public void afterTextChanged(String text) {
					// Same debounce as the brand field, here searching grapes.
					if (countDownTimer != null) {
						countDownTimer.cancel();
					}
					if (!isAdded()) {
						return;
					}
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setGrape(text);
					if (grapeInputView.getText().length() == 0) {
						grapeInputView.clearDataSet();
					} else if (grapeInputView.hasFocus()) {
						countDownTimer = new CountDownTimer(1000, 500) {
							@Override
							public void onTick(long millisUntilFinished) {
								// This method is for counting down the timer, we never use it.
							}

							@Override
							public void onFinish() {
								managerPresenter.searchGrapes(grapeInputView.getText().toString());
							}
						}.start();
					}
				}

				@Override
				public void itemSelected(String item) {
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setGrape(item);
				}
			});
			wineTypeButton.setListener(new WRButtonView.WRButtonViewListener() {
				@Override
				public void buttonWasSelected() {
					// Offers the five WineType display names; the pick updates both the button
					// text and the shared Wine.
					ArrayList<String> types = new ArrayList<>();
					types.add(WineType.RED.getDisplayName());
					types.add(WineType.WHITE.getDisplayName());
					types.add(WineType.ROSE.getDisplayName());
					types.add(WineType.SPARKLING.getDisplayName());
					types.add(WineType.FORTIFIED.getDisplayName());
					SelectItemDialog dialog = SelectItemDialog.newInstance(wineTypeButton.getText(), types, new SelectItemDialog.SelectItemDialogListener() {
						@Override
						public void itemSelected(Parcelable key, String item) {
							wineTypeButton.setText(item);
							ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setType(item);
						}
					});
					dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
				}

				@Override
				public void buttonWasCleared() {
					// Clearing the button removes the type from the shared Wine.
					ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setType(null);
				}
			});
			// The handler checks the view id, so only the back-image button opens the photo menu.
			View.OnClickListener listener = view -> {
				if (view.getId() == R.id.back_image_button) {
					openPhotoDialog();
				}
			};
			backImageButton.setOnClickListener(listener);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Removes everything onResume attached, so no callback writes to the shared Wine while
		// paused; onResume attaches them again.
		brandInputView.removeListener();
		grapeInputView.removeListener();
		geographyInputView.removeListener();
		wineTypeButton.removeListener();
		backImageButton.setOnClickListener(null);
	}

	public void editImage(boolean showCancelButton) {
		// Nothing opens without a photo. showCancelButton is true right after a new capture or
		// pick, and false when editing from the menu.
		if (imageFile != null) {
			ImageEditDialog dialog = ImageEditDialog.newInstance(showCancelButton, imageFile.getAbsolutePath());
			dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
		}
	}

	@Override
	public void imageEditCancelled(String uriString) {
		// Cancelling drops the photo entirely: the slot shows the placeholder again and the shared
		// Wine loses its back image.
		WRTools.showImage(backImageButton, (File) null, WRTools.convertDpToPixel(94), WRTools.convertDpToPixel(125));
		ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setBackImage(null);
		imageFile = null;
	}

	@Override
	public void imageEdited(String path, boolean imageReplaced) {
		// Evicts the cached bitmap for this path, so Fresco decodes the edited file instead of
		// showing an older copy.
		Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(path)));
		WRTools.showImage(backImageButton, path, WRTools.convertDpToPixel(94), WRTools.convertDpToPixel(125));
		// Stores the photo as the wine's first image, tagged "back"; fillInFields then reloads the
		// form from the updated Wine.
		ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).addImage(0, imageFile, "back");
		fillInFields();
	}

	@Override
	public void optionClicked(int type, Parcelable key, int position, String item) {
		// Type 3 is the photo menu, and its positions follow the order built in openPhotoDialog.
		if (type == 3) {
			if (position == 0) {
				dispatchTakePictureIntent();
			} else if (position == 1) {
				dispatchGetPhotoIntent();
			} else if (position == 2) {
				ImageDialog dialog = ImageDialog.newInstance(imageFile);
				dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
			} else if (position == 3) {
				editImage(false);
			}
		}
	}

	// Implement ManagerImageRecMatchMvpView
	public void searchBrandsComplete(ArrayList<BaseRecyclerViewItem> items) {
		// Results for a field that has lost focus are dropped; otherwise the form scrolls to the
		// bottom so the suggestion list can be seen.
		if (brandInputView.hasFocus()) {
			brandInputView.setItems(items);
			submit_info.fullScroll(View.FOCUS_DOWN);
			brandInputView.showItems();
		}
	}

	public void searchGeographiesComplete(ArrayList<BaseRecyclerViewItem> items) {
		// Same focus rule as for brands.
		if (geographyInputView.hasFocus()) {
			geographyInputView.setItems(items);
			submit_info.fullScroll(View.FOCUS_DOWN);
			geographyInputView.showItems();
		}
	}

	public void searchGrapesComplete(ArrayList<BaseRecyclerViewItem> items) {
		// Same focus rule as for brands.
		if (grapeInputView.hasFocus()) {
			grapeInputView.setItems(items);
			submit_info.fullScroll(View.FOCUS_DOWN);
			grapeInputView.showItems();
		}
	}

	@Override
	public void setMenuVisibility(boolean menuVisible) {
		super.setMenuVisibility(menuVisible);
		// Rechecks paging each time the pager changes this page's visibility.
		canWeMoveForward();
		// With no matches map but a details map there is nothing to pick, so the details form
		// opens directly.
		if (ImageRecMatchTools.getInstance(true).getMatchesMap() == null && ImageRecMatchTools.getInstance(true).getDetailsWineMap() != null) {
			wineDetailsClicked();
		}
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Bind presenter to view
		repeatingWorkKey = "search";
		// The presenter gets the "search" work key and this fragment as its view; onDestroy
		// detaches it.
		managerPresenter = new ManagerImageRecMatchPresenter(repeatingWorkKey, this);
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		super.onCheckedChanged(buttonView, isChecked);
		// Any change to the no-match checkbox hides the details form, so a typed name no longer
		// counts in canWeMoveForward.
		submit_info.setVisibility(View.GONE);
	}

	public boolean canWeMoveForward() {
		// A null noMatch means the views are not bound yet, so paging is left unchanged.
		if (noMatch == null) {
			return false;
		}
		// Paging is allowed in two cases: the details form is open with a non-blank name, or a
		// match is stored for this photo. For example, an open form whose name is only spaces,
		// with no match stored, disables paging.
		if (submit_info.getVisibility() == View.VISIBLE && !WRTools.isNullOrWhitespace(ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).getName())) {
			// The parent is cast to ManagerImageRecPagerFragment; with no parent, only the result
			// is returned.
			if (getParentFragment() != null) {
				((ManagerImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(true);
			}
			return true;
		} else if (ImageRecMatchTools.getInstance(true).getMatchesMap().get(file) != null) {
			if (getParentFragment() != null) {
				((ManagerImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(true);
			}
			return true;
		} else {
			if (getParentFragment() != null) {
				((ManagerImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(false);
			}
			return false;
		}
	}

	public void afterTextChanged(Editable s) {
		if (!isAdded()) {
			return;
		}
		// Keeps the shared Wine's name in step with the title input; canWeMoveForward reads the
		// name from there.
		ImageRecMatchTools.getInstance(true).getDetailsWineMap().get(file).setName(s.toString());
	}
}
