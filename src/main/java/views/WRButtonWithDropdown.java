/*
 * Inflates a layout holding a main button and a side area, then sets the main button's text from
 * the title attribute in XML. Clicks on either part are routed to the one registered listener, and
 * until setListener is called they do nothing.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.ringit.wineringsdk.R;

public class WRButtonWithDropdown extends LinearLayout {
	private WRButtonWithDropdownListener listener;
	private String main;

    public WRButton mainButton;
    public RelativeLayout sideButton;

	public WRButtonWithDropdown(Context context) {
		super(context);
		init(context, null, 0);
	}

	public WRButtonWithDropdown(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

    public WRButtonWithDropdown(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	/**
	 * All three constructors funnel here, so the inflated children, the title and both click
	 * handlers are set up the same way whether the view is built from code or from XML.
	 */
	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater.from(context).inflate(R.layout.custom_wr_button_with_dropdown, this);

        mainButton = this.findViewById(R.id.mainbutton);
        sideButton = this.findViewById(R.id.sidebutton);

		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRButtonView, defStyle, 0);

		// getString yields null when the attribute is absent, which leaves the main button without
		// text.
		main = a.getString(R.styleable.WRButtonView_wr_button_view_title);

        a.recycle();

        mainButton.setText(main);

		mainButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.mainButtonClicked();
				}
			}
		});

        sideButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.sideButtonClicked();
                }
            }
        });
	}

	public void setText(String text) {
        mainButton.setText(text);
	}

	public String getText() {
		return mainButton.getText().toString();
	}

	/**
	 * Passing null detaches the listener, since both click handlers check for null before calling
	 * it.
	 */
	public void setListener(WRButtonWithDropdownListener listener) {
		this.listener = listener;
	}

	public interface WRButtonWithDropdownListener {
		void mainButtonClicked();
		void sideButtonClicked();
	}
}
