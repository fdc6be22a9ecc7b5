/*
 * Drives the app under Robolectric from the home drawer to a cellar group's add button, then adds
 * a wine in two ways. One way types a search and picks a vintage. The other captures a label that
 * matches nothing and fills in brand, region, grape, type and a back label taken from the gallery.
 * Each add test then reads the group back from the API through serverGroup, which joins the
 * group's orderings, their tags and the cellar's wines into "name year" strings, and checks that
 * the phone's store holds no unsent wines. A third test walks the camera refusal, the settings
 * shortcut and the explain-then-allow path. The helpers rely on App.settle to run queued work
 * between taps.
 */
package fenmevex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import api.APISingleton;
import base.BaseAdapter;
import collections.collectiondetails.CollectionDetailsActivity;
import collections.collectiondetails.CollectionDetailsFragment;
import collections.collections.CollectionsFragment;
import fenmevex.manager.captureimage.ManagerCaptureImageActivity;
import fenmevex.manager.captureimage.ManagerCaptureImageFragment;
import fenmevex.manager.match.ManagerImageRecMatchFragment;
import fenmevex.manager.match.ManagerImageRecPagerActivity;
import fenmevex.manager.textsearch.ManagerWineSearchActivity;
import fenmevex.manager.textsearch.ManagerWineSearchFragment;
import home.HomeActivityFront;
import home.HomeState;
import models.Collection;
import models.Wine;
import reusable.ImageEditDialog;
import reusable.MultipleChoiceDialog;
import start.App;
import tools.DBHelper;

/** A cellar manager adds a wine to a group of the cellar, by text search and by a label photo. */
@RunWith(RobolectricTestRunner.class)
public class ManagerAddWineTest {

	/**
	 * The collection id every API call in serverGroup reads; it must be the cellar that addToGroup
	 * opens by name, or the assertions compare a different cellar's groups.
	 */
	static final long CELLAR = 306;

	/** Home, the cellars section, Dana's Cellar, the group's add button: the add-wine choices. */
	static CollectionDetailsFragment addToGroup(String group) {
		HomeActivityFront home = App.home();
		ListView drawer = home.findViewById(com.winering.wine.R.id.drawer_list);
		// The drawer's rows follow HomeState order, so a state's ordinal is also its row position
		// and item id.
		int position = HomeState.VIEW_COLLECTIONS.ordinal();
		drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
		// Settling lets the section's fragment transaction commit, so the tag lookup on the next
		// line finds the fragment instead of null.
		App.settle();
		CollectionsFragment cellars = (CollectionsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.VIEW_COLLECTIONS.name());
		ScanScreens.tapRow(list(cellars), row(cellars, "Dana's Cellar"));
		// App.follow returns the activity the tap started; the cast fails if the row opened any
		// other screen.
		CollectionDetailsActivity screen = (CollectionDetailsActivity) App.follow(home);
		CollectionDetailsFragment details = App.find(screen, CollectionDetailsFragment.class);
		RecyclerView rows = list(details);
		// Group headers are looked up with a leading "#" because row() prefixes header text with
		// it, which keeps a group apart from a cellar or wine with the same name.
		int header = row(details, "#" + group);
		// A RecyclerView creates view holders only during layout, so without this fixed 1080 by
		// 1920 measure and layout the holder lookup below returns null and the click throws.
		rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		rows.layout(0, 0, 1080, 1920);
		// The header's first button opens the add choices; the returned fragment's activity hosts
		// the MultipleChoiceDialog that the tests tap next.
		rows.findViewHolderForAdapterPosition(header).itemView.findViewById(R.id.buttonOne).performClick();
		App.settle();
		return details;
	}

	/**
	 * Needs the fragment's view to exist; before its view is created getView returns null and this
	 * throws.
	 */
	static RecyclerView list(Fragment fragment) {
		return fragment.getView().findViewById(R.id.recycler_view);
	}

