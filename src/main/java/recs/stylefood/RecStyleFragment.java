/*
 * Lets the user build an ordered list of preference styles from the appealing ones for a wine
 * type, and returns it as the activity result. The top table mirrors selectedStyles: items can be
 * dragged to reorder, swiped away or removed by their supplementary action, and each removed style
 * goes back to the head of the bottom table. The bottom table holds the remaining candidates,
 * filtered by the search box; tapping one moves it to the top, and its supplementary action shows
 * the style's description in a dialog. Candidates come from the most recent group style or,
 * without one, from RecStylePresenter through getStylesSuccess, in both cases minus the styles
 * already selected. Each move ends in tablesUpdated, which resizes the top table and refreshes the
 * count.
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
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseListFragment;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;

import models.GroupStyle;
import models.PreferenceStyle;
import models.WineType;

import reusable.DisplayTextShortDialog;

import tools.WRTools;

import views.VerticalSpaceItemDecoration;
import views.WRTextView;

public class RecStyleFragment extends BaseListFragment implements FlexibleAdapter.OnItemMoveListener, FlexibleAdapter.OnItemSwipeListener, BaseAdapter.SupplementaryOnItemClickListener, RecStyleMvpView {

    /**
     * Adapter variations
     */
    public static int VARIATION_TOP = 0;
    /**
     * Set on topAdapter and bottomAdapter in setupLayout to mark which of the two lists each
     * adapter serves.
     */
    public static int VARIATION_BOTTOM = 1;

    /**
     * Init contract
     */
    private RecStylePresenter presenter;

    /**
     * Init adapter
     */
    private BaseAdapter topAdapter;
    /**
     * Bottom list of candidates; its clicks go to recStyleObject rather than to the fragment,
     * which handles the top list.
     */
    private BaseAdapter bottomAdapter;
    /**
     * Created with the fragment so it exists when setupLayout hands it to bottomAdapter.
     */
    private RecStyleObject recStyleObject = new RecStyleObject();

    /**
     * Init views
     */
    public RecyclerView topTable;
    public RecyclerView bottomTable;
    public WRTextView stylesCount;

    /**
     * Init objects
     */
    private GroupStyle groupStyle;
    private WineType wineType;
    /**
     * Current selection in display order. topAdapter shows the same items and every handler
     * changes both, so a top position also indexes this list. doneClicked returns it.
     */
    private ArrayList<PreferenceStyle> selectedStyles;

    /**
     * Factory
     */
    public static RecStyleFragment newInstance(WineType wineType, ArrayList<PreferenceStyle> selectedStyles) {
        // getDataFromIntent reads these arguments back under the same keys.
        RecStyleFragment recStyleFragment = new RecStyleFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("wineType", wineType);
        bundle.putParcelableArrayList("selectedStyles", selectedStyles);
        recStyleFragment.setArguments(bundle);
        return recStyleFragment;
    }

    /**
     * Overrides
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_rec_style, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repeatingWorkKey = "preferences";
        //Get data
        if (groupStyle != null) {
            // A copy, so removing the selected styles and picking from the list leave the cached
            // group style as it is.
            ArrayList<PreferenceStyle> preferenceStyles = new ArrayList<>(groupStyle.getPreferenceStyles());
            //Remove already selected
            preferenceStyles.removeAll(selectedStyles);

            // bottomAdapter is assigned in setupLayout, which must already have run.
            bottomAdapter.updateDataSet(preferenceStyles);
            // With nothing left to pick, the done button is hidden.
            if (preferenceStyles.size() == 0) {
                getView().findViewById(R.id.done_button).setVisibility(View.GONE);
            }
        } else {
            // Only this branch creates a presenter, hence the null check in onDestroy.
            presenter = new RecStylePresenter(repeatingWorkKey, this);
            presenter.getStyles(wineType);
        }
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Null when there is no recent group style, which sends onViewCreated to the presenter
        // path.
        groupStyle = GroupStyle.getMostRecentGroupStyle();
        wineType = (WineType) getArguments().getSerializable("wineType");
        selectedStyles = getArguments().getParcelableArrayList("selectedStyles");
    }

    @Override
    public void bindViews() {
        super.bindViews();
        // The views are looked up from getView(), so the layout must be inflated; setupLayout uses
        // topTable, bottomTable and stylesCount and must run after this.
        topTable = (RecyclerView) getView().findViewById(R.id.topTable);
        bottomTable = (RecyclerView) getView().findViewById(R.id.bottomTable);
        stylesCount = (WRTextView) getView().findViewById(R.id.stylesCount);
        //done_button
        getView().findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doneClicked();
            }
        });
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // The fragment itself listens to the top list for moves, swipes and supplementary clicks.
        topAdapter = new BaseAdapter(this);
        LinearLayoutManager topLayoutManager = new LinearLayoutManager(getActivity());
        //Set recyclerview
        topTable.setLayoutManager(topLayoutManager);
        topTable.addItemDecoration(new VerticalSpaceItemDecoration((int) getResources().getDimension(R.dimen.padding_outside)));
        topTable.setAdapter(topAdapter);
        // Swiping, handle drags and long-press drags are enabled only on the top list, and reach
        // onItemSwipe and onItemMove.
        topAdapter.setSwipeEnabled(true);
        topAdapter.setVariation(VARIATION_TOP);
        topAdapter.setHandleDragEnabled(true);
        topAdapter.setLongPressDragEnabled(true);
        topTable.setHasFixedSize(true);
        topTable.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
            return false;
        });
        // A separate list from selectedStyles; the handlers change both side by side so positions
        // keep matching.
        topAdapter.updateDataSet(new ArrayList<>(selectedStyles));

        // Only the bottom list gets emptyLayout.
        bottomAdapter = new BaseAdapter(emptyLayout, recStyleObject);
        bottomAdapter.setVariation(VARIATION_BOTTOM);
        LinearLayoutManager bottomLayoutManager = new LinearLayoutManager(getActivity());
        //Set recyclerview
        bottomTable.setLayoutManager(bottomLayoutManager);
        bottomTable.addItemDecoration(new VerticalSpaceItemDecoration((int) getResources().getDimension(R.dimen.padding_outside)));
        bottomTable.setAdapter(bottomAdapter);
        bottomTable.setHasFixedSize(true);
        bottomTable.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
            return false;
        });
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
                // Only the bottom list is filtered; the top list never is, which its
                // position-based handlers rely on.
                bottomAdapter.setFilter(s.toString());
            }
        });

        searchView.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                WRTools.hideKeyboard(searchView);
                return true;
            }
            return false;
        });
        // Sizes the top table and sets the count for the initial selection.
        tablesUpdated();
        //Empty view
        emptyText.setText(getString(R.string.choose_preference_empty));
        emptyButton.setText(getString(R.string.go_back));
    }

    @Override
    public void emptyButtonClicked() {
        super.emptyButtonClicked();
        getActivity().finish();
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
        // position is used directly on selectedStyles because the unfiltered top list has the same
        // order. The style goes to index 0 of the bottom list, and clearing the search resets the
        // filter so it is shown again.
        PreferenceStyle preferenceStyle = selectedStyles.get(position);
        selectedStyles.remove(position);
        topAdapter.removeFromAdapter(position);
        bottomAdapter.addToAdapter(0, preferenceStyle);
        searchView.setText("");
        tablesUpdated();
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        return true;
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Keeps selectedStyles in the top list's order; each call swaps the two positions, so a
        // drag reported as 0→1 then 1→2 moves the first style to third place.
        Collections.swap(selectedStyles, fromPosition, toPosition);
    }

    @Override
    public void onItemSwipe(int position, int direction) {
        // Same steps as a supplementary click on a top item; the swipe direction is not used.
        PreferenceStyle preferenceStyle = selectedStyles.get(position);
        selectedStyles.remove(position);
        topAdapter.removeFromAdapter(position);
        bottomAdapter.addToAdapter(0, preferenceStyle);
        searchView.setText("");
        tablesUpdated();
    }

    public void doneClicked() {
        Intent returnIntent = new Intent();
        // The list goes back in its current order, including any drag reordering.
        returnIntent.putExtra("selectedStyles", selectedStyles);
        getActivity().setResult(Activity.RESULT_OK, returnIntent);
        getActivity().finish();
    }

    @Override
    public void getStylesSuccess(ArrayList<PreferenceStyle> preferenceStyles) {
        //Remove already selected
        preferenceStyles.removeAll(selectedStyles);
        // The presenter's list was changed in place by removeAll; with nothing left, the done
        // button is hidden as on the group-style path.
        bottomAdapter.updateDataSet(preferenceStyles);
        if (preferenceStyles.size() == 0) {
            getView().findViewById(R.id.done_button).setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            presenter.detachView();
        }
    }

    /**
     * Grows the top table by 65dp per selected row plus 10dp while that stays under half the
     * screen height, then caps it at half. Example with 65dp = 195px, 10dp = 30px and a 2000px
     * screen: 3 styles need 585px, under 1000, so the height is 615px; 6 styles need 1170px, so
     * the height is 1000px.
     */
    public void tablesUpdated() {
        //Modify top table
        if (selectedStyles.size() * WRTools.convertDpToPixel(65) < WRTools.getScreenHeight() / 2) {
            ViewGroup.LayoutParams layoutParams = topTable.getLayoutParams();
            layoutParams.height = selectedStyles.size() * WRTools.convertDpToPixel(65) + WRTools.convertDpToPixel(10);
            topTable.setLayoutParams(layoutParams);
        } else {
            ViewGroup.LayoutParams layoutParams = topTable.getLayoutParams();
            layoutParams.height = WRTools.getScreenHeight() / 2;
            topTable.setLayoutParams(layoutParams);
        }
        //Update other views
        bottomAdapter.notifyDataSetChanged();
        topAdapter.notifyDataSetChanged();
        stylesCount.setText(String.valueOf(selectedStyles.size()) + " " + getString(R.string.style_selected));
        //Scroll to position
        topTable.scrollToPosition(selectedStyles.size() - 1);
    }

    /**
     * Help class
     */
    private class RecStyleObject implements FlexibleAdapter.OnItemClickListener, BaseAdapter.SupplementaryOnItemClickListener {

        /**
         * Kept apart from the fragment, which already takes the top list's supplementary clicks
         * through the same interface.
         */
        @Override
        public boolean onItemClick(View view, int position) {
            // Position refers to the filtered bottom list, so the item is taken from the adapter,
            // not from a source list, and removed from the stored full list by equality (style id).
            IFlexible iFlexible = bottomAdapter.getItem(position);
            if (iFlexible instanceof PreferenceStyle) {
                final PreferenceStyle preferenceStyle = (PreferenceStyle) iFlexible;
                selectedStyles.add(preferenceStyle);
                topAdapter.addToAdapter(preferenceStyle);
                bottomAdapter.getItems().remove(preferenceStyle);
                bottomAdapter.removeItem(position);
                // The bottom list jumps back to its top after each pick.
                bottomTable.scrollToPosition(0);
                tablesUpdated();
            }
            return false;
        }

        @Override
        public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
            // Only shows the description; the style stays in the bottom list.
            IFlexible iFlexible = bottomAdapter.getItem(position);
            if (iFlexible instanceof PreferenceStyle) {
                final PreferenceStyle preferenceStyle = (PreferenceStyle) iFlexible;
                DisplayTextShortDialog displayTextShortDialog = DisplayTextShortDialog.newInstance(preferenceStyle.getName(), preferenceStyle.getStyle().getDescription());
                // The dialog goes on the child fragment manager, tagged with its class name.
                displayTextShortDialog.show(getChildFragmentManager(), displayTextShortDialog.getClass().getSimpleName());
            }
        }
    }

}
