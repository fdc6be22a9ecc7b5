/*
 * Shows one string, passed in through the fragment arguments, in a text view with a close button
 * that dismisses the dialog.
 */
package collections.manager;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import views.WRButton;
import views.WRTextView;

public class DisplayCodeDialog extends BaseDialogFragment {

    protected WRButton closeButton;
    protected WRTextView textView;
    private String text;

    /**
     * The text goes into the arguments; getDataFromIntent reads it back and setupLayout puts it on
     * screen.
     */
    public static DisplayCodeDialog newInstance(String text) {
        DisplayCodeDialog dialog = new DisplayCodeDialog();

        Bundle args = new Bundle();
        args.putString("text", text);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void bindViews() {
        super.bindViews();
        closeButton = getView().findViewById(R.id.close_button);
        textView = getView().findViewById(R.id.dialog_text);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_display_code, container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        this.text = getArguments().getString("text");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        textView.setText(text);
        // Closing only dismisses; no result is returned to the caller.
        closeButton.setOnClickListener(v -> dismiss());
    }
}
