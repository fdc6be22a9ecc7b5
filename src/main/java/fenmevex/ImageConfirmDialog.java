/*
 * Confirms a captured wine image before it is used: the image is shown, can be edited, and is
 * handed back with a vintage through ImageRecWineInterface, which onCreateDialog takes from the
 * parent fragment or else the hosting activity. The file, browse and requiresVintage values come
 * from the newInstance arguments and drive setupLayout. setupLayout decides whether the user first
 * chooses between adding to a cellar and rating, or goes straight to submit. Vintage picking goes
 * through SelectItemDialog and image editing through ImageEditDialog, and both report back through
 * listener methods implemented here. Choosing add to cellar opens ManagerCaptureImageActivity with
 * the image path and the chosen collection details.
 */
package fenmevex;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentTransaction;

import base.BaseDialogFragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import models.Collection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ImageEditDialog;
import reusable.SelectItemDialog;
import reusable.addtocellar.AddToCellarDialog;

import fenmevex.manager.captureimage.ManagerCaptureImageActivity;

import tools.WRTools;

import views.WRButton;
import views.WRVintageButton;

public class ImageConfirmDialog extends BaseDialogFragment implements SelectItemDialog.SelectItemDialogListener, ImageEditDialog.EditImageInterface, AddToCellarDialog.AddToCellarInterface {

    private static final int LOCATION_RESULT = 100;

    public WRButton submit_button;

    /**
     * Resolved in onCreateDialog. It stays null if neither the parent fragment nor the activity
     * implements the interface, so retake and submit need one of them to.
     */
    private ImageRecWineInterface imageRecWineInterface;

    private File file;
    private boolean browse;
    private boolean requiresVintage = false;
    public LinearLayout chooseLL;
    public WRButton cancel_button_irw;
    public WRVintageButton vintageButton;

    /**
     * Set once any edit is reported and passed as the edited flag to continuePressed; nothing in
     * the dialog resets it.
     */
    private boolean imageEdited = false;
    public LinearLayout buttonsLL;
    public SimpleDraweeView wineImage;

    /**
     * Dismisses before notifying, so the listener runs with this dialog already closing.
     */
    public void retakeClicked() {
        dismiss();
        imageRecWineInterface.retakePressed();
    }

    /**
     * In browse mode the vintage is passed on without checks. Otherwise a required vintage that
     * parses to -1 keeps the dialog open with a snackbar and does not call the listener.
     */
    public void submitClicked() {
        if (browse) {
            imageRecWineInterface.continuePressed(file, imageEdited, WRTools.getVintageIntFromString(vintageButton.getText().toString()));
            dismiss();
        } else {
            //can't proceed with NV for a required vintage
            if (requiresVintage && WRTools.getVintageIntFromString(vintageButton.getText().toString()) == -1) {
                WRTools.showSnackBar(getView(), getString(R.string.vintage_required), true);
            } else {
                imageRecWineInterface.continuePressed(file, imageEdited, WRTools.getVintageIntFromString(vintageButton.getText().toString()));
                dismiss();
            }
        }
    }

