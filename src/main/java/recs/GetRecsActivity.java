/*
 * Hosts the screen for requesting recommendations. It reads a PreferenceStyle from the launching
 * intent's "style" extra and puts a GetRecsFragment built from it into the fragment container. It
 * also sets the screen title and hides the toolbar divider. addFragment passes whatever `style`
 * holds at that moment, so the fragment gets null unless getDataFromIntent has already run.
 */
package recs;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import models.PreferenceStyle;

public class GetRecsActivity extends BaseActivity {

    private PreferenceStyle style;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment();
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
        if (getIntent() != null && getIntent().getExtras() != null) {
            // `style` stays null when the intent has no extras. The fragment is then created with
            // null.
            style = getIntent().getExtras().getParcelable("style");
        }
    }

    private void addFragment() {
        title.setText(getString(R.string.get_recs));
        GetRecsFragment rateFragment = GetRecsFragment.newInstance(style);
        // commitAllowingStateLoss lets the transaction commit even after the activity's state was
        // saved, at the cost that it may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, rateFragment).commitAllowingStateLoss();
    }
}
