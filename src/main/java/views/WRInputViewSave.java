/*
 * Shows a titled, single-line editable field with an underline and a save icon. init inflates the
 * layout, applies the styled attributes (title, hint, max length, keyboard type, capitalization)
 * and wires the listeners. setText records the committed value in textBefore. While the user
 * types, the save icon is visible only when the text differs from that value. Losing focus puts
 * the committed value back. Pressing Done on the keyboard, or tapping the icon, calls the
 * listener's savePressed, so setListener must be called before the user can do either. The
 * underline color tracks focus and the error state set by addErrorBox and removeErrorBox.
 */
package views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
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

public class WRInputViewSave extends LinearLayout{

    private String titleString, placeHolderString;
    private EditText wrEditText;
    public ImageView saveButton;

    private View underline;

    private WRTextView titleTextView;
    /**
     * Last value passed to setText; it is the baseline for the save icon and is restored on blur.
     * It is null until setText runs, and equalsIgnoreCase(null) is false, so before then any edit
     * shows the icon.
     */
    private String textBefore;

    private WRInputViewSaveListener listener;

    public interface WRInputViewSaveListener {
        void savePressed();
    }

    public WRInputViewSave(Context context) {
        super(context);
        init(context, null, 0);
    }

    public WRInputViewSave(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public WRInputViewSave(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Inflate views from XML file
        LayoutInflater.from(context).inflate(R.layout.custom_wr_input_view_save, this);

        // Load attributes
        final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRInputView, defStyle, 0);

        titleString = a.getString(R.styleable.WRInputView_wr_input_view_title);
        placeHolderString = a.getString(R.styleable.WRInputView_wr_input_view_placeholder);
        a.getBoolean(R.styleable.WRInputView_wr_input_view_single_line, false);
        a.getBoolean(R.styleable.WRInputView_wr_input_view_next, false);
        // A max length of 0, the default, means no limit; the length filter is installed only for
        // a nonzero value.
        int maxLength = a.getInt(R.styleable.WRInputView_wr_input_view_max_length, 0);

        //Set title
        titleTextView = findViewById(R.id.textView);
        titleTextView.setText(titleString);

        saveButton = findViewById(R.id.save_button);

        //Set underline
        underline = findViewById(R.id.underline);

        // Set Hint for EditText
        wrEditText = findViewById(R.id.button);
        wrEditText.setHint(placeHolderString);
        if (!this.isInEditMode()) wrEditText.setTypeface(Fonts.getInstance().wrFontReg);
        // Max Length
        if(maxLength != 0) {
            InputFilter[] fArray = new InputFilter[1];
            fArray[0] = new InputFilter.LengthFilter(maxLength);
            // setFilters replaces the filter array, so the length filter becomes the only one.
            wrEditText.setFilters(fArray);
        }

        // Single Line
        wrEditText.setSingleLine(true);
        // Together with setSingleLine, this makes the keyboard offer a Done action, which the
        // listener below treats as a save.
        wrEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        wrEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    // The listener is called without a null check, so it must already be set when
                    // Done is pressed.
                    listener.savePressed();
                }
                // Returning false leaves the event unconsumed, so TextView's default Done handling
                // still runs after savePressed.
                return false;
            }
        });


        // Uses reflection on the framework's private cursor field to swap in a custom cursor
        // drawable; if the field cannot be found or set, the exception is swallowed and the
        // default cursor stays.
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(wrEditText, R.drawable.background_cursor);
        } catch (Exception ignored) {

        }

        // Adjust font padding if is SKS
        if (WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
            wrEditText.setIncludeFontPadding(false);
            // Shifts text down by 40% of the text size; for 40px text the top padding grows by
            // 16px. The base values come from this container's padding, not the EditText's own
            // padding.
            wrEditText.setPadding(getPaddingLeft(), getPaddingTop()+(int)(wrEditText.getTextSize()*0.4f), getPaddingRight(), getPaddingBottom());
        }


        // Keyboard Type
        int keyboard = a.getInteger(R.styleable.WRInputView_wr_input_view_keyboard_type, 1);
        switch (keyboard) {
            case 2:
                //Email
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 3:
                //Password
                wrEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD |
                        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                // Masking comes from the transformation method rather than from the input-type
                // flags.
                wrEditText.setTransformationMethod(new PasswordTransformationMethod());
                break;
            case 4:
                //Signed decimal number
                wrEditText.setInputType(InputType.TYPE_CLASS_NUMBER |
                        InputType.TYPE_NUMBER_FLAG_SIGNED |
                        InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }

        // Input Type
        int input = a.getInteger(R.styleable.WRInputView_wr_input_view_input_type, 1);
        // The capitalization flags are ORed onto whatever the keyboard switch produced, so that
        // switch must run first.
        switch (input) {
            case 2:
                //Capital All
                wrEditText.setInputType(wrEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
                break;
            case 3:
                //Capital Sentences
                wrEditText.setInputType(wrEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            case 4:
                //Capital Words
                wrEditText.setInputType(wrEditText.getInputType() | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
                break;
        }

        wrEditText.addTextChangedListener( new TextWatcher(){

            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // remove error box
                removeErrorBox();
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Case-insensitive: with a committed value of "Merlot", typing "merlot" hides the
                // icon again.
                if(editable.toString().equalsIgnoreCase(textBefore)) {
                    saveButton.setVisibility(View.GONE);
                } else {
                    saveButton.setVisibility(View.VISIBLE);
                }
            }
        });

        wrEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b){
                    underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
                } else {
                    underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    // Discards unsaved edits on blur; the resulting text change fires
                    // afterTextChanged, which hides the save icon.
                    wrEditText.setText(textBefore);
                }
            }
        });

        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Like the Done path, this assumes setListener has been called.
                listener.savePressed();
            }
        });

        // Recycled only at the end because attribute reads continue through init.
        a.recycle();
    }

    // Sets the keyboard type of the EditText (e.g. text, email, password, number)
    public void setInputType(int inputType) {
        // Unlike the attribute path, case 1 resets to plain text and clears any password masking.
        // Values other than 1 to 4 change nothing. Calling this also drops capitalization flags
        // set from attributes.
        switch (inputType) {
            case 1:
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                wrEditText.setTransformationMethod(null);
                break;
            case 2:
                //Email
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 3:
                //Password
                wrEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                wrEditText.setTransformationMethod(new PasswordTransformationMethod());
                break;
            case 4:
                //Signed decimal number
                wrEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }
    }

    // Sets the title, showed above the EditText
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    // Sets the text Content of the button
    public void setText(String text) {
        // Normalizing null to "" keeps textBefore non-null for the comparison and for the restore
        // on blur.
        if (text == null) text = "";
        // Assigned before wrEditText.setText so the afterTextChanged triggered by that call
        // compares against the new value and hides the save icon.
        textBefore = text;
        wrEditText.setText(text);
    }

    public String getText() {
        return wrEditText.getText().toString();
    }

    // Sets the placehodler text of the button
    public void setHint(String hint) {
        wrEditText.setHint(hint);
    }

    public EditText editText() {
        return wrEditText;
    }

    public void addErrorBox() {
        // Temporary: any text change calls removeErrorBox, which puts the focus-based color back.
        underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.prompt));
    }

    public void removeErrorBox() {
        // The container reports focus when its child EditText holds it.
        if(this.hasFocus()){
            underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
        } else {
            underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
        }
    }

    public void setListener(WRInputViewSaveListener listener) {
        this.listener = listener;
    }
}
