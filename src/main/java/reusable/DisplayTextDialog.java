/*
 * Shows a titled block of text with a close button. newInstance stores the title and text in the
 * arguments, getDataFromIntent reads them back, and setupLayout puts them on the views found by
 * bindViews, so those two must run first.
 */
package reusable;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import views.WRButton;
import views.WRTextView;

/**
 *
 * Basic dialog for displaying text
 *
 */
public class DisplayTextDialog extends BaseDialogFragment
{
    protected WRButton closeButton;
    protected WRTextView textView;
    protected WRTextView titleTextView;
    private String text;
    private String title;

    public static DisplayTextDialog newInstance(String title, String text)
    {
        DisplayTextDialog dialog = new DisplayTextDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        dialog.setArguments(args);

        return dialog;
    }

    public void bindViews()
    {
        super.bindViews();

        closeButton = (WRButton) getView().findViewById(R.id.close_button);
        textView = (WRTextView) getView().findViewById(R.id.dialog_text);
        titleTextView = (WRTextView) getView().findViewById(R.id.dialog_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_display_text, container);
    }

    public void getDataFromIntent()
    {
        super.getDataFromIntent();
        title = getArguments().getString("title");
        text = getArguments().getString("text");
    }

    public void setupLayout()
    {
        super.setupLayout();

        // A null title hides the title view entirely rather than showing it empty.
        if (title != null)
        {
            titleTextView.setText(title);
        }
        else
        {
            titleTextView.setVisibility(View.GONE);
        }

        // With null text the view keeps whatever the layout gives it; otherwise web addresses in
        // the text become tappable links.
        if (text != null)
        {
            textView.setText(text);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }

        // Close only dismisses; no result is reported to any host.
        closeButton.setOnClickListener(view -> dismiss());
    }
}
