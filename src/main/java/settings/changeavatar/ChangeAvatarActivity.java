/*
 * Lets the user pick a new avatar from the camera or gallery, edit it, preview it and save it.
 * Tapping the avatar runs a permission check and then opens a choice dialog whose positions map to
 * camera, gallery, full-size view and edit. Camera, gallery and permission results only set flags,
 * and onResume turns those flags into dialogs. Save hands imageFile to ChangeAvatarPresenter,
 * which uploads it and updates the user.
 */
package settings.changeavatar;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.ImageDialog;
import reusable.ImageEditDialog;
import reusable.MultipleChoiceDialog;

import tools.WRTools;
import tools.WineRingApp;

public class ChangeAvatarActivity extends BaseActivity implements MultipleChoiceDialog.MultipleChoiceInterface, ChangeAvatarMvpView, ConfirmationDialog.ConfirmInterface, ImageEditDialog.EditImageInterface {

    public SimpleDraweeView avatar;

    private ChangeAvatarPresenter changeAvatarPresenter;
    /**
     * Local image that save uploads; null means save sends the user without a new avatar.
     */
    private File imageFile;

    /**
     * Temp file handed to the camera; it becomes imageFile only when a picture was taken.
     */
    private File cameraFile;

    /**
     * These flags are set in result callbacks and consumed once by onResume, which clears each one
     * before showing its dialog.
     */
    private boolean showPermissionDeniedMessage;
    private boolean openPhotoDialog;
    private boolean openEditDialog;

    /**
     * Choice codes handed to dialogs and routed back to optionClicked and affirmativeClicked.
     */
    private final static int ID_AVATAR = 0;
    private final static int ID_PERMISSION = 1;
    private final static int ID_POST_DENIAL = 2;

    public void save() {
        // imageFile may be null, in which case the presenter skips the upload.
        changeAvatarPresenter.updateUser(imageFile);
    }

