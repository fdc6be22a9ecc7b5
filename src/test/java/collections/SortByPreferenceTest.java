/*
 * Tests sort-by-preference on the staff picks collection. The filter dialog's button opens the
 * people screen for a result; the test changes the chosen people and leaves by Done or Reset.
 * Screen.answer then replays that result into the collection screen before the rows are checked.
 * choosePeople stores the request intent in a field and done reads it back, so the two must be
 * called in that order on each visit.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import collections.collectiondetails.CollectionDetailsFragment;
import recs.creategroup.CreateGroupActivity;
import start.App;
import wine.WineFilterDialog;

@RunWith(RobolectricTestRunner.class)
public class SortByPreferenceTest {

	/** The collection ordered by what Sam is predicted to like; People changes who; Reset goes back to the collection's order. */
	@Test
	public void sortByPeoplesPreference() throws Exception {
		CollectionDetailsFragment picks = CollectionViewTest.openStaffPicks();
		Activity screen = picks.getActivity();
		screen.findViewById(R.id.filter).performClick();
		Screen.dialog(picks, WineFilterDialog.class).sortByPreferenceButton.performClick();

		// Sam instead of me.
		Activity people = choosePeople(screen);
		assertEquals(Arrays.asList("Sort by preference", "Done", "Me", "San Francisco, CA", "[Search]", "Sam Sommelier", "Oakland, CA"), App.texts(people));
		RecyclerView chosen = people.findViewById(R.id.topTable);
		// Deleting the only chosen row and tapping position 1 of the bottom table swaps who is
		// chosen; the next assertion shows the two names trading places.
		Screen.rowView(chosen, 0).findViewById(R.id.get_recs_list_delete).performClick();
		App.settle();
		Screen.rowView((RecyclerView) people.findViewById(R.id.bottomTable), 1).performClick();
		App.settle();
		assertEquals(Arrays.asList("Sort by preference", "Done", "Sam Sommelier", "Oakland, CA", "[Search]", "Me", "San Francisco, CA"), App.texts(people));
		done(screen, people, R.id.done_button);
		// Under the preference sort the two whites are in the reverse of the order seen after
		// Reset, while the headers and the other groups stay the same.
		assertEquals(Arrays.asList("#Reds", "Reserve Cabernet Sauvignon", "Pinot Noir", "#Whites", "Sauvignon Blanc", "Chablis Premier Cru",
				"#Sparkling & Rosé", "Brut Champagne", "Provence Rosé"), Screen.rows(picks));

		// People again: the sort is on, so Reset is offered and brings back the collection's order.
		screen.findViewById(R.id.people_button).performClick();
		people = choosePeople(screen);
		done(screen, people, R.id.reset_button);
		assertEquals(Arrays.asList("#Reds", "Reserve Cabernet Sauvignon", "Pinot Noir", "#Whites", "Chablis Premier Cru", "Sauvignon Blanc",
				"#Sparkling & Rosé", "Brut Champagne", "Provence Rosé"), Screen.rows(picks));
		// After Reset the people button is hidden again.
		assertEquals(View.GONE, screen.findViewById(R.id.people_button).getVisibility());
	}

	/**
	 * Holds the intent the collection screen started for a result; receiveResult needs it to match
	 * the answer to that request.
	 */
	private Intent request;

	/** The people screen the collection opened for its answer. */
	private Activity choosePeople(Activity screen) {
		App.settle();
		// Peeking reads the started intent without removing it, before App.follow opens that
		// screen.
		request = shadowOf(screen).peekNextStartedActivityForResult().intent;
		Activity people = App.follow(screen);
		assertTrue(people instanceof CreateGroupActivity);
		return people;
	}

	/** Leaves the people screen by that button; its answer goes back to the collection. */
	private void done(Activity screen, Activity people, int button) throws Exception {
		people.findViewById(button).performClick();
		App.settle();
		// The people screen must have finished itself; its result code and data are then read from
		// its shadow and passed back.
		assertTrue(people.isFinishing());
		Screen.answer(screen, request, shadowOf(people).getResultCode(), shadowOf(people).getResultIntent());
	}
}
