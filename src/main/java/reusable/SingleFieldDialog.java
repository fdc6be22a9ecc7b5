/*
 * Collects one line of text in a 300dp-wide dialog and passes it to a listener together with an
 * optional Parcelable. newInstance stores the listener on the instance and puts the label, hint,
 * default value and input settings in the arguments. getDataFromIntent reads them back, and
 * setupLayout applies them to a WRInputView before giving it focus. Save closes the dialog only
 * after passing the text on; cancel closes it without any callback.
 */
package reusable;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRInputView;

public class SingleFieldDialog extends BaseDialogFragment
{
	public WRInputView edit_position;

	private String fieldName;
	private String hint;
	private String defaultValue;
	/**
	 * These initial values are replaced in getDataFromIntent, since newInstance always writes both
	 * keys.
	 */
	private int keyboardType = 1;
	private int inputType = 1;
	private SinleFieldDialogListener sinleFieldDialogListener;
	private Parcelable parcelable;

	@Override
	public void bindViews()
	{
		super.bindViews();
		edit_position = (WRInputView) getView().findViewById(R.id.edit_position);
		getView().findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSaveClicked();
			}
		});
		getView().findViewById(R.id.cancel_button_mtp).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancelClicked();
			}
		});
	}

	public void onCancelClicked()
	{
		dismiss();
	}

	public void onSaveClicked()
	{
		// A blank entry or a missing listener keeps the dialog open, showing an error message and
		// an error box around the field.
		if (sinleFieldDialogListener == null || WRTools.isNullOrWhitespace(edit_position.getText()))
		{
			showSnackBar(getString(R.string.please_enter_valid_entry), true);
			edit_position.addErrorBox();
		}
		else
		{
			// The listener runs before dismiss, the reverse of the order the choice dialogs use.
			sinleFieldDialogListener.fieldCompleted(edit_position.getText(), parcelable);
			dismiss();
		}
	}

	public static SingleFieldDialog newInstance(Parcelable parcelable, String fieldName, String hint, String defaultValue, int keyboardType, int inputType, SinleFieldDialogListener sinleFieldDialogListener)
	{
		SingleFieldDialog f = new SingleFieldDialog();
		f.setSinleFieldDialogListener(sinleFieldDialogListener);
		Bundle args = new Bundle();
		args.putParcelable("parcelable", parcelable);
		args.putString("fieldName", fieldName);
		args.putString("defaultValue", defaultValue);
		args.putString("hint", hint);
		args.putInt("inputType", inputType);
		args.putInt("keyboardType", keyboardType);
		f.setArguments(args);
		return f;
	}

	public SingleFieldDialog()
	{
		setStyle(BaseDialogFragment.STYLE_NO_FRAME, R.style.SelectItemDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_single_field, container);
	}

	@Override
	public void getDataFromIntent()
	{
		super.getDataFromIntent();
		parcelable = getArguments().getParcelable("parcelable");
		fieldName = getArguments().getString("fieldName");
		hint = getArguments().getString("hint");
		defaultValue = getArguments().getString("defaultValue");
		inputType = getArguments().getInt("inputType");
		keyboardType = getArguments().getInt("keyboardType");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		int width = WRTools.convertDpToPixel(300);
		// Height follows the content; only the width is fixed.
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setLayout(width, height);
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void setupLayout()
	{
		super.setupLayout();
		edit_position.setHint(hint);
		edit_position.setTitle(fieldName);
		edit_position.setText(defaultValue);
		edit_position.setKeyboardType(keyboardType);
		edit_position.setInputType(inputType);
		// The focus and keyboard requests are posted 200 ms later on the current thread's looper,
		// so they run after setupLayout has returned.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				edit_position.requestFocus();
				showKeyboard();
			}
		}, 200);
	}

	public void setSinleFieldDialogListener(SinleFieldDialogListener sinleFieldDialogListener)
	{
		this.sinleFieldDialogListener = sinleFieldDialogListener;
	}

	public interface SinleFieldDialogListener
	{
		void fieldCompleted(String text, Parcelable parcelable);
	}
}
