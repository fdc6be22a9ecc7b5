/*
 * Manages the user's own cellar, collection 306, from its details screen: its groups, its wines
 * and the collection itself. Each change is checked both on screen through Screen.rows and in the
 * server's data through Screen.groups, Screen.get and Screen.relationships. openCellar, which
 * other tests reuse, reaches the details screen from the home screen's collections section.
 * Actions start from the toolbar overflow or a row's own buttons, then Screen.choose or
 * Screen.select picks an option, with App.settle wherever a save button sends a request.
 * Screen.groups lists each group as its name, a colon and its wine names in order, which names and
 * the group assertions rely on.
 */
package collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.gson.JsonElement;
import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import collections.collectiondetails.CollectionDetailsActivity;
import collections.collectiondetails.CollectionDetailsFragment;
import collections.collections.CollectionsFragment;
import collections.manager.AddByIdDialog;
import collections.manager.DisplayCodeDialog;
import collections.manager.EditGroupDialog;
import home.HomeActivityFront;
import home.HomeState;
import reusable.ConfirmationDialog;
import reusable.MultipleChoiceDialog;
import reusable.SingleFieldDialog;
import start.App;

@RunWith(RobolectricTestRunner.class)
public class ManageCollectionTest {

	/** From the home's collections section: the demo account's own cellar, which it manages. */
	static CollectionDetailsFragment openCellar() {
		HomeActivityFront home = App.home();
		home.switchToHomeState(HomeState.VIEW_COLLECTIONS);
		App.follow(home);
		// After App.follow lets the section switch finish, the collections fragment is found under
		// the enum's name.
		CollectionsFragment cellars = (CollectionsFragment) home.getSupportFragmentManager().findFragmentByTag(HomeState.VIEW_COLLECTIONS.name());
		Screen.rowView(cellars, Screen.row(cellars, "Dana's Cellar")).performClick();
		// Tapping the cellar's row starts the details activity, which App.follow returns.
		Activity details = App.follow(home);
		assertTrue(details instanceof CollectionDetailsActivity);
		return (CollectionDetailsFragment) Screen.fragment(details);
	}

	/** Collapse and expand, add, rename, reorder and delete groups; an empty name is refused. */
	@Test
	public void groups() throws Exception {
		CollectionDetailsFragment cellar = openCellar();
		// The starting layout has two groups with two wines each.
		assertEquals(Arrays.asList("#Rack A", "Reserve Cabernet Sauvignon", "Rioja Reserva", "#Fridge", "Sauvignon Blanc", "Brut Champagne"), Screen.rows(cellar));

		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		// Collapsing keeps the group headers on screen and hides their wines.
		Screen.choose(cellar, "Collapse groups");
		List<String> texts = App.texts(cellar.getActivity());
		assertTrue(texts.containsAll(Arrays.asList("Rack A", "Fridge")));
		assertFalse(texts.contains("Rioja Reserva"));
		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Expand groups");
		assertTrue(App.texts(cellar.getActivity()).contains("Rioja Reserva"));

		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Add group");
		EditGroupDialog edit = Screen.dialog(cellar, EditGroupDialog.class);
		// Saving with the name left empty keeps the dialog open and adds no group.
		edit.getView().findViewById(R.id.save_button).performClick();
		App.settle();
		assertTrue(edit.isAdded());
		assertEquals(Arrays.asList("Rack A:", "Fridge:"), names(Screen.groups(306)));
		// The same dialog, given a name, adds the group at the end.
		edit.edit_group.setText("Cellar B");
		edit.getView().findViewById(R.id.save_button).performClick();
		App.settle();
		assertEquals(Arrays.asList("Rack A:", "Fridge:", "Cellar B:"), names(Screen.groups(306)));

		// The pencil inside a header row opens the rename dialog for that group.
		Screen.rowView(cellar, Screen.row(cellar, "#Fridge")).findViewById(R.id.pencil).performClick();
		edit = Screen.dialog(cellar, EditGroupDialog.class);
		edit.edit_group.setText("Wine fridge");
		edit.getView().findViewById(R.id.save_button).performClick();
		App.settle();
		assertEquals(Arrays.asList("Rack A:", "Wine fridge:", "Cellar B:"), names(Screen.groups(306)));

		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Collapse groups");
		// With the groups collapsed, the header's buttonOne opens the group menu that offers "Move
		// up".
		Screen.rowView(cellar, Screen.row(cellar, "#Wine fridge")).findViewById(R.id.buttonOne).performClick();
		Screen.choose(cellar, "Move up");
		// Move up swaps Wine fridge with the group above it.
		assertEquals(Arrays.asList("Wine fridge:", "Rack A:", "Cellar B:"), names(Screen.groups(306)));

		Screen.rowView(cellar, Screen.row(cellar, "#Cellar B")).findViewById(R.id.pencil).performClick();
		// trashButton asks for confirmation, and the group goes only after "Delete".
		Screen.dialog(cellar, EditGroupDialog.class).trashButton.performClick();
		Screen.click(cellar, ConfirmationDialog.class, "Delete");
		assertEquals(Arrays.asList("Wine fridge:", "Rack A:"), names(Screen.groups(306)));
		// headers keeps only the "#" rows, so this checks that the screen's group order matches
		// the server's after the move and the delete.
		assertEquals(Arrays.asList("#Wine fridge", "#Rack A"), headers(cellar));
	}

