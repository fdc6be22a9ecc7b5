/*
 * Shows one photo from a batch of image-recognition results and lets the user confirm one
 * candidate wine, run a free-text or brand search, or tick "no match" and type a title. Per-photo
 * state lives in the ImageRecMatchTools singleton, keyed by the file: the match map, name map,
 * results map and info map. The singleton is chosen by whether this object is a
 * ManagerImageRecMatchFragment. getDataFromIntent loads the file and its candidates, setupLayout
 * builds the list and the search watchers, and onResume restores any saved choice. The noMatch
 * checkbox drives most view states through onCheckedChanged, while canWeMoveForward both answers
 * and sets whether the parent pager may swipe. Searches go to the presenter, whose results come
 * back through swapData.
 */
package fenmevex.consumer.match;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseListFragment;
import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import models.ImageRec;
import models.Wine;

import org.greenrobot.eventbus.EventBus;

import fenmevex.ImageRecMatchTools;
import fenmevex.manager.match.ManagerImageRecMatchFragment;

import tools.WRTools;
import tools.WineRingApp;

import views.VerticalSpaceItemDecoration;
import views.WRButton;
import views.WRCheckBox;
import views.WRInputView;
import views.WRTextView;

/**
 * The fragment is itself the listener for list item clicks, brand-search clicks, checkbox changes
 * and edits to the title field.
 */
