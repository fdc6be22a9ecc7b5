/*
 * Shows a scrollable single-choice list of strings in a fixed-width window, optionally topped by a
 * header button, and reports the tapped string to a listener. newInstance stores the listener
 * directly on the instance and everything else in the arguments. getDataFromIntent reads those
 * back, bindViews finds the views, and setupLayout builds the adapter, pre-checks the current item
 * and installs the scroll and click listeners. onResume sizes the window from the item count. Rows
 * are CheckableRelativeLayout instances, so the ListView's single-choice state drives each row's
 * selection indicator. Tapping a row or the header calls itemSelected and then dismisses.
 */
package reusable;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import tools.WRTools;

import views.WRButton;
import views.WRTextView;

public class SelectItemDialog extends BaseDialogFragment
{
	public ListView listView;
	public View topGradient;
	public View bottomGradient;
	public WRButton headerButton;
	public View headerDivider;

	/**
	 * The entry to pre-check when the list opens; it is matched with indexOf, so only its first
	 * occurrence is checked and an absent value checks nothing.
	 */
	private String itemSelected;
	private String header;
	private ArrayList<String> items;
	/**
	 * Held only in this field, not in the arguments, so a recreated instance has no listener until
	 * setSelectItemDialogListener is called again; every use checks it for null.
	 */
	private SelectItemDialogListener selectItemDialogListener;
	private Parcelable parcelable;
	/**
	 * Read by every row's setChecked to show or hide its trash icon.
	 */
	private boolean delete;
	private boolean cancelOnTouchOutside;

