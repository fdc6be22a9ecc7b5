/*
 * Gives WRButton one fixed look: a background drawable and a colour state list chosen by the
 * selected state. The look is applied once, at construction, after the base title and font. The
 * inherited switch methods replace it with a single fixed colour.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

/**
 * Button whose background and text colour follow its selected state, so setSelected(true) shows
 * it as chosen and setSelected(false) as not chosen.
 */
public class WRButtonSelectable extends WRButton {
    public WRButtonSelectable(Context context) {
        super(context);
    }

    public WRButtonSelectable(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WRButtonSelectable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(AttributeSet attrs, int defStyle) {
        // Runs inside WRButton's constructor. It calls super first so the title and font are set
        // before the selectable background and colours go on.
        super.init(attrs, defStyle);
        setBackgroundResource(R.drawable.background_button_selectable);
        setTextColor(ContextCompat.getColorStateList(getContext(), R.color.background_button_selectable_text_selector));
    }
}