	/**
	 * Returns the adapter position of the first item whose derived name equals text exactly: a
	 * collection or wine gives its name, a header gives "#" plus its text, anything else gives
	 * String.valueOf. For headers "Rack A" then "Fridge", asking for "#Fridge" returns 1. With no
	 * match it throws, listing every name seen.
	 */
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
		// Every group with a matching name is visited, so two groups sharing a name would merge
		// their wines into one list.
		for (Collection.Version.Group group : cellar.getFirstVersion().getGroups()) {
			if (group.getName().equals(name)) {
				ArrayList<Long> tagIds = new ArrayList<>();
				// The orderings give the tag ids of the vintages placed in this group; the tags
				// fetched next turn those into vintage ids.
				for (Collection.Version.Group.Ordering ordering : APISingleton.getService().getOrderings(CELLAR, cellar.getFirstVersion().getId(), group.getId(), 0, 0).execute().body()) {
					tagIds.add(ordering.getCollectionVintageTagId());
				}
				List<Long> vintageIds = new ArrayList<>();
				for (models.Tag tag : APISingleton.getService().getTags(CELLAR, tagIds).execute().body()) {
					vintageIds.add(tag.getVintageId());
				}
				// The result follows the order of the cellar's wine list and each wine's vintages,
				// not the orderings, so the tests' expected lists are in that order. A year of 0
				// prints as "0", as in "Brut Champagne 0".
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
		// Taking the keyboard option from the add choices starts the search screen as a new
		// activity, which follow then returns.
		CollectionDetailsFragment details = addToGroup("Rack A");
		ScanScreens.tap(App.find(details.getActivity(), MultipleChoiceDialog.class).getView(), details.getString(R.string.by_keyboard));
		ManagerWineSearchActivity search = (ManagerWineSearchActivity) App.follow(details.getActivity());
		ManagerWineSearchFragment fragment = App.find(search, ManagerWineSearchFragment.class);
		((EditText) search.findViewById(R.id.search_view)).setText("andes sol malbec");
		// Settling runs the search started by the text change, so the adapter holds its results
		// before the count is checked.
		App.settle();
		assertEquals(1, fragment.adapter.getItemCount());
		// Tapping the only result opens the vintage list; choosing 2020 commits the add, and
		// follow runs the queued work that closes the screen.
		ScanScreens.tapRow(list(fragment), 0);
		ScanScreens.choose(search, "2020");
		App.follow(search);

		// stored and queued on the phone, then sent up once the screen closed
		assertTrue(search.isFinishing());
		// The group's two earlier wines keep their places and the new vintage comes last, which
		// shows the add reached the API.
		assertEquals(Arrays.asList("Reserve Cabernet Sauvignon 2016", "Rioja Reserva 2015", "Malbec 2020"), serverGroup("Rack A"));
		// The database is opened around the query and closed after it; an empty dirty list means
		// nothing is still waiting to be sent.
		DBHelper.getInstance().openDatabase();
		assertEquals(0, DBHelper.getInstance().getDirtyWinesWithOrderings().size());
		DBHelper.getInstance().closeDatabase();
	}

	/** Types into an autocomplete field, waits for the stand-in's suggestions and picks the first. */
	static String suggest(views.WRInputViewAuto field, String typed) {
		// The field gets focus before its text is set, the same order as a person typing.
		field.editText().requestFocus();
		field.editText().setText(typed);
		App.settle();
		RecyclerView suggestions = field.findViewById(R.id.recycler_view);
		ScanScreens.tapRow(suggestions, 0);
		// Returns the field's text after the pick, so callers check the full chosen suggestion
		// rather than the typed prefix.
		return field.getText();
	}

	@Test
	public void addByLabelPhotoWithDetails() throws Exception {
		// Camera and storage are granted before the capture screen opens, so it does not stop on a
		// permission request.
		ScanScreens.allowCamera();
		CollectionDetailsFragment details = addToGroup("Fridge");
		ScanScreens.tap(App.find(details.getActivity(), MultipleChoiceDialog.class).getView(), details.getString(R.string.label_recognition));
		ManagerCaptureImageActivity capture = (ManagerCaptureImageActivity) App.follow(details.getActivity());
		ManagerCaptureImageFragment camera = App.find(capture, ManagerCaptureImageFragment.class);
		// a bottle the catalogue doesn't know (Robolectric's camera gives a blank picture)
		camera.getView().findViewById(R.id.camera_take_picture_button).performClick();
		// The shadow camera fires the autofocus callback only when told to; reporting success lets
		// the capture go on.
		shadowOf(camera.mCamera).invokeAutoFocusCallback(true, camera.mCamera);
		App.settle();
		// the manager's confirmation asks for the vintage at once
		ImageConfirmDialog confirm = App.find(capture, ImageConfirmDialog.class);
		// choose works on the list dialog on top, here the vintage list that the confirmation
		// shows.
		ScanScreens.choose(capture, "2019");
		confirm.getView().findViewById(R.id.submit_button).performClick();
		ManagerImageRecPagerActivity pager = (ManagerImageRecPagerActivity) App.follow(capture);

		ManagerImageRecMatchFragment match = App.find(pager, ManagerImageRecMatchFragment.class);
		// With an unknown bottle, the match page starts with its no-match option already checked,
		// which the details form below builds on.
		assertTrue(match.noMatch.isChecked());
		match.wineDetailsButton.performClick();
		match.titleInput.setText("Garden Gewurztraminer");
		// Each suggest returns the field's text after the first suggestion is picked, so a prefix
		// such as "stag" must resolve to the full name.
		assertEquals("Stag Ridge", suggest(match.brandInputView, "stag"));
		assertEquals("Mosel", suggest(match.geographyInputView, "mos"));
		assertEquals("Riesling", suggest(match.grapeInputView, "ries"));
		// The type button opens a list dialog; settling lets it show before choose looks it up.
		match.wineTypeButton.performClick();
		App.settle();
		ScanScreens.choose(pager, "White");
		// the back label, picked from the gallery and confirmed in the editor
		match.backImageButton.performClick();
		App.settle();
		ScanScreens.tap(App.find(pager, MultipleChoiceDialog.class).getView(), pager.getString(R.string.open_gallery));
		// The gallery was started for a result; answering it with the file URI of a downloaded
		// label is what a gallery app hands back.
		ShadowActivity.IntentForResult gallery = shadowOf(pager).getNextStartedActivityForResult();
		shadowOf(pager).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ScanScreens.label(108))));
		// The pause and resume match the gallery covering the screen and closing; after the return
		// the test expects the image editor dialog to be showing.
		ScanScreens.leaveAndReturn(pager);
		App.find(pager, ImageEditDialog.class).getView().findViewById(R.id.done_button).performClick();
		App.settle();
		match.submitButton.performClick();
		App.follow(pager);

		assertTrue(capture.isFinishing());
		// The new wine comes last in the Fridge group, with the 2019 vintage chosen at the capture
		// confirmation.
		assertEquals(Arrays.asList("Sauvignon Blanc 2021", "Brut Champagne 0", "Garden Gewurztraminer 2019"), serverGroup("Fridge"));
		DBHelper.getInstance().openDatabase();
		assertEquals(0, DBHelper.getInstance().getDirtyWinesWithOrderings().size());
		DBHelper.getInstance().closeDatabase();
		// The wine found first by its name is taken as the added one, so another wine ranking
		// ahead of it would make the checks below read the wrong wine.
		Wine added = APISingleton.getService().fenmeVex("Garden Gewurztraminer", 0, 30).execute().body().get(0);
		assertEquals("Stag Ridge", added.getBrand());
		assertEquals("Mosel", added.getRegion());
		assertEquals("Riesling", added.getGrape());
		// "White", chosen from the list, is stored in lower case.
		assertEquals("white", added.getType());
		List<String> labels = new ArrayList<>();
		// The first vintage's images are read in order: the capture gives the front, and the
		// gallery pick gives the back.
		for (models.Media image : added.getVintages().get(0).getImages()) {
			labels.add(image.getPosition());
		}
		assertEquals(Arrays.asList("front", "back"), labels);
	}

	/** Answers the camera permission request the screen made, as the system dialog does, and returns to the screen. */
	static void answer(Activity screen, int answer) throws Exception {
		// Fails first if the screen's last request did not include the camera, so a test cannot
		// answer some other request by mistake.
		assertTrue(Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions).contains(android.Manifest.permission.CAMERA));
		ScanScreens.answerPermissions(screen, answer);
	}

	static void refuse(Activity screen) throws Exception {
		answer(screen, android.content.pm.PackageManager.PERMISSION_DENIED);
	}

	/** The back label photo needs the camera: refused, the app points to the settings; explained and allowed, it goes on. */
	@Test
	public void backLabelPhotoAsksForTheCamera() throws Exception {
		// allowCamera is not called here, so the camera permission starts out not granted.
		CollectionDetailsFragment details = addToGroup("Fridge");
		ScanScreens.tap(App.find(details.getActivity(), MultipleChoiceDialog.class).getView(), details.getString(R.string.label_recognition));
		ManagerCaptureImageActivity capture = (ManagerCaptureImageActivity) App.follow(details.getActivity());
		ManagerCaptureImageFragment camera = App.find(capture, ManagerCaptureImageFragment.class);
		// the camera refused at the capture screen; the gallery still serves
		refuse(capture);
		// With the camera refused, the front photo comes from the gallery thumbnail instead.
		ScanScreens.pick(capture, camera, ScanScreens.label(107));
		ScanScreens.choose(capture, "2019");
		App.find(capture, ImageConfirmDialog.class).getView().findViewById(R.id.submit_button).performClick();
		ManagerImageRecPagerActivity pager = (ManagerImageRecPagerActivity) App.follow(capture);
		ManagerImageRecMatchFragment match = App.find(pager, ManagerImageRecMatchFragment.class);
		// Here the no-match option is clicked rather than asserted, because this photo is a known
		// label.
		match.noMatch.performClick();
		match.wineDetailsButton.performClick();

		// refused
		match.backImageButton.performClick();
		refuse(pager);
		// The refusal is remembered in shared preferences; the default of false makes a missing
		// key fail this check.
		assertTrue(tools.WRTools.getSharedPreferences().getBoolean("cameraPermissionsDenied", false));
		ScanScreens.tap(App.find(pager, reusable.ConfirmationDialog.class).getView(), pager.getString(R.string.settings));
		// The settings screen is read from the application's shadow, where the started app-details
		// intent is recorded.
		assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(App.app()).getNextStartedActivity().getAction());

		// explained, then allowed
		shadowOf(App.app().getPackageManager()).setShouldShowRequestPermissionRationale(android.Manifest.permission.CAMERA, true);
		// With the rationale flag set, the back-label button shows an explanation dialog with an
		// allow button before asking again.
		match.backImageButton.performClick();
		App.settle();
		ScanScreens.tap(App.find(pager, reusable.ConfirmationDialog.class).getView(), pager.getString(R.string.allow));
		// Granting in the shadow before the answer keeps later permission checks in line with the
		// GRANTED result.
		ScanScreens.allowCamera();
		answer(pager, android.content.pm.PackageManager.PERMISSION_GRANTED);
		// Allowing clears the remembered refusal; the default of true makes a missing key fail
		// this check.
		assertTrue(!tools.WRTools.getSharedPreferences().getBoolean("cameraPermissionsDenied", true));
		MultipleChoiceDialog photo = App.find(pager, MultipleChoiceDialog.class);
		// texts brackets each string, so this contains check matches the gallery label as a
		// substring of the dialog's texts.
		assertTrue(ScanScreens.texts(photo.getView()).contains(pager.getString(R.string.open_gallery)));
	}
}
