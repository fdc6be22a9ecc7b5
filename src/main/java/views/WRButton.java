/*
 * Reads the button_title and buttonTextWeight attributes once at construction and sets the font.
 * Callers can then restyle the button with one of the switch methods. Each switch method sets the
 * background, text colour and enabled state together, so a later call fully replaces the look an
 * earlier one set.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

import tools.Fonts;

/**
 * Button in the app fonts, with a title from button_title and a few styles it can switch between:
 * blue outline, blue solid and disabled.
 */
public class WRButton extends AppCompatButton {
    public WRButton(Context context) {
        super(context);
        init(null, 0);
    }

    public WRButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WRButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Runs from every constructor, so it runs inside the superclass constructor chain, before any
     * subclass field initialisers. Subclasses override it and call super first, so their styling
     * lands after the title and font.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        int textWeight;
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRButton, defStyle, 0);

        try {
            // button_title is only applied when given, so android:text still works.
            String title = a.getString(R.styleable.WRButton_button_title);
            if (title != null) {
                setText(title);
            }
            // buttonTextWeight 1 is regular; the default 2 is bold.
            textWeight = a.getInt(R.styleable.WRButton_buttonTextWeight, 2);
        } finally {
            // The recycle call is in finally, so the TypedArray is returned even if a read throws.
            // The values are copied into locals before it.
            a.recycle();
        }

        // Skipped in the layout editor preview, where the button keeps its default typeface.
        if (!isInEditMode()) {
            // Any weight other than 1, including the default 2, gives the bold font.
            setTypeface(textWeight == 1 ? Fonts.getInstance().wrFontReg : Fonts.getInstance().wrFontBold);
        }
    }

    public void switchToBlueOutline() {
        setBackgroundResource(R.drawable.background_blue_outline);
        setTextColor(ContextCompat.getColor(getContext(), R.color.action));
        setEnabled(true);
    }

    public void switchToBlueSolid() {
        setBackgroundResource(R.drawable.background_blue_solid);
        setTextColor(ContextCompat.getColor(getContext(), R.color.actionText));
        setEnabled(true);
    }

    // A disabled button takes no taps until it is switched to another style.
    public void switchToDisabled() {
        setBackgroundResource(R.drawable.background_disabled);
        setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
        setEnabled(false);
    }
}
