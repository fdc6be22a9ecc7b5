/*
 * Hosts the wine-collection picker screen. It reads the ignored collection names and an editing id
 * from the launching intent, titles the screen, and places a LocationListFragment built from those
 * two values into the container layout.
 */
package recs.locationlist;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

public class LocationListActivity extends BaseActivity {

    public ArrayList<String> ignores;
    public long editingId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment();
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        ignores = getIntent().getStringArrayListExtra("ignores");
        // editingId falls back to 0 when the launching intent carries no such extra.
        editingId = getIntent().getLongExtra("editingId", 0);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        title.setText(getString(R.string.select_a_wine_collection));
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_container);
    }

    private void addFragment() {
        LocationListFragment fragment = LocationListFragment.newInstance(ignores, editingId);
        // replace swaps out any fragment already in the container, and commitAllowingStateLoss
        // lets the transaction go through even after the activity state has been saved.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }
}
