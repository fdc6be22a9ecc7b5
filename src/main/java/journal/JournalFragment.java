/*
 * Shows the journal as one list of rated wines, saved collections and feed messages, which
 * JournalPresenter loads in the background and hands over through swapData. Filter-dialog choices,
 * the clear-filter button and pull-to-refresh all go to the presenter, which reloads with the
 * current sort. Typed search text filters the adapter directly. Tapping a wine opens its detail
 * screen, tapping a collection opens that collection, and tapping a feed message's link posts an
 * analytics event and opens the URL. The fragment also reports to a hosting HomeInterface and
 * clears the toolbar menu.
 */
package journal;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseListFragment;

import collections.collectiondetails.CollectionDetailsActivity;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import home.HomeInterface;
import home.HomeState;

import java.util.ArrayList;

import models.Collection;
import models.FeedMessage;
import models.Wine;
import models.WineResults;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.DisplayFragmentDialog;

import tools.WRTools;
import tools.WineRingApp;

import views.GridLayoutManager;
import views.VerticalSpaceItemDecoration;
import views.WRButton;

import wine.WineFilterDialog;
import wine.consumer.winedetail.WinesActivity;

public class JournalFragment extends BaseListFragment implements JournalMvpView, SwipeRefreshLayout.OnRefreshListener, WineFilterDialog.FilterListener, FlexibleAdapter.OnItemClickListener, BaseAdapter.SupplementaryOnItemClickListener, BaseAdapter.MultiSupplementaryOnItemClickListener {
    /**
     * Created in onViewCreated and null before then, which is why handleFilterButtons and
     * onDestroy check it.
     */
    private JournalPresenter journalPresenter;

    //region Fields - Adapters
    private BaseAdapter adapter;
    //endregion

    //region Fields - Layout
    protected ImageView filter;
    protected WRButton clearFilterButton;
    /**
     * Fixed to RATING in getDataFromIntent; it picks the default sort and is the key under which
     * the chosen sort is saved.
     */
    private JournalType journalType;
    //endregion

    private HomeInterface homeInterface;

    //region Click listeners
    public void filterClicked() {
        // The dialog opens on the presenter's current sort and reports the user's choice back
        // through filterAndSort on this fragment.
        WineFilterDialog wineFilterDialog = WineFilterDialog.newInstance(journalPresenter.getWineSortType(), true, this);
        wineFilterDialog.show(getChildFragmentManager(), wineFilterDialog.getClass().getSimpleName());
    }

    public void clearFilterClicked() {
        // Sends the default sort through the same path a dialog choice takes, so the presenter
        // reloads, the saved sort resets and the buttons update.
        filterAndSort(WineSortType.getDefaultWineSortType(journalType));
    }
    //endregion

    //region Factories
    public static JournalFragment newInstance(JournalType journalType) {
        JournalFragment journalFragment = new JournalFragment();

        Bundle args = new Bundle();
        // JournalActivity passes its type under this key, but getDataFromIntent here does not read
        // it.
        args.putSerializable("journalType", journalType);
        journalFragment.setArguments(args);

        return journalFragment;
    }
    //endregion

