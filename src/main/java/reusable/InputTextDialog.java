/*
 * Collects one line of text: newInstance stores title, message, keyboard type, hint and button
 * text in the arguments, getDataFromIntent copies them into fields and setupLayout applies them to
 * the views bound in bindViews, then focuses the input. onCreateDialog picks the listener before
 * any click can reach onSubmitClicked, which is the only path that passes the text on.
 */
package reusable;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import tools.WRTools;

import views.WRButton;
import views.WRInputView;
import views.WRTextView;

/**
 * Dialog that asks for one line of text under a message; the button passes the text to the host
 * (parent fragment or activity) implementing InputTextDialogListener, Cancel only dismisses.
 */
public class InputTextDialog extends BaseDialogFragment
{
	/**
	 * Public, so the host can read or change the field directly.
	 */
	public WRInputView inputView;
	protected WRTextView messageTV;
	protected WRButton submitButton;

	private String title;
	private String message;
	private String hint;
	private String buttonText;
	private int keyboardType;
	/**
	 * Null when neither the parent fragment nor the activity implements the listener.
	 */
	private InputTextDialogListener inputTextDialogListener;

	@Override
	public void bindViews()
	{
		super.bindViews();
		inputView = (WRInputView) getView().findViewById(R.id.edit_position);
		messageTV = (WRTextView) getView().findViewById(R.id.message);
		submitButton = (WRButton) getView().findViewById(R.id.save_button);
		getView().findViewById(R.id.save_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSubmitClicked();
			}
		});
		// Cancel dismisses without calling the listener, so the host hears nothing.
		getView().findViewById(R.id.cancel_button_mtp).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	public void onSubmitClicked()
	{
		// Blank input shows the error and keeps the dialog open.
		if (inputTextDialogListener == null || WRTools.isNullOrWhitespace(inputView.getText()))
		{
			// A dialog without a host listener also takes this branch, so its button never closes
			// it.
			showSnackBar(getString(R.string.please_enter_valid_entry), true);
			// Marks the input as wrong; the dialog stays open for another try.
			inputView.addErrorBox();
		}
		else
		{
			// The text goes out as getText returns it; the whitespace check above does not trim
			// it.
			inputTextDialogListener.submitButtonWasPressed(inputView.getText());
			// Dismissed only after the listener has run.
			dismiss();
		}
	}

	/**
	 * keyboardType takes WRInputView's codes: 1 text, 2 email, 3 password, 4 number.
	 */
	public static InputTextDialog newInstance(String title, String message, int keyboardType, String hint, String buttonText)
	{
		InputTextDialog f = new InputTextDialog();
		Bundle args = new Bundle();
		args.putString("title", title);
		args.putString("message", message);
		// Passed on unchanged to WRInputView.setKeyboardType in setupLayout.
		args.putInt("keyboardType", keyboardType);
		args.putString("hint", hint);
		args.putString("buttonText", buttonText);
		f.setArguments(args);
		return f;
	}

	public InputTextDialog()
	{
		// Set in the constructor so the style is in place before the dialog is created: no frame,
		// with the SelectItemDialog theme.
		setStyle(BaseDialogFragment.STYLE_NO_FRAME, R.style.SelectItemDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_input_text, container);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// instanceof is false for null, so a dialog without a parent fragment falls through to the
		// activity check.
		if (getParentFragment() instanceof InputTextDialogListener)
		{
			inputTextDialogListener = (InputTextDialogListener) getParentFragment();
		}
		else if (getActivity() instanceof InputTextDialogListener)
		{
			inputTextDialogListener = (InputTextDialogListener) getActivity();
		}
		return super.onCreateDialog(savedInstanceState);
	}

	@Override
	public void getDataFromIntent()
	{
		super.getDataFromIntent();
		title = getArguments().getString("title");
		message = getArguments().getString("message");
		keyboardType = getArguments().getInt("keyboardType");
		hint = getArguments().getString("hint");
		buttonText = getArguments().getString("buttonText");
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// A fixed width of 300 dp in pixels, with the height wrapping the content; set on each
		// resume, once the dialog's window exists.
		int width = WRTools.convertDpToPixel(300);
		int height = ViewGroup.LayoutParams.WRAP_CONTENT;
		getDialog().getWindow().setLayout(width, height);
		// A tap outside the dialog cancels it, like the cancel button, without calling the
		// listener.
		getDialog().setCanceledOnTouchOutside(true);
	}

	@Override
	public void setupLayout()
	{
		super.setupLayout();
		inputView.setTitle(title);
		inputView.setHint(hint);
		// Uses WRInputView's codes, listed above newInstance.
		inputView.setKeyboardType(keyboardType);
		messageTV.setText(message);
		submitButton.setText(buttonText);
		// Same delay as SingleFieldDialog: focus and keyboard once the window is attached.
		new Handler().postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				inputView.requestFocus();
				// Keyboard shown only after focus, so it opens on the input field.
				showKeyboard();
			}
		}, 200);
	}

	public interface InputTextDialogListener
	{
		void submitButtonWasPressed(String text);
	}
}
