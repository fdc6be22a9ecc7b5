package intro;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import tools.WRTools;

import views.WRTextView;

/**
 * Blocking screen shown when the installed build is below the required version. It displays the
 * stored update message, or the update_required string when none is stored. Its button opens the
 * stored update URL, or a Play Store listing built from the app's package name. Every resume posts
 * two analytics events on the EventBus: a force_update event and a force_update people property.
 */
public class ShouldUpdateActivity extends BaseActivity {

    /**
     * Assigned in bindViews and read in setupLayout, so bindViews must run before setupLayout.
     */
    public WRTextView message;

    @Override
    public void bindViews() {
        super.bindViews();

        message = findViewById(R.id.message);
        findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateClicked();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Runs on every resume, not only the first showing, so returning to this screen posts
            // both events again.
            final JSONObject analyticsJSON = new JSONObject();
            analyticsJSON.put("analyticsType", "analytics");
            analyticsJSON.put("event", "force_update");

            EventBus.getDefault().post(analyticsJSON);
        } catch (JSONException j) {
            Log.e(getClass().getSimpleName(), j.toString());
        }

        try {
            final JSONObject analyticsJSON = new JSONObject();
            analyticsJSON.put("analyticsType", "analyticsPeople");
            analyticsJSON.put("force_update", true);
            EventBus.getDefault().post(analyticsJSON);
        } catch (JSONException j) {
            Log.e(getClass().getSimpleName(), j.toString());
        }
    }

    public void updateClicked() {
        final String appPackageName = this.getPackageName(); // getPackageName() from Context or Activity object
        try {
            // Falls back to the store URL with the package name appended, so package a.b opens
            // ...details?id=a.b.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(WRTools.getSharedPreferences().getString("shouldUpdateURL", "https://play.google.com/store/apps/details?id=" + appPackageName))));
        } catch (ActivityNotFoundException anfe) {
            // no activity can open the link
        }
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_should_update);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        message.setText(WRTools.getSharedPreferences().getString("shouldUpdateMessage", getString(R.string.update_required)));
    }
}
