/*
 * Hosts either RecStyleFragment or RecFoodFragment, chosen by the boolean extra style, and sets
 * the matching title. getDataFromIntent reads the intent extras into fields that are passed on as
 * fragment arguments: wineType to both, selectedStyles only to the style picker, ignores and
 * editingId only to the food picker. On a fresh start one fragment is placed in
 * fragment_container; after recreation only the title is set.
 */
package recs.stylefood;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;

import models.PreferenceStyle;
import models.WineType;

public class StyleFoodActivity extends BaseActivity {

    /**
     * Init intent data
     */
    private boolean style;
    private WineType wineType;
    private ArrayList<String> ignores;
    private long editingId;
    private ArrayList<PreferenceStyle> selectedStyles;

    /**
     * Overrides
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // style must already be set by getDataFromIntent here, since every branch reads it.
        if (savedInstanceState != null) {
            // The fragment manager restores the existing fragment; only the title needs setting.
            title.setText(getString(style ? R.string.choose_styles : R.string.choose_food));
        } else if (style) {
            addStyleFragment();
        } else {
            addFoodFragment();
        }
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_style_food);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        toggleToolbarDivider(false);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // A missing style extra reads as false, which opens the food picker.
        style = getIntent().getExtras().getBoolean("style");
        wineType = (WineType) getIntent().getExtras().getSerializable("wineType");
        ignores = getIntent().getExtras().getStringArrayList("ignores");
        editingId = getIntent().getExtras().getLong("editingId");
        selectedStyles = getIntent().getExtras().getParcelableArrayList("selectedStyles");
    }

    private void addStyleFragment() {
        title.setText(getString(R.string.choose_styles));
        RecStyleFragment fragment = RecStyleFragment.newInstance(wineType, selectedStyles);
        // replace swaps out whatever is in fragment_container; commitAllowingStateLoss commits
        // even after the activity's state was saved, at the cost that the change may not be
        // restored.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    private void addFoodFragment() {
        title.setText(getString(R.string.choose_food));
        RecFoodFragment fragment = RecFoodFragment.newInstance(wineType, ignores, editingId);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

}
