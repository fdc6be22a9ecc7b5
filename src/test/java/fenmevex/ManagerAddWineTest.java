package fenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import api.APISingleton;
import base.BaseAdapter;
import collections.collectiondetails.CollectionDetailsActivity;
import collections.collectiondetails.CollectionDetailsFragment;
import collections.collections.CollectionsFragment;
import fenmevex.manager.textsearch.ManagerWineSearchActivity;
import fenmevex.manager.textsearch.ManagerWineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import models.Collection;
import models.Wine;
import reusable.MultipleChoiceDialog;
import start.App;
import tools.DBHelper;

/** Issue 10, job 3: a cellar manager adds a wine to a group of the cellar, by text search and by a label photo. */
@RunWith(RobolectricTestRunner.class)
public class ManagerAddWineTest {

	static final long CELLAR = 306;

	@Before
	public void fresh() throws Exception {
		ScanScreens.freshProcess();
	}

	/** Home, the cellars section, Dana's Cellar, the group's add button: the add-wine choices. */
	static CollectionDetailsFragment addToGroup(String group) {
		HomeActivityFront home = App.home();
		ListView drawer = home.findViewById(com.winering.wine.R.id.drawer_list);
		int position = HomeState.VIEW_COLLECTIONS.ordinal();
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		App.settle();
		CollectionsFragment cellars = (CollectionsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.VIEW_COLLECTIONS.name());
		ScanScreens.tapRow(list(cellars), row(cellars, "Dana's Cellar"));
		CollectionDetailsActivity screen = (CollectionDetailsActivity) App.follow(home);
		CollectionDetailsFragment details = ScanScreens.find(screen, CollectionDetailsFragment.class);
		RecyclerView rows = list(details);
		int header = row(details, "#" + group);
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		rows.findViewHolderForAdapterPosition(header).itemView.findViewById(R.id.buttonOne).performClick();
		App.settle();
		return details;
	}

	static RecyclerView list(Fragment fragment) {
		return fragment.getView().findViewById(R.id.recycler_view);
	}

	static int row(Fragment fragment, String text) {
		BaseAdapter adapter = (BaseAdapter) list(fragment).getAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			Object item = adapter.getItem(i);
			String name = item instanceof Collection ? ((Collection) item).getName() : item instanceof Wine ? ((Wine) item).getName()
					: item instanceof base.BaseRecyclerViewHeader ? "#" + ((base.BaseRecyclerViewHeader) item).getText() : String.valueOf(item);
			if (name.equals(text)) {
				return i;
			}
			names.add(name);
		}
		throw new AssertionError("no row " + text + " in " + names);
	}

	/** The names of the wines in the cellar's group, as the stand-in holds them. */
	static List<String> serverGroup(String name) throws Exception {
		Collection cellar = APISingleton.getService().getCollection(CELLAR).execute().body();
		List<String> wines = new ArrayList<>();
		for (Collection.Version.Group group : cellar.getFirstVersion().getGroups()) {
			if (group.getName().equals(name)) {
				ArrayList<Long> tagIds = new ArrayList<>();
				for (Collection.Version.Group.Ordering ordering : APISingleton.getService().getOrderings(CELLAR, cellar.getFirstVersion().getId(), group.getId(), 0, 0).execute().body()) {
					tagIds.add(ordering.getCollectionVintageTagId());
				}
				List<Long> vintageIds = new ArrayList<>();
				for (models.Tag tag : APISingleton.getService().getTags(CELLAR, tagIds).execute().body()) {
					vintageIds.add(tag.getVintageId());
				}
				for (Wine wine : APISingleton.getService().getWines(CELLAR, 0, 0).execute().body()) {
					for (models.Vintage vintage : wine.getVintages()) {
						if (vintageIds.contains(vintage.getId())) {
							wines.add(wine.getName() + " " + vintage.getYear());
						}
					}
				}
			}
		}
		return wines;
	}

	@Test
	public void addByTextSearch() throws Exception {
		CollectionDetailsFragment details = addToGroup("Rack A");
		System.out.println("BEFORE " + serverGroup("Rack A"));
		MultipleChoiceDialog choices = ScanScreens.find(details.getActivity(), MultipleChoiceDialog.class);
		System.out.println("CHOICES " + ScanScreens.texts(choices.getView()));
		ScanScreens.tap(choices.getView(), details.getString(R.string.by_keyboard));
		ManagerWineSearchActivity search = (ManagerWineSearchActivity) App.follow(details.getActivity());
		ManagerWineSearchFragment fragment = ScanScreens.find(search, ManagerWineSearchFragment.class);
		((EditText) search.findViewById(R.id.search_view)).setText("andes sol malbec");
		App.settle();
		System.out.println("FOUND " + App.texts(search));
		ScanScreens.tapRow(list(fragment), 0);
		ScanScreens.choose(search, "2020");
		Activity top = App.follow(search);
		System.out.println("TOP " + top + " finishing " + search.isFinishing());
		System.out.println("AFTER " + serverGroup("Rack A"));
	}

	@Test
	public void addByLabelPhotoWithDetails() throws Exception {
		ScanScreens.allowCamera();
		CollectionDetailsFragment details = addToGroup("Fridge");
		System.out.println("BEFORE " + serverGroup("Fridge"));
		MultipleChoiceDialog choices = ScanScreens.find(details.getActivity(), MultipleChoiceDialog.class);
		ScanScreens.tap(choices.getView(), details.getString(R.string.label_recognition));
		fenmevex.manager.captureimage.ManagerCaptureImageActivity capture = (fenmevex.manager.captureimage.ManagerCaptureImageActivity) App.follow(details.getActivity());
		fenmevex.manager.captureimage.ManagerCaptureImageFragment camera = ScanScreens.find(capture, fenmevex.manager.captureimage.ManagerCaptureImageFragment.class);
		System.out.println("CAMERA " + App.texts(capture) + " cam " + camera.mCamera);
		camera.getView().findViewById(R.id.camera_take_picture_button).performClick();
		org.robolectric.Shadows.shadowOf(camera.mCamera).invokeAutoFocusCallback(true, camera.mCamera);
		App.settle();
		ImageConfirmDialog confirm = ScanScreens.find(capture, ImageConfirmDialog.class);
		System.out.println("CONFIRM " + ScanScreens.texts(confirm.getView()));
		ScanScreens.choose(capture, "2019");
		System.out.println("CONFIRM " + ScanScreens.texts(confirm.getView()));
		confirm.getView().findViewById(R.id.submit_button).performClick();
		Activity pager = App.follow(capture);
		System.out.println("PAGER " + pager + " " + App.texts(pager));
		fenmevex.manager.match.ManagerImageRecMatchFragment match = ScanScreens.find((androidx.fragment.app.FragmentActivity) pager, fenmevex.manager.match.ManagerImageRecMatchFragment.class);
		match.wineDetailsButton.performClick();
		App.settle();
		System.out.println("FORM " + ScanScreens.texts(match.getView()));
	}
}
