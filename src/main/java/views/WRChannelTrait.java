/*
 * Inflates a labelled row whose title comes from the WRButton styleable and whose bold typeface
 * comes from the Fonts singleton. Selection state is mirrored onto the label and drives a separate
 * indicator view. setToSelectableStyle swaps in an outlined background and a selector-based text
 * color so the label can change color with its state.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.ringit.wineringsdk.R;

import tools.Fonts;

public class WRChannelTrait extends RelativeLayout {
    private WRTextView textview;
    private View selectionIndicator;

    public WRChannelTrait(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WRChannelTrait(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WRChannelTrait(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    @SuppressLint("CustomViewStyleable")
    protected void init(Context context, AttributeSet attrs, int defStyle) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.custom_channel_trait, this);

        selectionIndicator =  findViewById(R.id.selectionIndicator);
        textview = findViewById(R.id.textview);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRButton);

        try {
            // set button title
            final String title = a.getString(R.styleable.WRButton_button_title);
            textview.setText(title);

            a.getInt(R.styleable.WRButton_buttonTextWeight, 1);
        } finally {
            // Recycling in finally returns the TypedArray even if reading the title throws.
            a.recycle();
        }

        // Skipped in the layout editor preview, so the preview renders with the default typeface.
        if (!isInEditMode()) {
            textview.setTypeface(Fonts.getInstance().wrFontBold);
        }
    }

    /**
     * Forwarding selection to the label lets its color state list follow the row. The indicator
     * uses GONE rather than INVISIBLE, so an unselected row gives it no layout space.
     */
    @Override
    public void setSelected(boolean isSelected) {
        super.setSelected(isSelected);
        textview.setSelected(isSelected);
        if (isSelected) {
            selectionIndicator.setVisibility(View.VISIBLE);
        } else {
            selectionIndicator.setVisibility(View.GONE);
        }
    }

    public void setToSelectableStyle() {
        setBackgroundResource(R.drawable.background_blue_outline);
        textview.setTextColor(getResources().getColorStateList(R.color.background_button_selectable_text_selector));
    }
}
