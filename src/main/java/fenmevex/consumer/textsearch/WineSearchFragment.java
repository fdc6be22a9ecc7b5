/*
 * Runs a free-text wine search screen. Each edit restarts a one-second timer, and when it expires
 * the text goes to WineSearchPresenter, which answers through swapData with the list for the
 * RecyclerView. A second timer of four seconds, or an empty result, reveals a panel for adding a
 * new wine: users with a cellar get a choice dialog, others go straight to rating. Two flags track
 * each search, so the first wine tap posts a found analytics event and a pause without a tap posts
 * a not-found event. Tapping a wine opens WinesActivity with the whole result list.
 */
package fenmevex.consumer.textsearch;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseListFragment;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import home.HomeActivity;
import home.HomeInterface;
import home.HomeState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import models.Collection;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.DisplayFragmentDialog;
import reusable.MultipleChoiceDialog;
import reusable.addtocellar.AddToCellarDialog;

import fenmevex.consumer.captureimage.CaptureImageActivity;

import tools.WRTools;

import views.GridLayoutManager;
import views.VerticalSpaceItemDecoration;

import wine.consumer.createwine.CreateWineActivity;
import wine.consumer.winedetail.WinesActivity;
import wine.manager.createwine.ManagerCreateWineActivity;

public class WineSearchFragment extends BaseListFragment implements WineSearchMvpView, FlexibleAdapter.OnItemClickListener, MultipleChoiceDialog.MultipleChoiceInterface, AddToCellarDialog.AddToCellarInterface, BaseAdapter.SupplementaryOnItemClickListener{

    /**
     * Request id given to the add-choice dialog; optionClicked receives it back but does not check
     * it.
     */
    public static final int ID_ADD = 0;

    /**
     * Set in onAttach only when the host implements HomeInterface, and cleared in onDetach, so it
     * is null outside a home host.
     */
    private HomeInterface homeInterface;
    /**
     * Read from the arguments set by newInstance and forwarded unchanged with the camera intent.
     */
    public boolean wili;

    public WineSearchPresenter wineSearchPresenter;
    public BaseAdapter adapter;

    /**
     * Debounce timer, restarted on every text change, that runs the search one second after the
     * last edit.
     */
    public CountDownTimer countDownTimer;
    /**
     * Restarted together with the debounce timer; four seconds after the last edit it reveals the
     * add-new panel, whatever the results are.
     */
    public CountDownTimer cantFindTimer;
    /**
     * Set when results arrive and cleared when the field is emptied; together with the next flag
     * it decides whether onPause posts a not-found event.
     */
    public boolean searchHasBeenExecuted;
    /**
     * Limits the found analytics and counter to the first wine tapped in a search; it is reset
     * only when the field is emptied.
     */
    public boolean wineClickedThisSearch;

    public RelativeLayout cantFindRL;

    public void addNewWine() {
        addNewPressed();
    }

    public void addNewPressed() {
        // The choice dialog appears only when the stored personal cellar count is non-zero and
        // isSKS is true; otherwise, including when either preference is absent and takes its
        // default, the flow goes straight to rating.
        if (WRTools.getSharedPreferences().getInt("personalCellarCount", 0) != 0 &&
                WRTools.getSharedPreferences().getBoolean("isSKS", false)) {
            // Option order matters: optionClicked maps index 0 to rating and index 1 to the
            // collection dialog.
            ArrayList<String> fillerOptions = new ArrayList<>();
            fillerOptions.add(getString(R.string.rate_wine));
            fillerOptions.add(getString(WRTools.getSharedPreferences().getBoolean("isSKS", false) ? R.string.add_to_collection : R.string.add_to_cellar));

            MultipleChoiceDialog multipleChoiceDialog = MultipleChoiceDialog.newInstance(ID_ADD, getString(R.string.please_choose), fillerOptions);
            multipleChoiceDialog.show(getChildFragmentManager(), multipleChoiceDialog.getClass().getSimpleName());
        }
        else {
            addNewRating();
        }
    }

    public void handleToolbar() {
        toolbarRL.setVisibility(View.GONE);
    }

