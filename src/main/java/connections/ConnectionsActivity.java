/*
 * Screen that shows connections by placing a ConnectionsFragment in its container and, when opened
 * from a link, posts a deep_link_activated analytics event carrying the link's path.
 */
package connections;

import android.os.Bundle;
import android.util.Log;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addFragment();

        if (getIntent().getData() != null) {
            try {
                JSONObject bus = new JSONObject();
                bus.put("analyticsType", "analytics");

                bus.put("event", "deep_link_activated");
                bus.put("url", getIntent().getData().getPath());
                EventBus.getDefault().post(bus);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_container);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        title.setText(getString(R.string.connections));
    }

    private void addFragment() {
        // replace keeps a single fragment in the container even when onCreate runs again after
        // recreation; commitAllowingStateLoss does not throw if state was already saved, at the
        // risk of losing the transaction.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, ConnectionsFragment.newInstance()).commitAllowingStateLoss();
    }
}
