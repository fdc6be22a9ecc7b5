/*
 * Takes a Tag through its arguments and fills a size picker and three inputs from that tag's
 * parameters. On save it hands the four field values to whichever parent fragment or activity
 * implements EditDetailsInterface. setupLayout needs both the tag from getDataFromIntent and the
 * views from bindViews. The size is chosen in a SelectItemDialog child, and a pick only changes
 * the button's label.
 */
package wine;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import models.Tag;

import reusable.SelectItemDialog;

import tools.WRTools;

import views.WRButton;
import views.WRButtonView;
import views.WRInputView;

/**
 * Edits the price, quantity and bin of one bottle size of a collection entry. The fields start
 * from the first size the entry's tag has details for; the host sends the result to the server.
 */
public class EditDetailsDialog extends BaseDialogFragment {

    /**
     * Size codes of the tag parameters (price_, count_ and bin_ plus the code), in the order the
     * sizes are offered.
     */
    private static final String[] SIZE_CODES = {"half_bottle", "bottle", "magnum"};

    /**
     * Set in onCreateDialog. It stays null when neither host implements the callback, and save
     * then only dismisses.
     */
    private EditDetailsInterface editDetailsInterface;

    protected WRButtonView sizeButton;
    protected WRInputView priceInputView;
    protected WRInputView quantityInputView;
    protected WRInputView binInputView;

    private Tag tag;

    public static EditDetailsDialog newInstance(Tag tag) {
        EditDetailsDialog dialog = new EditDetailsDialog();

        Bundle args = new Bundle();
        // The tag goes into the arguments as a Parcelable, so the fragment can be rebuilt with it.
        args.putParcelable("tag", tag);

        dialog.setArguments(args);

        return dialog;
    }

    public EditDetailsDialog() {
        // Set in the constructor, so the style is in place before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.SelectItemDialog);
    }

    @Override
    public void bindViews() {
        super.bindViews();

        sizeButton = (WRButtonView) getView().findViewById(R.id.size_button);
        priceInputView = (WRInputView) getView().findViewById(R.id.price_input_view);
        quantityInputView = (WRInputView) getView().findViewById(R.id.quantity_input_view);
        binInputView = (WRInputView) getView().findViewById(R.id.bin_input_view);

        getView().findViewById(R.id.save_ed).setOnClickListener(view -> saveClicked());
        getView().findViewById(R.id.cancel_ed).setOnClickListener(view -> dismiss());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_details, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        tag = getArguments().getParcelable("tag");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Width is a fixed 300dp converted to pixels; height follows the content. Set again each
        // time the dialog resumes.
        getDialog().getWindow().setLayout(WRTools.convertDpToPixel(300), ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // Default label for a tag that has no details for any size; the loop below replaces it
        // when a size does.
        sizeButton.setText(getSizeLabel("bottle"));

        // The first size with any detail fills the form.
        for (String code : SIZE_CODES) {
            String price = getParameter("price_" + code);
            String quantity = getParameter("count_" + code);
            String bin = getParameter("bin_" + code);
            // A size counts when any one of its three values is non-blank. With only count_magnum
            // set, the form opens on magnum with an empty price and bin.
            if (!WRTools.isNullOrWhitespace(price) || !WRTools.isNullOrWhitespace(quantity) || !WRTools.isNullOrWhitespace(bin)) {
                sizeButton.setText(getSizeLabel(code));
                priceInputView.setText(price);
                quantityInputView.setText(quantity);
                binInputView.setText(bin);
                break;
            }
        }

        sizeButton.setListener(new WRButtonView.WRButtonViewListener() {
            @Override
            public void buttonWasSelected() {
                ArrayList<String> sizes = new ArrayList<>();
                for (String code : SIZE_CODES) {
                    sizes.add(getSizeLabel(code));
                }
                // The current label is passed as the preselected item. The callback ignores the
                // parcelable and keeps only the label string.
                SelectItemDialog dialog = SelectItemDialog.newInstance(sizeButton.getText(), sizes, new SelectItemDialog.SelectItemDialogListener() {
                    @Override
                    public void itemSelected(Parcelable parcelable, String item) {
                        sizeButton.setText(item);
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
     * The value of the tag parameter with this key, or an empty string.
     */
    private String getParameter(String key) {
        if (tag != null && tag.getParameters() != null) {
            for (Tag.Parameter parameter : tag.getParameters()) {
                // Keys are compared without regard to case. The first match wins even when its
                // value is null, which becomes "".
                if (key.equalsIgnoreCase(parameter.getKey())) {
                    return parameter.getValue() == null ? "" : parameter.getValue();
                }
            }
        }
        return "";
    }

    /**
     * The label the host's detailsEdited maps back to the size code.
     */
    private String getSizeLabel(String code) {
        if (code.equals("half_bottle")) {
            return getString(R.string.half_bottle);
        } else if (code.equals("magnum")) {
            return getString(R.string.magnum);
        }
        // Any code other than the two named ones, bottle included, gets the bottle label.
        return getString(R.string.bottle);
    }

    public void saveClicked() {
        dismiss();
        if (editDetailsInterface != null) {
            // Passes the displayed strings: the size as a label rather than a code, or "" after a
            // clear.
            editDetailsInterface.detailsEdited(sizeButton.getText(), priceInputView.getText(), quantityInputView.getText(), binInputView.getText());
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A parent fragment that implements the callback takes precedence over the activity.
        if (getParentFragment() != null && getParentFragment() instanceof EditDetailsInterface) {
            editDetailsInterface = (EditDetailsInterface) getParentFragment();
        } else if (getActivity() != null && getActivity() instanceof EditDetailsInterface) {
            editDetailsInterface = (EditDetailsInterface) getActivity();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public interface EditDetailsInterface {
        /**
         * rackNumber carries the value of the bin field.
         */
        void detailsEdited(String bottleSize, String price, String quantity, String rackNumber);
    }
}
