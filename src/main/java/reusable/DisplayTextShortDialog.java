/*
 * Shows a short title and a text that may carry spans, in a compact dialog that is 300dp wide and
 * closes on a tap outside. Arguments flow from newInstance through getDataFromIntent to
 * setupLayout, which needs the views from bindViews.
 */
package reusable;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRTextView;

/**
 *
 * Basic dialog for displaying SHORT text
 *
 */
public class DisplayTextShortDialog extends BaseDialogFragment
{
    protected WRTextView textView;
    protected WRTextView titleTextView;

    private String title;
    private SpannableString text;

    public static DisplayTextShortDialog newInstance(String title, String text)
    {
        // Plain text is wrapped with SpannableString.valueOf, so both overloads store the same
        // kind of value.
        return newInstance(title, SpannableString.valueOf(text));
    }

    public static DisplayTextShortDialog newInstance(String title, SpannableString text)
    {
        DisplayTextShortDialog dialog = new DisplayTextShortDialog();

        Bundle args = new Bundle();
        args.putString("title", title);
        // putCharSequence rather than putString keeps the value as a CharSequence with its spans,
        // and getDataFromIntent casts it back to SpannableString.
        args.putCharSequence("text", text);
        dialog.setArguments(args);

        return dialog;
    }

    public DisplayTextShortDialog()
    {
        super();
        setStyle(2, R.style.SelectItemDialog);
    }

    public void bindViews()
    {
        super.bindViews();

        textView = (WRTextView) getView().findViewById(R.id.dialog_text);
        titleTextView = (WRTextView) getView().findViewById(R.id.dialog_title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.dialog_display_text_short, container);
    }

    public void getDataFromIntent()
    {
        super.getDataFromIntent();
        title = getArguments().getString("title");
        text = (SpannableString) getArguments().getCharSequence("text");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // The size is applied in onResume, when getDialog() and its window exist; 300dp is turned
        // into pixels for the current screen by WRTools.convertDpToPixel.
        int width = WRTools.convertDpToPixel(300.0F);
        // fixed width, height wraps content
        getDialog().getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void setupLayout()
    {
        super.setupLayout();

        // Showing or hiding the title is left to WRTools.showOrHideTextView.
        WRTools.showOrHideTextView(title, titleTextView);

        // Null text leaves the view as laid out; otherwise web addresses become tappable links.
        if (text != null)
        {
            textView.setText(text);
            Linkify.addLinks(textView, Linkify.WEB_URLS);
        }
    }
}
