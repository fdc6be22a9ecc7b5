/*
 * Screen for submitting a new wine into a collection. It collects a title, vintage, brand, region,
 * grape, wine type and optional front and back label photos, then builds a linked Wine, Vintage,
 * Tag and Ordering graph and hands it to the presenter for a deferred upload. Brand, geography and
 * grape fields send debounced searches to the presenter, and the results come back through the
 * search callbacks, which show them only if that field still has focus. Photo work runs from a
 * permission check to a choice dialog, then camera or gallery intents, onActivityResult and an
 * image editor. Results that need a dialog set boolean flags that onResume consumes, and integer
 * ids route the dialog callbacks and double as activity and permission request codes.
 */
package wine.manager.createwine;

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
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import base.BaseActivity;
import base.BaseRecyclerViewItem;

import collections.collectiondetails.CollectionDetailsActivity;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import models.Collection;
import models.Tag;
import models.Vintage;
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

import tools.WRTools;
import tools.WineRingApp;

import views.WRButton;
import views.WRButtonView;
import views.WRInputView;
import views.WRInputViewAuto;
import views.WRVintageButton;

/**
 * Acts as the view for ManagerCreateWinePresenter and as the listener for the multiple-choice,
 * confirmation, vintage picker and image edit dialogs. Those callbacks pass back the id each
 * dialog was created with, which is how one activity tells the label, permission and
 * unsaved-changes prompts apart.
 */
public class ManagerCreateWineActivity extends BaseActivity implements MultipleChoiceDialog.MultipleChoiceInterface, ConfirmationDialog.ConfirmInterface, SelectItemDialog.SelectItemDialogListener, ManagerCreateWineMvpView, ImageEditDialog.EditImageInterface {

    /**
     * ID_FRONT_LABEL and ID_BACK_LABEL each serve three roles: dialog id, camera request code and,
     * through photoDialogId, permission request code. The gallery ids are separate request codes
     * so onActivityResult can tell a picked image, which arrives as a URI in the result data, from
     * a camera shot written to a known file.
     */
    private static final int ID_FRONT_LABEL = 0;
    /**
     * Id of the confirmation shown for the toolbar home button; affirming it finishes the
     * activity.
     */
    private static final int ID_UNSAVED = 1;
    /**
     * Id of the rationale dialog; affirming it requests the permissions again with photoDialogId
     * as the request code.
     */
    private static final int ID_PERMISSION = 3;
    /**
     * Id of the dialog shown after a denial; affirming it opens this app's page in the system
     * settings.
     */
    private static final int ID_POST_DENIAL = 4;
    private static final int ID_BACK_LABEL = 5;
    private static final int ID_FRONT_LABEL_GALLERY = 6;
    private static final int ID_BACK_LABEL_GALLERY = 7;

    /**
     * Created in onCreate and detached in onDestroy; it runs the searches and the upload and
     * answers through the ManagerCreateWineMvpView callbacks.
     */
    private ManagerCreateWinePresenter createWinePresenter;
    /**
     * One timer is shared by the brand, geography and grape fields, so typing in any of them
     * cancels a pending search started from another.
     */
    private CountDownTimer countDownTimer;

    /**
     * Optional prefilled title from the launching intent; null leaves the title field as laid out.
     */
    private String name;
    /**
     * Local files for the label photos, null meaning no photo. They go into the Wine on submit and
     * decide whether the photo dialog offers view and edit entries.
     */
    protected File frontFile, backFile;
    /**
     * Shared by both labels, so it holds the target of whichever camera launch came last.
     */
    private File pendingCameraFile;
    /**
     * Deferred-action flags set in onRequestPermissionsResult and onActivityResult; onResume
     * clears each before acting, so each pending dialog opens once.
     */
    private boolean openPhotoDialogFront, openPhotoDialogBack, showPermissionDeniedMessage, openEditDialogFront, openEditDialogBack;
    /**
     * Vintage year from the intent, or -1 when none was given, in which case the vintage button
     * keeps its layout text and style.
     */
    private int year;
    /**
     * Label id of the last photo dialog request; it is reused as the permission request code so
     * onRequestPermissionsResult knows which label asked.
     */
    private int photoDialogId;
    /**
     * Both default to 0 when missing from the intent; groupId places the new entry in a group, and
     * collectionId names the target collection and the screen to return to.
     */
    private long groupId, collectionId;

