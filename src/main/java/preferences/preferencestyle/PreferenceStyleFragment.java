/*
 * Lists the preference styles for one wine type in a RecyclerView with sticky headers, a fast
 * scroller and a text filter. Tapping a style row opens a PreferenceStyleDialog. Data comes from a
 * PreferenceStylePresenter built in onViewCreated and returns through getStylesSuccess and
 * getSuggestionsSuccess. The fragment is also the dialog's listener, turning its choices into
 * presenter calls or navigation. The search text and a pending scroll check are kept in fields, so
 * values set before the adapter exists still take effect once setupLayout builds it.
 */
package preferences.preferencestyle;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseAdapter;
import base.BaseListFragment;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import home.HomeActivity;
import home.HomeState;
import home.TabActivity;

import java.util.ArrayList;

import models.PreferenceStyle;
import models.Recommendation;
import models.WineType;

import recs.GetRecsActivity;
import recs.RecommendationActivity;
import recs.RefineType;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;

public class PreferenceStyleFragment extends BaseListFragment implements PreferenceStyleMvpView, SwipeRefreshLayout.OnRefreshListener, FlexibleAdapter.OnItemClickListener, PreferenceStyleDialog.PreferenceStyleDialogListener {

    private WineType wineType;
    private View appBarLayout;

    private String searchText;
    private boolean checkIfSearchBarShouldScroll;
    private BaseAdapter adapter;

    /**
     * appBarLayout is a plain field and is not in the arguments, so only this factory sets it.
     * wineType is stored in the bundle under "wineType".
     */
    public static PreferenceStyleFragment newInstance(WineType wineType, View appBarLayout){
        PreferenceStyleFragment preferenceStyleFragment = new PreferenceStyleFragment();
        preferenceStyleFragment.appBarLayout = appBarLayout;
        Bundle args = new Bundle();
        args.putSerializable("wineType", wineType);
        preferenceStyleFragment.setArguments(args);
        return preferenceStyleFragment;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        // If the fragment becomes visible before setupLayout has built the adapter, the check is
        // deferred through checkIfSearchBarShouldScroll, which setupLayout reads.
        if (visible) {
            if(adapter != null) {
                adapter.checkIfSearchBarShouldScroll();
            }
            else{
                checkIfSearchBarShouldScroll = true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void getDataFromIntent(){
        super.getDataFromIntent();
        wineType = (WineType)getArguments().getSerializable("wineType");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_preference_style,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repeatingWorkKey = "preferences";
        // Building the presenter shows progress and starts loading at once, and getStylesSuccess
        // needs the adapter to be non-null when results arrive.
        preferenceStylePresenter = new PreferenceStylePresenter(repeatingWorkKey, wineType, this);
    }

    @Override
    public void getStylesSuccess(ArrayList<PreferenceStyle> styles) {
        // Results can return after the fragment is detached; they are dropped so no views are
        // touched.
        if(!isAdded()){
            return;
        }
        adapter.updateDataSet(styles);
        // The current filter is applied again after the items are replaced. For example, text
        // typed before loading finishes still filters the new list.
        adapter.setFilter(searchText);
    }

    private PreferenceStylePresenter preferenceStylePresenter;

    @Override
    public void onDestroy(){
        super.onDestroy();
        // The presenter is null if the view was never created, since onViewCreated builds it.
        if(preferenceStylePresenter != null){
            preferenceStylePresenter.detachView();
        }
    }

    @Override
    public void setupLayout(){
        super.setupLayout();

        adapter = new BaseAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        // For ALL, the search bar is not linked to scrolling and pull-to-refresh is turned off.
        // Otherwise the deferred flag is inverted: a visible-before-setup fragment passes false
        // here, which allows the check after updates.
        if(wineType != WineType.ALL){
            adapter.handleSearchBarScrolling(layoutManager, appBarLayout);
            adapter.setDontCheckSearchOnPostUpdate(!checkIfSearchBarShouldScroll);
        }
        else{
            swipeRefreshLayout.setEnabled(false);
        }
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        // Hides the keyboard on any touch. Returning false leaves scrolling and item clicks
        // working.
        recyclerView.setOnTouchListener((v, event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });

        adapter.setDisplayHeadersAtStartUp(true);
        adapter.setStickyHeaders(true);
        adapter.setFastScroller(fastScroller);

        swipeRefreshLayout.setOnRefreshListener(this);
    }

    public void scrollToTop(){
        recyclerView.scrollToPosition(0);
    }

    /**
     * The text is stored even before the adapter exists, so getStylesSuccess can apply it later.
     */
    public void setSearchText(String text){
        searchText = text;
        if(adapter != null) {
            adapter.setFilter(searchText);
        }
    }

    @Override
    public void onRefresh() {
        preferenceStylePresenter.pulledToRefresh();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible item = adapter.getItem(position);
        // Only PreferenceStyle rows open the dialog; other items, such as headers, are ignored.
        if(item instanceof PreferenceStyle) {
            PreferenceStyleDialog preferenceStyleDialog = PreferenceStyleDialog.newInstance((PreferenceStyle) item, this);
            preferenceStyleDialog.show(getChildFragmentManager(), preferenceStyleDialog.getClass().getSimpleName());
        }
        return false;
    }

    @Override
    public void getSuggestionsSuccess(Recommendation recommendation){
        Intent intent = new Intent(getActivity(), RecommendationActivity.class);
        // The recommendation is passed through a static field on RecommendationActivity. Only the
        // "suggestion" flag goes into the intent.
        RecommendationActivity.recommendation = recommendation;
        intent.putExtra("suggestion", true);
        startActivity(intent);
    }

    @Override
    public void getSuggestions(PreferenceStyle style, RefineType refineType){
        preferenceStylePresenter.getSuggestions(style, refineType);
    }

    @Override
    public void getRecs(PreferenceStyle style){
        // Routes by host activity. HomeActivity gets the style set and then switches to the RECS
        // state. TabActivity gets recsClicked. Any other host starts GetRecsActivity with the
        // style as the "style" extra.
        if(getActivity() != null && getActivity() instanceof HomeActivity){
            ((HomeActivity)getActivity()).setPreferenceStyle(style);
            ((HomeActivity)getActivity()).switchToHomeState(HomeState.RECS);
        }
        else if(getActivity() != null && getActivity() instanceof TabActivity){
            ((TabActivity)getActivity()).recsClicked(style, true);
        }
        else{
            Intent intent = new Intent(getActivity(), GetRecsActivity.class);
            intent.putExtra("style", style);
            startActivity(intent);
        }
    }
}
