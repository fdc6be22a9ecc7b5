/*
 * Builds a form for creating or editing one collection: its name, currency, badge method and an
 * optional image. onCreate makes an EditCollectionPresenter from the channel and collection ids.
 * The presenter calls loadDone to fill the form, and calls editCollectionDone after saveClicked
 * hands it the built APICollection. The image flow runs from permission checks to camera or
 * gallery intents, then onActivityResult, then the image editor. Its result is held in imageFile.
 * Permission and activity callbacks only set flags. onResume consumes each flag once to open the
 * matching dialog.
 */
package collections.editcollection;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseFragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;

import models.APICollection;
import models.Collection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.ImageDialog;
import reusable.ImageEditDialog;
import reusable.MultipleChoiceDialog;
import reusable.SelectItemDialog;

import tools.WRTools;
import tools.WineRingApp;

import views.WRButtonView;
import views.WRInputView;
import views.WRTextView;

/**
 * The dialog callbacks (optionClicked, affirmativeClicked) come from several dialogs, so each one
 * checks the int id given to the dialog when it was created.
 */
public class EditCollectionFragment extends BaseFragment implements EditCollectionMvpView, MultipleChoiceDialog.MultipleChoiceInterface, ConfirmationDialog.ConfirmInterface, ImageEditDialog.EditImageInterface {

    protected SimpleDraweeView addImageButton;
    protected RelativeLayout basicButton;
    protected RelativeLayout advancedButton;
    protected WRInputView name;
    protected WRButtonView currency;
    protected WRButtonView badge_method;
    protected View ll1;
    protected View ll4;
    protected WRTextView basic_text;
    protected WRTextView advanced_text;
    /**
     * ID_LABEL tags the photo options dialog. ID_PERMISSION tags the rationale dialog, whose
     * affirmative button requests permissions. ID_POST_DENIAL tags the denial dialog, whose
     * affirmative button opens the app settings.
     */
    private static final int ID_LABEL = 0;
    private static final int ID_PERMISSION = 1;
    private static final int ID_POST_DENIAL = 2;

    private long channel_id;
    private long collection_id;
    private EditCollectionPresenter editCollectionPresenter;
    /**
     * Holds the newly picked or captured image. It stays null until one is chosen, and saveClicked
     * then passes null to the presenter.
     */
    private File imageFile;
    /**
     * Holds imageFile as it was before a camera capture, so a cancelled capture can restore it.
     */
    private File previousImageFile;
    /**
     * These three flags are set in result callbacks and cleared in onResume just before the
     * matching dialog is shown.
     */
    private boolean openPhotoDialog;
    private boolean showPermissionDeniedMessage;
    private boolean openEditDialog;

    /**
     * The argument keys must match the ones read back in getDataFromIntent.
     */
    public static EditCollectionFragment newInstance(long channel_id, long collection_id) {
        EditCollectionFragment f = new EditCollectionFragment();
        Bundle args = new Bundle();
        args.putLong("collection_id", collection_id);
        args.putLong("channel_id", channel_id);
        f.setArguments(args);
        return f;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        channel_id = getArguments().getLong("channel_id");
        collection_id = getArguments().getLong("collection_id");
    }

