/*
 * Shows one of three things: a zoomable image from a local file, a zoomable image from a URI, or a
 * CODE_128 barcode drawn from a code string, with the code also shown as text. The factories store
 * the source in the arguments. getDataFromIntent reads it back and may turn a URI into a local
 * File. setupLayout then chooses the source and needs the views from bindViews. The barcode Bitmap
 * is kept so onDestroy can recycle it.
 */
package reusable;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import base.BaseDialogFragment;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.ringit.wineringsdk.R;

import java.io.File;

import models.Media;

import tools.WRTools;

import views.WRButton;
import views.WRTextView;
import views.zoomabledraweeview.ZoomableDraweeView;

/**
 *
 * Basic dialog for displaying image
 *
 */
public class ImageDialog extends BaseDialogFragment
{
    protected WRButton closeButton;
    protected ZoomableDraweeView imageView;
    /**
     * Each factory sets at most one of uri, file and code, but getDataFromIntent may also set file
     * from uri.
     */
    private String uri;
    private File file;
    private String code;

    /**
     * Set only in the barcode branch of setupLayout, and held so onDestroy can recycle it.
     */
    private Bitmap bitmap;

    protected ImageView iv;
    protected WRTextView tv;

    /**
     * A File goes in as a Serializable, and any other non-null object is stored by its toString(),
     * so a Uri works. A String argument resolves to the more specific newInstance(String) instead,
     * so newInstance("a.png") creates a barcode dialog; to pass a URI string, cast it to Object.
     */
    public static ImageDialog newInstance(Object image)
    {
        ImageDialog dialog = new ImageDialog();

        Bundle args = new Bundle();

        if (image != null)
        {
            if (image instanceof File)
            {
                args.putSerializable("file", (File) image);
            }
            else
            {
                args.putString("uri", image.toString());
            }
        }

        dialog.setArguments(args);

        return dialog;
    }

    public static ImageDialog newInstance(String code)
    {
        ImageDialog dialog = new ImageDialog();

        Bundle args = new Bundle();
        args.putString("code", code);

        dialog.setArguments(args);

        return dialog;
    }

    public void bindViews()
    {
        super.bindViews();

        closeButton = (WRButton) getView().findViewById(R.id.close_button);
        imageView = (ZoomableDraweeView) getView().findViewById(R.id.image_view);
        iv = (ImageView) getView().findViewById(R.id.iv);
        tv = (WRTextView) getView().findViewById(R.id.tv);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_image, container);
    }

    public void getDataFromIntent()
    {
        super.getDataFromIntent();
        uri = getArguments().getString("uri");
        file = (File) getArguments().getSerializable("file");
        code = getArguments().getString("code");

        // A URI that WRTools.isImageUploaded does not report as uploaded is treated as a local
        // path and loaded through the file branch.
        if (!WRTools.isNullOrWhitespace(uri) && !WRTools.isImageUploaded(new Media(uri)))
        {
            file = new File(uri);
        }
    }

    public void setupLayout()
    {
        super.setupLayout();

        AbstractDraweeController draweeController = null;

        // Source priority is file, then code, then uri, so a file derived from uri above takes
        // precedence over the raw uri.
        if (file != null)
        {
            draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.fromFile(file)).build();
        }
        else if (!WRTools.isNullOrWhitespace(code))
        {
            tv.setText(code);
            try
            {
                // The barcode spans the screen width and is 150dp tall.
                bitmap = WRTools.encodeAsBitmap(code, BarcodeFormat.CODE_128, WRTools.getScreenWidth(), WRTools.convertDpToPixel(150.0F));
                iv.setImageBitmap(bitmap);
            }
            catch (WriterException e)
            {
                // If encoding fails, the text still shows the code but the image view stays empty.
                e.printStackTrace();
            }
        }
        else
        {
            draweeController = Fresco.newDraweeControllerBuilder().setUri(Uri.parse(uri)).build();
        }

        // Only image sources get the controller and the FIT_CENTER hierarchy; in the barcode case
        // the zoomable view is left untouched.
        if (draweeController != null)
        {
            GenericDraweeHierarchy hierarchy = new GenericDraweeHierarchyBuilder(getResources())
                    .setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER)
                    .build();

            imageView.setController(draweeController);
            imageView.setHierarchy(hierarchy);
        }

        closeButton.setOnClickListener(view -> dismiss());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (bitmap != null)
        {
            // Recycling frees the barcode pixels once the dialog is gone, so the bitmap must not
            // be drawn after this.
            bitmap.recycle();
        }
    }
}
