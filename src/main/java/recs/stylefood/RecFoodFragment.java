/*
 * Shows a searchable list of foods and returns the one tapped to the calling activity as its
 * result. Foods come either straight from the most recent group style or, when there is none, from
 * RecFoodPresenter, which loads them off the main thread and calls getFoodsSuccess. Both paths
 * drop any food whose name is in the ignores list before filling the adapter. The adapter is built
 * in setupLayout and read by both data paths, the search box filters it as the text changes, and
 * the chosen food goes back with the editingId the caller passed in.
 */
package recs.stylefood;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import androidx.recyclerview.widget.LinearLayoutManager;

import base.BaseAdapter;
import base.BaseListFragment;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;

import models.Food;
import models.GroupStyle;
import models.WineType;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;

public class RecFoodFragment extends BaseListFragment implements FlexibleAdapter.OnItemClickListener, RecFoodMvpView {

    /**
     * Init contract
     */
    private RecFoodPresenter presenter;

    /**
     * Init adapter
     */
    private BaseAdapter adapter;

    /**
     * Init objects
     */
    private GroupStyle groupStyle;
    private WineType wineType;
    /**
     * Names of foods to leave out of the list, matched against Food.getName() with equals, so
     * spelling and case must match exactly.
     */
    private ArrayList<String> ignores;
    /**
     * Not used here except to be handed back unchanged in the result intent next to the chosen
     * food.
     */
    private long editingId;

    /**
     * Factory
     */
    public static RecFoodFragment newInstance(WineType wineType, ArrayList<String> ignores, long editingId) {
        // getDataFromIntent reads these arguments back under the same keys, so a key changed here
        // must change there too.
        RecFoodFragment recFoodFragment = new RecFoodFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("wineType", wineType);
        bundle.putStringArrayList("ignores", ignores);
        bundle.putLong("editingId", editingId);
        recFoodFragment.setArguments(bundle);
        return recFoodFragment;
    }

    /**
     * Overrides
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rec_food, container, false);
        return view;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Taken from the most recent group style, as the style picker does; it is null for one
        // person, and then the presenter path is taken.
        groupStyle = GroupStyle.getMostRecentGroupStyle();
        wineType = (WineType) getArguments().getSerializable("wineType");
        ignores = getArguments().getStringArrayList("ignores");
        editingId = getArguments().getLong("editingId");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repeatingWorkKey = "preferences";
        //Get data
        if (groupStyle != null) {
            ArrayList<Food> foods = new ArrayList<>();
            for (Food food : groupStyle.getFoods()) {
                if (!ignores.contains(food.getName())) {
                    foods.add(food);
                }
            }
            // adapter is only assigned in setupLayout, so that must already have run. The filtered
            // copy leaves the group style's own food list untouched. Example: ignores ["Fish"]
            // with foods [Fish, Beef] shows only Beef.
            adapter.updateDataSet(foods);
        } else {
            // Results arrive later through getFoodsSuccess.
            presenter = new RecFoodPresenter(repeatingWorkKey, this);
            presenter.getFoods(wineType);
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // The fragment is passed as the click listener so taps reach onItemClick, and emptyLayout
        // is given to the adapter.
        adapter = new BaseAdapter(emptyLayout, this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        adapter.handleSearchBarScrolling(layoutManager, appBarLayout);
        //Set recyclerview
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Returning false leaves the touch to the list, so scrolling still works after the
        // keyboard is hidden.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
            return false;
        });
        //Enable fast scroller
        adapter.setFastScroller(fastScroller);
        //Search view
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(final Editable s) {
                // Text changes that arrive while the fragment is not added are dropped instead of
                // filtering the adapter.
                if (isAdded()) {
                    adapter.setFilter(s.toString());
                }
            }
        });
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            // Only the search action is consumed by returning true; any other editor action falls
            // through to default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && isAdded()) {
                WRTools.hideKeyboard(getView());
                return true;
            }
            return false;
        });
        searchView.setHint(getString(R.string.search_foods));
        //Empty view
        emptyText.setText(getString(R.string.choose_food_empty));
        emptyButton.setText(getString(R.string.go_back));
    }

    @Override
    public void emptyButtonClicked() {
        super.emptyButtonClicked();
        // No result is set here, so unless one was set earlier the caller sees RESULT_CANCELED.
        getActivity().finish();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible iFlexible = adapter.getItem(position);
        // Items that are not Food are ignored and the tap does nothing.
        if (iFlexible instanceof Food) {
            final Food food = (Food) iFlexible;

            Intent returnIntent = new Intent();
            returnIntent.putExtra("food", food);
            returnIntent.putExtra("editingId", editingId);
            getActivity().setResult(Activity.RESULT_OK, returnIntent);
            getActivity().finish();
        }
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // presenter is null on the group-style path, since it is only created in the else branch
        // of onViewCreated.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Contract callbacks
     */
    @Override
    public void getFoodsSuccess(ArrayList<Food> foodsPassed) {
        // Same name filter as the group-style path; a new list is built, so the presenter's list
        // is not changed.
        ArrayList<Food> foods = new ArrayList<>();
        for (Food food : foodsPassed) {
            if (!ignores.contains(food.getName())) {
                foods.add(food);
            }
        }
        adapter.updateDataSet(foods);
    }

}
