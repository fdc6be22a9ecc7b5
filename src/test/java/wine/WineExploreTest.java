package wine;

import android.app.Activity;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenmevex.FenmeVexFragment;
import fenmevex.consumer.textsearch.WineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class WineExploreTest {
	@Test
	public void explore() throws Exception {
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.KEYBOARD);
		App.settle();
		FenmeVexFragment fv = (FenmeVexFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CAMERA.name());
		WineSearchFragment search = (WineSearchFragment) fv.getChildFragmentManager().findFragmentByTag("Type");
		((EditText) search.getView().findViewById(com.ringit.wineringsdk.R.id.search_view)).setText("Pinot");
		App.settle();
		System.out.println("ITEMS " + search.adapter.getItemCount());
		search.onItemClick(null, 0);
		Activity top = App.follow(home);
		System.out.println("TOP " + top.getClass().getName());
		for (String t : App.texts(top)) System.out.println("  " + t);
	}
}
