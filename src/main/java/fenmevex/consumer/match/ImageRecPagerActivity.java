/*
 * Hosts the match pager fragment. When the buttonBarStyle preference is true, it posts the new
 * fragment on the default EventBus and finishes itself instead of showing it. Otherwise it places
 * the fragment in its container.
 */
package fenmevex.consumer.match;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

import org.greenrobot.eventbus.EventBus;

import tools.WRTools;

public class ImageRecPagerActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        addFragment();
    }

    @Override
    public void setContentView()
    {
        super.setContentView();

        setContentView(R.layout.activity_container_no_toolbar);
    }

    @Override
    public void getDataFromIntent()
    {
        super.getDataFromIntent();
    }

    private void addFragment()
    {
        ImageRecPagerFragment imageCompareFragment = ImageRecPagerFragment.newInstance();

        // The preference defaults to false, so without it the fragment is shown here.
        if (WRTools.getSharedPreferences().getBoolean("buttonBarStyle", false))
        {
            EventBus.getDefault().post(imageCompareFragment);

            // Finishing right after the post means this activity never displays anything in that
            // mode.
            finish();
        }
        else
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, imageCompareFragment).commitAllowingStateLoss();
        }
    }
}