    //Views
    public void bindViews() {
        super.bindViews();

        avatar = findViewById(R.id.avatar);

        findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });

        findViewById(R.id.avatar).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openPhotoDialog();
            }
        });
    }

    public void openPhotoDialog() {
        if (doWeHaveProperPermissions(true)) {
            // Option order fixes the positions optionClicked tests: 0 camera, 1 gallery, 2 full
            // size, 3 edit.
            ArrayList<String> options = new ArrayList<>();
            options.add(getString(R.string.take_picture));
            options.add(getString(R.string.open_gallery));

            // Full size appears when there is a local image or a stored avatar, and edit appears
            // only for a local image; with only a stored avatar the dialog shows three options.
            if (imageFile != null || !WRTools.isNullOrWhitespace(WRTools.getUser().getAvatar())) {
                options.add(getString(R.string.show_full_size));

                if (imageFile != null)
                    options.add(getString(R.string.edit_photo));
            }

            MultipleChoiceDialog multipleChoiceDialog = MultipleChoiceDialog.newInstance(ID_AVATAR, getString(R.string.profile_avatar), options);
            multipleChoiceDialog.show(getSupportFragmentManager(), multipleChoiceDialog.getClass().getSimpleName());
        }
    }

    private boolean doWeHaveProperPermissions(boolean useDialog) {
        // Below API 23 permissions are granted at install, so this returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // All three permissions are needed. If any is missing this returns false and, with
            // useDialog, starts the request, whose answer arrives in onRequestPermissionsResult
            // with code 200.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if (useDialog) {
                    // When the system advises a rationale for the camera, an explanation dialog
                    // comes first, and its affirmative button makes the request.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_PERMISSION, getString(R.string.android_camera_explanation), getString(R.string.allow));
                        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getClass().getSimpleName());
                    } else {
                        requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                    }
                }

                return false;
            }
        }

        return true;
    }

    private void dispatchTakePictureIntent() {
        try {
            // The camera writes the full image into this file through a FileProvider URI; if the
            // file cannot be created, no camera is started.
            cameraFile = ImageTools.getTempMediaFile(true);
            Uri photoURI = FileProvider.getUriForFile(this, WineRingApp.getAppContext().getPackageName() + ".provider", cameraFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            // Request codes 500 and 501 tell camera and gallery results apart in onActivityResult.
            startActivityForResult(takePictureIntent, 500);
        } catch (IOException ex) {
        }
    }

    private void dispatchGetPhotoIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        startActivityForResult(intent, 501);
    }

    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        repeatingWorkKey = "avatar";
        // repeatingWorkKey is set first because the presenter takes it in its constructor.
        changeAvatarPresenter = new ChangeAvatarPresenter(repeatingWorkKey, this);
    }

    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_change_avatar);
    }

    public void setupLayout() {
        super.setupLayout();
        title.setText(getString(R.string.change_avatar));

        // avatar must already be bound by bindViews; the preview is sized 200 dp square.
        WRTools.showAvatarImage(avatar, WRTools.getUser().getAvatar(), "", WRTools.convertDpToPixel(200), WRTools.convertDpToPixel(200));
    }

    protected void onDestroy() {
        super.onDestroy();

        if (changeAvatarPresenter != null)
            changeAvatarPresenter.detachView();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 501 && resultCode == RESULT_OK && data != null) {
            try {
                // The gallery URI is resolved to a file path; on ImageException, imageFile and the
                // edit flag stay unchanged.
                imageFile = new File((ImageTools.getRealPathFromURI(data.getData())));
                openEditDialog = true;
            } catch (ImageException e) {
            }
        } else if (requestCode == 500 && resultCode == RESULT_OK) {
            // The camera result carries no data because the image went to EXTRA_OUTPUT, so
            // cameraFile is adopted; a cancelled capture leaves imageFile as it was.
            imageFile = cameraFile;
            openEditDialog = true;
        }
    }

    public void editImage(boolean galleryChoice) {
        if (imageFile != null) {
            // galleryChoice is true for camera and gallery results arriving through onResume and
            // false for the edit option.
            ImageEditDialog imageEditDialog = ImageEditDialog.newInstance(galleryChoice, imageFile.getAbsolutePath());
            imageEditDialog.show(getSupportFragmentManager(), imageEditDialog.getClass().getSimpleName());
        }
    }

    public void imageEdited(String filepath, boolean success) {
        // Evicting the cached bitmap for this path makes the preview decode the file again rather
        // than show an earlier image under the same URI.
        Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(filepath)));
        WRTools.showImage(avatar, filepath, WRTools.convertDpToPixel(200), WRTools.convertDpToPixel(200));
    }

    public void imageEditCancelled(String filepath) {
        WRTools.showImage(avatar, WRTools.getUser().getAvatar(), WRTools.convertDpToPixel(200), WRTools.convertDpToPixel(200));
        // Dropping imageFile makes save send the user without a new image.
        imageFile = null;
    }

    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 200) {
            // All three grants are required; an empty or partial result, as when the request is
            // interrupted, falls to the denied branch.
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    & grantResults[1] == PackageManager.PERMISSION_GRANTED
                    & grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                // The photo dialog reopens on resume, so the tap that asked for permission still
                // leads to the choice.
                openPhotoDialog = true;

                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("analyticsType", "analyticsPeople");
                    jsonObject.put("permission_gallery", true);
                    jsonObject.put("permission_camera", true);
                    EventBus.getDefault().post(jsonObject);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }

                // commit writes synchronously on this thread; the stored flag records the latest
                // answer.
                WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", false).commit();
            } else {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("analyticsType", "analyticsPeople");
                    jsonObject.put("permission_gallery", false);
                    jsonObject.put("permission_camera", false);
                    EventBus.getDefault().post(jsonObject);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }

                showPermissionDeniedMessage = true;
                WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", true).commit();
                Log.e(getClass().getSimpleName(), "Denied.");
            }
        }
    }

    public void showPermissionDeniedMessage() {
        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.android_camera_allow_fail), getString(R.string.settings));
        confirmationDialog.show(getSupportFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    public void optionClicked(int choiceCode, @Nullable Parcelable parcelable, int position, String value) {
        if (choiceCode == ID_AVATAR) {
            if (position == 0)
                dispatchTakePictureIntent();
            else if (position == 1)
                dispatchGetPhotoIntent();
            else if (position == 2) {
                final ImageDialog imageDialog;
                // A local image takes precedence over the stored avatar URL for the full-size
                // view.
                if (imageFile != null)
                    imageDialog = ImageDialog.newInstance(imageFile);
                else
                    imageDialog = ImageDialog.newInstance((Object) WRTools.getUser().getAvatar());

                imageDialog.show(getSupportFragmentManager(), imageDialog.getClass().getSimpleName());
            } else if (position == 3)
                editImage(false);
        }
    }

    public void affirmativeClicked(int choiceCode, @Nullable Parcelable parcelable) {
        // Affirming the rationale dialog makes the same three-permission request as
        // doWeHaveProperPermissions.
        if (choiceCode == ID_PERMISSION)
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        else if (choiceCode == ID_POST_DENIAL) {
            // After a denial the user is sent to this app's system settings page to grant the
            // permissions there.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    public void negativeClicked(int choiceCode) {
    }

    protected void onResume() {
        super.onResume();

        // Pending dialogs run here because result callbacks arrive before the activity resumes;
        // each flag is cleared first so a later resume does not show it again.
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
    }
}