	@Override
	public void bindViews()
	{
		super.bindViews();
		listView = (ListView) getView().findViewById(R.id.vintage_listview);
		topGradient = getView().findViewById(R.id.top_gradient);
		bottomGradient = getView().findViewById(R.id.bottom_gradient);
		headerButton = (WRButton) getView().findViewById(R.id.header_button);
		headerDivider = getView().findViewById(R.id.header_divider);
		getView().findViewById(R.id.header_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				headerClicked();
			}
		});
	}

	/**
	 * The header text itself is reported as the chosen item, with the same parcelable a row tap
	 * would pass.
	 */
	public void headerClicked()
	{
		if (selectItemDialogListener != null)
		{
			selectItemDialogListener.itemSelected(parcelable, header);
		}
		dismiss();
	}

	/**
	 * Defaults: no parcelable, no header, no trash icons, and a tap outside dismisses.
	 */
	public static SelectItemDialog newInstance(String itemSelected, ArrayList<String> items, SelectItemDialogListener selectItemDialogListener)
	{
		return newInstance(null, itemSelected, items, selectItemDialogListener, null, false, true);
	}

	public static SelectItemDialog newInstance(String itemSelected, ArrayList<String> items, SelectItemDialogListener selectItemDialogListener, String header)
	{
		return newInstance(null, itemSelected, items, selectItemDialogListener, header, false, true);
	}

	public static SelectItemDialog newInstance(Parcelable parcelable, String itemSelected, ArrayList<String> items, SelectItemDialogListener selectItemDialogListener, String header, boolean delete, boolean cancelOnTouchOutside)
	{
		SelectItemDialog f = new SelectItemDialog();
		f.setSelectItemDialogListener(selectItemDialogListener);
		Bundle args = new Bundle();
		args.putParcelable("parcelable", parcelable);
		args.putString("itemSelected", itemSelected);
		args.putString("header", header);
		args.putStringArrayList("items", items);
		args.putBoolean("delete", delete);
		args.putBoolean("cancelOnTouchOutside", cancelOnTouchOutside);
		f.setArguments(args);
		return f;
	}

	public SelectItemDialog()
	{
		setStyle(BaseDialogFragment.STYLE_NO_FRAME, R.style.SelectItemDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.dialog_select_item, container);
	}

	@Override
	public void getDataFromIntent()
	{
		super.getDataFromIntent();
		itemSelected = getArguments().getString("itemSelected");
		items = getArguments().getStringArrayList("items");
		header = getArguments().getString("header");
		parcelable = getArguments().getParcelable("parcelable");
		delete = getArguments().getBoolean("delete");
		cancelOnTouchOutside = getArguments().getBoolean("cancelOnTouchOutside");
	}

	/**
	 * Lists under eight items get no gradient, and neither does a list with no laid-out children.
	 * Otherwise the top fade shows once the first row has scrolled off, meaning the first visible
	 * position is 1 or more.
	 */
	private boolean shouldShowTopGradient()
	{
		if (items.size() < 8)
		{
			return false;
		}
		if (listView.getChildCount() == 0)
		{
			return false;
		}
		return listView.getFirstVisiblePosition() >= 1;
	}

	private boolean shouldShowBottomGradient()
	{
		if (items.size() < 8)
		{
			return false;
		}
		if (listView.getChildCount() == 0)
		{
			return false;
		}
		// True while at least one row lies below the last visible one. With 12 items, a last
		// visible position of 10 gives 10 <= 10 and the fade shows, while 11 hides it.
		return listView.getLastVisiblePosition() <= listView.getAdapter().getCount() - 2;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Width is 300dp. Height is 40dp per row below eight items and a fixed 320dp from eight
		// on, plus 40dp for a header; for example, five items with a header give 200 + 40 = 240dp.
		int width = WRTools.convertDpToPixel(300);
		int height;
		if (items.size() >= 8)
		{
			height = WRTools.convertDpToPixel(320);
			// Eight rows exactly fill 320dp, so the bottom fade starts visible only when more rows
			// lie below.
			if (items.size() > 8)
			{
				bottomGradient.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			height = WRTools.convertDpToPixel(items.size() * 40);
		}
		if (header != null)
		{
			height += WRTools.convertDpToPixel(40);
		}
		getDialog().getWindow().setLayout(width, height);
		// Re-applied from the stored flag on every resume.
		getDialog().setCanceledOnTouchOutside(cancelOnTouchOutside);
	}

	@Override
	public void setupLayout()
	{
		super.setupLayout();
		if (header == null)
		{
			headerDivider.setVisibility(View.GONE);
			headerButton.setVisibility(View.GONE);
		}
		else
		{
			headerButton.setText(header);
			headerDivider.setVisibility(View.VISIBLE);
			headerButton.setVisibility(View.VISIBLE);
		}
		// Single-choice mode makes the ListView call setChecked on each Checkable row, so only the
		// checked position shows its indicator.
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		ListAdapter adapter = new ListAdapter(getContext(), items);
		listView.setAdapter(adapter);
		if (itemSelected != null)
		{
			int pos = items.indexOf(itemSelected);
			if (pos > -1)
			{

				listView.setItemChecked(pos, true);
				// Scrolls so the checked row sits five rows below the top; for position 9, the
				// list starts at item 4.
				if (pos > 5)
				{
					listView.setSelection(pos - 5);
				}
				else if (pos > 13)
				{
					topGradient.setVisibility(View.VISIBLE);
				}
			}
			// Refreshes the rows so that ones already built pick up the checked state.
			adapter.notifyDataSetChanged();
		}
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
				// Both fades are re-evaluated on every scroll callback, so they follow the current
				// scroll position.
				if (shouldShowTopGradient())
				{
					topGradient.setVisibility(View.VISIBLE);
				}
				else
				{
					topGradient.setVisibility(View.GONE);
				}
				if (shouldShowBottomGradient())
				{
					bottomGradient.setVisibility(View.VISIBLE);
				}
				else
				{
					bottomGradient.setVisibility(View.GONE);
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Marks the row selected, reports the string at the tapped position, then
				// dismisses; with no listener, the tap only closes the dialog.
				view.setSelected(true);
				if (selectItemDialogListener != null)
				{
					selectItemDialogListener.itemSelected(parcelable, items.get(position));
				}
				dismiss();
			}
		});
	}

	public class ListAdapter extends ArrayAdapter<String>
	{
		public ListAdapter(Context context, ArrayList<String> users)
		{
			// Resource id 0 is never used for inflation, because getView builds each row itself.
			super(context, 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			ViewHolder viewHolder;
			// Recycled rows carry their ViewHolder in the tag, so the title view is looked up only
			// once per row.
			if (convertView != null)
			{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			else
			{
				convertView = new CheckableRelativeLayout(getContext());
				viewHolder = new ViewHolder(convertView);
				convertView.setTag(viewHolder);
			}

			String user = getItem(position);

			viewHolder.titleTextView.setText(user);

			return convertView;
		}
	}

	static class ViewHolder
	{
		WRTextView titleTextView;

		public ViewHolder(View view)
		{
			titleTextView = (WRTextView) view.findViewById(R.id.title_textview);
		}
	}

	public class CheckableRelativeLayout extends RelativeLayout implements Checkable
	{
		private Boolean checked = false;
		private View rowView;
		public WRTextView titleTextView;
		public View selectionIndicator;
		public ImageView trash;

		public CheckableRelativeLayout(Context context)
		{
			super(context);
			// Attaches row_item as children of this layout, so the lookups below search the
			// inflated row.
			rowView = LayoutInflater.from(context).inflate(R.layout.row_item, this, true);
			titleTextView = (WRTextView) findViewById(R.id.title_textview);
			selectionIndicator = findViewById(R.id.selectionIndicator);
			trash = (ImageView) findViewById(R.id.trash);
		}

		public CheckableRelativeLayout(Context context, AttributeSet attrs)
		{
			super(context, attrs);
		}

		/**
		 * Updates the title's selected state, the indicator and the trash icon together; toggle
		 * below flips only the flag and leaves these views unchanged.
		 */
		@Override
		public void setChecked(boolean checked)
		{
			this.checked = checked;
			titleTextView.setSelected(checked);
			if (checked)
			{
				selectionIndicator.setVisibility(VISIBLE);
			}
			else
			{
				selectionIndicator.setVisibility(GONE);
			}
			if (delete)
			{
				trash.setVisibility(VISIBLE);
			}
			else
			{
				trash.setVisibility(GONE);
			}
		}

		@Override
		public boolean isChecked()
		{
			return checked;
		}

		@Override
		public void toggle()
		{
			this.checked = !this.checked;
		}
	}

	public void setSelectItemDialogListener(SelectItemDialogListener selectItemDialogListener)
	{
		this.selectItemDialogListener = selectItemDialogListener;
	}

	public interface SelectItemDialogListener
	{
		void itemSelected(Parcelable parcelable, String item);
	}
}
