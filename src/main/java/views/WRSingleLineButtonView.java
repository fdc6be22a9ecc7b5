/*
 * Shows a selector-style button. It displays the placeholder in originalColor until setText
 * receives a non-blank value. It then shows that value in the selected color, with a clear icon
 * unless hidden. Taps on the container or label call the listener's buttonWasSelected, except
 * while the spinner is visible. The cancel icon calls clear, which returns to the placeholder and
 * reports buttonWasCleared. An image survives clearing only when marked permanent, either from the
 * attribute or through setImage.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

import tools.WRTools;

public class WRSingleLineButtonView extends RelativeLayout{

    public ImageView image;
    public WRTextView wrButton;
    public ImageView cancelButton;
    public ProgressBar spinner;

    /**
     * True when an image came from the attribute or from setImage with true; it keeps the image
     * when the text is cleared.
     */
    private boolean isPermanent;
    private String placeHolderString;
    private boolean hideClearButton;

    private WRButtonView.WRButtonViewListener listener;
    /**
     * A color resource id, resolved through ContextCompat each time it is applied.
     */
    private int originalColor = R.color.disabled;

    public WRSingleLineButtonView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WRSingleLineButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WRSingleLineButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflate views from XML file
        LayoutInflater.from(context).inflate(R.layout.custom_wr_single_line_button_view, this);

        // Initialize layout components
        image = findViewById(R.id.image);
        wrButton = findViewById(R.id.wrbutton_textView);
        cancelButton = findViewById(R.id.wrbutton_cancel_button);
        spinner = findViewById(R.id.wrbutton_spinner);

        //Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(
                attrs, R.styleable.WRButtonView, defStyle, 0);

        // Set placeholder string
        placeHolderString = a.getString(R.styleable.WRButtonView_wr_button_view_placeholder);

        // Set if there is a permanent image
        Drawable ima = a.getDrawable(R.styleable.WRButtonView_wr_button_view_image);
        if (ima != null) {
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageDrawable(ima);
            isPermanent = true;
        }

        a.recycle();

        // Set placeholder text
        wrButton.setText(placeHolderString);
        wrButton.setTextColor(ContextCompat.getColor(getContext(), originalColor));
        wrButton.setText(placeHolderString);
        addOnClickListener();

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                clear();
            }
        });
    }

    // Adds the click listener that notifies the listener when the button is selected
    public void addOnClickListener() {
        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called without a null check, so setListener must be called
                // before the first tap; taps are dropped while loading.
                if (!isLoading()) listener.buttonWasSelected();
            }
        };
        // Set on both the container and the label so a tap on either registers.
        setOnClickListener(clickListener);
        wrButton.setOnClickListener(clickListener);
    }

    // Clears the current selection and notifies the listener
    public void clear() {
        // Resets the display through setText(null), then notifies the listener; unlike a tap, this
        // path tolerates a missing listener.
        setText(null);
        if (listener != null) listener.buttonWasCleared();
    }

    // Sets the color of the normal, non selected button. Will be default (disabled) if not used
    public void setOriginalColor(int originalColor) {
        this.originalColor = originalColor;
        wrButton.setTextColor(ContextCompat.getColor(getContext(), this.originalColor));
    }

    // Sets the text Content of the button
    public void setText(String text) {
        wrButton.setText(text);
        if (!WRTools.isNullOrWhitespace(text)) {
            wrButton.setTextColor(ContextCompat.getColor(getContext(), R.color.selected));
            wrButton.setSelected(true);
            // The clear icon appears only for a real value and only when setHideClearButton(true)
            // has not been called.
            if (!hideClearButton) cancelButton.setVisibility(VISIBLE);
        } else {
            wrButton.setTextColor(ContextCompat.getColor(getContext(), originalColor));
            // Showing the placeholder makes getText return "" again.
            wrButton.setText(placeHolderString);
            wrButton.setSelected(false);
            cancelButton.setVisibility(INVISIBLE);
            // A non-permanent image, such as one from setImage with false, is dropped when the
            // value is cleared.
            if(!isPermanent) image.setImageDrawable(null);
        }
    }

    public void setHideClearButton(boolean hide) {
        hideClearButton = hide;
    }

    // Returns the currently selected item as String
    public String getText() {
        // Compares against the placeholder text: if a real value equals the placeholder, say
        // "Any", it reads as "".
        if (wrButton.getText().toString().equals(placeHolderString)) {
            return "";
        } else {
            return wrButton.getText().toString();
        }
    }

    public boolean isLoading() {
        return spinner.getVisibility() == VISIBLE;
    }

    public void setLoading(boolean loading){
        if(loading){
            // Clears to the placeholder first, so a loading button shows no value or clear icon.
            // Only the container's listener is removed; the label keeps its listener, which the
            // isLoading guard blocks.
            setText("");
            spinner.setVisibility(VISIBLE);
            setOnClickListener(null);
        } else {
            // Restores tapping but not the previous text, which the caller must set again.
            addOnClickListener();
            spinner.setVisibility(GONE);
        }
    }

    public void setListener(WRButtonView.WRButtonViewListener listener) {
        this.listener = listener;
    }

    public void setImage(int drawable, boolean isPermanent) {
        // The scale type changes only for permanent images; a non-permanent one keeps the current
        // scale type.
        if (isPermanent) image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(drawable);
        this.isPermanent = isPermanent;
    }
}
