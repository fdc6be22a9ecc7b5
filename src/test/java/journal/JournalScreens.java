/*
 * Shared helpers that let the journal, jumpstart, preferences and recs tests read and drive
 * screens. texts walks a view tree for visible, non-blank text. rows and row lay a RecyclerView
 * out so its children exist, then match those children by their texts. pick and enter operate the
 * list dialog and the one-field dialog found on top through App.find. newUser builds the starting
 * point of a fresh account with no ratings.
 */
package journal;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import start.App;

/** Ways through the screens of the journal, jumpstart, preferences and recs tests. */
public final class JournalScreens {
	/**
	 * Static helpers only; instances are never created.
	 */
	private JournalScreens() {
	}

	/** The texts shown in a view, top to bottom. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// A null or hidden view ends the walk, so nothing inside a hidden group is collected.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Text is trimmed and blank text is skipped, so " Pinot " becomes "Pinot" and "  " adds
		// nothing.
		if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** The texts of each row of a list, as laid out. */
	public static List<String> rows(RecyclerView list) {
		layout(list);
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			// A row's texts are joined with " | ", so ["Pinot Noir", "2020"] becomes "Pinot Noir |
			// 2020"; a row with a single text has no separator, which JournalTest uses to count
			// multi-text rows.
			rows.add(String.join(" | ", texts(list.getChildAt(i))));
		}
		return rows;
	}

	/** The row of the list that shows this text. */
	public static View row(RecyclerView list, String text) {
		// Laying out first makes the RecyclerView create children for the current data before they
		// are searched.
		layout(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists every row, to show what was on screen.
		throw new AssertionError("no row " + text + " in " + rows(list));
	}

	/** Taps the list row that shows this text. */
	public static void tapRow(RecyclerView list, String text) {
		row(list, text).performClick();
		App.settle();
	}

	private static void layout(View view) {
		// The whole window is measured and laid out at 1080 by 4000 pixels; a RecyclerView only
		// creates the rows that fit, so items beyond that height are never seen.
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 4000);
	}

	/** Picks a row of the list dialog on top. */
	public static void pick(FragmentActivity activity, String item) {
		reusable.SelectItemDialog dialog = App.find(activity, reusable.SelectItemDialog.class);
		android.widget.ListView list = dialog.listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Items are compared case-insensitively through String.valueOf, so the adapter items'
			// toString decides the match.
			if (item.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				App.settle();
				return;
			}
		}
		// The item texts are gathered only to explain the failure.
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		}
		throw new AssertionError("no row " + item + " in " + rows);
	}

	/** Types into the one-field dialog on top and saves. */
	public static void enter(FragmentActivity activity, String text) {
		reusable.SingleFieldDialog dialog = App.find(activity, reusable.SingleFieldDialog.class);
		((views.WRInputView) dialog.getView().findViewById(com.ringit.wineringsdk.R.id.edit_position)).setText(text);
		dialog.getView().findViewById(com.ringit.wineringsdk.R.id.save_button).performClick();
		App.settle();
	}

	/** Signs up a new person and skips the profile step: the home screen of someone who has rated nothing. */
	public static home.HomeActivityFront newUser() {
		// The last argument true takes the sign-up path, which lands on the profile screen.
		settings.changeinfo.ChangeInfoActivity info = (settings.changeinfo.ChangeInfoActivity) App.signIn((intro.FirstActivity) App.launch(),
				"newbie@example.com", "grapes123", true);
		info.findViewById(com.ringit.wineringsdk.R.id.skip_it_button).performClick();
		App.settle();
		reusable.ConfirmationDialog why = App.find(info, reusable.ConfirmationDialog.class);
		// The negative button of the skip confirmation is the one that goes on to home, as in
		// SignUpTest.
		why.getView().findViewById(com.ringit.wineringsdk.R.id.negativeButton).performClick();
		return (home.HomeActivityFront) App.follow(info);
	}
}
