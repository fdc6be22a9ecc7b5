/*
 * Checks that a tooltip dismissed with its don't-show-again option stays hidden. The test goes
 * from home to the collections list, opens a cellar and starts a batch move through batchMove,
 * which shows the tooltip. After the tooltip is ticked and closed, the batch move is cancelled and
 * started again, and no TooltipDialog may appear the second time.
 */
package wine;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import collections.collectiondetails.CollectionDetailsFragment;
import collections.collections.CollectionsFragment;
import home.HomeActivityFront;
import home.HomeState;
import reusable.MultipleChoiceDialog;
import reusable.TooltipDialog;
import start.App;

/** The rule of the reusable dialogs that the other jobs don't pass through. */
@RunWith(RobolectricTestRunner.class)
public class ReusableDialogsTest {

	/** A tooltip ticked "don't show again" stays away the next time its screen would show it. */
	@Test
	public void tooltipNotShownAgainOnceTicked() {
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.VIEW_COLLECTIONS);
		App.follow(home);
		CollectionsFragment cellars = App.find(home, CollectionsFragment.class);
		WineScreens.tapRow((RecyclerView) cellars.getView().findViewById(R.id.recycler_view), "Dana's Cellar");
		FragmentActivity cellar = (FragmentActivity) App.follow(home);
		CollectionDetailsFragment details = App.find(cellar, CollectionDetailsFragment.class);

		batchMove(details);
		TooltipDialog tooltip = App.find(cellar, TooltipDialog.class);
		// showAgainButton is tapped before "Got it", because "Got it" closes the dialog.
		tooltip.showAgainButton.performClick();
		WineScreens.tap(tooltip, "Got it");
		assertFalse(tooltip.isAdded());

		// Cancelling ends the first batch move, so batchMove can start a new one.
		cellar.findViewById(R.id.batch_cancel).performClick();
		App.settle();
		batchMove(details);
		assertTrue(WineScreens.findAll(cellar, TooltipDialog.class).isEmpty());
	}

	private static void batchMove(CollectionDetailsFragment details) {
		// The overflow item is passed straight to the fragment as a RoboMenuItem instead of
		// opening the toolbar menu.
		details.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		App.settle();
		WineScreens.tap(App.find(details.getActivity(), MultipleChoiceDialog.class), "Batch move");
	}
}
