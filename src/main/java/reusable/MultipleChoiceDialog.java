/*
 * Shows a message with up to eleven option buttons plus a cancel button and reports the pressed
 * button back to a host. A static factory packs the id, message, option list, optional Parcelable
 * and hide-cancel flag into the fragment arguments. getDataFromIntent reads them back, bindViews
 * looks up the buttons and wires each to its click handler, and setupLayout fills in and reveals
 * one button per list entry. onCreateDialog picks the receiver: the parent fragment first, then
 * the activity, whichever implements MultipleChoiceInterface. Every handler dismisses the dialog
 * and then calls optionClicked with a zero-based choice, or -1 for cancel.
 */
package reusable;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import views.WRButton;
import views.WRTextView;

public class MultipleChoiceDialog extends BaseDialogFragment
{
	/**
	 * Button optionN displays entry N-1 of the options list and reports choice N-1 when pressed.
	 */
	public WRButton option1;
	public WRButton option2;
	public WRButton option3;
	public WRButton option4;
	public WRButton option5;
	public WRButton option6;
	public WRButton option7;
	public WRButton option8;
	public WRButton option9;
	public WRButton option10;
	public WRButton option11;
	public WRButton cancel;
	protected WRTextView messageTV;

	/**
	 * These fields are filled from the arguments Bundle in getDataFromIntent; the factories never
	 * set them directly.
	 */
	private int dialogId;
	private String message;
	private ArrayList<String> options;
	/**
	 * Receiver of every click; it is assigned in onCreateDialog and never from the arguments, so
	 * it is whichever parent fragment or activity implements the interface at that moment.
	 */
	private MultipleChoiceInterface multipleChoiceInterface;
	/**
	 * Payload handed back unchanged with each click; it is null when the factory without a
	 * Parcelable parameter was used, since that factory never writes the parcelable key.
	 */
	private Parcelable parcelable;
	private boolean hideCancel;

