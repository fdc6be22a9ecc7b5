/*
 * Shows a four-level rating row: love is 4, like is 3, soso is 2 and dislike is 1. rating holds 0
 * for none. A click stores the level, reselects and pulses the matching button, and notifies the
 * optional listener. When the isBSH preference is true, each of like, soso and dislike is in turn
 * moved to index 0 of love's parent, so they come first as dislike, soso, like, ahead of love. In
 * that mode a selection also marks every lower-rated button. A view that is not clickable or not
 * focusable when built gets disabled buttons, and its rating can then only be changed through
 * setSelectedButton(int).
 */
package views;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.ringit.wineringsdk.R;

import tools.WRTools;

public class WRRateButtonView extends LinearLayout{

    /**
     * 0 means no rating; clicks set 1 to 4.
     */
    private int rating;

    private ImageButton loveButton, likeButton, sosoButton, dislikeButton;
    private ImageButton selectedButton;

    private RateButtonViewListener mListener;
    /**
     * Kept because init inflates the layout with it.
     */
    private Context context;

    public WRRateButtonView(Context context) {
        super(context);
        this.context=context;
        init(null, 0);
    }

    public WRRateButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context=context;
        init(attrs, 0);
    }

    public WRRateButtonView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context=context;
        init(attrs, defStyle);
    }

    private void init(AttributeSet attrs, int defStyle) {
        // Inflate views from XML file
        LayoutInflater.from(context).inflate(R.layout.custom_rate_button_view, this);

        loveButton = findViewById(R.id.love_button);
        likeButton = findViewById(R.id.like_button);
        sosoButton = findViewById(R.id.soso_button);
        dislikeButton = findViewById(R.id.dislike_button);

        rating = 0;

        // Checked once, right after the super constructor has applied XML attributes; changing
        // clickable or focusable later does not rebind the buttons.
        if (!isClickable() || !isFocusable()) {
            loveButton.setEnabled(false);
            likeButton.setEnabled(false);
            sosoButton.setEnabled(false);
            dislikeButton.setEnabled(false);
            loveButton.setClickable(false);
            likeButton.setClickable(false);
            sosoButton.setClickable(false);
            dislikeButton.setClickable(false);
            loveButton.setFocusable(false);
            likeButton.setFocusable(false);
            sosoButton.setFocusable(false);
            dislikeButton.setFocusable(false);
        } else {
            OnClickListener clickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The view id picks the level; an unmatched id keeps the previous rating.
                    if (v.getId() == R.id.love_button) {
                        rating = 4;
                    } else if (v.getId() == R.id.like_button) {
                        rating = 3;
                    } else if (v.getId() == R.id.soso_button) {
                        rating = 2;
                    } else if (v.getId() == R.id.dislike_button) {
                        rating = 1;
                    }

                    // Goes through the public overload, so clicking the button that is already
                    // selected still pulses it and notifies the listener.
                    setSelectedButton(rating);

                    if (mListener != null) {
                        mListener.ratingWasChanged();
                    }
                }
            };

            loveButton.setOnClickListener(clickListener);
            likeButton.setOnClickListener(clickListener);
            sosoButton.setOnClickListener(clickListener);
            dislikeButton.setOnClickListener(clickListener);
        }

        // Reverse button order for bsh
        if (WRTools.getSharedPreferences().getBoolean("isBSH", false)) {
            ((LinearLayout)likeButton.getParent()).removeView(likeButton);
            ((LinearLayout)loveButton.getParent()).addView(likeButton, 0);
            ((LinearLayout)sosoButton.getParent()).removeView(sosoButton);
            ((LinearLayout)loveButton.getParent()).addView(sosoButton, 0);
            ((LinearLayout)dislikeButton.getParent()).removeView(dislikeButton);
            ((LinearLayout)loveButton.getParent()).addView(dislikeButton, 0);
        }
    }

    /**
     * Marks one button selected, remembers it and pulses it. Scale goes from 1 to 1.5 in 100 ms,
     * and a repeat count of 3 in REVERSE mode gives four runs (up, down, up, down), ending back at
     * scale 1.
     */
    private void setSelectedButton(ImageButton button) {
        button.setSelected(true);
        selectedButton = button;

        ObjectAnimator scaleX = ObjectAnimator.ofPropertyValuesHolder(
                button,
                PropertyValuesHolder.ofFloat("scaleX", 1f, 1.5f),
                PropertyValuesHolder.ofFloat("scaleY", 1f, 1.5f));
        scaleX.setDuration(100);
        scaleX.setRepeatCount(3);
        scaleX.setRepeatMode(ObjectAnimator.REVERSE);

        scaleX.start();
    }

    /**
     * Every case first clears all four buttons, so exactly one level, plus lower levels under
     * isBSH, stays selected. A value outside 1 to 4 is stored in rating but leaves the selection
     * as it was. This path never calls the listener.
     */
    public void setSelectedButton(int rating) {
        this.rating = rating;

        switch(rating) {
            case 1:
                loveButton.setSelected(false);
                likeButton.setSelected(false);
                sosoButton.setSelected(false);
                dislikeButton.setSelected(false);
                setSelectedButton(dislikeButton);
                break;
            case 2:
                loveButton.setSelected(false);
                likeButton.setSelected(false);
                sosoButton.setSelected(false);
                dislikeButton.setSelected(false);
                setSelectedButton(sosoButton);

                // Also select the lower buttons if bsh
                if (WRTools.getSharedPreferences().getBoolean("isBSH", false)) dislikeButton.setSelected(true);
                break;
            case 3:
                loveButton.setSelected(false);
                likeButton.setSelected(false);
                sosoButton.setSelected(false);
                dislikeButton.setSelected(false);
                setSelectedButton(likeButton);

                // Also select the lower buttons if bsh
                if (WRTools.getSharedPreferences().getBoolean("isBSH", false)) {
                    sosoButton.setSelected(true);
                    dislikeButton.setSelected(true);
                }
                break;
            case 4:
                loveButton.setSelected(false);
                likeButton.setSelected(false);
                sosoButton.setSelected(false);
                dislikeButton.setSelected(false);
                setSelectedButton(loveButton);

                // Also select the lower buttons if bsh
                if (WRTools.getSharedPreferences().getBoolean("isBSH", false)) {
                    likeButton.setSelected(true);
                    sosoButton.setSelected(true);
                    dislikeButton.setSelected(true);
                }
                break;
        }
    }

    /**
     * Resets without animation and without notifying the listener.
     */
    public void deselectButtons() {
        loveButton.setSelected(false);
        likeButton.setSelected(false);
        sosoButton.setSelected(false);
        dislikeButton.setSelected(false);
        rating = 0;
        selectedButton = null;
    }

    public int getRating(){
        return rating;
    }

    public void setRateButtonViewListener(RateButtonViewListener listener){
        mListener = listener;
    }

    public interface RateButtonViewListener{
        void ratingWasChanged();
    }
}
