/*
 * Replaces only the submit handler of the inherited form. It checks the name and vintage, builds a
 * Wine with one Vintage linked both ways, and writes it to the local database on a background
 * thread. Back on the main thread it hands the wine to WinesActivity and closes.
 * WinesActivity.wines is set before the intent is started, because WinesFragment reads it while
 * starting.
 */
package wine.consumer.createwine;

import android.content.Intent;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import models.Vintage;
import models.Wine;

import tools.DBHelper;
import tools.WRTools;
import tools.WineRingApp;

import wine.consumer.winedetail.WinesActivity;
import wine.manager.createwine.ManagerCreateWineActivity;

/**
 * Consumer twin of ManagerCreateWineActivity, opened from text search with the searched "name".
 * The form, label photos and autocomplete are the manager's; the wine goes into no collection:
 * submit stores it as a local wine, queued for the dirty-wine upload, and opens it for rating.
 */
public class CreateWineActivity extends ManagerCreateWineActivity {

    @Override
    protected void setupOnClickListeners() {
        // super runs first, so the listener set below replaces the inherited one on submitButton.
        super.setupOnClickListeners();

        this.submitButton.setOnClickListener(v -> {
            WRTools.hideKeyboard(CreateWineActivity.this);
            this.submitWine();
        });
    }

    private void submitWine() {
        // The checks stop at the first failure, and only a missing name marks its field. The
        // vintage text is parsed twice, once here and once to build the Vintage, and -1 blocks the
        // save.
        if (WRTools.isNullOrWhitespace(this.titleInputView.getText())) {
            this.showSnackBar(WineRingApp.getAppContext().getString(R.string.name_error), true);
            this.titleInputView.addErrorBox();
        } else if (WRTools.getVintageIntFromString(this.changeVintageButton.getText().toString()) == -1) {
            this.showSnackBar(WineRingApp.getAppContext().getString(R.string.vintage_required), true);
        } else {
            Wine wine = new Wine(this.titleInputView.getText(), this.brandInputView.getText(), this.geographyInputView.getText(), this.grapeInputView.getText(), this.wineTypeButton.getText(), this.frontFile, this.backFile);

            // The vintage takes the wine's id, so the Wine has to be built first.
            Vintage vintage = new Vintage(wine.getId(), WRTools.getVintageIntFromString(this.changeVintageButton.getText().toString()));
            vintage.setWine(wine);
            wine.addVintage(vintage);

            this.showProgressIndicator();

            // Stored off the main thread; UploadDirtyWines sends wines with a local id. Clearing
            // lastUploadedDirty makes the next screen's dirty upload check queue it at once.
            new Thread(() -> {
                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateWineTable(wine);
                DBHelper.getInstance().closeDatabase();
                WRTools.getSharedPreferences().edit().putLong("lastUploadedDirty", 0L).apply();

                // Switches back to the UI thread before touching views or starting an activity.
                this.runOnUiThread(() -> this.wineSaved(wine));
            }).start();
        }
    }

    private void wineSaved(Wine wine) {
        this.hideProgressIndicator();

        ArrayList<Wine> wines = new ArrayList<>();
        wines.add(wine);
        // A one-item static hand-off, so the pager that opens holds just this wine.
        WinesActivity.wines = wines;

        Intent intent = new Intent(this, WinesActivity.class);
        // No orderingId is passed, so WinesFragment looks the wine up by this id.
        intent.putExtra("wine_id", wine.getId());
        intent.putExtra("rateSourceLocation", "text_search");
        this.startActivity(intent);
        // Finishing takes the form off the back stack, so going back from the wine does not return
        // to it.
        this.finish();
    }
}
