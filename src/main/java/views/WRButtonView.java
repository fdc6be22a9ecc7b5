/*
 * Inflates its own layout into a vertical LinearLayout, reads the title, placeholder and optional
 * image from XML, then starts empty. Whether a value is set is kept only in the clear icon's
 * visibility: setText shows or hides the icon, getText reads it back, and setPlaceHolderString
 * uses getText to decide whether to redraw. A tap on the whole view or on its text calls
 * buttonWasSelected. The clear icon empties the field first and then calls buttonWasCleared.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

import tools.WRTools;

/**
 * Titled picker field: shows a placeholder until a value is set, a clear icon while it has one,
 * and an underline that can flag an error. Taps are reported to the listener, which opens the
 * actual picker.
 */
public class WRButtonView extends LinearLayout {

    public WRTextView titleTextView;
    public WRTextView wrButton;
    public ImageView image;
    public ImageView cancelButton;
    /**
     * Every setText colours it with R.color.text; addErrorBox colours it with R.color.prompt.
     */
    private View underline;

    /**
     * Shown in the value slot while the field is empty; null when the attribute is absent.
     */
    private String placeHolderString;
    private WRButtonViewListener listener;

    public WRButtonView(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WRButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WRButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        setOrientation(VERTICAL);
        // Inflating with this as root attaches the layout's views directly to this view, so the
        // findViewById calls below find them.
        LayoutInflater.from(context).inflate(R.layout.custom_wr_button_view, this);

        titleTextView = findViewById(R.id.textView);
        wrButton = findViewById(R.id.wrbutton_textView);
        image = findViewById(R.id.image);
        cancelButton = findViewById(R.id.wrbutton_cancel_button);
        underline = findViewById(R.id.underline);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRButtonView, defStyle, 0);

        titleTextView.setText(a.getString(R.styleable.WRButtonView_wr_button_view_title));
        placeHolderString = a.getString(R.styleable.WRButtonView_wr_button_view_placeholder);
        Drawable ima = a.getDrawable(R.styleable.WRButtonView_wr_button_view_image);
        // The image's visibility is switched on only when a drawable is given; otherwise it keeps
        // the visibility from the layout.
        if (ima != null) {
            image.setImageDrawable(ima);
            image.setVisibility(VISIBLE);
        }

        a.recycle();

        // Must come after placeHolderString is read, or the starting empty state would show no
        // placeholder.
        setText(null);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps made while no listener is set (before setListener or after removeListener)
                // are dropped.
                if (listener != null) listener.buttonWasSelected();
            }
        };
        setOnClickListener(clickListener);
        // Set on the inner text view as well, so taps that land on it reach the same listener.
        wrButton.setOnClickListener(clickListener);

        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The field is cleared before the callback, so buttonWasCleared already sees
                // getText() return "".
                setText(null);
                if (listener != null) listener.buttonWasCleared();
            }
        });
    }

    // Null or whitespace text brings back the placeholder; any new value also clears the error
    // underline.
    public void setText(String text) {
        underline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.text));
        if (!WRTools.isNullOrWhitespace(text)) {
            wrButton.setText(text);
            wrButton.setTextColor(ContextCompat.getColor(getContext(), R.color.selected));
            cancelButton.setVisibility(VISIBLE);
        } else {
            wrButton.setText(placeHolderString);
            wrButton.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled));
            cancelButton.setVisibility(INVISIBLE);
        }
    }

    // Returns the chosen value, or "" while the placeholder is showing (the clear icon shows
    // exactly while a value is set).
    public String getText() {
        return cancelButton.getVisibility() == VISIBLE ? wrButton.getText().toString() : "";
    }

    public void setPlaceHolderString(String placeHolderString) {
        this.placeHolderString = placeHolderString;
        // Only an empty field is redrawn. A field with a value keeps it on screen, and the new
        // placeholder shows after the next clear.
        if (getText().isEmpty()) {
            setText(null);
        }
    }

    public void addErrorBox() {
        // Lasts until the next setText, which resets the underline colour.
        underline.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.prompt));
    }

    public void setListener(WRButtonViewListener listener) {
        this.listener = listener;
    }

    public void removeListener() {
        this.listener = null;
    }

    /**
     * buttonWasSelected fires on every tap without changing the value. buttonWasCleared fires
     * after the value has been removed.
     */
    public interface WRButtonViewListener {
        void buttonWasSelected();
        void buttonWasCleared();
    }
}
