/*
 * Shows the user's wine-type preferences as a tabbed pager, plus a search box that swaps the pager
 * for a single results fragment. When the view is created it builds a presenter, which starts
 * loading wine types at once and later calls getWineTypesSuccess on the main thread. That callback
 * either shows the empty layout or builds a fresh pager adapter and rebinds the tab strip. The
 * text watcher flips searchMode so that views are swapped only when the text moves between blank
 * and non-blank, while every edit still goes to the results fragment.
 */
package preferences;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import base.BaseActivity;
import base.BaseFragment;

import com.astuetz.PagerSlidingTabStrip;
import com.ringit.wineringsdk.R;

import home.HomeInterface;
import home.HomeState;

import java.util.ArrayList;

import models.WineType;

import preferences.preferencestyle.PreferenceStyleFragment;

import reusable.DisplayFragmentDialog;

import tools.Fonts;
import tools.WRTools;
import tools.WineRingApp;

public class PreferencesFragment extends BaseFragment implements PreferencesMvpView
{
    private PreferencesPresenter preferencesPresenter;
    private HomeInterface homeInterface;
    private boolean searchMode;
    private FragmentPagerAdapter pagerAdapter;
    private PreferenceStyleFragment searchResultsFragment;
    /**
     * Holds the pager page read just before an adapter rebuild, so that page can be selected again
     * afterwards.
     */
    private int currentPosition = 0;
    /**
     * Goes up by one on each adapter rebuild and fills the upper 32 bits of that adapter's item
     * ids.
     */
    private int pagerGeneration = 0;
    public PagerSlidingTabStrip tabs;
    public ViewPager pager;
    protected EditText searchView;
    protected View appBarLayout;
    protected View search_results;

    public static PreferencesFragment newInstance()
    {
        return new PreferencesFragment();
    }

    @Override
    public void bindViews()
    {
        super.bindViews();

        tabs = (com.astuetz.PagerSlidingTabStrip) getView().findViewById(R.id.tabs);
        pager = (ViewPager) getView().findViewById(R.id.pager);
        searchView = (EditText) getView().findViewById(R.id.search_view);
        appBarLayout = getView().findViewById(R.id.appBarLayout);
        search_results = getView().findViewById(R.id.fragment_container);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_preferences, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The key must be set before the presenter is built, because the presenter's constructor
        // receives it and starts fetching straight away.
        repeatingWorkKey = "preferences";
        preferencesPresenter = new PreferencesPresenter(repeatingWorkKey, this);

        setHasOptionsMenu(true);
        // Clears any menu items already on the toolbar that is found.
        createMenu();
    }

    @Override
    public void onHiddenChanged(boolean hidden)
    {
        super.onHiddenChanged(hidden);

        if (!hidden)
        {
            // Applies the same divider setting as setupLayout each time the fragment becomes
            // visible again.
            toggleToolbarDivider(false);
        }
    }

