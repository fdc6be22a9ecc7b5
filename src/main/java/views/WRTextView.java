/*
 * Applies the app's fonts and an optional top-padding shift to a text view from XML attributes.
 * With custom_font 0, textWeight 1 selects regular, 2 selects bold, and any other value selects
 * italic. custom_font 3 selects the typewriter face, and any other custom_font value leaves the
 * typeface unchanged. The isSKS preference adds the same text-size-based top padding used by the
 * other views.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.ringit.wineringsdk.R;

import tools.Fonts;
import tools.WRTools;

public class WRTextView extends AppCompatTextView {
    public WRTextView(Context context) {
        super(context);
        init(null, 0);
    }

    public WRTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public WRTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * Runs from every constructor, after the superclass has applied the XML attributes; the
     * attributes are read without defStyle.
     */
    protected void init(AttributeSet attrs, int defStyle) {
        int textStyle;
        int custom_font;
        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.WRTextView);

        try {
            // textWeight defaults to 1 and custom_font to 0, so a view with neither attribute gets
            // the regular font.
            textStyle = a.getInt(R.styleable.WRTextView_textWeight, 1);

            custom_font = a.getInt(R.styleable.WRTextView_custom_font, 0);
        } finally {
            // Recycled in finally so the array is released even if a read throws.
            a.recycle();
        }

        // Adjust font padding if is SKS
        if (WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
            setIncludeFontPadding(false);
            // Adds 40% of the text size to the top padding; with 20px text that is 8px, and
            // setIncludeFontPadding(false) removes the font's built-in extra spacing.
            setPadding(getPaddingLeft(), getPaddingTop()+(int)(getTextSize()*0.4f), getPaddingRight(), getPaddingBottom());
        }

        if(custom_font == 0) {
            // Set text style according to attrs
            if (textStyle == 1) {
                setTypeface(Fonts.getInstance().wrFontReg);
            } else if (textStyle == 2) {
                setTypeface(Fonts.getInstance().wrFontBold);
            } else {
                setTypeface(Fonts.getInstance().wrFontItalic);
            }
        } else if (custom_font == 3) {
            setTypeface(Fonts.getInstance().typewriter);
        }
    }
}
