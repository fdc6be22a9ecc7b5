/*
 * Reads the collection, version and group ids and an image from its intent, then builds a manager
 * wine-search fragment from them. That fragment is either shown in a container without a toolbar
 * or, when the "buttonBarStyle" preference is on, posted on the EventBus, after which the activity
 * finishes.
 */
package fenmevex.manager.textsearch;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import models.Media;

import org.greenrobot.eventbus.EventBus;

import tools.WRTools;

public class ManagerWineSearchActivity extends BaseActivity {

    private long collection_id;
    private long groupId;
    private long versionId;
    private Media image;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addWineSearchFragment();
    }

    @Override
    public void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_container_no_toolbar);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();

        // Missing id extras default to 0 and a missing image to null, and these values reach the
        // fragment unchanged.
        collection_id = getIntent().getLongExtra("collection_id", 0);
        groupId = getIntent().getLongExtra("groupId", 0);
        versionId = getIntent().getLongExtra("versionId", 0);
        image = getIntent().getParcelableExtra("image");
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        toggleToolbarDivider(false);
    }

    private void addWineSearchFragment(){

        // The arguments run collection, version, group, image, which differs from the field order
        // here. Swapping groupId and versionId would compile but mix them up.
        ManagerWineSearchFragment managerWineSearchFragment = ManagerWineSearchFragment.newInstance(collection_id, versionId, groupId, image);

        // With the preference on, the fragment is never attached here; any EventBus subscriber
        // receives it and this activity closes.
        if (WRTools.getSharedPreferences().getBoolean("buttonBarStyle", false)) {
            EventBus.getDefault().post(managerWineSearchFragment);
            finish();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, managerWineSearchFragment)
                    .commitAllowingStateLoss();
        }
    }

}
