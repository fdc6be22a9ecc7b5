/*
 * A check box that reads a text weight and a toggle flag from the WRTextView styleable, picks a
 * regular or bold typeface, and resizes its left compound drawable. In toggle mode that drawable
 * is sized to 45 by 23 dp, and otherwise to a 25 dp square. setDrawable lets callers replace it
 * later with another square size.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

import com.ringit.wineringsdk.R;

import tools.Fonts;
import tools.WRTools;

public class WRCheckBox extends AppCompatCheckBox {

    @SuppressLint("CustomViewStyleable")
    public WRCheckBox(Context context) {
        super(context);
        init(null, 0);
    }


    @SuppressLint("CustomViewStyleable")
    public WRCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    @SuppressLint("CustomViewStyleable")
    public WRCheckBox(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }


    @SuppressLint("CustomViewStyleable")
    protected void init(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.WRTextView
        );

        int textWeight;
        boolean toggle;

        try {
            // Weight 1, which is also the default, gives the regular typeface; any other value,
            // such as 2, gives bold.
            textWeight = a.getInt(R.styleable.WRTextView_textWeight, 1);
            toggle = a.getBoolean(R.styleable.WRTextView_toggle, false);
        } finally {
            a.recycle();
        }

        if (!isInEditMode()) {
            if (textWeight == 1) {
                setTypeface(Fonts.getInstance().wrFontReg);
            } else {
                setTypeface(Fonts.getInstance().wrFontBold);
            }
        }

        // With the isSKS preference set, font padding is turned off and the top padding grows by
        // 40 percent of the text size, so a 30 px text size adds 12 px.
        if (WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
            setIncludeFontPadding(false);

            setPadding(getPaddingLeft(), getPaddingTop() + ((int) (getTextSize() * 0.4f)), getPaddingRight(), getPaddingBottom());
        }

        if (toggle) {
            int height = WRTools.convertDpToPixel(23);
            int width = WRTools.convertDpToPixel(45);
            // Index 0 is the left drawable. setCompoundDrawables uses the bounds already on the
            // drawable, so the bounds must be set before it is called.
            Drawable drawable = getCompoundDrawables()[0];
            drawable.setBounds(0, 0, width, height);
            setCompoundDrawables(drawable, null, null, null);
        } else {
            int size = WRTools.convertDpToPixel(25);
            Drawable drawable = getCompoundDrawables()[0];
            drawable.setBounds(0, 0, size, size);
            setCompoundDrawables(drawable, null, null, null);
        }
    }

    public void setDrawable(Drawable drawable, int size) {
        int dp = WRTools.convertDpToPixel(size);
        drawable.setBounds(0, 0, dp, dp);
        setCompoundDrawables(drawable, null, null, null);
    }
}