	/** Move wines forward, back, to a position (one past the end of the group goes last) and to another group; batch move; remove a bottle; delete a wine. */
	@Test
	public void wines() throws Exception {
		CollectionDetailsFragment cellar = openCellar();

		// Move forward puts the wine one place earlier in its group, and Move back puts it one
		// place later.
		wineOptions(cellar, "Rioja Reserva", "Move forward");
		assertEquals(Arrays.asList("Rack A: Rioja Reserva Reserve Cabernet Sauvignon", "Fridge: Sauvignon Blanc Brut Champagne"), Screen.groups(306));
		wineOptions(cellar, "Rioja Reserva", "Move back");
		assertEquals(Arrays.asList("Rack A: Reserve Cabernet Sauvignon Rioja Reserva", "Fridge: Sauvignon Blanc Brut Champagne"), Screen.groups(306));

		wineOptions(cellar, "Sauvignon Blanc", "Move to position");
		SingleFieldDialog position = Screen.dialog(cellar, SingleFieldDialog.class);
		// Position 9 is past the end of the two-wine group, so Sauvignon Blanc goes last rather
		// than being refused.
		position.edit_position.setText("9"); // the group has 2
		position.getView().findViewById(R.id.save_button).performClick();
		App.settle();
		assertEquals(Arrays.asList("Rack A: Reserve Cabernet Sauvignon Rioja Reserva", "Fridge: Brut Champagne Sauvignon Blanc"), Screen.groups(306));

		// Change group appends the wine to the end of the chosen group.
		wineOptions(cellar, "Sauvignon Blanc", "Change group");
		Screen.select(cellar, "Rack A");
		assertEquals(Arrays.asList("Rack A: Reserve Cabernet Sauvignon Rioja Reserva Sauvignon Blanc", "Fridge: Brut Champagne"), Screen.groups(306));

		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		// In batch mode, row taps mark wines, and batch_confirm then asks for the target group.
		Screen.choose(cellar, "Batch move");
		Screen.rowView(cellar, Screen.row(cellar, "Reserve Cabernet")).performClick();
		App.settle();
		Screen.rowView(cellar, Screen.row(cellar, "Rioja")).performClick();
		App.settle();
		cellar.getView().findViewById(R.id.batch_confirm).performClick();
		Screen.select(cellar, "Fridge");
		// The moved wines are appended to Fridge in the order they were tapped, which is also
		// their earlier order.
		assertEquals(Arrays.asList("Rack A: Sauvignon Blanc", "Fridge: Brut Champagne Reserve Cabernet Sauvignon Rioja Reserva"), Screen.groups(306));
		assertEquals(Arrays.asList("#Rack A", "Sauvignon Blanc", "#Fridge", "Brut Champagne", "Reserve Cabernet Sauvignon", "Rioja Reserva"), Screen.rows(cellar));

		// Swiping a row offers to take out one bottle or to delete the wine.
		assertEquals("4", parameter(106, "count_bottle"));
		Screen.rowView(cellar, Screen.row(cellar, "Sauvignon Blanc")).findViewById(R.id.removeBottle).performClick();
		App.settle();
		assertEquals("3", parameter(106, "count_bottle"));
		// delete removes the whole wine from the cellar once "Remove" is confirmed.
		Screen.rowView(cellar, Screen.row(cellar, "Brut Champagne")).findViewById(R.id.delete).performClick();
		Screen.click(cellar, ConfirmationDialog.class, "Remove");
		assertEquals(Arrays.asList("Rack A: Sauvignon Blanc", "Fridge: Reserve Cabernet Sauvignon Rioja Reserva"), Screen.groups(306));
		assertEquals(Arrays.asList("#Rack A", "Sauvignon Blanc", "#Fridge", "Reserve Cabernet Sauvignon", "Rioja Reserva"), Screen.rows(cellar));
	}

