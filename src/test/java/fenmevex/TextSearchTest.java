package fenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fenmevex.consumer.textsearch.WineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import models.Wine;
import start.App;
import wine.consumer.createwine.CreateWineActivity;
import wine.consumer.winedetail.WinesActivity;

@RunWith(RobolectricTestRunner.class)
public class TextSearchTest {

	@Before
	public void fresh() throws Exception {
		ScanScreens.freshProcess();
	}

	private static WineSearchFragment typeTab(HomeActivityFront home) {
		FenmeVexFragment section = (FenmeVexFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.CAMERA.name());
		section.getView().findViewById(R.id.type_rl).performClick();
		App.settle();
		return (WineSearchFragment) section.getChildFragmentManager().findFragmentByTag("Type");
	}

	@Test
	public void searchOpensWine() {
		HomeActivityFront home = App.home();
		WineSearchFragment search = typeTab(home);
		((EditText) search.getView().findViewById(R.id.search_view)).setText("stag ridge cabernet");
		App.settle();
		RecyclerView list = search.getView().findViewById(R.id.recycler_view);
		assertEquals(1, search.adapter.getItemCount());
		System.out.println("TEXTS " + App.texts(home));
		ScanScreens.tapRow(list, 0);
		Activity top = App.follow(home);
		assertTrue(top instanceof WinesActivity);
		assertEquals(101L, top.getIntent().getLongExtra("wine_id", 0));
		System.out.println("TEXTS " + App.texts(top));
	}

	@Test
	public void cantFindCreatesWine() {
		HomeActivityFront home = App.home();
		WineSearchFragment search = typeTab(home);
		((EditText) search.getView().findViewById(R.id.search_view)).setText("Chateau Nowhere");
		App.settle();
		View cantFind = search.getView().findViewById(R.id.addRL);
		assertEquals(View.VISIBLE, cantFind.getVisibility());
		search.getView().findViewById(R.id.add_wine_button).performClick();
		Activity top = App.follow(home);
		assertTrue(top instanceof CreateWineActivity);
		System.out.println("TEXTS " + App.texts(top));
	}
}
