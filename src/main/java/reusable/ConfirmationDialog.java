/*
 * Shows a confirmation prompt with a message, an affirmative button and a negative button, and
 * reports the pressed button to a host that implements ConfirmInterface. Each newInstance overload
 * packs the dialog id, the texts and an optional Parcelable into the arguments Bundle.
 * getDataFromIntent reads them back into fields, and setupLayout copies them onto the views found
 * by bindViews, so both must run before setupLayout. onCreateDialog picks the host, and each
 * button click dismisses the dialog before calling the host with the dialog id.
 */
package reusable;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRButton;
import views.WRTextView;

/**
 *
 * Basic dialog used for confirmation action
 *
 */
public class ConfirmationDialog extends BaseDialogFragment
{
    /**
     * Host resolved in onCreateDialog, with the parent fragment checked first and then the
     * activity; both click handlers dereference it, so a host implementing ConfirmInterface is
     * needed before any button is pressed.
     */
    private ConfirmInterface confirmInterface;
    protected WRButton negativeButton;
    protected WRButton affirmativeButton;
    protected WRTextView messageTV;
    /**
     * Caller-chosen id passed back in every callback, so one host can tell several confirmation
     * dialogs apart.
     */
    private int dialogId;
    private String message;
    private String affirmative;
    private String negative;

    /**
     * Extra payload handed back unchanged on the affirmative click; it stays null when the dialog
     * was created without one.
     */
    private Parcelable parcelable;

    /**
     * Dismisses first and then notifies the host, so the host's handler runs after the dismiss has
     * been requested; the method is public so subclasses can change the reaction.
     */
    public void negativeClicked()
    {
        dismiss();
        confirmInterface.negativeClicked(dialogId);
    }

    public void bindViews()
    {
        super.bindViews();

        negativeButton = (WRButton) getView().findViewById(R.id.negativeButton);
        affirmativeButton = (WRButton) getView().findViewById(R.id.affirmativeButton);
        messageTV = (WRTextView) getView().findViewById(R.id.message);

        // Both listeners only forward to the public click methods, so overriding those methods
        // changes button behaviour without touching this wiring.
        getView().findViewById(R.id.negativeButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                negativeClicked();
            }
        });

        getView().findViewById(R.id.affirmativeButton).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                affirmativeClicked();
            }
        });
    }

    public void affirmativeClicked()
    {
        dismiss();
        confirmInterface.affirmativeClicked(dialogId, parcelable);
    }

    /**
     * No negative text is stored here, so the negative button keeps the text from the layout (see
     * setupLayout).
     */
    public static ConfirmationDialog newInstance(int id, String message, String affirmative)
    {
        ConfirmationDialog dialog = new ConfirmationDialog();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("message", message);
        args.putString("affirmative", affirmative);

        dialog.setArguments(args);

        return dialog;
    }

    public static ConfirmationDialog newInstance(int id, String message, String affirmative, String negative)
    {
        ConfirmationDialog dialog = new ConfirmationDialog();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("message", message);
        args.putString("affirmative", affirmative);
        args.putString("negative", negative);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Only this overload stores a payload, and the affirmative callback then receives it.
     */
    public static ConfirmationDialog newInstance(int id, String message, String affirmative, Parcelable parcelable)
    {
        ConfirmationDialog dialog = new ConfirmationDialog();

        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putString("message", message);
        args.putString("affirmative", affirmative);
        args.putParcelable("parcelable", parcelable);

        dialog.setArguments(args);

        return dialog;
    }

    /**
     * The style is set in the constructor so it is in place before onCreateDialog builds the
     * dialog.
     */
    public ConfirmationDialog()
    {
        super();
        setStyle(0, R.style.BottomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_confirmation, container);
    }

    public void getDataFromIntent()
    {
        super.getDataFromIntent();
        dialogId = getArguments().getInt("id");
        message = getArguments().getString("message");
        affirmative = getArguments().getString("affirmative");
        negative = getArguments().getString("negative");

        // Two of the three factories store no payload; in that case the field stays null and null
        // reaches affirmativeClicked.
        if (getArguments().containsKey("parcelable"))
        {
            parcelable = getArguments().getParcelable("parcelable");
        }
    }

    public void setupLayout()
    {
        super.setupLayout();

        messageTV.setText(message);
        affirmativeButton.setText(affirmative);

        // A missing negative argument reads as null, so this guard leaves the layout's own
        // negative label in place instead of clearing it; the button is still shown.
        if (!WRTools.isNullOrWhitespace(negative))
        {
            negativeButton.setText(negative);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // A parent fragment that implements the interface wins over the activity; if neither
        // implements it, confirmInterface keeps its previous value.
        if (getParentFragment() != null && getParentFragment() instanceof ConfirmInterface)
        {
            confirmInterface = (ConfirmInterface) getParentFragment();
        }
        else if (getActivity() != null && getActivity() instanceof ConfirmInterface)
        {
            confirmInterface = (ConfirmInterface) getActivity();
        }

        return super.onCreateDialog(savedInstanceState);
    }

    public interface ConfirmInterface
    {
        void affirmativeClicked(int dialogId, Parcelable parcelable);
        void negativeClicked(int dialogID);
    }
}