public class ImageRecMatchFragment extends BaseListFragment implements ImageRecMatchMvpView,
        FlexibleAdapter.OnItemClickListener, BaseAdapter.SupplementaryOnItemClickListener,
        CompoundButton.OnCheckedChangeListener, TextWatcher {

    // Views
    public ImageView previousButton, nextButton;
    /**
     * Created in setupRecyclerView; it stays null until then, which is why onResume checks it.
     */
    public BaseAdapter adapter;
    public SimpleDraweeView wineImageView;
    public WRButton wineDetailsButton;
    public WRButton searchButton;
    public WRTextView orTV, yourSubmission;
    public WRButton submitButton, changeButton;
    public LinearLayout noMatchLL;
    public RelativeLayout search_container;
    public WRCheckBox noMatch;
    public WRInputView titleInput;

    /**
     * The pending search delay; each keystroke in search mode cancels it and starts a new one.
     */
    public CountDownTimer countDownTimer;
    /**
     * 1-based position of this file in the shared file list: a file at index 2 gives 3, and a file
     * not in the list gives 0.
     */
    public int currentWineLocation;
    public int totalWines;
    /**
     * Passed to adapter.setVariation when a brand search starts; onCheckedChanged sets the
     * variation back to 0.
     */
    public final static int VARIATION_BRAND_SEARCH = 1;

    public final static int ID_PERMISSION = 1;
    public final static int ID_POST_DENIAL = 2;
    public final static int ID_LABEL = 3;
    public ImageRecMatchPresenter presenter;
    public File file;
    /**
     * Candidates from the results map; it stays an empty list when none are stored for this file.
     */
    public ArrayList<ImageRec> potentialMatches = new ArrayList<ImageRec>();
    /**
     * True during free-text search, where typing queries the presenter; false means typing only
     * filters the adapter's current items.
     */
    public boolean inSearchMode = false;

    @Override
    public void bindViews() {
        super.bindViews();
        wineImageView = (SimpleDraweeView) getView().findViewById(R.id.wine_image);
        wineDetailsButton = (WRButton) getView().findViewById(R.id.wineDetailsButton);
        searchButton = (WRButton) getView().findViewById(R.id.searchButton);
        orTV = (WRTextView) getView().findViewById(R.id.orTV);
        submitButton = (WRButton) getView().findViewById(R.id.submit_button);
        changeButton = (WRButton) getView().findViewById(R.id.change_button);
        noMatch = (WRCheckBox) getView().findViewById(R.id.noMatch);
        previousButton = (ImageView) getView().findViewById(R.id.previousButton);
        search_container = (RelativeLayout) getView().findViewById(R.id.search_container);
        noMatchLL = (LinearLayout) getView().findViewById(R.id.noMatchLL);
        nextButton = (ImageView) getView().findViewById(R.id.nextButton);
        titleInput = (WRInputView) getView().findViewById(R.id.title_input_view);
        yourSubmission = (WRTextView) getView().findViewById(R.id.your_submission);
        getView().findViewById(R.id.wineDetailsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wineDetailsClicked();
            }
        });
        getView().findViewById(R.id.searchButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchButtonClicked();
            }
        });
        getView().findViewById(R.id.previousButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousClicked();
            }
        });
        getView().findViewById(R.id.nextButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextClicked();
            }
        });
        getView().findViewById(R.id.wine_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wineImageClicked();
            }
        });
        getView().findViewById(R.id.submit_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClicked();
            }
        });
        getView().findViewById(R.id.change_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick toggles the checkbox, so onCheckedChanged runs and undoes the
                // confirmed pick.
                noMatch.performClick();
            }
        });
    }

    /**
     * Switches to manual title entry: the checkbox becomes a cancel control, and the choice
     * buttons and list are hidden. The visible title field makes canWeMoveForward return true.
     */
    public void wineDetailsClicked() {
        noMatch.setText(getString(R.string.cancel_add_wine));
        noMatch.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
        noMatch.setDrawable(getResources().getDrawable(R.drawable.ic_x_nocircle_colored), 15);
        noMatch.setEnabled(true);
        // The listener is detached so that unchecking runs nothing. A later tap checks the box and
        // runs onCheckedChanged(true), which brings the two choice buttons back.
        noMatch.setOnCheckedChangeListener(null);
        noMatch.setChecked(false);
        noMatch.setOnCheckedChangeListener(this);
        wineDetailsButton.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        orTV.setVisibility(View.GONE);
        titleInput.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
    }

    public void searchButtonClicked() {
        // Records text_search as this file's result type, replacing the default "match" set in
        // getDataFromIntent.
        ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).updateInfoMap(file, "result", "text_search");
        submitButton.setVisibility(View.GONE);
        searchView.requestFocus();
        WRTools.showKeyboard(searchView);
        searchView.setHint(getString(R.string.search_for_wines));
        searchView.setText("");
        // From here, typing in the search view sends delayed queries to the presenter instead of
        // filtering the list.
        inSearchMode = true;
        noMatch.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
        noMatch.setText(getString(R.string.cancel_text_search));
        noMatch.setDrawable(getResources().getDrawable(R.drawable.ic_x_nocircle_colored), 15);
        noMatch.setEnabled(true);
        noMatch.setOnCheckedChangeListener(null);
        noMatch.setChecked(false);
        noMatch.setOnCheckedChangeListener(this);
        noMatchLL.setVisibility(View.GONE);
        search_container.setVisibility(View.VISIBLE);
        // Empties the list so old candidates are not shown before search results arrive through
        // swapData.
        adapter.clearDataSet();
        recyclerView.setVisibility(View.VISIBLE);
    }

    public void previousClicked() {
        if (getParentFragment() != null) {
            ((ImageRecPagerFragment) getParentFragment()).moveToPrevious();
        }
    }

    public String getErrorMessage(){
        return getString(R.string.select_match_error);
    }

    /**
     * Moves only when canWeMoveForward allows it; otherwise it shows the select-match error.
     */
    public void nextClicked() {
        if (canWeMoveForward()) {
            if (getParentFragment() != null) {
                ((ImageRecPagerFragment) getParentFragment()).moveToNext();
            }
        } else {
            showSnackBar(getErrorMessage(), true);
       }
    }

    public void wineImageClicked() {
        WRTools.showImageDialog(file, getChildFragmentManager());
    }

    /**
     * Posts an ImageRecMatchTools event with true and the manager flag on the EventBus after
     * leaving the parent pager.
     */
    public void submitClicked() {
        if (canWeMoveForward()) {
            showProgressIndicator();
            ((ImageRecPagerFragment) getParentFragment()).leaveFragment();
            EventBus.getDefault().post(new ImageRecMatchTools(true, this instanceof ManagerImageRecMatchFragment));
        } else {
            showSnackBar(getErrorMessage(), true);
        }
    }

    /**
     * The file travels in the arguments under "file", and getDataFromIntent reads it back.
     */
    public static ImageRecMatchFragment newInstance(File file) {
        ImageRecMatchFragment fragment = new ImageRecMatchFragment();
        Bundle args = new Bundle();
        args.putSerializable("file", file);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_rec_match, container, false);
        return view;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        file = (File) getArguments().getSerializable("file");
        boolean isManager = this instanceof ManagerImageRecMatchFragment;
        // Every photo starts with "match" as its result type; search and brand-search clicks
        // overwrite it.
        ImageRecMatchTools.getInstance(isManager).updateInfoMap(file, "result", "match");
        // With no file, it posts a false event and an error message, then leaves the fragment.
        if (file == null) {
            EventBus.getDefault().post(new ImageRecMatchTools(false, isManager));
            leaveFragment();
            EventBus.getDefault().post(getString(R.string.call_failed_general));
        }
        // potentialMatches is replaced only when a stored list exists, so it is never set to null
        // here.
        if (ImageRecMatchTools.getInstance(isManager).getResultsMap().get(file) != null) {
            potentialMatches = (ArrayList) ImageRecMatchTools.getInstance(isManager).getResultsMap().get(file);
        }
        // indexOf returns -1 for a missing file, which gives 0 after the +1.
        currentWineLocation = ImageRecMatchTools.getInstance(isManager).getFiles().indexOf(file) + 1;
        totalWines = ImageRecMatchTools.getInstance(isManager).getFiles().size();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Shows the toolbar divider again whenever this fragment becomes visible.
        if(!hidden) {
            toggleToolbarDivider(true);
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // Without a file, none of the views below are set up.
        if (file == null) {
            return;
        }
        toggleToolbarDivider(true);
        WRTools.showImage(wineImageView, file, wineImageView.getWidth(), wineImageView.getHeight());
        setupRecyclerView();
        // The button reads as a batch submit when the tools are in multi mode.
        submitButton.setText(getString(ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).isMultiMode() ? R.string.submit_batch : R.string.submit));
        // Next is hidden on the last photo and Previous on the first; with 3 of 3, only Previous
        // shows.
        if(currentWineLocation == totalWines){
            nextButton.setVisibility(View.GONE);
        }else{
            nextButton.setVisibility(View.VISIBLE);
        }
        if(currentWineLocation == 1){
            previousButton.setVisibility(View.GONE);
        }else{
            previousButton.setVisibility(View.VISIBLE);
        }
        // The counter appears only for batches of more than one, for example "2 <of> 5" with the
        // localized word.
        if(totalWines > 1){
            yourSubmission.setText(currentWineLocation + " " + getString(R.string.of) + " " + totalWines);
        }
        noMatch.setOnCheckedChangeListener(this);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {
                // Text can still change after the fragment has been removed.
                if (!isAdded()) {
                    return;
                }
                // Each change cancels the pending query, so only a pause of one second after the
                // last keystroke sends a query. Typing "merlot" quickly sends a single query.
                if (inSearchMode) {
                    if (countDownTimer != null) {
                        countDownTimer.cancel();
                    }
                    // Once there's no string in the search view, clear the adapter
                    if (searchView.getText().length() == 0) {
                        adapter.clearDataSet();
                    } else {
                        // onTick does nothing; only onFinish at 1000 ms matters.
                        countDownTimer = new CountDownTimer(1000, 500) {
                            @Override
                            public void onTick(long l) {
                            }

                            @Override
                            public void onFinish() {
                                // The timer can finish after the fragment has been detached.
                                if (!isAdded()) {
                                    return;
                                }
                                presenter.fenmeVex(searchView.getText().toString());
                            }
                        }.start();
                    }
                } else {
                    // Outside search mode, the text filters the items already in the list.
                    adapter.setFilter(editable.toString());
                }
            }
        });
        // The search key only hides the keyboard, and returning true consumes the action.
        searchView.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH && isAdded()) {
                WRTools.hideKeyboard(getView());
                return true;
            }
            return false;
        });
        fillInFields();
    }

    /**
     * When the checkbox is ticked and a title that is not blank is saved for this file, this
     * restores the manual-entry view holding that title.
     */
    public void fillInFields(){
        if(noMatch.isChecked()) {
            boolean isManager = this instanceof ManagerImageRecMatchFragment;
            if (!WRTools.isNullOrWhitespace(ImageRecMatchTools.getInstance(isManager).getNameMap().get(file))) {
                wineDetailsClicked();
                titleInput.setText(ImageRecMatchTools.getInstance(isManager).getNameMap().get(file));
            }
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Needs the file and the adapter that setupLayout creates.
        if(file == null || adapter == null) return;
        // Clearing the text fires the search watcher, which either resets the filter or empties
        // the list, depending on inSearchMode.
        searchView.setText("");
        boolean isManager = this instanceof ManagerImageRecMatchFragment;
        // A saved match is shown as the only item, already checked.
        if (ImageRecMatchTools.getInstance(isManager).getMatchesMap().get(file) != null) {
            noMatch.setText(getString(R.string.change_selection));
            noMatch.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
            noMatch.setEnabled(true);
            noMatch.setDrawable(getResources().getDrawable(R.drawable.ic_x_nocircle_colored), 15);
            search_container.setVisibility(View.GONE);
            noMatchLL.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            ArrayList<BaseRecyclerViewItem> items = new ArrayList<BaseRecyclerViewItem>();
            ImageRec rec = new ImageRec();
            rec.setWine((Wine) ImageRecMatchTools.getInstance(isManager).getMatchesMap().get(file));
            rec.setChecked(true);
            items.add(rec);
            adapter.updateDataSet(items);
            adapter.notifyDataSetChanged();
        } else if (potentialMatches == null || potentialMatches.size() == 0) {
            noMatch.setChecked(true);
            noMatch.setEnabled(false);
        } else {
            search_container.setVisibility(View.VISIBLE);
            noMatchLL.setVisibility(View.GONE);
            adapter.updateDataSet((ArrayList) potentialMatches);
            adapter.notifyDataSetChanged();
        }
        // Called here for its side effect of setting the pager's paging.
        canWeMoveForward();
        // Added on every resume and removed in onPause, so only one copy is attached at a time.
        titleInput.editText().addTextChangedListener(this);
        fillInFields();
    }

    @Override
    public void onPause(){
        super.onPause();
        titleInput.editText().removeTextChangedListener(this);
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        canWeMoveForward();
        if(!WRTools.isNullOrWhitespace(
                ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).getNameMap().get(file))){
            wineDetailsClicked();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);
        // The key "search" is given to the presenter together with this view.
        repeatingWorkKey = "search";
        presenter = new ImageRecMatchPresenter(repeatingWorkKey, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the view so the presenter stops calling back into a destroyed fragment.
        if (presenter != null) {
            presenter.detachView();
        }
    }

    private void setupRecyclerView() {
        // A new adapter is made on each call, with this fragment as its click listener.
        adapter = new BaseAdapter(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        // Spaces the rows by the padding_outside dimension.
        VerticalSpaceItemDecoration itemDecoration = new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside));
        recyclerView.addItemDecoration(itemDecoration);
    }

    @Override
    public boolean onItemClick(View view, int position) {
        IFlexible item1 = adapter.getItem(position);
        if (item1 instanceof ImageRec) {
            ImageRec rec = (ImageRec) item1;
            if (rec.isChecked()) {
                return false;
            }
            if (getParentFragment() != null) {
                ((ImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(true);
            }
            rec.setChecked(true);
            ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).getMatchesMap().put(file, rec.getWine());
            // Ticks the box without running onCheckedChanged, which makes canWeMoveForward pass. A
            // later Change tap unticks it and brings the candidate list back.
            if (potentialMatches.size() != 0) {
                noMatch.setOnCheckedChangeListener(null);
                noMatch.setChecked(true);
                noMatch.setOnCheckedChangeListener(this);
            }
            recyclerView.setVisibility(View.VISIBLE);
            search_container.setVisibility(View.GONE);
            noMatchLL.setVisibility(View.GONE);
            changeButton.setVisibility(View.VISIBLE);
            // Submit appears only on the last photo.
            if(currentWineLocation == totalWines){
                submitButton.setVisibility(View.VISIBLE);
            }
            ((RelativeLayout) noMatch.getParent()).setVisibility(View.GONE);
            searchView.setText("");

            ArrayList<BaseRecyclerViewItem> rItem = new ArrayList<BaseRecyclerViewItem>();
            rItem.add(rec);
            adapter.updateDataSet(rItem);
            adapter.notifyDataSetChanged();
        }
        return false;
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
        IFlexible item = adapter.getItem(position);
        if (item instanceof ImageRec) {
            ImageRec checkBoxItem = (ImageRec) item;
            ((BaseAdapter) adapter).setVariation(VARIATION_BRAND_SEARCH);
            ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).updateInfoMap(file, "result", "brand_search");
            searchView.setHint(getString(R.string.search_within_results));
            searchView.setText("");

            inSearchMode = false;
            noMatch.setText(getString(R.string.cancel_brand_search));
            noMatch.setDrawable(getResources().getDrawable(R.drawable.ic_x_nocircle_colored), 15);
            noMatch.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
            presenter.brandSearch(checkBoxItem.getWine().getBrand());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (getParentFragment() != null) {
            ((ImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(b);
            WRTools.hideKeyboard(getActivity());
        }
        boolean isManager = this instanceof ManagerImageRecMatchFragment;
        ImageRecMatchTools.getInstance(isManager).updateInfoMap(file, "result", "match");
        inSearchMode = false;
        adapter.setVariation(0);
        searchView.setHint(getString(R.string.search_within_results));
        noMatch.setText(getString(R.string.no_match_found));

        changeButton.setVisibility(View.GONE);
        noMatch.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
        noMatch.setDrawable(getResources().getDrawable(R.drawable.selector_checkbox), 25);
        // With no candidates the box stays disabled, so it cannot be unticked.
        noMatch.setEnabled(potentialMatches != null && potentialMatches.size() > 0);

        titleInput.setVisibility(View.GONE);
        ((RelativeLayout) noMatch.getParent()).setVisibility(View.VISIBLE);

        // A null entry reads the same as a missing one in canWeMoveForward, so the stored match is
        // cleared.
        ImageRecMatchTools.getInstance(isManager).getMatchesMap().put(file, null);
        // Assumes every item in the adapter is an ImageRec.
        for (ImageRec rec : (List<ImageRec>) adapter.getItems()) {
            rec.setChecked(false);
        }
        if (b) {
            wineDetailsButton.setVisibility(View.VISIBLE);
            searchButton.setVisibility(View.VISIBLE);
            orTV.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            search_container.setVisibility(View.GONE);
            noMatchLL.setVisibility(View.VISIBLE);
            if(currentWineLocation == totalWines){
                submitButton.setVisibility(View.VISIBLE);
            }
        } else {
            adapter.updateDataSet((ArrayList) potentialMatches);
            search_container.setVisibility(View.VISIBLE);
            noMatchLL.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            wineDetailsButton.setVisibility(View.GONE);
            searchButton.setVisibility(View.GONE);
            orTV.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns true when "no match" is ticked, the title field is visible or a match is stored, and
     * it sets the parent pager's paging to the same result. It returns false before the views are
     * bound.
     */
    public boolean canWeMoveForward(){
        if (noMatch == null) {
            return false;
        }
        if(noMatch.isChecked()){
            if (getParentFragment() != null) {
                ((ImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(true);
            }
            return true;
        }
        if(titleInput.getVisibility() == View.VISIBLE){
            if (getParentFragment() != null) {
                ((ImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(true);
            }
            return true;
        }
        if (ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).getMatchesMap().get(file) == null ){
            if (getParentFragment() != null) {
                ((ImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(false);
            }
            return false;
        }else{
            if (getParentFragment() != null) {
                ((ImageRecPagerFragment) getParentFragment()).pager.setPagingEnabled(true);
            }
            return true;
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        if(!isAdded()){return;}
        ImageRecMatchTools.getInstance(this instanceof ManagerImageRecMatchFragment).getNameMap().put(file, editable.toString());
    }

    @Override
    public void swapData(ArrayList<BaseRecyclerViewItem> wines) {
        adapter.updateDataSet(wines);
    }
}
