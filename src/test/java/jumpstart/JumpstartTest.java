package jumpstart;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import home.HomeActivityFront;
import home.HomeState;
import intro.StartTest;
import journal.JournalScreens;
import models.Tag;
import models.Wine;
import start.App;
import tools.WRTools;
import wine.WineFilterDialog;

/** Job 2 of issue 12: jumpstart, rating or skipping the wines of the user's jumpstart collections. */
@RunWith(RobolectricTestRunner.class)
public class JumpstartTest {

	@Before
	public void newProcess() throws Exception {
		new StartTest().newProcess();
	}

	static JumpstartWineControllerFragment jumpstart(HomeActivityFront home) {
		home.switchToHomeState(HomeState.JUMPSTART);
		App.settle();
		return JournalScreens.find(home, JumpstartWineControllerFragment.class);
	}

	static Fragment page(JumpstartWineControllerFragment controller) {
		for (Fragment fragment : controller.getChildFragmentManager().getFragments()) {
			if (fragment.isMenuVisible() && fragment.isAdded()) {
				return fragment;
			}
		}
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
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 500, 1500, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 500, 1000, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, 500, 400, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 500, 400, 0));
		App.settle();
	}

	static View withText(View view, String text) {
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static List<Tag> serverTags(String key) throws Exception {
		return APISingleton.getService().getTags(WRTools.getSharedPreferences().getLong(key, 0), 0, 100).execute().body();
	}

	@Test
	public void skipUndoRateAndFilterTheWinesOfTheJumpstartCollections() throws Exception {
		HomeActivityFront home = App.home();
		JumpstartWineControllerFragment controller = jumpstart(home);
		assertEquals(6, names().size());
		JumpstartWineFragment first = (JumpstartWineFragment) page(controller);
		assertEquals("Rioja Reserva", first.getWine().getName());

		swipeUp(first.getView().findViewById(R.id.scrollview));
		assertTrue(App.texts(home).contains(home.getString(R.string.wine_skipped)));
		assertFalse(names().contains("Rioja Reserva"));
		assertEquals("Malbec", ((JumpstartWineFragment) page(controller)).getWine().getName());
		assertEquals(1031, serverTags("skips_id").get(0).getVintageId());
		assertNotNull(first.getWine().getSkippedTag());

		withText(home.getWindow().getDecorView(), home.getString(R.string.undo)).performClick();
		App.settle();
		assertEquals("Rioja Reserva", names().get(0));
		assertEquals(0, serverTags("skips_id").size());

		JumpstartWineFragment card = (JumpstartWineFragment) page(controller);
		card.getView().findViewById(R.id.love_button).performClick();
		card.getView().findViewById(R.id.rate_vintage_button).performClick();
		App.settle();
		assertFalse(names().contains(card.getWine().getName()));
		assertTrue(App.texts(home).contains(home.getString(R.string.rating_added)));

		((JumpstartWineFragment) page(controller)).getView().findViewById(R.id.filter).performClick();
		App.settle();
		WineFilterDialog filter = JournalScreens.find(home, WineFilterDialog.class);
		filter.getView().findViewById(R.id.all_filter_button_1).performClick();
		filter.getView().findViewById(R.id.white_filter_button).performClick();
		filter.getView().findViewById(R.id.filter_button).performClick();
		App.settle();
		assertEquals(java.util.Arrays.asList("Sauvignon Blanc", "Riesling Kabinett"), names());

		((JumpstartWineFragment) page(controller)).getView().findViewById(R.id.filter).performClick();
		App.settle();
		filter = JournalScreens.find(home, WineFilterDialog.class);
		filter.getView().findViewById(R.id.white_filter_button).performClick();
		filter.getView().findViewById(R.id.fortified_filter_button).performClick();
		filter.getView().findViewById(R.id.filter_button).performClick();
		App.settle();
		System.out.println("NAMES " + names() + " " + App.texts(home));
	}
}
