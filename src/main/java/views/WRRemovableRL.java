/*
 * Shows a removable chip: a text label and a cancel icon, exposed as public fields so callers
 * attach their own handlers. The chip can carry any object. setObject locks the chip when that
 * object is a Trait restricted to the team and the current user is not on it.
 */
package views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

import models.Trait;

import tools.WRTools;

public class WRRemovableRL extends RelativeLayout {

    public WRTextView wrButton;
    public ImageView cancelButton;

    /**
     * Caller-supplied payload returned unchanged by getObject; any type is accepted.
     */
    private Object object;

    public WRRemovableRL(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WRRemovableRL(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WRRemovableRL(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflate views from XML file
        LayoutInflater.from(context).inflate(R.layout.custom_wr_removable, this);

        wrButton = findViewById(R.id.wrbutton_textView);
        cancelButton = findViewById(R.id.cancel_button);
    }

    public void setText(String text) {
        wrButton.setText(text);
    }

    public String getText() {
        return wrButton.getText().toString();
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
        // Short-circuit order means the user lookup happens only for a Trait. The lock needs all
        // three conditions, and nothing here undoes it if another object is set later.
        if (object instanceof Trait && !WRTools.getUser().isTeamRingIT() && ((Trait)object).isRestrictToRingIT()) {
            wrButton.setTextColor(ContextCompat.getColor(getContext(), R.color.selected));
            cancelButton.setVisibility(GONE);
            // Only the chip's own click listener is removed; listeners placed directly on wrButton
            // or cancelButton remain, though the cancel icon is hidden.
            setOnClickListener(null);
        }
    }
}