	@Override
	public void bindViews()
	{
		super.bindViews();
		// These lookups need getView(), so they work only after onCreateView has inflated
		// dialog_multiple_choice.
		option1 = (WRButton) getView().findViewById(R.id.option1);
		option2 = (WRButton) getView().findViewById(R.id.option2);
		option3 = (WRButton) getView().findViewById(R.id.option3);
		option4 = (WRButton) getView().findViewById(R.id.option4);
		option5 = (WRButton) getView().findViewById(R.id.option5);
		option6 = (WRButton) getView().findViewById(R.id.option6);
		option7 = (WRButton) getView().findViewById(R.id.option7);
		option8 = (WRButton) getView().findViewById(R.id.option8);
		option9 = (WRButton) getView().findViewById(R.id.option9);
		option10 = (WRButton) getView().findViewById(R.id.option10);
		option11 = (WRButton) getView().findViewById(R.id.option11);
		cancel = (WRButton) getView().findViewById(R.id.cancel);
		messageTV = (WRTextView) getView().findViewById(R.id.message);
		// Each listener only forwards to a public handler method, so the same behaviour also runs
		// when a handler is called directly.
		getView().findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				cancelClicked();
			}
		});
		getView().findViewById(R.id.option1).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option1Clicked();
			}
		});
		getView().findViewById(R.id.option2).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option2Clicked();
			}
		});
		getView().findViewById(R.id.option3).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option3Clicked();
			}
		});
		getView().findViewById(R.id.option4).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option4Clicked();
			}
		});
		getView().findViewById(R.id.option5).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option5Clicked();
			}
		});
		getView().findViewById(R.id.option6).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option6Clicked();
			}
		});
		getView().findViewById(R.id.option7).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option7Clicked();
			}
		});
		getView().findViewById(R.id.option8).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option8Clicked();
			}
		});
		getView().findViewById(R.id.option9).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option9Clicked();
			}
		});
		getView().findViewById(R.id.option10).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option10Clicked();
			}
		});
		getView().findViewById(R.id.option11).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				option11Clicked();
			}
		});
	}

	/**
	 * Dismisses first, then reports index 0 with the button's current text, which setupLayout set
	 * to options.get(0); the other option handlers follow the same pattern with indexes 1 to 10.
	 */
	public void option1Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 0, option1.getText().toString());
	}

	public void option2Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 1, option2.getText().toString());
	}

	public void option3Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 2, option3.getText().toString());
	}

	public void option4Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 3, option4.getText().toString());
	}

	public void option5Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 4, option5.getText().toString());
	}

	public void option6Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 5, option6.getText().toString());
	}

	public void option7Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 6, option7.getText().toString());
	}

	public void option8Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 7, option8.getText().toString());
	}

	public void option9Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 8, option9.getText().toString());
	}

	public void option10Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 9, option10.getText().toString());
	}

	public void option11Clicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(dialogId, parcelable, 10, option11.getText().toString());
	}

	/**
	 * Cancel reports -1 as both the dialog id and the choice, with the localized cancel string as
	 * text, so receivers recognise it by choice == -1 rather than by dialogId.
	 */
	public void cancelClicked()
	{
		dismiss();
		multipleChoiceInterface.optionClicked(-1, parcelable, -1, getString(R.string.cancel));
	}

	/**
	 * Shorthand that keeps the cancel button visible.
	 */
	public static MultipleChoiceDialog newInstance(int dialogId, String message, ArrayList<String> options)
	{
		return newInstance(dialogId, message, options, false);
	}

	/**
	 * No parcelable is stored here, so the receiver gets null as its parcelable argument.
	 */
	public static MultipleChoiceDialog newInstance(int dialogId, String message, ArrayList<String> options, boolean hideCancel)
	{
		MultipleChoiceDialog f = new MultipleChoiceDialog();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("message", message);
		args.putStringArrayList("options", options);
		args.putBoolean("hideCancel", hideCancel);
		f.setArguments(args);
		return f;
	}

	/**
	 * hideCancel is not stored here; Bundle.getBoolean then returns its default of false, so the
	 * cancel button stays visible.
	 */
	public static MultipleChoiceDialog newInstance(int dialogId, Parcelable p, String message, ArrayList<String> options)
	{
		MultipleChoiceDialog f = new MultipleChoiceDialog();
		Bundle args = new Bundle();
		args.putInt("id", dialogId);
		args.putString("message", message);
		args.putStringArrayList("options", options);
		args.putParcelable("parcelable", p);
		f.setArguments(args);
		return f;
	}

	public MultipleChoiceDialog()
	{
		// The style is set in the constructor, before the dialog exists, so every instance uses
		// the BottomDialog theme.
		setStyle(BaseDialogFragment.STYLE_NORMAL, R.style.BottomDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflates into container; bindViews later looks up every button and the message view
		// inside this view.
		return inflater.inflate(R.layout.dialog_multiple_choice, container);
	}

	@Override
	public void getDataFromIntent()
	{
		super.getDataFromIntent();
		// These keys must match the ones written by newInstance.
		dialogId = getArguments().getInt("id");
		message = getArguments().getString("message");
		options = getArguments().getStringArrayList("options");
		parcelable = getArguments().getParcelable("parcelable");
		hideCancel = getArguments().getBoolean("hideCancel");
	}

	@Override
	public void setupLayout()
	{
		super.setupLayout();
		// Needs bindViews and getDataFromIntent to have run already, since it uses both messageTV
		// and the option list.
		messageTV.setText(message);

		// Each size check reveals one more button. With three options, option1 to option3 get
		// texts 0 to 2 and become visible, while option4 to option11 keep whatever visibility the
		// layout gives them. Entries past the eleventh are never shown.
		if (options.size() > 0)
		{
			option1.setText(options.get(0));
			option1.setVisibility(View.VISIBLE);
		}
		if (options.size() > 1)
		{
			option2.setText(options.get(1));
			option2.setVisibility(View.VISIBLE);
		}
		if (options.size() > 2)
		{
			option3.setText(options.get(2));
			option3.setVisibility(View.VISIBLE);
		}
		if (options.size() > 3)
		{
			option4.setText(options.get(3));
			option4.setVisibility(View.VISIBLE);
		}
		if (options.size() > 4)
		{
			option5.setText(options.get(4));
			option5.setVisibility(View.VISIBLE);
		}
		if (options.size() > 5)
		{
			option6.setText(options.get(5));
			option6.setVisibility(View.VISIBLE);
		}
		if (options.size() > 6)
		{
			option7.setText(options.get(6));
			option7.setVisibility(View.VISIBLE);
		}
		if (options.size() > 7)
		{
			option8.setText(options.get(7));
			option8.setVisibility(View.VISIBLE);
		}
		if (options.size() > 8)
		{
			option9.setText(options.get(8));
			option9.setVisibility(View.VISIBLE);
		}
		if (options.size() > 9)
		{
			option10.setText(options.get(9));
			option10.setVisibility(View.VISIBLE);
		}
		if (options.size() > 10)
		{
			option11.setText(options.get(10));
			option11.setVisibility(View.VISIBLE);
		}
		// Cancel is only ever hidden here, never made visible, so its default visibility comes
		// from the layout.
		if (hideCancel)
		{
			cancel.setVisibility(View.GONE);
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		// The parent fragment wins when both it and the activity implement the interface; if
		// neither does, the field keeps its previous value.
		if (getParentFragment() != null && getParentFragment() instanceof MultipleChoiceInterface)
		{
			multipleChoiceInterface = (MultipleChoiceInterface) getParentFragment();
		}
		else if (getActivity() != null && getActivity() instanceof MultipleChoiceInterface)
		{
			multipleChoiceInterface = (MultipleChoiceInterface) getActivity();
		}
		return super.onCreateDialog(savedInstanceState);
	}

	public interface MultipleChoiceInterface
	{
		/**
		 * choice is the zero-based option index, or -1 for cancel; message carries the pressed
		 * button's text.
		 */
		void optionClicked(int dialogId, Parcelable parcelable, int choice, String message);
	}

}