    /**
     * Detaching keeps the presenter from calling back into a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(editCollectionPresenter != null) {
            editCollectionPresenter.detachView();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_edit_collection, container, false);
    }

    /**
     * Relies on getView() being non-null, so it can only run after onCreateView has returned the
     * inflated layout.
     */
    @Override
    public void bindViews() {
        super.bindViews();
        addImageButton = (SimpleDraweeView) getView().findViewById(R.id.add_image_button);
        basicButton = (RelativeLayout) getView().findViewById(R.id.basic_button);
        advancedButton = (RelativeLayout) getView().findViewById(R.id.advanced_button);
        ll1 = getView().findViewById(R.id.ll1);
        ll4 = getView().findViewById(R.id.ll4);
        name = (WRInputView) getView().findViewById(R.id.name_input_view);
        currency = (WRButtonView) getView().findViewById(R.id.currency_button);
        badge_method = (WRButtonView) getView().findViewById(R.id.badge_button);
        basic_text = (WRTextView) getView().findViewById(R.id.basic_text);
        advanced_text = (WRTextView) getView().findViewById(R.id.advanced_text);

        getView().findViewById(R.id.add_image_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPhotoDialog();
            }
        });

        getView().findViewById(R.id.basic_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                basicClicked();
            }
        });

        getView().findViewById(R.id.advanced_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advancedClicked();
            }
        });

        getView().findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveClicked();
            }
        });

        getView().findViewById(R.id.cancel_button_edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelClicked();
            }
        });
    }

    /**
     * Padding is set again after every background change, because setting a background resource
     * can replace a view's padding with the drawable's own padding.
     */
    public void setTabsPadding() {
        int padding = WRTools.convertDpToPixel(10);
        basicButton.setPadding(padding, padding, padding, padding);
        advancedButton.setPadding(padding, padding, padding, padding);
    }

    /**
     * ll1 is the basic panel and ll4 the advanced one. The method acts only when ll1 is hidden, so
     * tapping the tab that is already active changes nothing.
     */
    public void basicClicked() {
        if (ll1.getVisibility() == View.GONE) {
            basicButton.setBackgroundResource(R.drawable.background_option_left_selected);
            advancedButton.setBackgroundResource(R.drawable.background_option_right_selector);
            setTabsPadding();
            ll1.setVisibility(View.VISIBLE);
            ll4.setVisibility(View.GONE);
        }
    }

    public void advancedClicked() {
        if (ll4.getVisibility() == View.GONE) {
            basicButton.setBackgroundResource(R.drawable.background_option_left_selector);
            advancedButton.setBackgroundResource(R.drawable.background_option_right_selected);
            setTabsPadding();
            ll1.setVisibility(View.GONE);
            ll4.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks the name, then the currency, then the badge method, and stops at the first blank one.
     * For example, a blank name with a blank currency shows only the name error.
     */
    public void saveClicked() {
        if (WRTools.isNullOrWhitespace(name.getText())) {
            name.addErrorBox();
            showSnackBar(getString(R.string.name_error), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(currency.getText())) {
            currency.addErrorBox();
            showSnackBar(getString(R.string.currency_error), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(badge_method.getText())) {
            badge_method.addErrorBox();
            showSnackBar(getString(R.string.badge_error), true);
            return;
        }

        HashSet<Long> traits = new HashSet<>();
        // A new collection gets this single trait and these fixed flags and dates; for an
        // existing one the presenter sends only the name, currency, badge method and image.
        traits.add(10L);

        APICollection collection = new APICollection();
        collection.setName(name.getText());
        collection.setDisplayName(name.getText());
        collection.setCurrency(currency.getText());
        // The field holds display text, which is turned back into the API value here. This is the
        // reverse of getDisplayBadgeMethod in loadDone.
        collection.setBadgeMethod(WRTools.getAPIBadgeMethod(badge_method.getText()));
        collection.setDefault_group_name("Cellar 1");
        // An existing collection keeps its order. A new one gets order 1.
        collection.setOrder(editCollectionPresenter.getCollection() == null ? 1 : editCollectionPresenter.getCollection().getOrder());
        collection.setTraits(traits);
        collection.setLocationBasedRecs(true);
        collection.setTimezone(TimeZone.getDefault().getID());
        collection.setDisplayGroupHeadings(true);
        collection.setDisplayBin(true);
        collection.setDisplayQuantity(true);
        collection.setDisplayPrice(true);
        collection.setPublished(false);
        collection.setIsBlind(false);
        // The start date and end date both get the current time.
        collection.setStartDate(WRTools.convertDateToAPITimeStamp(new Date()));
        collection.setEndDate(WRTools.convertDateToAPITimeStamp(new Date()));

        editCollectionPresenter.editCollection(collection, imageFile);
    }

    public void cancelClicked() {
        getActivity().finish();
    }

    /**
     * The presenter calls this after loading. An existing collection fills the fields from its
     * data. A new one gets the locale currency and the display text of the "smalln" badge method.
     */
    @Override
    public void loadDone() {
        if(editCollectionPresenter.getCollection() != null) {
            Collection collection = editCollectionPresenter.getCollection();
            name.setText(collection.getName());
            // The image is sized to the screen width minus 20dp and 150dp high.
            WRTools.showImage(addImageButton, collection.getImage(), R.color.avatarBackground, WRTools.getScreenWidth() - WRTools.convertDpToPixel(20), WRTools.convertDpToPixel(150));
            // An empty stored currency falls back to the currency of the device locale.
            // Currency.getInstance throws for a locale without a country, so no default is set then.
            currency.setText(WRTools.isNullOrWhitespace(collection.getCurrency()) ? getDefaultCurrencyCode() : collection.getCurrency());
            badge_method.setText(WRTools.getDisplayBadgeMethod(collection.getBadgeMethod()));
        }
        else {
            currency.setText(getDefaultCurrencyCode());
            badge_method.setText(WRTools.getDisplayBadgeMethod("smalln"));
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // Any touch on the scroll view hides the keyboard. Returning false lets the scroll view
        // still handle the touch and scroll.
        getView().findViewById(R.id.sv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WRTools.hideKeyboard(getActivity());
                return false;
            }
        });

        currency.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                // The currency list is rebuilt each time the button is tapped.
                ArrayList<String> currencies = getCurrencies();

                SelectItemDialog dialog = SelectItemDialog.newInstance(currency.getText(), currencies, new SelectItemDialog.SelectItemDialogListener() {
                    @Override
                    public void itemSelected(Parcelable parcelable, String value) {
                        currency.setText(value);
                    }
                });
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            }

            @Override
            public void buttonWasCleared() {

            }
        });

        badge_method.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                // The field stores the chosen option's display text, and saveClicked converts that
                // text for the API.
                ArrayList<String> methods = new ArrayList();

                methods.add(getString(R.string.overall_numbering));
                methods.add(getString(R.string.grouped_numbering));
                methods.add(getString(R.string.create_your_own_badge));
                methods.add(getString(R.string.none));

                SelectItemDialog dialog = SelectItemDialog.newInstance(badge_method.getText(), methods, new SelectItemDialog.SelectItemDialogListener() {
                    @Override
                    public void itemSelected(Parcelable parcelable, String value) {
                        badge_method.setText(value);
                    }
                });
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            }

            @Override
            public void buttonWasCleared() {

            }
        });
    }

    /**
     * Showing a dialog commits a fragment transaction. That is not allowed after state is saved,
     * which can happen while a permission or camera activity is in front. So the callbacks set
     * flags, and the dialogs open here once the fragment is resumed.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(openPhotoDialog) {
            openPhotoDialog = false;
            openPhotoDialog();
        }
        if(showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }
        if(openEditDialog) {
            openEditDialog = false;
            // A freshly picked or captured image opens the editor with its cancel button shown.
            editImage(true);
        }
    }

    /**
     * Request code 200 matches both requestPermissions calls. The length check needs all three
     * results, so an empty result array, as from a cancelled request, counts as a denial. Both
     * branches post an analytics event through EventBus and store the denial state in shared
     * preferences.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 200) {
            if (grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED & grantResults[1] == PackageManager.PERMISSION_GRANTED & grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("analyticsType", "analyticsPeople");
                    data.put("permission_gallery", true);
                    data.put("permission_camera", true);
                    EventBus.getDefault().post(data);
                }
                catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }

                // commit() writes the preference synchronously, before the flow goes on.
                WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", false).commit();

                // The options dialog reopens in onResume now that the permissions are held.
                openPhotoDialog = true;
            } else {
                try {
                    JSONObject data = new JSONObject();
                    data.put("analyticsType", "analyticsPeople");
                    data.put("permission_gallery", false);
                    data.put("permission_camera", false);
                    EventBus.getDefault().post(data);
                }
                catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
                showPermissionDeniedMessage = true;
                WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", true).commit();
                Log.e(getClass().getSimpleName(), "Denied.");
            }
        }
    }

    /**
     * When permissions are missing, doWeHaveProperPermissions prompts and returns false, and
     * nothing opens yet. Options are added in a fixed order, so positions match optionClicked: 0
     * camera, 1 gallery, 2 full size, 3 edit. Full size needs a new or saved image, and edit needs
     * a new image. For example, an existing collection with a saved image but no new file gets
     * three options.
     */
    protected void openPhotoDialog() {
        if(doWeHaveProperPermissions(true)) {

            ArrayList<String> options = new ArrayList();

            options.add(getString(R.string.take_picture));
            options.add(getString(R.string.open_gallery));

            if (imageFile != null || (editCollectionPresenter.getCollection() != null && editCollectionPresenter.getCollection().getImage() != null)) {
                options.add(getString(R.string.show_full_size));

                if (imageFile != null) {
                    options.add(getString(R.string.edit_photo));
                }
            }

            MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(ID_LABEL, getString(R.string.wine_label), options);
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        }
    }

    @Override
    public void optionClicked(int id, Parcelable data, int position, String value) {
        if(id == ID_LABEL) {
            if(position == 0) {
                dispatchTakePictureIntent();
            }
            else if(position == 1) {
                dispatchGetPhotoIntent();
            }
            else if(position == 2) {
                // Position 2 is offered only when imageFile or a saved image exists. So when
                // imageFile is null, getCollection() is non-null here. A new image wins over the
                // saved one.
                Object image = imageFile != null ? imageFile : editCollectionPresenter.getCollection().getImage();
                ImageDialog dialog = ImageDialog.newInstance(image);
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            }
            else if(position == 3) {
                editImage(false);
            }
        }
    }

    public void showPermissionDeniedMessage() {
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.android_camera_allow_fail), getString(R.string.settings));
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * The keyboard is hidden first because the dialog may have opened while an input had focus.
     */
    @Override
    public void affirmativeClicked(int id, Parcelable data) {
        WRTools.hideKeyboard(getActivity());

        if(id == ID_PERMISSION) {
            super.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        }
        else if(id == ID_POST_DENIAL) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package" URI names this app, so the settings screen opens on its details page.
            Uri uri = Uri.fromParts("package", WineRingApp.getAppContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    @Override
    public void negativeClicked(int id) {
        WRTools.hideKeyboard(getActivity());
    }

    /**
     * Saves the current image first, then points imageFile at a new temp file for the camera to
     * write into. The FileProvider authority is the package name plus ".provider", and it must
     * match the provider declared for the app. The result comes back as request 500.
     */
    private void dispatchTakePictureIntent() {
        try {
            previousImageFile = imageFile;
            imageFile = ImageTools.getTempMediaFile(true);
            Uri tempUri = FileProvider.getUriForFile(getActivity(), WineRingApp.getAppContext().getPackageName() + ".provider", imageFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            startActivityForResult(takePictureIntent, 500);
        }
        catch (IOException e) {
            // Temp file could not be created; no picture is taken
        }
    }

    /**
     * Opens an image picker. The content URI it returns is turned into a file path in
     * onActivityResult under request 501.
     */
    private void dispatchGetPhotoIntent() {
        Intent i = new Intent(Intent.ACTION_PICK);
        i.setType("image/*");
        startActivityForResult(i, 501);
    }

    /**
     * Below API 23 permissions are granted at install, so this returns true. On newer versions all
     * three must be granted. If any is missing and prompt is true, it shows the rationale dialog
     * when the system asks for one for CAMERA, and otherwise requests directly. Either way it
     * returns false, and the flow goes on in onRequestPermissionsResult.
     */
    private boolean doWeHaveProperPermissions(boolean prompt) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                if(prompt) {
                    if (shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_PERMISSION, getString(R.string.android_camera_explanation), getString(R.string.allow));
                        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                    } else {
                        super.requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                    }
                }
                return false;
            }
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image replaces imageFile only when the path resolves. An ImageException leaves
        // the earlier image and opens no editor.
        if(requestCode == 501 && resultCode == Activity.RESULT_OK && data != null) {
            try {
                imageFile = new File(ImageTools.getRealPathFromURI(data.getData()));
                openEditDialog = true;
            }
            catch (ImageException e) {
                // Nothing to do with this
            }
        }
        else if(requestCode == 500 && resultCode == Activity.RESULT_OK) {
            openEditDialog = true;
        }
        else if(requestCode == 500) {
            // No picture was taken, so the earlier choice is kept.
            imageFile = previousImageFile;
        }
    }

    /**
     * Does nothing when no new image exists, so a saved image alone is never opened in the editor.
     */
    public void editImage(boolean showCancelButton) {
        if(imageFile != null) {
            ImageEditDialog dialog = ImageEditDialog.newInstance(showCancelButton, imageFile.getAbsolutePath());
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        }
    }

    /**
     * Reverts the preview to the saved image, or to none for a new collection, and drops the new
     * file so saveClicked sends no image.
     */
    @Override
    public void imageEditCancelled(String image) {
        WRTools.showImage(addImageButton, editCollectionPresenter.getCollection() != null ? editCollectionPresenter.getCollection().getImage() : null, WRTools.getScreenWidth() - WRTools.convertDpToPixel(60), WRTools.convertDpToPixel(150));
        imageFile = null;
    }

    /**
     * The edited file may sit at a path Fresco has already cached. Evicting that URI makes the
     * preview show the edited pixels and not the old bitmap. imageFile is left as it is.
     */
    @Override
    public void imageEdited(String image_path, boolean imageRestored) {
        Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(image_path)));
        WRTools.showImage(addImageButton, image_path, WRTools.getScreenWidth() - WRTools.convertDpToPixel(20), WRTools.convertDpToPixel(150));
    }

    /**
     * Returns an empty string when the locale has no currency. The currency field then stays
     * blank, and saveClicked reports the currency error until one is picked.
     */
    private static String getDefaultCurrencyCode() {
        try {
            Currency c = Currency.getInstance(Locale.getDefault());
            return c != null ? c.getCurrencyCode() : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * From API 19 on, it lists every available currency code. On older versions it collects one
     * code per available locale, skips duplicates and locales that throw, and then resolves each
     * code again. Either way the result is sorted alphabetically, so "EUR" comes before "USD".
     */
    public ArrayList<String> getCurrencies() {
        ArrayList<String> currencies = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= 19) {
            for (Currency currency : Currency.getAvailableCurrencies()) {
                try {
                    currencies.add(currency.getCurrencyCode());
                } catch (Exception e) {
                }
            }
        } else {
            ArrayList<String> temp = new ArrayList<>();
            for (Locale l : Locale.getAvailableLocales()) {
                try {
                    String c = Currency.getInstance(l).getCurrencyCode();
                    if (!temp.contains(c)) {
                        temp.add(c);
                    }
                } catch (Exception e) {
                }
                Collections.sort(temp);
            }
            for (String currencyCodeNoSymbol : temp) {
                try {
                    currencies.add(Currency.getInstance(currencyCodeNoSymbol).getCurrencyCode());
                }
                catch (Exception e) {
                }
            }
        }
        Collections.sort(currencies);
        return currencies;
    }

    /**
     * The presenter may call back after the fragment is detached, when getActivity() would be
     * null. isAdded() guards the finish.
     */
    @Override
    public void editCollectionDone(long collection_id) {
        if(isAdded()) {
            getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // repeatingWorkKey must be set before the presenter is built, because it is passed in. The
        // presenter also takes channel_id and collection_id, which are 0 unless getDataFromIntent
        // has already run.
        repeatingWorkKey = "collection";
        editCollectionPresenter = new EditCollectionPresenter(repeatingWorkKey, this, channel_id, collection_id);
    }
}