    @Override
    public void setupLayout()
    {
        super.setupLayout();

        // Uses WineType.ALL, so search covers every type rather than one tab's type;
        // commitAllowingStateLoss avoids the exception a plain commit throws after state is saved.
        searchResultsFragment = PreferenceStyleFragment.newInstance(WineType.ALL, appBarLayout);
        getChildFragmentManager().beginTransaction().replace(R.id.fragment_container, searchResultsFragment).commitAllowingStateLoss();

        toggleToolbarDivider(false);

        tabs.setIndicatorColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.selected));
        tabs.setIndicatorHeight(10);
        tabs.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
        tabs.setDividerColor(Color.TRANSPARENT);
        tabs.setUnderlineColor(Color.TRANSPARENT);
        // getDimension returns pixels as a float, and the tab strip takes a whole number.
        tabs.setTextSize(Math.round(getResources().getDimension(R.dimen.font_title)));
        tabs.setTypeface(Fonts.getInstance().wrFontBold, Typeface.NORMAL);
        emptyButton.setText(getString(R.string.rate_some_wines));
        emptyText.setText(getString(R.string.please_rate));

        searchView.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {

            }

            @Override
            public void afterTextChanged(Editable s)
            {
                // Edits made before any wine types have loaded are dropped entirely, and are not
                // even forwarded to the results fragment.
                if (!isAdded()) return;
                if (pagerAdapter == null) return;

                // Whitespace-only text counts as empty, so typing only spaces keeps or returns the
                // tab view.
                if (WRTools.isNullOrWhitespace(s.toString()))
                {
                    // Views are swapped only on the switch out of search mode, not on every
                    // keystroke.
                    if (searchMode)
                    {
                        searchMode = false;

                        pager.setVisibility(View.VISIBLE);
                        search_results.setVisibility(View.GONE);
                        tabs.setVisibility(View.VISIBLE);

                        pagerAdapter.notifyDataSetChanged();
                        tabs.notifyDataSetChanged();
                    }
                }
                else
                {

                    // Views are swapped only on the switch into search mode; the results list is
                    // scrolled to the top before it is shown.
                    if (!searchMode)
                    {
                        searchMode = true;

                        pager.setVisibility(View.GONE);
                        searchResultsFragment.scrollToTop();
                        search_results.setVisibility(View.VISIBLE);
                        tabs.setVisibility(View.GONE);

                        pagerAdapter.notifyDataSetChanged();
                        tabs.notifyDataSetChanged();
                    }
                }

                // Runs for blank text too, so clearing the box also clears the results fragment's
                // query.
                searchResultsFragment.setSearchText(s.toString());
            }
        });

        searchView.setOnEditorActionListener((v, actionId, event) ->
        {
            // Returning true consumes the search key after hiding the keyboard; other editor
            // actions return false and keep their default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                WRTools.hideKeyboard(v);
                return true;
            }

            return false;
        });
    }

    @Override
    public void getWineTypesSuccess(ArrayList<WineType> wineTypes)
    {
        // The presenter's handler can deliver after the fragment is detached.
        if (!isAdded())
        {
            return;
        }

        // Null arrives when the presenter's handler gets any message other than success. A failure
        // and an empty list both hide the app bar, and the search box with it, and show the empty
        // layout.
        if (wineTypes == null || wineTypes.size() == 0)
        {
            appBarLayout.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.GONE);
        }
        else
        {
            appBarLayout.setVisibility(View.VISIBLE);
            tabs.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);

            // Read before setAdapter replaces the adapter, so the user stays on the same tab after
            // a refresh.
            currentPosition = pager.getCurrentItem();
            // Captured as a final copy so this adapter keeps the same ids after later rebuilds
            // raise the field.
            final int generation = ++pagerGeneration;

            // With this behavior only the visible page is resumed; the other pages stay at
            // STARTED.
            pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)
            {
                @Override
                public Fragment getItem(int position)
                {
                    return PreferenceStyleFragment.newInstance(wineTypes.get(position), appBarLayout);
                }

                // Each rebuilt adapter gets its own ids, so its pages are made from the new list.
                @Override
                public long getItemId(int position)
                {
                    // FragmentPagerAdapter tags fragments by item id, so new ids stop it from
                    // reusing the old pages. For example, generation 2 and position 3 give (2 <<
                    // 32) | 3 = 8589934595.
                    return ((long) generation << 32) | position;
                }

                @Override
                public int getCount()
                {
                    return wineTypes.size();
                }

                @Override
                public CharSequence getPageTitle(int position)
                {
                    return wineTypes.get(position).getDisplayName();
                }

                @Nullable
                @Override
                public Parcelable saveState()
                {
                    return null;
                }
            };

            pager.setAdapter(pagerAdapter);
            // ViewPager clamps the index, so if the new list is shorter the pager lands on its
            // last page.
            pager.setCurrentItem(currentPosition);
            // Bound after setAdapter so the tabs take their titles and count from the new adapter.
            tabs.setViewPager(pager);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // The presenter is released here, after the view has been torn down.
        if (preferencesPresenter != null) preferencesPresenter.detachView();
    }

    @Override
    public void emptyButtonClicked()
    {
        super.emptyButtonClicked();

        try
        {
            // The activity class is looked up by name at runtime. If it cannot be found, the
            // exception is printed and no activity starts.
            Intent intent = new Intent(getActivity(), Class.forName("home.HomeActivityFront"));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("homeState", HomeState.CAMERA);
            startActivity(intent);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (homeInterface != null)
        {
            // Tells the host which home state is showing each time this fragment resumes; hosts
            // that do not implement HomeInterface get no call.
            homeInterface.homeStateChanged(HomeState.PREFERENCES);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);

        if (context instanceof HomeInterface)
        {
            homeInterface = (HomeInterface) context;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);

        // Clears the toolbar menu again each time the options menu is prepared, so items added
        // elsewhere do not show here.
        createMenu();
    }

    /**
     * Looks for a toolbar in this order: the fragment's own toolbar, then a BaseActivity host's
     * toolbar, then a DisplayFragmentDialog parent's toolbar. If none of these applies it returns
     * without changing anything.
     */
    public void createMenu()
    {
        Toolbar toolbar = null;

        if (this.toolbar != null)
        {
            toolbar = this.toolbar;
        }
        else if (getActivity() != null && getActivity() instanceof BaseActivity)
        {
            toolbar = ((BaseActivity) (getActivity())).toolbar;
        }
        else if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog)
        {
            toolbar = ((DisplayFragmentDialog) (getParentFragment())).toolbar;
        }
        else
        {
            return;
        }

        Menu menu = toolbar.getMenu();

        if (menu != null)
        {
            menu.clear();
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Drops the host reference so resuming after detach makes no state call.
        homeInterface = null;
    }
}