    public SimpleDraweeView frontImageButton, backImageButton;
    public WRInputView titleInputView;
    public WRVintageButton changeVintageButton;
    public WRInputViewAuto brandInputView, geographyInputView, grapeInputView;
    public WRButtonView wineTypeButton;
    public WRButton submitButton, cancelButton;
    public ScrollView sv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The key must be set before the presenter is built, because the presenter takes it as a
        // constructor argument.
        this.repeatingWorkKey = "wine";
        this.createWinePresenter = new ManagerCreateWinePresenter(this.repeatingWorkKey, this);
        // sv is assigned only in bindViews, so the base onCreate must already have bound the views
        // by this point. Posting defers the scroll until after layout, when the content height is
        // known, so the form opens scrolled to its bottom.
        this.sv.post(() -> ManagerCreateWineActivity.this.sv.fullScroll(ScrollView.FOCUS_DOWN));
    }

    @Override
    public void bindViews(){
        super.bindViews();
        this.frontImageButton = this.findViewById(R.id.front_image_button);
        this.backImageButton = this.findViewById(R.id.back_image_button);
        this.titleInputView = this.findViewById(R.id.title_input_view);
        this.changeVintageButton = this.findViewById(R.id.createwine_change_vintage_button);
        this.brandInputView = this.findViewById(R.id.brand_input_view);
        this.geographyInputView = this.findViewById(R.id.geography_input_view);
        this.submitButton = this.findViewById(R.id.submit_button_cw);
        this.cancelButton = this.findViewById(R.id.cancel_button_cw);
        this.sv = this.findViewById(R.id.sv);
        this.grapeInputView = this.findViewById(R.id.grape_input_view);
        this.wineTypeButton = this.findViewById(R.id.wine_type_input_button);

        // The vintage button's click listener is attached here, not in setupOnClickListeners; it
        // opens the year picker through changeVintage.
        this.findViewById(R.id.createwine_change_vintage_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerCreateWineActivity.this.changeVintage();
            }
        });
    }

    public void changeVintage(){
        // open a dialog for selecting a vintage
        showSelectVintageDialog();
    }

    @Override
    protected void onResume() {
        // onActivityResult and onRequestPermissionsResult run before onResume, and fragment
        // dialogs cannot be committed after state is saved, so those callbacks only set flags and
        // the dialogs open here. Each flag is cleared before its action so a later resume does not
        // show the dialog again.
        super.onResume();
        if(this.openPhotoDialogFront){
            this.openPhotoDialogFront = false;
            this.openPhotoDialog(ID_FRONT_LABEL);
        }
        if(this.openPhotoDialogBack){
            this.openPhotoDialogBack = false;
            this.openPhotoDialog(ID_BACK_LABEL);
        }
        if(this.showPermissionDeniedMessage){
            this.showPermissionDeniedMessage = false;
            this.showPermissionDeniedMessage();
        }
        // Passing true lets the user cancel the editor, which through imageEditCancelled drops the
        // newly taken or picked file; the edit entry in the option menu opens the editor with
        // false instead.
        if(this.openEditDialogFront){
            this.openEditDialogFront = false;
            this.editImage(ID_FRONT_LABEL, true);
        }
        if(this.openEditDialogBack){
            this.openEditDialogBack = false;
            this.editImage(ID_BACK_LABEL, true);
        }
    }

    /**
     * Builds the picker list with an upper-cased non-vintage label first, then 100 years counting
     * down from the current one; in year Y the list is the label, Y, Y-1 and so on down to Y-99.
     * The current button text is passed as the preselected entry, and the choice comes back
     * through itemSelected.
     */
    public void showSelectVintageDialog(){
        ArrayList<String> data = new ArrayList<>();

        data.add(this.getContext().getString(R.string.nonvintage).toUpperCase());

        Calendar calendar = new GregorianCalendar();
        int year = calendar.get(Calendar.YEAR);
        // i runs from year down to year-99, which gives 100 year entries after the label.
        for (int i=year;i>year-100;i--){
            data.add(String.valueOf(i));
        }

        SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(this.changeVintageButton.getText().toString(), data, this);
        selectItemDialog.show(this.getSupportFragmentManager(), selectItemDialog.getClass().getSimpleName());
    }

    @Override
    public void getDataFromIntent(){
        super.getDataFromIntent();
        this.name = this.getIntent().getStringExtra("name");
        WRTools.showImage(this.frontImageButton, this.getIntent().getParcelableExtra("image"), WRTools.convertDpToPixel(94),WRTools.convertDpToPixel(125));
        WRTools.showImage(this.backImageButton, null, WRTools.convertDpToPixel(94),WRTools.convertDpToPixel(125));
        // Missing ids fall back to 0 and a missing vintage to -1, the value setupLayout treats as
        // no vintage.
        this.groupId = this.getIntent().getLongExtra("groupId", 0);
        this.collectionId = this.getIntent().getLongExtra("collection_id", 0);
        this.year = this.getIntent().getIntExtra("vintage", -1);
    }

    @Override
    public void setContentView(){
        super.setContentView();
        this.setContentView(R.layout.activity_manager_create_wine);
    }

    @Override
    public void setupLayout(){
        super.setupLayout();

        // The scroll view is looked up from the root view. Any touch on it hides the keyboard, and
        // returning false leaves the event to the scroll view, so scrolling still works.
        View baseView = this.findViewById(android.R.id.content).getRootView();
        baseView.findViewById(R.id.sv).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                WRTools.hideKeyboard(ManagerCreateWineActivity.this);
                return false;
            }
        });

        this.title.setText(this.getString(R.string.submit_wine));

        if (this.name != null) {
            this.titleInputView.setText(this.name);
        }

        // Requesting focus and clicking the title's edit text put the cursor in the title field as
        // the screen opens.
        this.titleInputView.editText().requestFocus();
        this.titleInputView.requestFocus();
        this.titleInputView.editText().performClick();

        // A vintage from the intent gets the same blue-outline style that itemSelected applies
        // after a pick.
        if(this.year != -1){
            this.changeVintageButton.switchToBlueOutline();
            this.changeVintageButton.setText(WRTools.getVintageStringFromInt(this.year));
        }

        this.setupOnClickListeners();
    }

    /**
     * Wires the three autocomplete fields, the wine type picker and the four buttons; setupLayout
     * calls it once at the end.
     */
    protected void setupOnClickListeners(){
        this.brandInputView.setListener(new WRInputViewAuto.WRInputViewAutoListener() {
            @Override
            public void afterTextChanged(String toString) {
                // Each keystroke cancels the pending search, so only text left unchanged for 1000
                // ms reaches the presenter. For example, typing three letters 300 ms apart fires
                // one search, 1000 ms after the last letter.
                if(ManagerCreateWineActivity.this.countDownTimer != null){
                    ManagerCreateWineActivity.this.countDownTimer.cancel();
                }
                // An empty field clears its suggestions without searching, and a field without
                // focus starts no search.
                if(ManagerCreateWineActivity.this.brandInputView.getText().length() == 0){
                    ManagerCreateWineActivity.this.brandInputView.clearDataSet();
                }else if(ManagerCreateWineActivity.this.brandInputView.hasFocus()) {
                    // The timer runs 1000 ms with 500 ms ticks; onTick does nothing, so only
                    // onFinish matters. The search reads the field text when the timer finishes,
                    // not the text passed to this callback.
                    ManagerCreateWineActivity.this.countDownTimer = new CountDownTimer(1000,500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            ManagerCreateWineActivity.this.createWinePresenter.searchBrands(ManagerCreateWineActivity.this.brandInputView.getText().toString());
                        }
                    }.start();
                }
            }

            @Override
            public void itemSelected(String name) {

            }
        });

        // Same debounce and empty-field rule as the brand field, using the same shared timer.
        this.geographyInputView.setListener(new WRInputViewAuto.WRInputViewAutoListener() {
            @Override
            public void afterTextChanged(String s) {
                if(ManagerCreateWineActivity.this.countDownTimer != null){
                    ManagerCreateWineActivity.this.countDownTimer.cancel();
                }
                if(ManagerCreateWineActivity.this.geographyInputView.getText().length() == 0){
                    ManagerCreateWineActivity.this.geographyInputView.clearDataSet();
                }else if(ManagerCreateWineActivity.this.geographyInputView.hasFocus()){
                    ManagerCreateWineActivity.this.countDownTimer = new CountDownTimer(1000,500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            ManagerCreateWineActivity.this.createWinePresenter.searchGeographies(ManagerCreateWineActivity.this.geographyInputView.getText().toString());
                        }
                    }.start();
                }
            }

            @Override
            public void itemSelected(String name) {

            }
        });

        // Same debounce as brand and geography; a grape search also cancels any pending search
        // from those fields.
        this.grapeInputView.setListener(new WRInputViewAuto.WRInputViewAutoListener() {
            @Override
            public void afterTextChanged(String s) {
                if(ManagerCreateWineActivity.this.countDownTimer != null){
                    ManagerCreateWineActivity.this.countDownTimer.cancel();
                }
                if(ManagerCreateWineActivity.this.grapeInputView.getText().length() == 0){
                    ManagerCreateWineActivity.this.grapeInputView.clearDataSet();
                }else if(ManagerCreateWineActivity.this.grapeInputView.hasFocus()){
                    ManagerCreateWineActivity.this.countDownTimer = new CountDownTimer(1000,500) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            ManagerCreateWineActivity.this.createWinePresenter.searchGrapes(ManagerCreateWineActivity.this.grapeInputView.getText().toString());
                        }
                    }.start();
                }
            }

            @Override
            public void itemSelected(String s) {

            }
        });

        // Offers the five WineType display names in a fixed order and writes the pick back as the
        // button text, which uploadWine passes to Wine as the type. Its own listener keeps its
        // result away from itemSelected, which handles only the vintage picker.
        this.wineTypeButton.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                ArrayList<String> data = new ArrayList<>();
                data.add(WineType.RED.getDisplayName());
                data.add(WineType.WHITE.getDisplayName());
                data.add(WineType.ROSE.getDisplayName());
                data.add(WineType.SPARKLING.getDisplayName());
                data.add(WineType.FORTIFIED.getDisplayName());
                SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(ManagerCreateWineActivity.this.wineTypeButton.getText(), data, new SelectItemDialog.SelectItemDialogListener() {
                    @Override
                    public void itemSelected(Parcelable obj, String data) {
                        ManagerCreateWineActivity.this.wineTypeButton.setText(data);
                    }
                });
                selectItemDialog.show(ManagerCreateWineActivity.this.getSupportFragmentManager(), selectItemDialog.getClass().getSimpleName());
            }

            @Override
            public void buttonWasCleared() {

            }
        });

        // One listener serves four views and branches on view id. Submit hides the keyboard before
        // validating, and cancel finishes at once without the unsaved-changes prompt that the home
        // button shows.
        View.OnClickListener onClickListener = (View v) -> {
            if (v.getId() == R.id.front_image_button) {
                this.openPhotoDialog(ID_FRONT_LABEL);
            } else if (v.getId() == R.id.back_image_button) {
                this.openPhotoDialog(ID_BACK_LABEL);
            } else if (v.getId() == R.id.submit_button_cw) {
                WRTools.hideKeyboard(ManagerCreateWineActivity.this);
                this.uploadWine();
            } else if (v.getId() == R.id.cancel_button_cw) {
                // finish this activity
                this.finish();
            }
        };

        this.frontImageButton.setOnClickListener(onClickListener);
        this.backImageButton.setOnClickListener(onClickListener);
        this.submitButton.setOnClickListener(onClickListener);
        this.cancelButton.setOnClickListener(onClickListener);
    }

    /**
     * The label id is recorded first because the permission request inside
     * doWeHaveProperPermissions uses it as the request code. Without permissions nothing opens
     * here; after a grant the dialog reopens through onRequestPermissionsResult and onResume.
     */
    protected void openPhotoDialog(int id){
        this.photoDialogId = id;
        if(this.doWeHaveProperPermissions(true)){
            // we have the proper permissions. let's change the photo.
            ArrayList<String> data = new ArrayList<>();

            data.add(this.getString(R.string.take_picture));
            data.add(this.getString(R.string.open_gallery));

            // View and edit are offered only when that label has a file, so indexes 2 and 3 in
            // optionClicked can rely on a non-null file.
            if((id == ID_FRONT_LABEL && this.frontFile != null) || (id == ID_BACK_LABEL && this.backFile != null)) {
                data.add(this.getString(R.string.show_full_size));
                data.add(this.getString(R.string.edit_photo));
            }

            String title = (id == ID_FRONT_LABEL ? this.getString(R.string.front_label) : this.getString(R.string.back_label));

            // The label id is passed as the dialog id and returns to optionClicked along with the
            // chosen index.
            MultipleChoiceDialog multipleChoiceDialog = MultipleChoiceDialog.newInstance(id, title, data);
            multipleChoiceDialog.show(this.getSupportFragmentManager(), multipleChoiceDialog.getClass().getSimpleName());
        }
    }

    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        // Request codes here are label ids taken from photoDialogId. Only the front label branch
        // posts an analytics event and stores the denial flag in shared preferences; the back
        // branch just sets flags.
        switch (permsRequestCode) {
            case ID_FRONT_LABEL:

                // Success needs exactly three results, all granted, to match the three permissions
                // requested. Anything else counts as a denial, including an empty array from an
                // interrupted request.
                if (grantResults.length == 3 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    this.openPhotoDialogFront = true;
                    try {
                        // The event is a JSON object tagged analyticsPeople and posted on the
                        // default EventBus; gallery and camera are reported together with one
                        // shared value.
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("analyticsType", "analyticsPeople");
                        jsonObject.put("permission_gallery", true);
                        jsonObject.put("permission_camera", true);
                        EventBus.getDefault().post(jsonObject);
                    } catch (JSONException e) {
                        Log.e(this.getClass().getSimpleName(), e.toString());
                    }
                    // commit writes the flag synchronously, and a later grant resets it to false.
                    WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied",false).commit();
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("analyticsType", "analyticsPeople");
                        jsonObject.put("permission_gallery", false);
                        jsonObject.put("permission_camera", false);
                        EventBus.getDefault().post(jsonObject);
                    } catch (JSONException e) {
                        Log.e(this.getClass().getSimpleName(), e.toString());
                    }
                    WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied",true).commit();
                    // The denial dialog is deferred to onResume through this flag, like the photo
                    // dialog.
                    this.showPermissionDeniedMessage = true;
                    Log.e(this.getClass().getSimpleName(), "Denied.");
                }
                break;
            // A grant for the back label only sets the flag that reopens its photo dialog.
            case ID_BACK_LABEL:
                if (grantResults.length == 3 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED && grantResults[2] == PackageManager.PERMISSION_GRANTED) {
                    this.openPhotoDialogBack = true;
                } else {
                    this.showPermissionDeniedMessage = true;
                    Log.e(this.getClass().getSimpleName(), "Denied.");
                }
        }
    }

    /**
     * Affirming this dialog reaches affirmativeClicked with ID_POST_DENIAL, which opens the app
     * settings page.
     */
    public void showPermissionDeniedMessage(){
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, this.getString(R.string.android_camera_allow_fail), this.getString(R.string.settings));
        dialog.show(this.getSupportFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * The target file is recorded before the camera starts, so the result handler knows where the
     * photo is. It becomes the label file only once the shot succeeds. If creating the temp file
     * throws, no camera is started.
     */
    private void dispatchTakePictureIntent(int id) {
        File photoFile = null;
        try {
            if(id == ID_FRONT_LABEL) {
                photoFile = ImageTools.getTempMediaFile(true);
                this.pendingCameraFile = photoFile;
            }else if(id == ID_BACK_LABEL){
                photoFile = ImageTools.getTempMediaFile(true);
                this.pendingCameraFile = photoFile;
            }
            Uri photoURI = FileProvider.getUriForFile(this,
                    WineRingApp.getAppContext().getPackageName() + ".provider", photoFile);
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            this.startActivityForResult(takePictureIntent, id);
        } catch (IOException e) {
        }
    }

    /**
     * Accepts any image type; onActivityResult matches the result by the gallery request code
     * passed in.
     */
    private void dispatchGetPhotoIntent(int id){
        Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
        getPictureIntent.setType("image/*");
        this.startActivityForResult(getPictureIntent, id);
    }

    /**
     * Returns true below API 23, where permissions come with installation, or when camera, read
     * storage and write storage are all granted. Otherwise it returns false and, when told to
     * prompt, shows the rationale dialog if the system suggests one for the camera, or requests
     * all three permissions directly.
     */
    private boolean doWeHaveProperPermissions(boolean promptForPermission){
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                )) {
            if(promptForPermission) {
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    ConfirmationDialog ced = ConfirmationDialog.newInstance(ID_PERMISSION, this.getString(R.string.android_camera_explanation), this.getString(R.string.allow));
                    ced.show(this.getSupportFragmentManager(), ced.getClass().getSimpleName());
                } else {
                    // The order of the three names does not matter to onRequestPermissionsResult,
                    // which requires all of them granted.
                    this.requestPermissions(new String[]{Manifest.permission.CAMERA,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.READ_EXTERNAL_STORAGE},this.photoDialogId);
                }
            }
            return false;
        }else{
            return true;
        }
    }

    /**
     * Validates and then builds the object graph. A blank title shows a snackbar and marks the
     * field, and a vintage text that getVintageIntFromString maps to -1 blocks submission; only
     * the first failing check is reported.
     */
    private void uploadWine(){
        if(WRTools.isNullOrWhitespace(this.titleInputView.getText())){
            this.showSnackBar(WineRingApp.getAppContext().getString(R.string.name_error), true);
            this.titleInputView.addErrorBox();
        }else if(WRTools.getVintageIntFromString(this.changeVintageButton.getText().toString()) == -1){
            this.showSnackBar(WineRingApp.getAppContext().getString(R.string.vintage_required), true);
        }else {
            // Brand, geography, grape and type are passed as entered and may be empty; either
            // label file may be null.
            Wine wine = new Wine(this.titleInputView.getText(), this.brandInputView.getText(), this.geographyInputView.getText(), this.grapeInputView.getText(), this.wineTypeButton.getText(), this.frontFile, this.backFile);

            // The vintage text is parsed again for each use. Wine, Vintage, Tag and Ordering are
            // linked both ways, child to parent and parent to child, before the upload.
            Vintage vintage = new Vintage(wine.getId(), WRTools.getVintageIntFromString(this.changeVintageButton.getText().toString()));
            vintage.setWine(wine);
            wine.addVintage(vintage);

            // The tag is typed collection and carries the year and collectionId, and it gets the
            // vintage and wine ids from the objects just built.
            Tag tag = new Tag("collection", WRTools.getVintageIntFromString(this.changeVintageButton.getText().toString()), this.collectionId);
            tag.setVintageId(vintage.getId());
            tag.setWineId(wine.getId());

            tag.setVintage(vintage);
            vintage.addTag(tag);

            // The entry goes into groupId with an ordering value of 10000, fixed in this code.
            Collection.Version.Group.Ordering ordering = new Collection.Version.Group.Ordering(tag, this.groupId, 10000);

            ordering.setTag(tag);
            tag.setOrdering(ordering);

            // The presenter takes over from here; on success it calls createSuccess, which leaves
            // the screen.
            this.createWinePresenter.uploadLater(this.collectionId, wine, ordering);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Gallery results are handled first: the picked URI is resolved to a file path and the
            // edit flag is set. An ImageException during resolution drops the result and leaves
            // the label file unchanged, and a cancelled pick falls through to the camera checks,
            // which match neither gallery code.
            if (requestCode == ID_FRONT_LABEL_GALLERY && resultCode == RESULT_OK && data != null) {
                this.frontFile = new File(ImageTools.getRealPathFromURI(data.getData()));
                this.openEditDialogFront = true;
                return;
            } else if (requestCode == ID_BACK_LABEL_GALLERY && resultCode == RESULT_OK && data != null) {
                this.backFile = new File(ImageTools.getRealPathFromURI(data.getData()));
                this.openEditDialogBack = true;
                return;
            }
        } catch (ImageException e) {
            return;
        }

        // Camera results carry no data because the photo was written to the file recorded in
        // dispatchTakePictureIntent, which becomes the label file. The editor opens later from
        // onResume, where showing a dialog is allowed.
        if (requestCode == ID_FRONT_LABEL && resultCode == RESULT_OK) {
            // A cancelled camera shot does not reach these branches, so the previous label file
            // stays in place.
            this.frontFile = this.pendingCameraFile;
            this.openEditDialogFront = true;
        } else if (requestCode == ID_BACK_LABEL && resultCode == RESULT_OK) {
            this.backFile = this.pendingCameraFile;
            this.openEditDialogBack = true;
        }
    }

    /**
     * Opens the editor for the chosen label's file and does nothing when that label has no file.
     * The absolute path is what identifies the file when the editor reports back.
     */
    public void editImage(int imageType, boolean allowCancel){
        if(imageType == ID_FRONT_LABEL){
            if(this.frontFile != null){
                ImageEditDialog imageEditDialog = ImageEditDialog.newInstance(allowCancel, this.frontFile.getAbsolutePath());
                imageEditDialog.show(this.getSupportFragmentManager(), imageEditDialog.getClass().getSimpleName());
            }
        }else if(imageType == ID_BACK_LABEL){
            if(this.backFile != null){
                ImageEditDialog imageEditDialog = ImageEditDialog.newInstance(allowCancel, this.backFile.getAbsolutePath());
                imageEditDialog.show(this.getSupportFragmentManager(), imageEditDialog.getClass().getSimpleName());
            }
        }
    }

    @Override
    public void imageEditCancelled(String filePath) {
        // The path is matched against each label file, ignoring case, and the matching label and
        // its thumbnail are cleared. The front is checked first, so if both labels share a path
        // only the front is cleared.
        if(this.frontFile != null && filePath.equalsIgnoreCase(this.frontFile.getAbsolutePath())){
            WRTools.showImage(this.frontImageButton, null, WRTools.convertDpToPixel(94),WRTools.convertDpToPixel(125));
            this.frontFile = null;
        }else if(this.backFile != null && filePath.equalsIgnoreCase(this.backFile.getAbsolutePath())){
            WRTools.showImage(this.backImageButton, null, WRTools.convertDpToPixel(94),WRTools.convertDpToPixel(125));
            this.backFile = null;
        }
    }

    @Override
    public void imageEdited(String filePath, boolean showingCancel) {
        // evict the cached image so the edited file is shown
        if(this.frontFile != null && filePath.equalsIgnoreCase(this.frontFile.getAbsolutePath())){
            // The edited file keeps its path, so without eviction Fresco would serve the decoded
            // pre-edit image cached under the same URI.
            Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(filePath)));
            WRTools.showImage(this.frontImageButton, filePath , WRTools.convertDpToPixel(94),WRTools.convertDpToPixel(125));
        }else if(this.backFile != null && filePath.equalsIgnoreCase(this.backFile.getAbsolutePath())){
            Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(filePath)));
            WRTools.showImage(this.backImageButton, filePath, WRTools.convertDpToPixel(94),WRTools.convertDpToPixel(125));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The presenter is assigned only after super.onCreate returns, so it can still be null
        // here.
        if(this.createWinePresenter != null) {
            this.createWinePresenter.detachView();
        }
    }

    @Override
    public void itemSelected(Parcelable obj, String data) {
        this.changeVintageButton.switchToBlueOutline();
        this.changeVintageButton.setText(data);
    }

    @Override
    public void createSuccess() {
        // upload worked, let's go back to the collection
        WRTools.hideKeyboard(this);
        // CLEAR_TOP removes the activities above an existing collection screen in the task. The
        // extras carry the collection id, a success message and the manage and personal cellar
        // flags.
        Intent i = new Intent(this, CollectionDetailsActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("collection_id", this.collectionId);
        i.putExtra("successSnack", this.getString(R.string.wine_submitted));
        i.putExtra("manage", true);
        i.putExtra("personalCellar", true);
        this.startActivity(i);
        this.finish();
    }

    @Override
    public void optionClicked(int id, Parcelable obj, int index, String data) {

        // id == ManagerCreateWineActivity.ID_FRONT_LABEL
        // index 0 = take picture
        // index 1 = open image gallery
        // index 2 = view image
        // index 3 = edit image
        //
        // id == ManagerCreateWineActivity.ID_BACK_LABEL
        // index 0 = take picture
        // index 1 = open image gallery
        // index 2 = view image
        // index 3 = edit image

        if(id == ID_FRONT_LABEL) {
            // The camera uses the label id as its request code and the gallery uses the separate
            // gallery code, so onActivityResult can tell the two apart. Edit opens with
            // allowCancel false, so editing an existing photo cannot drop it through
            // imageEditCancelled.
            if (index == 0) {
                // we are opening the camera
                this.dispatchTakePictureIntent(ManagerCreateWineActivity.ID_FRONT_LABEL);
            } else if (index == 1) {
                // we are opening the gallery
                this.dispatchGetPhotoIntent(ID_FRONT_LABEL_GALLERY);
            } else if (index == 2) {
                // we are opening the full size preview
                ImageDialog imageDialog = ImageDialog.newInstance(this.frontFile);
                imageDialog.show(this.getSupportFragmentManager(), imageDialog.getClass().getSimpleName());
            } else if (index == 3) {
                // we are opening the photo editor
                this.editImage(id, false);
            }
        }else if(id == ID_BACK_LABEL){
            // Same mapping for the back label, with its own gallery code.
            if (index == 0) {
                // we are opening the camera
                this.dispatchTakePictureIntent(ManagerCreateWineActivity.ID_BACK_LABEL);
            } else if (index == 1) {
                // we are opening the gallery
                this.dispatchGetPhotoIntent(ID_BACK_LABEL_GALLERY);
            } else if (index == 2) {
                // we are opening the full size preview
                ImageDialog imageDialog = ImageDialog.newInstance(this.backFile);
                imageDialog.show(this.getSupportFragmentManager(), imageDialog.getClass().getSimpleName());
            } else if (index == 3) {
                // we are opening the photo editor
                this.editImage(id, false);
            }
        }
    }

    @Override
    public void affirmativeClicked(int id, Parcelable obj) {
        WRTools.hideKeyboard(ManagerCreateWineActivity.this);
        // The rationale dialog requests the permissions with the stored label id as the request
        // code. The post-denial dialog opens this package's details page in system settings, and
        // the unsaved-changes dialog closes the screen.
        if(id == ID_PERMISSION){
            this.requestPermissions(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE},this.photoDialogId);
        }else if(id == ID_POST_DENIAL) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The package URI tells the settings screen which app's page to show.
            Uri uri = Uri.fromParts("package", this.getPackageName(), null);
            intent.setData(uri);
            this.startActivity(intent);
        }else if(id == ID_UNSAVED) {
            WRTools.hideKeyboard(ManagerCreateWineActivity.this);
            this.finish();
        }
    }

    @Override
    public void negativeClicked(int id) {
        // Declining any confirmation does nothing beyond hiding the keyboard.
        WRTools.hideKeyboard(ManagerCreateWineActivity.this);
    }

    @Override
    public void hideKeyboard() {
        WRTools.hideKeyboard(ManagerCreateWineActivity.this);
    }

    @Override
    public void searchBrandsComplete(ArrayList<BaseRecyclerViewItem> arrayList) {
        // Results that arrive after the user has left the field are dropped. Otherwise the list is
        // filled and the form is scrolled to its bottom before the suggestions are shown.
        if(this.brandInputView.hasFocus()){
            this.brandInputView.setItems(arrayList);
            this.sv.fullScroll(ScrollView.FOCUS_DOWN);
            this.brandInputView.showItems();
        }
    }

    @Override
    public void searchGeographiesComplete(ArrayList<BaseRecyclerViewItem> arrayList) {
        // Same focus rule as brand results, applied to the geography field.
        if(this.geographyInputView.hasFocus()){
            this.geographyInputView.setItems(arrayList);
            this.sv.fullScroll(ScrollView.FOCUS_DOWN);
            this.geographyInputView.showItems();
        }
    }

    @Override
    public void searchGrapesComplete(ArrayList<BaseRecyclerViewItem> arrayList) {
        // Same focus rule, applied to the grape field.
        if(this.grapeInputView.hasFocus()){
            this.grapeInputView.setItems(arrayList);
            this.sv.fullScroll(ScrollView.FOCUS_DOWN);
            this.grapeInputView.showItems();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button asks for confirmation instead of leaving directly, and
        // ID_UNSAVED makes affirmativeClicked finish the activity. Returning true consumes the
        // event; other items go to the base class.
        if (item.getItemId() == android.R.id.home) {
            ConfirmationDialog ced = ConfirmationDialog.newInstance(ID_UNSAVED, this.getString(R.string.unsaved_changes), this.getString(R.string.okay));
            ced.show(this.getSupportFragmentManager(), ced.getClass().getSimpleName());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
