/*
 * Tests the jumpstart section, where the home activity offers the wines of the user's jumpstart
 * collections one card at a time. It covers skipping by swipe with undo, rating, filtering down to
 * an empty page and back, keeping stored wines when a reload can't fetch group lists, and undoing
 * a skip while skips stay listed. The list under test is the static
 * JumpstartWineControllerFragment.wines, read through names(), while page() finds the card now
 * shown among the controller's child fragments. Server effects are checked through serverTags,
 * which fetches the tag lists whose ids sit in shared preferences under "skips_id" and
 * "ratings_id".
 */
package jumpstart;

import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import collections.Screen;
import home.HomeActivityFront;
import home.HomeState;
import models.Tag;
import models.Wine;
import start.App;
import tools.WRTools;
import wine.WineFilterDialog;

/** Jumpstart, rating or skipping the wines of the user's jumpstart collections. */
@RunWith(RobolectricTestRunner.class)
public class JumpstartTest {

	static JumpstartWineControllerFragment jumpstart(HomeActivityFront home) {
		home.switchToHomeState(HomeState.JUMPSTART);
		// Settling runs the state switch's fragment transaction before the lookup.
		App.settle();
		return App.find(home, JumpstartWineControllerFragment.class);
	}

	static Fragment page(JumpstartWineControllerFragment controller) {
		for (Fragment fragment : controller.getChildFragmentManager().getFragments()) {
			// The first child that is both added and has its menu visible is taken as the page on
			// screen.
			if (fragment.isMenuVisible() && fragment.isAdded()) {
				return fragment;
			}
		}
		// Fails the test when no child fragment qualifies.
		throw new AssertionError("no page shown");
	}

	static List<String> names() {
		List<String> names = new ArrayList<>();
		for (Wine wine : JumpstartWineControllerFragment.wines) {
			names.add(wine.getName());
		}
		return names;
	}

	/** A quick upward swipe over the wine card. */
	static void swipeUp(View view) {
		long now = SystemClock.uptimeMillis();
		// The finger goes down at y 1500, moves to 1000 and then 400, and lifts at 400 after 120
		// ms: 1100 pixels upward in about a tenth of a second.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 1500, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 500, 1000, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 500, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 500, 400, 0));
		// Settling lets the work started by the swipe finish before the caller checks.
		App.settle();
	}

	static List<Tag> serverTags(String key) throws Exception {
		// The list id stored under the key picks which server tag list is fetched, and 0 is used
		// when the key is missing.
		return APISingleton.getService().getTags(WRTools.getSharedPreferences().getLong(key, 0), 0, 100).execute().body();
	}

	@Test
	public void skipUndoRateAndFilterTheWinesOfTheJumpstartCollections() throws Exception {
		HomeActivityFront home = App.home();
		JumpstartWineControllerFragment controller = jumpstart(home);
		// The wines of both jumpstart collections, 304 and 305, less those the user rated; the Malbec of each is one wine.
		assertEquals(java.util.Arrays.asList("Rioja Reserva", "Malbec", "Sauvignon Blanc", "Riesling Kabinett", "Prosecco Superiore",
				"10 Year Tawny Port"), names());
		// The single Malbec entry holds both vintages, 1041 and 1042, one from each collection.
		assertNotNull(JumpstartWineControllerFragment.wines.get(1).getVintageWithId(1041));
		assertNotNull(JumpstartWineControllerFragment.wines.get(1).getVintageWithId(1042));
		JumpstartWineFragment first = (JumpstartWineFragment) page(controller);
		assertEquals("Rioja Reserva", first.getWine().getName());

		// The swipe is sent to the card's scroll view.
		swipeUp(first.getView().findViewById(R.id.scrollview));
		assertTrue(App.texts(home).contains(home.getString(R.string.wine_skipped)));
		assertFalse(names().contains("Rioja Reserva"));
		assertEquals("Malbec", ((JumpstartWineFragment) page(controller)).getWine().getName());
		// The skip reached the server as a tag on vintage 1031.
		assertEquals(1031, serverTags("skips_id").get(0).getVintageId());
		// The wine object keeps its skipped tag after the skip.
		assertNotNull(first.getWine().getSkippedTag());

		// The undo control is found by its text anywhere in the window's views.
		App.withText(home.getWindow().getDecorView(), home.getString(R.string.undo)).performClick();
		App.settle();
		assertEquals("Rioja Reserva", names().get(0));
		// Undo puts the wine back first and leaves no skip tag on the server.
		assertEquals(0, serverTags("skips_id").size());

		JumpstartWineFragment card = (JumpstartWineFragment) page(controller);
		card.getView().findViewById(R.id.love_button).performClick();
		// Love picks the rating and rate_vintage_button sends it. The server then holds value "4"
		// for vintage 1031.
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		assertFalse(names().contains("Rioja Reserva"));
		assertTrue(App.texts(home).contains(home.getString(R.string.rating_added)));
		assertTrue(serverTags("ratings_id").stream().anyMatch(tag -> tag.getVintageId() == 1031 && "4".equals(tag.getValue())));

		filter(home, page(controller).getView().findViewById(R.id.filter), R.id.all_filter_button_1, R.id.white_filter_button);
		// After these toggles only the whites remain, in their list order, and the first of them
		// becomes the shown card.
		assertEquals(java.util.Arrays.asList("Sauvignon Blanc", "Riesling Kabinett"), names());
		assertEquals("Sauvignon Blanc", ((JumpstartWineFragment) page(controller)).getWine().getName());
	}

