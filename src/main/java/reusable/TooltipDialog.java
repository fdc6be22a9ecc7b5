/*
 * Shows a one-button tooltip whose message and button label come from the factory arguments, with
 * a checkbox to suppress it in future. newInstance packs the identifier, message and label into
 * the fragment arguments, getDataFromIntent reads them back into fields, bindViews finds the views
 * and wires the button, and setupLayout copies the text into the views. Confirming with the
 * checkbox ticked stores a per-identifier flag in shared preferences before the dialog closes.
 */
package reusable;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRButton;
import views.WRCheckBox;
import views.WRTextView;

public class TooltipDialog extends BaseDialogFragment {

    public WRCheckBox showAgainButton;
    protected WRButton affirmativeButton;
    protected WRTextView messageTV;

    private String identifier;
    private String message;
    private String affirmative;

    /**
     * The flag key is "doNotShow" followed by the identifier, so identifier "cellar" writes
     * "doNotShowcellar" = true; commit writes synchronously. Either way the dialog is dismissed.
     */
    public void affirmativeClicked() {
        if(showAgainButton.isChecked())
        {
            WRTools.getSharedPreferences().edit().putBoolean("doNotShow" + identifier, true).commit();
        }
        dismiss();
    }

    /**
     * Values travel in the arguments Bundle rather than constructor fields so the framework can
     * restore them when it recreates the fragment.
     */
    public static TooltipDialog newInstance(String identifier, String message, String affirmative) {

        TooltipDialog pf = new TooltipDialog();
        Bundle args = new Bundle();

        args.putString("identifier", identifier);
        args.putString("message", message);
        args.putString("affirmative", affirmative);

        pf.setArguments(args);
        return pf;
    }

    @Override
    public void bindViews() {
        super.bindViews();

        showAgainButton = (WRCheckBox) getView().findViewById(R.id.showAgainButton);
        affirmativeButton = (WRButton) getView().findViewById(R.id.affirmativeButton);
        messageTV = (WRTextView) getView().findViewById(R.id.message);
        affirmativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                affirmativeClicked();
            }
        });
    }

    /**
     * The public no-argument constructor is what fragment recreation calls, so the style is set
     * here rather than in newInstance.
     */
    public TooltipDialog() {
        setStyle(STYLE_NORMAL, R.style.BottomDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_tooltip, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Assumes the fragment came from newInstance; otherwise getArguments() has no Bundle to
        // read.
        identifier = getArguments().getString("identifier");
        message = getArguments().getString("message");
        affirmative = getArguments().getString("affirmative");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // Needs both bindViews (views) and getDataFromIntent (text) to have already run, or the
        // views or strings are null.
        messageTV.setText(message);
        affirmativeButton.setText(affirmative);
    }
}
