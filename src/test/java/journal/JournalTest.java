package journal;

import static org.junit.Assert.*;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import home.HomeActivityFront;
import home.HomeState;
import start.App;

/** Job 1 of issue 12: the journal. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

	@Test
	public void explore() throws Exception {
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.JOURNAL);
		App.settle();
		JournalFragment journal = JournalScreens.find(home, JournalFragment.class);
		RecyclerView list = journal.getView().findViewById(R.id.recycler_view);
		System.out.println("ROWS " + JournalScreens.rows(list));
		System.out.println("TEXTS " + App.texts(home));
	}
}