    //region Overrides
    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Always the rating journal; the argument is not read
        journalType = JournalType.RATING;
    }

    @Override
    public void bindViews() {
        super.bindViews();

        filter = (ImageView) getView().findViewById(R.id.filter);
        clearFilterButton = (WRButton) getView().findViewById(R.id.clear_filter_button);

        getView().findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                filterClicked();
            }
        });
        getView().findViewById(R.id.clear_filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearFilterClicked();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_journal, container, false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        // The adapter receives the empty layout to show when it has no items, and this fragment as
        // its click listener.
        adapter = new BaseAdapter(emptyLayout, this);
        GridLayoutManager gridLayoutmanager = new GridLayoutManager(getActivity(), adapter);
        adapter.handleSearchBarScrolling(gridLayoutmanager, appBarLayout);

        // Vertical gap between items equals the outside padding dimension; the float pixel value
        // is truncated to an int.
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int)recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));

        recyclerView.setLayoutManager(gridLayoutmanager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Any touch on the list hides the keyboard; returning false leaves scrolling and item
        // clicks working as usual.
        recyclerView.setOnTouchListener((View v, MotionEvent event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });

        adapter.setDisplayHeadersAtStartUp(true);
        adapter.setStickyHeaders(true);
        adapter.setAnimationEntryStep(false);
        adapter.setAnimationOnForwardScrolling(true);
        adapter.setAnimationOnReverseScrolling(true);

        adapter.setFastScroller(fastScroller);
        swipeRefreshLayout.setOnRefreshListener(this);

        searchView.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            public void afterTextChanged(Editable s) {
                // The isAdded check skips filtering when text changes arrive after the fragment
                // has left its activity.
                if(isAdded())
                    adapter.setFilter(s.toString());
            }
        });
        // The search key only dismisses the keyboard, because filtering already ran as the text
        // changed; returning true consumes the action.
        searchView.setOnEditorActionListener((TextView v, int actionId, KeyEvent event) -> {
            if(actionId == EditorInfo.IME_ACTION_SEARCH) {
                if(isAdded()) {
                    WRTools.hideKeyboard(getView());
                    return true;
                }
            }
            return false;
        });

        searchView.setHint(getString(R.string.search_journal));

        // Empty-state text comes from a stored preference when one is present, otherwise from the
        // default string resource.
        emptyText.setText(WRTools.getSharedPreferences().getString("3", WineRingApp.getAppContext().getString(R.string.it_all_begins)));
        emptyButton.setText(WineRingApp.getAppContext().getString(R.string.rate_some_wines));

        toggleToolbarDivider(false);
        // Sets the filter icon and clear button to match the sort in force when the layout is
        // built.
        handleFilterButtons();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        if (!hidden)
            toggleToolbarDivider(false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the repeating work tag
        repeatingWorkKey = "journal";

        // Create the presenter
        journalPresenter = new JournalPresenter(repeatingWorkKey, this);

        // Enabling the options menu makes onPrepareOptionsMenu run, and createMenu clears whatever
        // items the toolbar holds.
        setHasOptionsMenu(true);
        createMenu();
    }
    //endregion

    //region JournalMvpView implementations
    @Override
    public void swapData(WineResults wineResults) {
        if (isAdded()) {
            // Replaces the whole list with the filtered results, then empties the search box so no
            // stale text filter applies to the new data.
            adapter.updateDataSet(wineResults.getFilteredWines());
            searchView.setText("");
        }
    }
    //endregion

    //region Interface implementations
    /**
     * SwipeRefreshLayout.OnRefreshListener implementation.
     */
    @Override
    public void onRefresh() {
        // Search text is cleared first; pulledToRefresh then fetches wines and the feed from the
        // API rather than from local data.
        searchView.setText("");
        journalPresenter.pulledToRefresh();
    }

    /**
     * WineFilterDialog.FilterListener implementation.
     */
    @Override
    public void filterAndSort(WineSortType wineSortType) {
        // The presenter stores the new sort and reloads. The choice is also saved for this journal
        // type, and the filter icons are updated to match.
        journalPresenter.filterAndSort(wineSortType);

        WineSortType.saveLastWineSortType(journalType, wineSortType);

        handleFilterButtons();
    }
    //endregion

    //region Adapter stuff
    public void handleFilterButtons() {
        // Before the presenter exists, the journal type's own sort is used. A default sort shows
        // the outlined icon and hides the clear button; any other sort shows the filled icon and
        // the clear button.
        WineSortType wineSortType = journalPresenter == null ? journalType.getWineSortType() : journalPresenter.getWineSortType();

        if (wineSortType.isDefault(journalType)) {
            filter.setImageResource(R.drawable.ic_filter_colored);
            clearFilterButton.setVisibility(View.GONE);
        } else {
            filter.setImageResource(R.drawable.ic_filter_filled);
            clearFilterButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void emptyButtonClicked() {
        super.emptyButtonClicked();

        try {
            // The home activity is looked up by class name, so a missing class only prints a stack
            // trace. CLEAR_TOP returns to an existing home screen, and the extra asks it to open
            // its camera state.
            Intent mainIntent = new Intent(getActivity(), Class.forName("home.HomeActivityFront"));
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mainIntent.putExtra("homeState", HomeState.CAMERA);
            startActivity(mainIntent);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Overrides

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (journalPresenter != null)
            journalPresenter.detachView();
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int buttonTag, int position) {
        // On a saved collection, this click removes it from saved lists. On any other item, button
        // tag 3 behaves like a plain item click.
        IFlexible flexible = adapter.getItem(position);

        if (flexible instanceof Collection) {
            Collection collection = (Collection) flexible;

            journalPresenter.removeCollectionFromSavedLists(collection);
        } else if(buttonTag == 3) {
            onItemClick(null, position);
        }
    }

    @Override
    public boolean onItemClick(final View view, final int position) {
        IFlexible iFlexible = adapter.getItem(position);

        if (iFlexible instanceof Wine) {
            Wine wine = (Wine) iFlexible;
            // Passes the wine id and marks the journal as the rating source for the detail screen.
            Intent winesIntent = new Intent(getActivity(), WinesActivity.class);
            winesIntent.putExtra("wine_id", wine.getId());
            winesIntent.putExtra("rateSourceLocation", "journal");
            startActivity(winesIntent);

            // Need to set the static the singleton so that the wine activity can scroll through them
            WinesActivity.wines = new ArrayList<>(JournalPresenter.wineResults.getFilteredWinesOnly());
        } else if (iFlexible instanceof Collection) {
            Collection collection = (Collection) iFlexible;

            // CLEAR_TOP reuses an existing collection screen already on the stack instead of
            // stacking a second one.
            Intent intent = new Intent(getActivity(), CollectionDetailsActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("collection_id", collection.getId());
            startActivity(intent);
        }

        return false;
    }

    @Override
    public void onSupplementaryItemClick(View view, int tag, int position) {
        IFlexible iFlexible = adapter.getItem(position);

        // Only feed messages with a non-blank link respond: an analytics event is posted on the
        // event bus, then the link opens.
        if(iFlexible instanceof FeedMessage) {
            FeedMessage feedMessage = (FeedMessage) iFlexible;

            if (!WRTools.isNullOrWhitespace(feedMessage.getLinkActivated())) {
                String url = feedMessage.getLinkActivated();

                try {
                    JSONObject eventProperties = new JSONObject();
                    eventProperties.put("analyticsType", "analytics");
                    eventProperties.put("event", "feed_tapped");
                    eventProperties.put("url", url);
                    EventBus.getDefault().post(eventProperties);
                } catch (JSONException e) {
                    Log.e(this.getClass().getSimpleName(), e.toString());
                }

                // URLs containing this host are handled inside the app; any other URL goes to
                // whatever external app handles ACTION_VIEW.
                if (url.contains("links.appvendor.example")) {
                    WRTools.shareOrViewUrlViaThisApp((AppCompatActivity) getActivity(), url);
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                }
            }
        }
    }

    //endregion

    @Override
    public void onResume() {
        super.onResume();

        // Tells a hosting home screen, when there is one, that the journal state is now showing.
        if(homeInterface != null)
            homeInterface.homeStateChanged(HomeState.JOURNAL);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A HomeInterface is kept only when the host implements it, and onDetach clears it again.
        if(context instanceof HomeInterface)
            homeInterface = (HomeInterface) context;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears the toolbar menu again each time the options menu is prepared, so no items appear
        // while the journal shows.
        createMenu();
    }

    public void createMenu() {
        Toolbar toolbarToReturn;

        // Uses the first toolbar found: the fragment's own, then the hosting BaseActivity's, then
        // a parent DisplayFragmentDialog's. If none exists, nothing happens. The method only
        // clears the menu and adds no items.
        if(toolbar != null)
            toolbarToReturn = toolbar;
        else if(getActivity() != null && getActivity() instanceof BaseActivity)
            toolbarToReturn = ((BaseActivity) getActivity()).toolbar;
        else if(getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog)
            toolbarToReturn = ((DisplayFragmentDialog) getParentFragment()).toolbar;
        else
            return;

        if(toolbarToReturn == null)
            return;

        Menu menu = toolbarToReturn.getMenu();

        if(menu != null)
            menu.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        homeInterface = null;
    }
}