	/** Publish; the collection's code; add a wine by its id (Ring IT's team only); delete the collection. */
	@Test
	public void collection() throws Exception {
		CollectionDetailsFragment cellar = openCellar();

		// Publishing sets published on the server and turns the menu's entry into "Unpublish".
		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		Screen.choose(cellar, "Publish");
		assertTrue(Screen.get("collections/306").getAsJsonObject().get("published").getAsBoolean());
		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		// The menu is a MultipleChoiceDialog whose first text is the collection's name and whose
		// last is "Cancel".
		assertEquals(Arrays.asList("Dana's Cellar", "Edit collection", "Collapse groups", "Add group", "Batch move", "Download data", "Unpublish",
				"View collection code", "Delete collection", "Cancel"), Screen.texts(Screen.dialog(cellar, MultipleChoiceDialog.class)));
		Screen.choose(cellar, "View collection code");
		// The code dialog shows the collection's code, and "Close" dismisses it before the next
		// menu opens.
		assertTrue(Screen.texts(Screen.dialog(cellar, DisplayCodeDialog.class)).contains("DANA01"));
		Screen.click(cellar, DisplayCodeDialog.class, "Close");

		// Adding by id is offered to Ring IT's team only.
		Screen.rowView(cellar, Screen.row(cellar, "#Fridge")).findViewById(R.id.buttonOne).performClick();
		assertEquals(Arrays.asList("Add wine", "Label recognition", "By keyboard", "Cancel"), Screen.texts(Screen.dialog(cellar, MultipleChoiceDialog.class)));
		Screen.click(cellar, MultipleChoiceDialog.class, "Cancel");
		// After setIsTeamRingIT(true) on the current user, the same menu offers "Add by wine ID".
		tools.WRTools.getUser().setIsTeamRingIT(true);
		Screen.rowView(cellar, Screen.row(cellar, "#Fridge")).findViewById(R.id.buttonOne).performClick();
		Screen.choose(cellar, "Add by wine ID");
		AddByIdDialog byId = Screen.dialog(cellar, AddByIdDialog.class);
		// An id past the number range is refused in the dialog, as a blank one is.
		byId.edit_id.setText("99999999999999999999");
		byId.getView().findViewById(R.id.save_button).performClick();
		assertTrue(byId.isAdded());
		byId.edit_id.setText("102");
		// Wine 102, Pinot Noir, goes to the end of Fridge, the group whose header opened the menu.
		// On screen it is index 6: Rack A's header and two wines, then Fridge's header and its two
		// wines, then Pinot Noir.
		byId.getView().findViewById(R.id.save_button).performClick();
		App.settle();
		assertEquals(Arrays.asList("Rack A: Reserve Cabernet Sauvignon Rioja Reserva", "Fridge: Sauvignon Blanc Brut Champagne Pinot Noir"), Screen.groups(306));
		assertEquals("Pinot Noir", Screen.rows(cellar).get(6));

		// The only cellar goes; a new empty one takes its place.
		cellar.onOptionsItemSelected(new RoboMenuItem(R.id.overflow));
		// Deleting the user's only cellar removes the user's relationship to 306, and the user's
		// "mycellar" entries then hold a single new "My Cellar". The details screen finishes.
		Screen.choose(cellar, "Delete collection");
		Screen.click(cellar, ConfirmationDialog.class, "Delete");
		assertEquals(Arrays.asList(), Screen.relationships(306));
		List<String> cellars = new ArrayList<>();
		for (JsonElement link : Screen.get("users/1/usercollections").getAsJsonArray()) {
			if ("mycellar".equals(link.getAsJsonObject().get("relationship_type").getAsString())) {
				cellars.add(link.getAsJsonObject().getAsJsonObject("collection").get("name").getAsString());
			}
		}
		assertEquals(Arrays.asList("My Cellar"), cellars);
		assertTrue(cellar.getActivity().isFinishing());
	}

	/** A parameter of the cellar's entry of that wine, as the stand-in holds it. */
	private static String parameter(long wineId, String key) throws Exception {
		// Scans the cellar's tags for the first one with this wine_id, then its key/value
		// parameters, and returns null when the wine or the key is absent.
		for (JsonElement tag : Screen.get("collections/306/tags").getAsJsonArray()) {
			if (tag.getAsJsonObject().get("wine_id").getAsLong() == wineId) {
				for (JsonElement parameter : tag.getAsJsonObject().getAsJsonArray("parameters")) {
					if (key.equals(parameter.getAsJsonObject().get("key").getAsString())) {
						return parameter.getAsJsonObject().get("value").getAsString();
					}
				}
			}
		}
		return null;
	}

	/** Picks an option in the wine's options menu. */
	private static void wineOptions(CollectionDetailsFragment cellar, String wine, String option) {
		// The row's overflow view shares its id with the toolbar's overflow item, and findViewById
		// on the row view keeps the lookup to this row.
		Screen.rowView(cellar, Screen.row(cellar, wine)).findViewById(R.id.overflow).performClick();
		Screen.choose(cellar, option);
	}

	/**
	 * Keeps only the header rows, which Screen.rows marks with a leading "#".
	 */
	private static List<String> headers(CollectionDetailsFragment cellar) {
		List<String> headers = new ArrayList<>();
		for (String row : Screen.rows(cellar)) {
			if (row.startsWith("#")) {
				headers.add(row);
			}
		}
		return headers;
	}

	/** The groups' names as the stand-in holds them, in order. */
	private static List<String> names(List<String> groups) {
		List<String> names = new ArrayList<>();
		for (String group : groups) {
			// Cuts each entry after its first colon and keeps the colon, so "Rack A: Rioja
			// Reserva" becomes "Rack A:". An empty group's entry stays as its name and colon, and
			// an entry without a colon gives indexOf -1 and so an empty string.
			names.add(group.substring(0, group.indexOf(':') + 1));
		}
		return names;
	}
}
