/*
 * Hosts the where-to-buy screen. It reads a wine id, a channel id and a rate source location from
 * the launching intent and builds a WhereToBuyFragment from them. A shared preference flag then
 * decides how the fragment is shown: it is either posted on the default EventBus and this activity
 * finishes, or it is placed into the container layout.
 */
package wine.consumer.wheretobuy;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import org.greenrobot.eventbus.EventBus;

import tools.WRTools;

public class WhereToBuyActivity extends BaseActivity {

    private long wine_id;
    private String rateSourceLocation;
    private long channel_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment();
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        // A missing id extra reads as 0.
        wine_id = getIntent().getLongExtra("wine_id", 0);
        channel_id = getIntent().getLongExtra("channel_id", 0);
        rateSourceLocation = getIntent().getStringExtra("rateSourceLocation");
    }

    @Override
    public void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_container_no_toolbar);
    }

    private void addFragment() {
        WhereToBuyFragment fragment = WhereToBuyFragment.newInstance(wine_id, channel_id, rateSourceLocation);

        // When "buttonBarStyle" is true, the fragment is handed to whatever EventBus subscriber
        // receives it, and this activity closes without showing any content.
        if (WRTools.getSharedPreferences().getBoolean("buttonBarStyle", false)) {
            EventBus.getDefault().post(fragment);
            finish();
        } else {
            // commitAllowingStateLoss lets the replace go ahead even after the activity's state
            // has been saved.
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
        }
    }

}
