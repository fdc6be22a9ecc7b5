/*
 * Turns one image file in place: newInstance puts the flag and path in the arguments,
 * getDataFromIntent reads them back, setupLayout decodes the file into the bitmap that each turn
 * replaces, and the host found in onCreateDialog hears the outcome. The shown bitmap changes only
 * after the new file has been written, so a failed save leaves the screen as it was.
 */
package reusable;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.io.FileOutputStream;
import java.io.IOException;

import views.WRButton;

/**
 * Shows the image at a file path and lets the user turn it a quarter at a time; each turn is
 * written back to the same file. Done reports the path through imageEdited, cancel (only offered
 * for a freshly taken or picked image) through imageEditCancelled.
 */
public class ImageEditDialog extends BaseDialogFragment {

    /**
     * Null when neither the parent fragment nor the activity implements the interface; Done and
     * cancel then only dismiss.
     */
    private EditImageInterface editImageInterface;

    protected ImageView imageView;
    protected WRButton rotateButton;
    protected WRButton doneButton;
    protected WRButton cancelButton;

    private boolean showCancel;
    private String path;
    /**
     * Null when the file cannot be decoded; every rotation then only shows the save error.
     */
    private Bitmap bitmap;
    /**
     * Becomes true after the first saved turn and stays true, even when four turns bring the image
     * back to where it began.
     */
    private boolean edited;

    public static ImageEditDialog newInstance(boolean showCancel, String path) {
        ImageEditDialog dialog = new ImageEditDialog();

        Bundle args = new Bundle();
        args.putBoolean("showCancel", showCancel);
        args.putString("path", path);

        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void bindViews() {
        super.bindViews();

        imageView = (ImageView) getView().findViewById(R.id.image_view);
        rotateButton = (WRButton) getView().findViewById(R.id.rotate_button);
        doneButton = (WRButton) getView().findViewById(R.id.done_button);
        cancelButton = (WRButton) getView().findViewById(R.id.cancel_button);

        rotateButton.setOnClickListener(view -> rotateClicked());
        doneButton.setOnClickListener(view -> doneClicked());
        cancelButton.setOnClickListener(view -> cancelClicked());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_image_edit, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        showCancel = getArguments().getBoolean("showCancel");
        path = getArguments().getString("path");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        cancelButton.setVisibility(showCancel ? View.VISIBLE : View.GONE);

        // BitmapFactory.decodeFile returns null for a missing or undecodable file.
        bitmap = BitmapFactory.decodeFile(path);
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Turns the image 90 degrees clockwise and saves it over the original file as a JPEG.
     */
    public void rotateClicked() {
        if (bitmap == null) {
            showSnackBar(getString(R.string.image_save_failed), true);
            return;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(90);
        // The filter flag smooths the result; a quarter turn swaps width and height, e.g. 400x300
        // becomes 300x400.
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // Overwrites the file at path; try-with-resources closes the stream whether or not
        // compress finishes.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Each turn decodes nothing again but re-encodes the current bitmap at quality 90, so
            // every saved turn is a new JPEG encoding of the file.
            rotated.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            showSnackBar(getString(R.string.image_save_failed), true);
            // Returns before the swap, so bitmap and edited keep their previous values.
            return;
        }

        bitmap = rotated;
        edited = true;
        imageView.setImageBitmap(bitmap);
    }

    public void doneClicked() {
        // The dialog is dismissed before the host hears the result.
        dismiss();
        if (editImageInterface != null) {
            // The edited flag is passed as the parameter named success.
            editImageInterface.imageEdited(path, edited);
        }
    }

    public void cancelClicked() {
        dismiss();
        if (editImageInterface != null) {
            editImageInterface.imageEditCancelled(path);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A parent fragment that implements the callback takes precedence over the activity.
        if (getParentFragment() != null && getParentFragment() instanceof EditImageInterface) {
            editImageInterface = (EditImageInterface) getParentFragment();
        } else if (getActivity() != null && getActivity() instanceof EditImageInterface) {
            // Only reached when the parent fragment is absent or does not implement the callback.
            editImageInterface = (EditImageInterface) getActivity();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    /**
     * Hosts implement this to receive the path once the user is done or cancels.
     */
    public interface EditImageInterface {
        void imageEdited(String filepath, boolean success);

        void imageEditCancelled(String filepath);
    }
}