    @Override
    public void bindViews() {
        super.bindViews();
        submit_button = (WRButton) getView().findViewById(R.id.submit_button);
        cancel_button_irw = (WRButton) getView().findViewById(R.id.cancel_button_irw);
        vintageButton = (WRVintageButton) getView().findViewById(R.id.vintage_button);
        wineImage = (SimpleDraweeView) getView().findViewById(R.id.wine_image);
        chooseLL = (LinearLayout) getView().findViewById(R.id.chooseLL);
        buttonsLL = (LinearLayout) getView().findViewById(R.id.buttonsLL);

        getView().findViewById(R.id.cancel_button_irw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retakeClicked();
            }
        });

        getView().findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });

        getView().findViewById(R.id.add_cellar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCellarPressed();
            }
        });

        getView().findViewById(R.id.rate_wines).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rateWinesPressed();
            }
        });

        getView().findViewById(R.id.wine_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wineImageClicked();
            }
        });

        vintageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeVintage();
            }
        });
    }

    public void addToCellarPressed () {
        showAddCollectionDialog();
    }

    /**
     * Leaves the cellar/rate choice and reveals submit, so rating continues through submitClicked.
     */
    public void rateWinesPressed() {
        chooseLL.setVisibility(View.GONE);
        submit_button.setVisibility(View.VISIBLE);
    }

    public void changeVintage () {
        showSelectVintageDialog();
    }

    public void wineImageClicked () {
        ImageEditDialog imageEditDialog = ImageEditDialog.newInstance(false, file.getAbsolutePath());
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(imageEditDialog, imageEditDialog.getClass().getSimpleName());
        transaction.commitAllowingStateLoss();
    }

    public void showAddCollectionDialog() {
        AddToCellarDialog addToCellarDialog = AddToCellarDialog.newInstance(true, -1);
        addToCellarDialog.show(getChildFragmentManager(), addToCellarDialog.getClass().getSimpleName());
    }

    /**
     * Closes this dialog and hands the image path plus the selected collection, group, version and
     * vintage to ManagerCaptureImageActivity; continuePressed is not called on this path.
     */
    @Override
    public void addToCellar(int vintage, Collection collection, Collection.Version.Group group) {
        dismiss();
        Intent intent = new Intent(getActivity(), ManagerCaptureImageActivity.class);
        intent.putExtra("groupId", group.getId());
        intent.putExtra("collection_id", collection.getId());
        intent.putExtra("versionId", group.getVersionId());
        intent.putExtra("vintage", vintage);
        intent.putExtra("file", file.getAbsolutePath());
        startActivity(intent);
    }

    /**
     * Only the absolute path is stored, so getDataFromIntent rebuilds a new File from it.
     */
    public static ImageConfirmDialog newInstance(File file, boolean browse, boolean requiresVintage) {
        ImageConfirmDialog imageConfirmDialog = new ImageConfirmDialog();
        Bundle args = new Bundle();
        args.putString("file", file.getAbsolutePath());
        args.putBoolean("browse", browse);
        args.putBoolean("requiresVintage", requiresVintage);
        imageConfirmDialog.setArguments(args);
        return imageConfirmDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_rec_wine, container, false);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        file = new File(getArguments().getString("file"));
        browse = getArguments().getBoolean("browse");
        requiresVintage = getArguments().getBoolean("requiresVintage");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // Browse mode hides both the choice row and the vintage button; the requiresVintage block
        // below runs afterwards and can show the vintage button again.
        if (browse)  {
            chooseLL.setVisibility(View.GONE);
            submit_button.setVisibility(View.VISIBLE);
            vintageButton.setVisibility(View.GONE);
        } else { //the add-to-cellar choice is only offered when the user has cellar collections
            // Besides a non-zero personalCellarCount, the choice row also needs at most one file
            // in the ImageRecMatchTools instance selected by requiresVintage, and the isSKS
            // preference set. Otherwise submit is shown directly.
            if (WRTools.getSharedPreferences().getInt("personalCellarCount", 0) != 0 && ImageRecMatchTools.getInstance(requiresVintage).getFiles().size() <= 1 && WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
                chooseLL.setVisibility(View.VISIBLE);
                submit_button.setVisibility(View.GONE);
            } else {
                chooseLL.setVisibility(View.GONE);
                submit_button.setVisibility(View.VISIBLE);
            }
        }

        // A required vintage overrides the choice row, keeps the vintage button visible and opens
        // the picker at once.
        if (requiresVintage) {
            chooseLL.setVisibility(View.GONE);
            vintageButton.setVisibility(View.VISIBLE);
            showSelectVintageDialog();
        } else {
            vintageButton.setVisibility(View.GONE);
        }

        // The image is loaded after a 500 ms delay so that wineImage has been laid out; read
        // earlier, its width and height can still be zero.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                WRTools.showImage(wineImage, file, wineImage.getWidth(), wineImage.getHeight());
            }
        }, 500);
    }

    public void showSelectVintageDialog() {
        ArrayList<String> vintages = new ArrayList<>();
        // The list is the upper-cased non-vintage label followed by the last 100 years, newest
        // first. With a current year Y it holds 101 entries: the label, then Y down to Y-99. The
        // button's current text is passed in as the preselected item.
        vintages.add(getContext().getString(R.string.nonvintage).toUpperCase());
        //the last 100 years, newest first
        Calendar cal = new GregorianCalendar();
        int currentYear = cal.get(Calendar.YEAR);
        for (int i = currentYear; i > currentYear - 100; i--) {
            vintages.add(String.valueOf(i));
        }

        SelectItemDialog selectItemDialog = SelectItemDialog.newInstance(vintageButton.getText().toString(), vintages, this);
        selectItemDialog.show(getChildFragmentManager(), selectItemDialog.getClass().getSimpleName());
    }

    @Override
    public void itemSelected(Parcelable object, String itemText) {
        // Any pick, non-vintage included, restyles the button and reveals submit; the text is
        // parsed again only in submitClicked.
        vintageButton.setText(itemText);
        vintageButton.switchToBlueOutline();
        submit_button.setVisibility(View.VISIBLE);
    }

    @Override
    public void imageEdited(String filePath, boolean edited) {
        // Posts an analytics event on EventBus as a JSONObject; a JSONException is only logged,
        // and the image is still refreshed.
        try {
            JSONObject analyticsJson = new JSONObject();
            analyticsJson.put("analyticsType", "analytics");
            analyticsJson.put("event", "label_rec_image_edited");
            EventBus.getDefault().post(analyticsJson);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }

        imageEdited = true;

        // Evicting the URI from Fresco's memory cache makes showImage decode the file again
        // instead of reusing a bitmap cached for it. The file field is not replaced, so
        // continuePressed still receives the original File, with edited set to true.
        Fresco.getImagePipeline().evictFromMemoryCache(Uri.fromFile(new File(filePath)));
        WRTools.showImage(wineImage, filePath, wineImage.getWidth(), wineImage.getHeight());
    }

    @Override
    public void imageEditCancelled(String filepath) {

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The parent fragment is checked first, so when both it and the activity implement the
        // interface, the parent fragment gets the callbacks.
        if (getParentFragment() != null && getParentFragment() instanceof ImageRecWineInterface) {
            imageRecWineInterface = (ImageRecWineInterface) getParentFragment();
        } else if (getActivity() != null && getActivity() instanceof ImageRecWineInterface) {
            imageRecWineInterface = (ImageRecWineInterface) getActivity();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Callbacks to the host: retakePressed after cancel, and continuePressed with the image file,
     * whether it was edited, and the parsed vintage.
     */
    public interface ImageRecWineInterface {
        void retakePressed();
        void continuePressed(File file, boolean edited, int vintage);
    }
}
