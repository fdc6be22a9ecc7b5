/*
 * Helpers that move through the app the way a user would, each ending with App.settle() so the
 * caller can assert at once. open chains the steps: search switches home to its keyboard state and
 * types the query, then the matching Wine row is tapped and App.follow gives the WinesActivity it
 * starts. card then picks the shown WineDetailFragment out of that activity's WinesFragment. tap,
 * tapRow and pick find their target by the text it shows and throw an AssertionError when nothing
 * matches; tap and tapRow list the visible texts (from texts) so a failure shows what was on
 * screen.
 */
package wine;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ringit.wineringsdk.R;

import fenmevex.consumer.textsearch.WineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import reusable.SelectItemDialog;
import start.App;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;
import wine.consumer.winedetail.WinesFragment;

/** Ways through the wine screens shared by this package's tests: reaching a wine, finding the dialogs it opens. */
final class WineScreens {
	private WineScreens() {
	}

	/** The home screen's text search, typed into as a person would. */
	static WineSearchFragment search(HomeActivityFront home, String query) {
		// The switch is settled before App.find looks up WineSearchFragment, so the lookup sees
		// the screen the switch brings up.
		home.switchToHomeState(HomeState.KEYBOARD);
		App.settle();
		WineSearchFragment search = App.find(home, WineSearchFragment.class);
		((EditText) search.getView().findViewById(R.id.search_view)).setText(query);
		App.settle();
		return search;
	}

	/** The phone lets the app read its location, has location on, and knows where it is. */
	static void phoneAt(double latitude, double longitude) {
		// Both the fine and coarse permissions are granted, so code checking either one passes.
		org.robolectric.Shadows.shadowOf(App.app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
		android.provider.Settings.Secure.putInt(App.app().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE, android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		android.location.LocationManager manager = (android.location.LocationManager) App.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		android.location.Location here = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		here.setLatitude(latitude);
		here.setLongitude(longitude);
		// The fix is stamped with the current time because
		// FusedLocationProviderClient.getLastLocation keeps the fix with the largest getTime, so
		// an older fix from another provider does not win.
		here.setTime(System.currentTimeMillis());
		org.robolectric.Shadows.shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, here);
	}

	/** Searches from home and taps the result with this name: the wine detail screen. */
	static WinesActivity open(HomeActivityFront home, String query, String name) {
		WineSearchFragment search = search(home, query);
		// Only Wine items are compared, by exact name; the first match wins, so with two results
		// of the same name the higher one opens.
		for (int i = 0; i < search.adapter.getItemCount(); i++) {
			if (search.adapter.getItem(i) instanceof models.Wine && ((models.Wine) search.adapter.getItem(i)).getName().equals(name)) {
				search.onItemClick(null, i);
				// App.follow(home) gives the activity that the tap started, cast to WinesActivity.
				return (WinesActivity) App.follow(home);
			}
		}
		throw new AssertionError("no search result " + name);
	}

	/** The wine card on screen. */
	static WineDetailFragment card(WinesActivity activity) {
		WinesFragment pager = App.find(activity, WinesFragment.class);
		for (Fragment fragment : pager.getChildFragmentManager().getFragments()) {
			// A pager keeps neighbouring pages as fragments too, but only the page on screen has
			// its menu visible. For example, on the second of three results the first and third
			// may also be present, yet only the second passes.
			if (fragment instanceof WineDetailFragment && fragment.isMenuVisible()) {
				return (WineDetailFragment) fragment;
			}
		}
		throw new AssertionError("no wine card shown");
	}

	/** Every added fragment of this type, through the activity's and every fragment's managers. */
	static <T extends Fragment> java.util.List<T> findAll(FragmentActivity activity, Class<T> type) {
		java.util.List<T> all = new java.util.ArrayList<>();
		collect(activity.getSupportFragmentManager(), type, all);
		return all;
	}

	private static <T extends Fragment> void collect(FragmentManager manager, Class<T> type, java.util.List<T> all) {
		for (Fragment fragment : manager.getFragments()) {
			if (type.isInstance(fragment) && fragment.isAdded()) {
				all.add(type.cast(fragment));
			}
			// Recursion runs for every fragment, matched or not, so a match nested inside a
			// non-matching fragment is still found.
			collect(fragment.getChildFragmentManager(), type, all);
		}
	}

	/** Taps the visible view of the fragment that shows this text (a dialog's option or button). */
	static void tap(Fragment fragment, String text) {
		// When App.withText gives null, the error lists every visible text in the fragment, such
		// as [Edit][Delete].
		View view = App.withText(fragment.getView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" in " + fragment.getClass().getSimpleName() + ": " + texts(fragment.getView()));
		}
		view.performClick();
		App.settle();
	}

	/** Taps the list row that shows this text. */
	static void tapRow(androidx.recyclerview.widget.RecyclerView list, String text) {
		// getChildCount counts only the rows the RecyclerView has laid out, so a row scrolled out
		// of view is not found.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (App.withText(list.getChildAt(i), text) != null) {
				list.getChildAt(i).performClick();
				App.settle();
				return;
			}
		}
		throw new AssertionError("no row " + text + " in " + texts(list));
	}

	/** The activity goes to the background and comes back, as it does around the system's permission screen. */
	static void pauseAndResume(android.app.Activity activity) {
		// performPause and performResume are hidden Activity methods, so they are called by
		// reflection; the two argument types must match performResume's signature in the Android
		// version Robolectric runs, or the call fails.
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performPause");
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(android.app.Activity.class, activity, "performResume",
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(boolean.class, false),
				org.robolectric.util.ReflectionHelpers.ClassParameter.from(String.class, "test"));
		App.settle();
	}

	/** Picks a row of the list dialog on top. */
	static void pick(FragmentActivity activity, String item) {
		SelectItemDialog dialog = App.find(activity, SelectItemDialog.class);
		ListView list = dialog.listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Matching ignores case; every adapter item is cast to String, so a list holding other
			// item types fails here with ClassCastException.
			if (item.equalsIgnoreCase((String) list.getAdapter().getItem(i))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				App.settle();
				return;
			}
		}
		throw new AssertionError("no row " + item);
	}

	/**
	 * Collects the text of every visible TextView, EditTexts included, depth first as [text]. A
	 * view that is not VISIBLE is skipped together with everything inside it; for example, a
	 * visible layout holding a shown "Share" and a hidden "Delete" gives "[Share]".
	 */
	static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			all.append('[').append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}
}
