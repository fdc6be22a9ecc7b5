package views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

/**
 * Button that shows the chosen vintage; besides the WRButton styles it can show its text alone,
 * in blue or in black, with no background.
 */
public class WRVintageButton extends WRButton {
    public WRVintageButton(Context context) {
        super(context);
    }

    public WRVintageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WRVintageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void switchToBlueText() {
        setBackgroundResource(0);
        setTextColor(ContextCompat.getColor(getContext(), R.color.action));
        setEnabled(true);
    }

    public void switchToBlackText() {
        setBackgroundResource(0);
        setTextColor(ContextCompat.getColor(getContext(), R.color.text));
        setEnabled(true);
    }
}
