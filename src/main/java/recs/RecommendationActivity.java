/*
 * Shows a recommendation handed over through the static `recommendation` field, which callers must
 * set before starting the activity. It builds a RecommendationFragment with that value. When the
 * "buttonBarStyle" preference is true, it posts the fragment on EventBus and finishes, leaving
 * placement to whichever subscriber receives it. Otherwise it shows the fragment in its own
 * container.
 */
package recs;

import android.content.SharedPreferences;
import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import models.Recommendation;

import org.greenrobot.eventbus.EventBus;

import tools.WRTools;

public class RecommendationActivity extends BaseActivity {

    /**
     * Static hand-off slot read once by addFragment. This class never clears it.
     */
    public static Recommendation recommendation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addFragment();
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_container_no_toolbar);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
    }

    private void addFragment() {
        RecommendationFragment recommendationFragment = RecommendationFragment.newInstance();
        recommendationFragment.setRecommendation(recommendation);

        SharedPreferences prefs = WRTools.getSharedPreferences();
        if (prefs.getBoolean("buttonBarStyle", false)) {
            EventBus.getDefault().post(recommendationFragment);
            // The activity finishes right after posting, so its layout is never used to host the
            // fragment.
            finish();
        } else {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, recommendationFragment).commitAllowingStateLoss();
        }
    }
}
