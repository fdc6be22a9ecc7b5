/*
 * Shows a WineSearchFragment under the "by keyboard" title and passes it the wili flag read from
 * the launching intent's extras.
 */
package fenmevex.consumer.textsearch;

import android.os.Bundle;

import base.BaseActivity;

import com.ringit.wineringsdk.R;

public class WineSearchActivity extends BaseActivity
{
    private boolean wili;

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

        setContentView(R.layout.activity_style_food);
    }

    @Override
    public void setupLayout()
    {
        super.setupLayout();

        toggleToolbarDivider(false);
    }

    @Override
    public void getDataFromIntent()
    {
        super.getDataFromIntent();

        // Extras must be present; a missing wili key reads as false.
        wili = getIntent().getExtras().getBoolean("wili");
    }

    private void addFragment()
    {
        title.setText(getString(R.string.by_keyboard));

        // wili still holds its default false unless getDataFromIntent has already run.
        WineSearchFragment wineSearchFragment = WineSearchFragment.newInstance(wili);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, wineSearchFragment).commitAllowingStateLoss();
    }
}
