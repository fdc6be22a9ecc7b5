/*
 * Asks for a numeric wine or vintage id and, on save, passes the parsed id with the wine flag and
 * the target group to a listener, then closes. The flag and group travel in the fragment arguments
 * and are read back in getDataFromIntent; setupLayout then picks the title and hint from that
 * flag. The listener is held only in a field, never in the arguments.
 */
package collections.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import models.Collection;

import tools.WRTools;

import views.WRInputView;

public class AddByIdDialog extends BaseDialogFragment {

    public interface AddByIdDialogListener {
        /**
         * wine is true for a wine id and false for a vintage id; group is the group the dialog was
         * opened with, possibly null.
         */
        void addById(boolean wine, long id, Collection.Version.Group group);
    }
    private AddByIdDialogListener addByIdDialogListener;
    private Collection.Version.Group group;
    private boolean wine;

    public WRInputView edit_id;

    @Override
    public void bindViews() {
        super.bindViews();
        edit_id = getView().findViewById(R.id.edit_id);
        getView().findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        getView().findViewById(R.id.cancel_button_abid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
    }

    public void onSaveClicked() {
        // Empty or whitespace text is rejected before parsing, with the same error box and message
        // as a bad number.
        if(WRTools.isNullOrWhitespace(edit_id.getText())) {
            edit_id.addErrorBox();
            showSnackBar(getString(R.string.please_enter_valid_entry), true);
            return;
        }
        long id;
        try {
            // Any text Long.parseLong rejects, such as "12a" or "9223372036854775808", which is
            // past the long range, takes the error path; a signed value like "-5" is accepted.
            id = Long.parseLong(edit_id.getText().toString());
        } catch (NumberFormatException e) {
            edit_id.addErrorBox();
            showSnackBar(getString(R.string.please_enter_valid_entry), true);
            return;
        }
        // With no listener set, a valid entry still closes the dialog but goes nowhere.
        if(addByIdDialogListener != null)
            addByIdDialogListener.addById(wine, id, group);
        dismiss();
    }

    public void onCancelClicked() {
        dismiss();
    }

    /**
     * The listener is set on the instance directly; the group and wine flag go into arguments for
     * getDataFromIntent to read.
     */
    public static AddByIdDialog newInstance(boolean wine, Collection.Version.Group group, AddByIdDialogListener eDialogListener) {
        AddByIdDialog addByIdDialog = new AddByIdDialog();
        addByIdDialog.setAddByIdDialogListener(eDialogListener);

        Bundle args = new Bundle();
        args.putParcelable("group", group);
        args.putBoolean("wine", wine);
        addByIdDialog.setArguments(args);

        return addByIdDialog;
    }

    public AddByIdDialog() {
        // Set in the constructor so the frameless style is in place before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.SelectItemDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_add_by_id, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        group = getArguments().getParcelable("group");
        wine = getArguments().getBoolean("wine");
    }

    @Override
    public void onResume() {
        super.onResume();
        // 300 dp wide, converted to pixels for the device, with height fitting the content.
        int width = WRTools.convertDpToPixel(300);
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // The same string serves as title and hint, chosen by the wine flag.
        if(wine) {
            edit_id.setTitle(getString(R.string.add_by_wine_id));
            edit_id.setHint(getString(R.string.add_by_wine_id));
        } else {
            edit_id.setTitle(getString(R.string.add_by_vintage_id));
            edit_id.setHint(getString(R.string.add_by_vintage_id));
        }
    }

    public void setAddByIdDialogListener(AddByIdDialogListener addByIdDialogListener) {
        this.addByIdDialogListener = addByIdDialogListener;
    }
}
