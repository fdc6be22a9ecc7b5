/*
 * A text field with the same underline styling as the plain input view, plus a suggestion list
 * shown below it in a RecyclerView. Callers push suggestions with setItems, which also reveals the
 * list, and each text change is reported to the listener through afterTextChanged. Tapping a row
 * copies its name into the field, hides the list and reports itemSelected, and losing focus also
 * hides the list. The text watcher is held in a field so it can be detached while a picked name is
 * written in.
 */
package views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.lang.reflect.Field;
import java.util.ArrayList;

import models.AutoRow;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

public class WRInputViewAuto extends LinearLayout implements FlexibleAdapter.OnItemClickListener {
	private String titleString;
    private WRInputViewAutoListener listener;

    private WRTextView titleTextView;
    /**
     * Kept so onItemClick can remove and re-add the same watcher instance.
     */
    private TextWatcher textWatcher;

	private EditText wrEditText;
	private View underline;

    private RecyclerView recyclerView;

    private String placeHolderString;

    /**
     * Built with this view, which implements the adapter's item click callback, so row taps arrive
     * in onItemClick.
     */
    private BaseAdapter adapter;

    public WRInputViewAuto(Context context) {
		super(context);
		init(context, null, 0);
	}

    public WRInputViewAuto(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs, 0);
	}

    public WRInputViewAuto(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs, defStyle);
	}

	public void setListener(WRInputViewAutoListener listener) {
		this.listener = listener;
	}

	/**
	 * Same as setListener(null); the watcher and row taps then skip the listener calls.
	 */
	public void removeListener() {
	    this.listener = null;
    }

	@SuppressLint("CustomViewStyleable")
	private void init(Context context, AttributeSet attrs, int defStyle) {
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.custom_wr_input_view_auto, this);

		final TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.WRInputView, defStyle, 0);

		titleString = a.getString(R.styleable.WRInputView_wr_input_view_title);
		placeHolderString = a.getString(R.styleable.WRInputView_wr_input_view_placeholder);
		boolean singleLine = a.getBoolean(R.styleable.WRInputView_wr_input_view_single_line, false);
		boolean next = a.getBoolean(R.styleable.WRInputView_wr_input_view_next, false);
        // 0, the default, means no limit. Any other value, such as 10, installs a LengthFilter
        // that caps input at that many characters and replaces any filters the field already had.
        int maxLength = a.getInt(R.styleable.WRInputView_wr_input_view_max_length, 0);

		titleTextView = findViewById(R.id.textView);
		titleTextView.setText(titleString);

		underline = findViewById(R.id.underline);

		wrEditText = findViewById(R.id.button);
		wrEditText.setHint(placeHolderString);

        if (!isInEditMode()) {
            wrEditText.setTypeface(Fonts.getInstance().wrFontReg);
        }

        if (maxLength != 0) {
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(maxLength);
            wrEditText.setFilters(filterArray);
        }

		// With the isSKS preference set, font padding is dropped and the field's top padding
		// becomes this layout's top padding plus 40 percent of its text size; a 40 px text size
		// adds 16 px.
		if (WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
			wrEditText.setIncludeFontPadding(false);

			wrEditText.setPadding(getPaddingLeft(), getPaddingTop() + ((int) (wrEditText.getTextSize() * 0.4f)), getPaddingRight(), getPaddingBottom());
		}

		// Single-line mode is set either way from the attribute. For the IME action, next comes
		// first, then DONE for a single-line field, then IME_NULL.
		wrEditText.setSingleLine(singleLine);

        if (next) {
            wrEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else if (singleLine) {
            wrEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        } else {
            wrEditText.setImeOptions(EditorInfo.IME_NULL);
        }

		try {
			Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
			f.setAccessible(true);
			f.set(wrEditText, R.drawable.background_cursor);
		} catch (Exception ignored) { }

		// initiate the keyboard type
        int keyboardType = a.getInteger(R.styleable.WRInputView_wr_input_view_keyboard_type, 1);
        // Codes 2, 3 and 4 replace the input type, while 1 and other values leave the layout's
        // type as it is. Here, code 4 also allows signed decimals such as -3.5.
        switch (keyboardType) {
            case 2:
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 3:
                wrEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                wrEditText.setTransformationMethod(new PasswordTransformationMethod());
                break;
            case 4:
                wrEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
        }

        int inputType = a.getInteger(R.styleable.WRInputView_wr_input_view_input_type, 1);
        // Capitalisation flags are ORed onto whatever type the keyboard step left, so this step
        // must follow it.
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

        textWatcher = new TextWatcher() {
			public void afterTextChanged(Editable editable) {
				// Reports the full text after each change, including setText calls from code,
				// except the one made in onItemClick while the watcher is detached.
				if (WRInputViewAuto.this.listener != null) {
					WRInputViewAuto.this.listener.afterTextChanged(editable.toString());
				}
			}

			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) { }

			public void onTextChanged(CharSequence arg0, int arg1, int arg2,int arg3) {
				removeErrorBox();
			}
		};

        wrEditText.addTextChangedListener(textWatcher);

		wrEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (hasFocus) {
					underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
				} else {
					underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
					// Leaving the field hides the suggestion list; the list view itself is looked
					// up later in init.
					recyclerView.setVisibility(GONE);
				}
			}
		});

		recyclerView = findViewById(R.id.recycler_view);

		adapter = new BaseAdapter(this);

		LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
		recyclerView.setLayoutManager(mLayoutManager);

		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		recyclerView.addItemDecoration(new RecyclerViewLineDivider(getContext()));

        a.recycle();
	}

	/**
	 * The list is shown before the data is updated, so even an empty list makes it visible.
	 */
	public void setItems(ArrayList<BaseRecyclerViewItem> items) {
        recyclerView.setVisibility(VISIBLE);
	    adapter.updateDataSet(items);
    }

    public void showItems() {
        recyclerView.setVisibility(VISIBLE);
    }

    /**
     * Empties the adapter but leaves the list's visibility as it was.
     */
    public void clearDataSet() {
        adapter.clearDataSet();
    }

    /**
     * Uses the same codes as the keyboard step in init, plus 1, which restores plain text and
     * removes a password transformation. It replaces the whole type, so it drops capitalisation
     * flags set in init.
     */
    public void setInputType(int keyboardType) {
        switch (keyboardType) {
            case 2:
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case 3:
                wrEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                wrEditText.setTransformationMethod(new PasswordTransformationMethod());
                break;
            case 4:
                wrEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case 1:
                wrEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                wrEditText.setTransformationMethod(null);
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
	 * hasFocus covers this layout and any child, so a focused field gets the selected color back.
	 */
	public void removeErrorBox() {
		if (hasFocus()) {
			underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
		} else {
			underline.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
		}
	}

	@Override
	public boolean onItemClick(View view, int position) {
		// Rows passed to setItems must be AutoRow items, or this cast throws ClassCastException.
		AutoRow item = (AutoRow)adapter.getItem(position);

        // Detaching the watcher keeps the setText below from reaching afterTextChanged and
        // removeErrorBox, so the listener sees only itemSelected for a picked row.
        wrEditText.removeTextChangedListener(textWatcher);

        wrEditText.setText(item.getName());
        recyclerView.setVisibility(GONE);

        wrEditText.addTextChangedListener(textWatcher);

        if (WRInputViewAuto.this.listener != null) {
            WRInputViewAuto.this.listener.itemSelected(item.getName());
        }

		return false;
	}

	public interface WRInputViewAutoListener {
        void afterTextChanged(String editable);
        void itemSelected(String name);
    }
}
