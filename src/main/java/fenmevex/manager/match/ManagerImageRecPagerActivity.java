/*
 * Hosts the manager image-recognition pager in a container layout without a toolbar. When the
 * "buttonBarStyle" preference is set, it instead posts the pager fragment on the EventBus and
 * closes itself.
 */
package fenmevex.manager.match;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import org.greenrobot.eventbus.EventBus;

import tools.WRTools;

public class ManagerImageRecPagerActivity extends BaseActivity {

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

    /**
     * The fragment is built in both branches. With buttonBarStyle on, it is handed off on the
     * default EventBus and this activity finishes without attaching it. Otherwise it replaces
     * whatever is in fragment_container, and commitAllowingStateLoss lets the commit go through
     * even after state has been saved.
     */
    private void addFragment(){
        ManagerImageRecPagerFragment managerImageRecPagerFragment = ManagerImageRecPagerFragment.newInstance();
        if (WRTools.getSharedPreferences().getBoolean("buttonBarStyle", false)){
            EventBus.getDefault().post(managerImageRecPagerFragment);
            finish();
        } else {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragment_container, managerImageRecPagerFragment)
                    .commitAllowingStateLoss();
        }
    }


}
