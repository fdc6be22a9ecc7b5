package wine;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.ringit.wineringsdk.R;

import home.HomeActivityFront;
import reusable.MultipleChoiceDialog;
import reusable.addtocellar.AddToCellarDialog;
import start.App;
import wine.consumer.winedetail.WineDetailFragment;
import wine.consumer.winedetail.WinesActivity;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
public class WineExploreTest {
	@Test
	public void explore() throws Exception {
		HomeActivityFront home = App.home();
		WinesActivity wines = WineScreens.open(home, "Malbec", "Malbec");
		WineDetailFragment card = WineScreens.card(wines);
		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		WineScreens.tap(WineScreens.find(wines, MultipleChoiceDialog.class), "Add to cellar");
		AddToCellarDialog add = WineScreens.find(wines, AddToCellarDialog.class);
		System.out.println("ADD " + WineScreens.texts(add.getView()));
		System.out.println(App.picture(wines, "winetest-add"));
		add.getView().findViewById(R.id.groupButton).performClick();
		App.settle();
		WineScreens.pick(wines, "Rack A");
		WineScreens.tap(add, "Save");
		System.out.println("AFTER " + App.texts(wines));
		View snack = wines.findViewById(com.google.android.material.R.id.snackbar_action);
		System.out.println("SNACK " + snack);
		snack.performClick();
		Activity cellar = App.follow(wines);
		System.out.println("TOP " + cellar.getClass().getName() + " " + App.texts(cellar));
		((android.widget.EditText) cellar.findViewById(R.id.search_view)).setText("Malbec");
		App.settle();
		WineScreens.tapRow((androidx.recyclerview.widget.RecyclerView) cellar.findViewById(R.id.recycler_view), "Malbec");
		for (Object o : WinesActivity.wines) { models.Wine w = (models.Wine) o; System.out.println("W " + w.getId() + " " + w.getName() + " v=" + w.getVintages().size() + " tag=" + w.getCollectionTag() + " ord=" + w.getOrdering()); }
		new Throwable().printStackTrace();
		WinesActivity entry = (WinesActivity) App.follow(cellar);
		card = WineScreens.card(entry);
		System.out.println("ENTRY " + App.texts(entry));
		System.out.println(App.picture(entry, "winetest-entry"));
		card.getView().findViewById(R.id.add_details).performClick();
		App.settle();
		EditDetailsDialog details = WineScreens.find(entry, EditDetailsDialog.class);
		System.out.println("DETAILS " + WineScreens.texts(details.getView()));
		((views.WRInputView) details.getView().findViewById(R.id.price_input_view)).setText("25");
		((views.WRInputView) details.getView().findViewById(R.id.quantity_input_view)).setText("6");
		((views.WRInputView) details.getView().findViewById(R.id.bin_input_view)).setText("B3");
		WineScreens.tap(details, "Save");
		System.out.println("ENTRY2 " + App.texts(entry));
		card.collectionVintage.performClick();
		App.settle();
		WineScreens.pick(entry, "2019");
		System.out.println("ENTRY3 " + App.texts(entry));
		card.getView().findViewById(R.id.pencil).performClick();
		App.settle();
		WineScreens.pick(entry, "Fridge");
		System.out.println("ENTRY4 " + App.texts(entry));
		System.out.println(App.picture(entry, "winetest-entry2"));
		card.getView().findViewById(R.id.options).performClick();
		App.settle();
		MultipleChoiceDialog mc = WineScreens.find(entry, MultipleChoiceDialog.class);
		System.out.println("OPTS " + WineScreens.texts(mc.getView()));
		WineScreens.tap(mc, "Remove from cellar");
		reusable.ConfirmationDialog confirm = WineScreens.find(entry, reusable.ConfirmationDialog.class);
		System.out.println("CONFIRM " + WineScreens.texts(confirm.getView()));
		WineScreens.tap(confirm, "Remove");
		System.out.println("FIN " + entry.isFinishing() + " " + App.texts(entry));
	}
}