	static void filter(HomeActivityFront home, View filterButton, int... toggles) {
		// Opens the filter dialog from the given button, clicks each toggle in order, then applies
		// the filter.
		filterButton.performClick();
		App.settle();
		WineFilterDialog filter = App.find(home, WineFilterDialog.class);
		for (int toggle : toggles) {
			filter.getView().findViewById(toggle).performClick();
		}
		filter.getView().findViewById(R.id.filter_button).performClick();
		App.settle();
	}

	@Test
	public void aFilterThatLeavesNoWinesShowsTheEmptyPage() {
		HomeActivityFront home = App.home();
		JumpstartWineControllerFragment controller = jumpstart(home);
		filter(home, page(controller).getView().findViewById(R.id.filter), R.id.all_filter_button_1, R.id.rose_filter_button);

		assertTrue(names().isEmpty());
		// With no wines left, the controller shows the blank page instead of a card.
		JumpstartBlankFragment blank = (JumpstartBlankFragment) page(controller);
		assertEquals(home.getString(R.string.jump_start_empty), ((TextView) blank.getView().findViewById(R.id.empty_text)).getText().toString());
		// The blank page's button reopens the filter, and turning red on brings the two reds back.
		filter(home, blank.getView().findViewById(R.id.empty_button), R.id.red_filter_button);
		assertEquals(java.util.Arrays.asList("Rioja Reserva", "Malbec"), names());
	}

	/** A changed collection whose group lists can't be fetched keeps the wines stored for it. */
	@Test
	public void failedReloadKeepsTheStoredWines() throws Exception {
		jumpstart(App.home());
		// names() reads the static list, so a copy is taken now to compare after the later starts.
		List<String> stored = names();
		Screen.send("PUT", "collections/304", "{\"name\":\"Jumpstart: World Tour II\"}");
		try (AutoCloseable offline = Screen.groupListsFail()) {
			// This start meets the changed collection while group-list calls fail.
			jumpstart((HomeActivityFront) App.start(new Intent(App.app(), HomeActivityFront.class)));
		}

		jumpstart((HomeActivityFront) App.start(new Intent(App.app(), HomeActivityFront.class)));
		// With the service restored, a further start shows the same wines as before the failure.
		assertEquals(stored, names());
	}

	@Test
	public void undoOfASkipThatStaysListedOnlyDeletesTheSkip() throws Exception {
		HomeActivityFront home = App.home();
		JumpstartWineControllerFragment controller = jumpstart(home);
		// With skips shown, a skipped wine stays and the next one is shown: no wine was taken off the list.
		filter(home, page(controller).getView().findViewById(R.id.filter), R.id.wishlist_filter_button);
		JumpstartWineFragment first = (JumpstartWineFragment) page(controller);
		swipeUp(first.getView().findViewById(R.id.scrollview));
		// All six wines are still listed after the skip, and the next one is shown.
		assertEquals(6, names().size());
		assertEquals("Malbec", ((JumpstartWineFragment) page(controller)).getWine().getName());

		App.withText(home.getWindow().getDecorView(), home.getString(R.string.undo)).performClick();
		App.settle();
		// Undo leaves no null entry in the list.
		assertFalse(JumpstartWineControllerFragment.wines.contains(null));
		assertEquals(6, names().size());
		// The list keeps six wines and the skip tag is gone from the server.
		assertEquals(0, serverTags("skips_id").size());
	}
}
