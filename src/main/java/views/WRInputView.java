/*
 * A labelled text field with an underline and a trailing image button, configured from the
 * WRInputView styleable. In init, keyboard type, capitalisation, suggestions, line mode and IME
 * action are applied in a fixed order, and each later step adds flags to the input type an earlier
 * step set. The underline color follows focus and error state. The trailing button either clears
 * the text or, once setHelpButton has been called, shows a help icon, and the listener hears focus
 * changes and button presses.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ringit.wineringsdk.R;

import java.lang.reflect.Field;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

public class WRInputView extends LinearLayout {
	private String titleString;
    private String placeHolderString;

    /**
     * While false, the trailing button is a clear button that is shown only for non-blank text.
     * Once set, text changes no longer hide or show it, and pressing it keeps the text.
     */
    private boolean helpButton = false;

	private WRInputViewListener listener;

    private WRTextView titleTextView;
	private EditText wrEditText;
	private View underline;
    private ImageView cancelButton;

	public WRInputView(Context context) {
		super(context);
		init(context, null, 0);
	}

	public WRInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

    public WRInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void setListener(WRInputViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Sets and shows the help icon on every call. The listener's buttonWasCleared still fires when
	 * this icon is pressed.
	 */
	public void setHelpButton(boolean helpButton) {
        this.helpButton = helpButton;
	    cancelButton.setImageResource(R.drawable.ic_help_colored);
        cancelButton.setVisibility(VISIBLE);
    }

    public EditText getWrEditText() {
		return wrEditText;
	}

	public boolean isHelpButton() {
		return helpButton;
	}

	@SuppressLint("CustomViewStyleable")
	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.custom_wr_input_view, this);

        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRInputView, defStyle, 0);

		titleString = a.getString(R.styleable.WRInputView_wr_input_view_title);
		placeHolderString = a.getString(R.styleable.WRInputView_wr_input_view_placeholder);
		boolean singleLine = a.getBoolean(R.styleable.WRInputView_wr_input_view_single_line, false);
		boolean next = a.getBoolean(R.styleable.WRInputView_wr_input_view_next, false);

		titleTextView = findViewById(R.id.textView);
		titleTextView.setText(titleString);

		underline = findViewById(R.id.underline);

		cancelButton = findViewById(R.id.cancel_button);

		wrEditText = findViewById(R.id.button);
		wrEditText.setHint(placeHolderString);

		// With the isSKS preference set, font padding is dropped and the field's top padding
		// becomes this layout's top padding plus 40 percent of the field's text size; a 50 px text
		// size adds 20 px.
		if (WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
			wrEditText.setIncludeFontPadding(false);

			wrEditText.setPadding(getPaddingLeft(), getPaddingTop() + ((int) (wrEditText.getTextSize() * 0.4f)), getPaddingRight(), getPaddingBottom());
		}

		if (!isInEditMode()) {
			wrEditText.setTypeface(Fonts.getInstance().wrFontReg);
		}

		// Writes TextView's private cursor drawable field by reflection to use the custom cursor.
		// If the field is missing or inaccessible, the exception is swallowed and the default
		// cursor stays.
		try {
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(wrEditText, R.drawable.background_cursor);
		} catch (Exception ignored) { }

		wrEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable editable) { }

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

			// Every edit clears the error highlight first, so addErrorBox lasts only until the
			// user types.
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				removeErrorBox();
                if (!helpButton) {
                    if (WRTools.isNullOrWhitespace(arg0.toString())) {
                        cancelButton.setVisibility(INVISIBLE);
                    } else {
                        cancelButton.setVisibility(VISIBLE);
                    }
                }
			}
		});

		wrEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (listener != null) {
					listener.focusChanged();
				}

				if (hasFocus) {
					underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
				} else {
					underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
				}
			}
		});

		// In clear mode the text is emptied and the button hidden. The listener is told in both
		// modes, so it also fires when the help icon is pressed.
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
                if (!helpButton) {
                    wrEditText.setText("");
                    cancelButton.setVisibility(INVISIBLE);
                }
				if (listener != null) {
					listener.buttonWasCleared();
				}
			}
		});

        // setKeyboardType replaces the whole input type, so it must run before setInputType and
        // the no-suggestions flag, which both OR flags onto the current value; reversing the order
        // would drop those flags.
        int keyboardType = a.getInteger(R.styleable.WRInputView_wr_input_view_keyboard_type, 1);
        setKeyboardType(keyboardType);

        int inputType = a.getInteger(R.styleable.WRInputView_wr_input_view_input_type, 1);
        setInputType(inputType);

		if (a.getBoolean(R.styleable.WRInputView_wr_input_view_no_suggestions, true)) {
            wrEditText.setInputType(wrEditText.getInputType() | EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        }

        if (!singleLine) {
			wrEditText.setSingleLine(false);
		}

		// next takes precedence over singleLine: next gives IME_ACTION_NEXT, a single-line field
		// without next gives DONE, and a multi-line field gets IME_NULL.
		if (next) {
            wrEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else if (singleLine) {
			wrEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		} else {
            wrEditText.setImeOptions(EditorInfo.IME_NULL);
        }

        a.recycle();
	}

	/**
	 * Codes are 1 for plain text, 2 for email, 3 for a visible-password variation masked by a
	 * password transformation, and 4 for numbers; any other value leaves the input type unchanged.
	 * Case 1 also removes a transformation left by code 3.
	 */
	public void setKeyboardType(int keyboardType) {
        switch (keyboardType) {
            case 2:
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 3:
                wrEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                wrEditText.setTransformationMethod(new PasswordTransformationMethod());
                break;
            case 4:
                wrEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case 1:
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                wrEditText.setTransformationMethod(null);
                break;
        }
    }

    /**
     * Adds one capitalisation flag to the current type: 2 for all characters, 3 for sentences, 4
     * for words, while 1 and other values add nothing. For example, text with code 4 becomes
     * TYPE_CLASS_TEXT | TYPE_TEXT_FLAG_CAP_WORDS. Call it after setKeyboardType, which would
     * overwrite the flag.
     */
    public void setInputType(int inputType) {
        switch (inputType) {
            case 2:
                wrEditText.setInputType(wrEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                break;
            case 3:
                wrEditText.setInputType(wrEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 4:
                wrEditText.setInputType(wrEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
        }
    }

	public void setTitle(String title) {
		titleTextView.setText(title);
	}

	public void setText(String title) {
		wrEditText.setText(title);
	}

	public String getText() {
		return wrEditText.getText().toString();
	}

	public void setHint(String hint) {
		wrEditText.setHint(hint);
	}

	public EditText editText() {
		return wrEditText;
	}

	public void addErrorBox() {
		underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.prompt));
	}

	/**
	 * hasFocus is true when this layout or any child, such as the field, holds focus, so the
	 * underline returns to the focused or normal color.
	 */
	public void removeErrorBox() {
		if (hasFocus()) {
			underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
		} else {
			underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
		}
	}

	public interface WRInputViewListener {
		void buttonWasCleared();
		void focusChanged();
	}
}
