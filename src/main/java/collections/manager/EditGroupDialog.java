/*
 * Creates or renames a collection group, or deletes it, reporting the choice to a listener and
 * then closing. The group comes from the fragment arguments; when it is null the dialog acts as a
 * create form, with an empty field and no trash button. Save checks for a non-blank name before
 * calling the listener.
 */
package collections.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import models.Collection;

import tools.WRTools;

import views.WRInputView;

public class EditGroupDialog extends BaseDialogFragment {

    public interface EditGroupDialogListener {
        /**
         * groupEdited receives id 0 when there is no group, which marks a new group; groupDeleted
         * receives the id of the group shown.
         */
        void groupEdited(long id, String name);
        void groupDeleted(long groupId);
    }
    private EditGroupDialogListener editGroupDialogListener;
    /**
     * Null when the dialog was opened without a group; setupLayout and onSaveClicked branch on
     * this.
     */
    private Collection.Version.Group group;

    public WRInputView edit_group;
    public ImageView trashButton;
    @Override
    public void bindViews() {
        super.bindViews();
        edit_group = getView().findViewById(R.id.edit_group);
        trashButton = getView().findViewById(R.id.trashButton);
        getView().findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSaveClicked();
            }
        });
        getView().findViewById(R.id.cancel_button_eg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked();
            }
        });
        getView().findViewById(R.id.trashButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trashClicked();
            }
        });
    }

    public void onSaveClicked() {
        // The keyboard is hidden first, so it is down on both the error path and the success path.
        WRTools.hideKeyboard(edit_group);
        // A blank or whitespace-only name shows the error box and keeps the dialog open.
        if (WRTools.isNullOrWhitespace(edit_group.getText())) {
            edit_group.addErrorBox();
            showSnackBar(getString(R.string.name_error));
            return;
        }
        if(editGroupDialogListener != null)
            editGroupDialogListener.groupEdited(group != null ? group.getId() : 0, edit_group.getText().toString());
        dismiss();
    }

    public void onCancelClicked() {
        dismiss();
    }

    public void trashClicked() {
        if(editGroupDialogListener != null)
            editGroupDialogListener.groupDeleted(group.getId());
        dismiss();
    }

    public static EditGroupDialog newInstance(Collection.Version.Group group, EditGroupDialogListener eDialogListener) {
        EditGroupDialog editGroupDialog = new EditGroupDialog();
        editGroupDialog.setEditGroupDialogListener(eDialogListener);

        Bundle args = new Bundle();
        // The key is always put, even with a null group, so getDataFromIntent reads null in that
        // case.
        args.putParcelable("group", group);
        editGroupDialog.setArguments(args);

        return editGroupDialog;
    }

    public EditGroupDialog() {
        // Set in the constructor so the frameless style is in place before the dialog is created.
        setStyle(STYLE_NO_FRAME, R.style.SelectItemDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_edit_group, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        if(getArguments().containsKey("group"))
            group = getArguments().getParcelable("group");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Same fixed 300 dp width as the other pick dialogs, with height following content.
        int width = WRTools.convertDpToPixel(300);
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // An existing group fills in its current name; a new group gets no trash button.
        if (group != null)
            edit_group.setText(group.getName());
        else
            trashButton.setVisibility(View.GONE);
    }

    public void setEditGroupDialogListener(EditGroupDialogListener editGroupDialogListener) {
        this.editGroupDialogListener = editGroupDialogListener;
    }
}
