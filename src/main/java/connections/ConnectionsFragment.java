/*
 * Tabbed connections screen in which a ViewPager with a tab strip shows three ConnectionFragment
 * pages, for mutual, followers and following, whose types and titles come from ConnectionType by
 * tab position. It installs the connections menu on whichever toolbar it can find, opens
 * AddConnectionActivity from that menu, and posts a view_connections analytics event each time it
 * resumes.
 */
package connections;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;
import base.BaseFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.ringit.wineringsdk.R;

import connections.addconnection.AddConnectionActivity;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.DisplayFragmentDialog;

import tools.Fonts;
import tools.WineRingApp;

public class ConnectionsFragment extends BaseFragment {

    public ViewPager pager;
    public PagerSlidingTabStrip tabs;
    private FragmentPagerAdapter adapter;

    @Override
    public void bindViews() {
        super.bindViews();
        // Reads views from getView(), so this works only once onCreateView has returned the
        // inflated layout.
        pager = (ViewPager) getView().findViewById(R.id.pager);
        tabs = (PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
    }

    public static ConnectionsFragment newInstance() {
        return new ConnectionsFragment();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_connections, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The menu is installed here and again on every onPrepareOptionsMenu; createMenu clears
        // first, so items are not duplicated.
        setHasOptionsMenu(true);
        createMenu();
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        setupAdapter();
        toggleToolbarDivider(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden) {
            // Turns the toolbar divider off again, as setupLayout does, whenever the fragment is
            // shown after being hidden.
            toggleToolbarDivider(false);
        }
    }

    /**
     * Needs bindViews to have run, since it styles tabs and fills pager.
     */
    private void setupAdapter() {
        tabs.setIndicatorColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
        // Sizes are in pixels: the height is a raw 10 and the text size is the dimension resource
        // rounded to whole pixels.
        tabs.setIndicatorHeight(10);
        tabs.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setUnderlineColor(Color.TRANSPARENT);
        tabs.setTextSize(Math.round(getResources().getDimension(R.dimen.font_title)));
        // Style 0 is the normal style of the given typeface.
        tabs.setTypeface(Fonts.getInstance().wrFontBold, 0);

        adapter = new FragmentPagerAdapter(getChildFragmentManager()) {

            @Override
            public Fragment getItem(int pos) {
                return ConnectionFragment.newInstance(ConnectionType.getConnectionTypeBasedOffTabPosition(pos));
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return ConnectionType.getConnectionTypeBasedOffTabPosition(position).getTitle();
            }

            @Override
            public int getCount() {
                // Three pages for positions 0 to 2, the range that maps to distinct types.
                return 3;
            }

            @Override
            public Parcelable saveState() {
                return null;
            }
        };

        pager.setAdapter(adapter);

        // The strip reads its tab count and titles from the pager's adapter, so the adapter is set
        // first.
        tabs.setViewPager(pager);
        pager.setCurrentItem(0);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_connection) {
            startActivity(new Intent(getActivity(), AddConnectionActivity.class));

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            JSONObject bus = new JSONObject();
            bus.put("analyticsType", "analytics");

            bus.put("event", "view_connections");
            EventBus.getDefault().post(bus);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        createMenu();
    }

    /**
     * Uses the fragment's own toolbar, else the host BaseActivity's, else a parent
     * DisplayFragmentDialog's, and does nothing if none applies.
     */
    public void createMenu() {
        Toolbar toolbar;

        if (this.toolbar != null) {
            toolbar = this.toolbar;
        } else {
            if (getActivity() != null && getActivity() instanceof BaseActivity) {
                toolbar = ((BaseActivity) getActivity()).toolbar;
            } else if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
                toolbar = ((DisplayFragmentDialog) getParentFragment()).toolbar;
            } else {
                return;
            }
        }

        Menu toolbarMenu = toolbar.getMenu();

        if (toolbarMenu != null) {
            // Cleared before inflating because this runs on each menu preparation and would
            // otherwise stack copies of the items.
            toolbarMenu.clear();
        }

        toolbar.inflateMenu(R.menu.menu_connections);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