    @Override
    public void bindViews() {
        super.bindViews();

        // The same view that showCantFind reveals also works as an add button.
        cantFindRL = getView().findViewById(R.id.addRL);

        getView().findViewById(R.id.add_wine_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewWine();
            }
        });

        getView().findViewById(R.id.addRL).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewWine();
            }
        });
    }

    @Override
    public void optionClicked(int id, Parcelable item, int option, String optionName) {
        // Indices follow the order of options built in addNewPressed; any other index does
        // nothing.
        if (option == 0) {
            addNewRating();
        }
        else if (option == 1){
            showAddCollectionDialog();
        }
    }

    public void addNewRating() {
        Intent intent = new Intent(getActivity(), CreateWineActivity.class);
        // The current search text goes along as the name extra.
        intent.putExtra("name", searchView.getText().toString());
        getActivity().startActivity(intent);
    }

    public void showAddCollectionDialog() {
        AddToCellarDialog addToCellarDialog = AddToCellarDialog.newInstance(true, -1);
        addToCellarDialog.show(getChildFragmentManager(), addToCellarDialog.getClass().getSimpleName());
    }

    @Override
    public void addToCellar(int count, Collection collection, Collection.Version.Group group) {
        // Opens the manager creation screen with the chosen collection, its group and version ids,
        // the search text as the name, and the dialog's count as the vintage extra.
        Intent intent = new Intent(getActivity(), ManagerCreateWineActivity.class);
        intent.putExtra("name", searchView.getText().toString());
        intent.putExtra("groupId", group.getId());
        intent.putExtra("collection_id", collection.getId());
        intent.putExtra("versionId", group.getVersionId());
        intent.putExtra("vintage", count);
        getActivity().startActivity(intent);
    }

    public WineSearchFragment() {

    }

    /**
     * getDataFromIntent reads the wili argument with no null check, so the fragment expects to be
     * created here rather than with the bare constructor.
     */
    public static WineSearchFragment newInstance(boolean wili) {

        WineSearchFragment fragment = new WineSearchFragment();
        Bundle args = new Bundle();
        args.putBoolean("wili", wili);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        wili = getArguments().getBoolean("wili");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wine_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key is set before the presenter is built because the presenter's constructor
        // receives it.
        repeatingWorkKey = "search";
        setHasOptionsMenu(true);

        createMenu();

        wineSearchPresenter = new WineSearchPresenter(repeatingWorkKey, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The presenter exists only after onViewCreated, hence the null guard for a fragment
        // destroyed before its view was created.
        if (wineSearchPresenter != null) {
            wineSearchPresenter.detachView();
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Hides the toolbar divider again each time the fragment is shown after being hidden.
        if (!hidden) {
            toggleToolbarDivider(false);
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        handleToolbar();

        toggleToolbarDivider(false);

        adapter = new BaseAdapter(this);
        adapter.toggleError();


        adapter.setAnimationEntryStep(false);
        adapter.setAnimationOnForwardScrolling(true);
        adapter.setAnimationOnReverseScrolling(true);

        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), adapter);

        adapter.handleSearchBarScrolling(mLayoutManager, appBarLayout);

        recyclerView.setLayoutManager(mLayoutManager);

        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));

        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // Any touch on the list hides the keyboard; returning false leaves the event to the list,
        // so scrolling and taps still work.
        recyclerView.setOnTouchListener((v, event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });

        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cancelling both timers on every edit keeps only the latest text pending: while
                // typing continues, neither the search nor the panel fires.
                if (cantFindTimer != null) {
                    cantFindTimer.cancel();
                }
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }

                if (isAdded()) {
                    // An emptied field ends the current search: both flags reset so the next text
                    // starts a fresh analytics cycle, and the list is cleared without a request.
                    if (searchView.getText().length() == 0) {
                        wineClickedThisSearch = false;
                        searchHasBeenExecuted = false;
                        adapter.clearDataSet();
                    }
                    else {
                        // Debounce the search, and offer adding a new wine if typing goes on for a while
                        countDownTimer = new CountDownTimer(1000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                // The timer can finish after the fragment is detached, so the
                                // search runs only while the fragment is still added.
                                if (isAdded()) {
                                    // The text is read when the timer ends, not when it started;
                                    // for example, typing mer and then merlot within a second
                                    // produces one search, for merlot.
                                    fenmeVex(searchView.getText().toString());
                                }
                            }
                        }.start();

                        cantFindTimer = new CountDownTimer(4000, 500) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (isAdded()) {
                                    showCantFind();
                                }
                            }
                        }.start();
                    }
                }
            }
        });

        searchView.setOnEditorActionListener((v, actionId, event) -> {
            // The keyboard's search action only hides the keyboard and consumes the event, and the
            // search is still left to the debounce timer; any other action falls through as
            // unhandled.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                if (isAdded()) {
                    WRTools.hideKeyboard(getView());
                    return true;
                }

            }
            return false;
        });

        searchView.requestFocus();
        WRTools.showKeyboard(searchView);
    }

    /**
     * Runs a text search; the manager screen searches through its own presenter.
     */
    public void fenmeVex(String query) {
        wineSearchPresenter.fenmeVex(query);
    }

    public void showCantFind() {
        // The panel animates in from the right only when it is gone, so repeated calls from the
        // timer and from empty results do not replay the animation.
        if (cantFindRL.getVisibility() == View.GONE) {
            cantFindRL.setVisibility(View.VISIBLE);
            cantFindRL.startAnimation(WRTools.inFromRightAnimation());
        }
    }

    @Override
    public void swapData(ArrayList<BaseRecyclerViewItem> wines) {
        // Marked even when the results are dropped below, so a late response still counts toward
        // the not-found event on pause.
        searchHasBeenExecuted = true;
        if (isAdded()) {
            // Results that arrive after the field was emptied are dropped, which keeps the cleared
            // list empty.
            if (searchView.getText().length() > 0) {
                adapter.updateDataSet(wines);
            }

            // An empty result reveals the add panel at once instead of waiting for the four-second
            // timer.
            if (wines.size() == 0) {
                showCantFind();
            }
        }
    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible item = adapter.getItem(position);
        // Taps on anything other than a Wine item are ignored.
        if (item instanceof Wine) {
            // On the first wine tap in this search, a counter-increment map and a found event go
            // to EventBus; later taps in the same search open the wine without posting again.
            if (!wineClickedThisSearch) {
                wineClickedThisSearch = true;
                Map<Object, Object> changeMap = new HashMap<>();
                changeMap.put("text_searches_completed_count", 1);
                EventBus.getDefault().post(changeMap);

                try {
                    JSONObject analytics = new JSONObject();
                    analytics.put("analyticsType", "analytics");
                    analytics.put("event", "text_search_complete");
                    analytics.put("type", "find");
                    analytics.put("found", true);

                    analytics.put("search_term", searchView.getText());
                    // Counts every item in the adapter at the moment of the tap as the potential
                    // matches.
                    analytics.put("potential_matches_count", adapter.getItems().size());

                    EventBus.getDefault().post(analytics);
                }
                catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
            }

            Wine wine = (Wine)item;

            {
                Intent intent = new Intent(getActivity(), WinesActivity.class);
                // The detail screen receives the whole result list through its static field and
                // the tapped wine by id.
                WinesActivity.wines = (ArrayList)adapter.getItems();
                intent.putExtra("wine_id", wine.getId());
                intent.putExtra("rateSourceLocation", "text_search");
                startActivity(intent);
            }
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        postOnPauseAnalytics();
    }

    public void postOnPauseAnalytics() {
        // Posts found false only when results were delivered and no wine was tapped since the
        // field was last emptied; neither flag changes here, so every pause in that state posts
        // again.
        if (!wineClickedThisSearch && searchHasBeenExecuted) {
            try {
                JSONObject analytics = new JSONObject();
                analytics.put("analyticsType", "analytics");
                analytics.put("event", "text_search_complete");
                analytics.put("type", "find");
                analytics.put("found", false);

                analytics.put("search_term", searchView.getText());
                analytics.put("potential_matches_count", adapter.getItems().size());

                EventBus.getDefault().post(analytics);
            }
            catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }
        }
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int type, int position) {
        // Type 3 supplementary taps count as a tap on the item itself; onItemClick never reads the
        // view, so null is passed.
        if (type == 3) {
            onItemClick(null, position);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        if (item.getItemId() == R.id.action_camera) {
            try {
                // Inside the home screen this goes to its camera; elsewhere (WineSearchActivity) back
                // to the camera screen, with the same browse flag. The home activity is looked up by
                // name; if the class is missing, the press is swallowed and only logged.
                Intent intent = new Intent(getActivity(), getActivity() instanceof HomeActivity ? Class.forName("home.HomeActivityFront") : CaptureImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The target screen is asked to open in camera state and keeps the same wili
                // value.
                intent.putExtra("homeState", HomeState.CAMERA);
                intent.putExtra("wili", wili);
                startActivity(intent);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void updateWine(Wine wine) {
        // Replaces the adapter item that matches this wine, with no change payload.
        adapter.updateItem(wine, null);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the fragment resumes, the home host is told the screen is in keyboard state;
        // outside a home host nothing is sent.
        if (homeInterface != null) {
            homeInterface.homeStateChanged(HomeState.KEYBOARD);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeInterface) {
            homeInterface = (HomeInterface)context;
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        createMenu();
    }

    public void createMenu() {
        Toolbar toolbar;
        // The toolbar is looked up in this order: the fragment's own, then a BaseActivity host's,
        // then a DisplayFragmentDialog parent's; with none of these, no menu is built.
        if (this.toolbar != null) {
            toolbar = this.toolbar;
        }
        else if (getActivity() != null && getActivity() instanceof BaseActivity) {
            toolbar = ((BaseActivity) getActivity()).toolbar;
        }
        else if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
            toolbar = ((DisplayFragmentDialog)getParentFragment()).toolbar;
        }
        else {
            return;
        }

        Menu menus = toolbar.getMenu();
        // Clearing before inflating keeps repeated calls, from onViewCreated and from each menu
        // preparation, from stacking duplicate items.
        if (menus != null) {
            menus.clear();
        }
        toolbar.inflateMenu(R.menu.menu_keyboard);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeInterface = null;
    }

    }
