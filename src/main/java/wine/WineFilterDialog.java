/*
 * Shows a dialog where the user picks a sort order, a direction, wine colours, journal entry types
 * and, in one mode, a sales channel, then returns the result as a single WineSortType. One of
 * three factory methods packs the current sort object and mode flags into the fragment arguments.
 * getDataFromIntent unpacks them, bindViews looks up the views, and setupLayout shows or hides
 * rows for the mode, wires the listeners and restores the saved choices. Checkbox listeners keep
 * the colors and journalTypes sets in step with the boxes, and the sort buttons keep their
 * selected state in view tags. The filter button writes all of this into sortBy, posts an
 * analytics event on the EventBus and calls FilterListener.filterAndSort.
 */
package wine;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import base.BaseDialogFragment;

import com.ringit.wineringsdk.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import journal.JournalType;
import journal.WineSortType;

import models.JumpstartType;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.SelectItemDialog;

import tools.WRTools;
import tools.WineRingApp;

import views.WRButton;
import views.WRButtonSelectable;
import views.WRCheckBox;
import views.WRTextView;

/**
 * The mode comes from three argument values: inCollection, inJournal and a non-null jumpstartType.
 * setupLayout, returnToDefault and the button-state setters branch on them in that order.
 */
public class WineFilterDialog extends BaseDialogFragment implements SelectItemDialog.SelectItemDialogListener {
    /**
     * Called when the dialog closes with a choice, either from the filter button or from the
     * sort-by-preference button. The close button dismisses without calling it.
     */
    public interface FilterListener {
        void filterAndSort(WineSortType sortType);
    }

    /**
     * Set directly by the factory methods and not stored in the arguments, so it lasts only as
     * long as this instance. getDataFromIntent falls back to the parent fragment when it is null.
     */
    private FilterListener filterListener;

    /**
     * The colour boxes. Their listeners add or remove the matching name in colors.
     */
    public WRCheckBox redFilterButton;
    public WRCheckBox whiteFilterButton;
    public WRCheckBox roseFilterButton;
    public WRCheckBox sparklingFilterButton;
    public WRCheckBox fortifiedFilterButton;

    /**
     * The first toggles the five colour boxes and the second the journal-type boxes. Each label
     * shows what a press would do.
     */
    public WRButton selectAll1Button;
    public WRButton selectAll2Button;

    /**
     * Its selected state is the sort direction: selected means ascending. handleAscendingImage
     * draws it as the up arrow.
     */
    public ImageView ascending;

    /**
     * Rows of journal-type boxes and the wishlist-only row. setupLayout shows or hides them by
     * mode and by two stored preference flags.
     */
    public LinearLayout journalRow1;
    public LinearLayout journalRow2;
    public LinearLayout journalRow3;
    public LinearLayout wishlist_only_row;

    public WRCheckBox ratingsFilterButton;
    public WRCheckBox wishlistFilterButton;
    public WRCheckBox collectionsFilterButton;
    public WRCheckBox wishlistOnlyButton;
    public WRCheckBox purchasesFilterButton;
    public WRCheckBox feedFilterButton;

    /**
     * The five sort buttons. Each keeps whether it is the chosen sort as a Boolean view tag, which
     * the shared click listener reads.
     */
    public RelativeLayout grapeButton;
    public RelativeLayout regionButton;
    public RelativeLayout rateButton;
    public RelativeLayout dateButton;
    public RelativeLayout priceButton;

    public WRButton closeButton;
    public WRButton filterButton;

    /**
     * Shown together with its "or" label only when inPredictOrderCollection is true. It returns a
     * preference sort at once.
     */
    public WRButtonSelectable sortByPreferenceButton;
    public WRTextView orTV;
    public WRButtonSelectable merchantButton;

    /**
     * Lower-case colour names that are currently checked. The defaults, the checkbox listeners and
     * the restore step all use these same literal strings, so a spelling change must be made in
     * all three places.
     */
    private HashSet<String> colors;
    /**
     * Journal entry types that are currently checked. Sort buttons may uncheck some of them, which
     * removes them through the box listeners.
     */
    private HashSet<JournalType> journalTypes;
    /**
     * The sort object that is edited and handed back. Choosing a sort button replaces it with a
     * WineSortType constant, and the setters then act on the object that constant refers to.
     */
    private WineSortType sortBy;
    private JumpstartType jumpstartType;

    /**
     * Mode flags read from the arguments. A flag that a factory did not store reads as false.
     */
    private boolean inPredictOrderCollection;
    private boolean inJournal;
    private boolean inCollection;

    /**
     * Name of the chosen channel, passed as the current item to SelectItemDialog. A merchantId of
     * 0 means no channel is chosen.
     */
    private String merchant;
    private long merchantId;

    /**
     * Maps channel id to display name. Only the jumpstart factory stores it, so it is null in the
     * other modes.
     */
    private HashMap<Long, String> availableChannels;

    @Override
    public void bindViews() {
        super.bindViews();
        // Every lookup goes through getView(), so this must run after onCreateView has inflated
        // the layout.
        redFilterButton = (WRCheckBox) getView().findViewById(R.id.red_filter_button);
        whiteFilterButton = (WRCheckBox) getView().findViewById(R.id.white_filter_button);
        roseFilterButton = (WRCheckBox) getView().findViewById(R.id.rose_filter_button);
        sparklingFilterButton = (WRCheckBox) getView().findViewById(R.id.sparkling_filter_button);
        fortifiedFilterButton = (WRCheckBox) getView().findViewById(R.id.fortified_filter_button);

        selectAll1Button = (WRButton) getView().findViewById(R.id.all_filter_button_1);
        selectAll2Button = (WRButton) getView().findViewById(R.id.all_filter_button_2);

        ratingsFilterButton = (WRCheckBox) getView().findViewById(R.id.ratings_filter_button);
        wishlistFilterButton = (WRCheckBox) getView().findViewById(R.id.wishlist_filter_button);
        collectionsFilterButton = (WRCheckBox) getView().findViewById(R.id.collections_filter_button);
        wishlistOnlyButton = (WRCheckBox) getView().findViewById(R.id.wishlist_only_button);
        purchasesFilterButton = (WRCheckBox) getView().findViewById(R.id.purchases_filter_button);
        feedFilterButton = (WRCheckBox) getView().findViewById(R.id.feed_filter_button);

        ascending = (ImageView) getView().findViewById(R.id.ascending);

        journalRow1 = (LinearLayout) getView().findViewById(R.id.journal_row_1);
        journalRow2 = (LinearLayout) getView().findViewById(R.id.journal_row_2);
        journalRow3 = (LinearLayout) getView().findViewById(R.id.journal_row_3);

        wishlist_only_row = (LinearLayout) getView().findViewById(R.id.wishlist_only_row);

        rateButton = (RelativeLayout) getView().findViewById(R.id.rate_button);
        dateButton = (RelativeLayout) getView().findViewById(R.id.date_button);
        grapeButton = (RelativeLayout) getView().findViewById(R.id.grape_button);
        regionButton = (RelativeLayout) getView().findViewById(R.id.location_button);
        priceButton = (RelativeLayout) getView().findViewById(R.id.price_button);

        closeButton = (WRButton) getView().findViewById(R.id.close_button);
        filterButton = (WRButton) getView().findViewById(R.id.filter_button);

        sortByPreferenceButton = (WRButtonSelectable) getView().findViewById(R.id.sortByPreferenceButton);
        orTV = (WRTextView) getView().findViewById(R.id.orTV);

        merchantButton = (WRButtonSelectable) getView().findViewById(R.id.merchantButton);

        // The merchant and preference buttons act as soon as they are clicked. The arrow only
        // flips the direction here; the direction is read later, when a result is built.
        getView().findViewById(R.id.merchantButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                merchantButtonClicked();
            }
        });

        getView().findViewById(R.id.sortByPreferenceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sortByPreferenceButtonClicked();
            }
        });

        getView().findViewById(R.id.ascending).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling the selected state is the whole direction change. Nothing is sent until
                // the filter or preference button is pressed.
                ascending.setSelected(!ascending.isSelected());
                handleAscendingImage();
            }
        });
    }

    /**
     * The icon is not tied to the selected state, so this must be called after every change to it.
     * Ascending shows the up arrow and descending the down arrow.
     */
    public void handleAscendingImage() {
        if (ascending.isSelected())
            ascending.setImageResource(R.drawable.ic_sort_up);
        else
            ascending.setImageResource(R.drawable.ic_sort_down);
    }

    /**
     * Builds the pick list from the channel names in map iteration order. The picker is shown in
     * the child fragment manager with this dialog as its listener, so the answer comes back
     * through itemSelected.
     */
    public void merchantButtonClicked() {
        ArrayList<String> channelNamesList = new ArrayList<String>(availableChannels.values());

        // Only when a channel is already chosen is the remove-filter label put first. Picking it
        // clears the choice in itemSelected, because it matches no channel name unless a channel
        // has that exact name.
        if (merchantId != 0) {
            channelNamesList.add(0, getString(R.string.remove_filter));
        }

        SelectItemDialog sid = SelectItemDialog.newInstance(merchant, channelNamesList, this);

        sid.show(getChildFragmentManager(), sid.getClass().getSimpleName());
    }

    /**
     * Returns a PREFERENCE sort straight away, without the filter button. If preference was
     * already the sort, the arrow's direction is kept; otherwise the direction starts ascending.
     * Only the colours are written into the result; journal types and channel id are not set here.
     */
    public void sortByPreferenceButtonClicked() {
        this.dismiss();

        if (sortBy == WineSortType.PREFERENCE) {
            this.sortBy = WineSortType.PREFERENCE;
            this.sortBy.setAscending(ascending.isSelected());
        } else {
            this.sortBy = WineSortType.PREFERENCE;
            this.sortBy.setAscending(true);
        }

        this.sortBy.setColors(colors);

        this.filterListener.filterAndSort(sortBy);
    }

    /**
     * Used for collection screens. inCollection is always stored as true, and
     * inPredictOrderCollection decides whether the preference button shows. Colours are stored
     * only when non-null, so a null set falls back to all five colours in setupLayout. No channel
     * map is stored.
     */
    public static WineFilterDialog newInstance(boolean inPredictOrderCollection, WineSortType sortBy, FilterListener filterListener) {
        WineFilterDialog f = new WineFilterDialog();
        f.filterListener = filterListener;
        Bundle args = new Bundle();
        if (sortBy.getColors() != null)
            args.putStringArrayList("colors", new ArrayList<String>(sortBy.getColors()));
        args.putSerializable("journalTypes", sortBy.getJournalTypes());
        args.putSerializable("sortBy", sortBy);
        args.putBoolean("inPredictOrderCollection", inPredictOrderCollection);
        args.putBoolean("inCollection", true);
        f.setArguments(args);
        return f;
    }


    /**
     * Used with the journal flag passed in. inPredictOrderCollection and inCollection are not
     * stored and read as false, which hides the preference button and the wishlist-only row.
     * inJournal decides whether the second type row shows and how areAll2Checked tests the types.
     */
    public static WineFilterDialog newInstance(WineSortType sortBy, boolean inJournal, FilterListener filterListener) {
        WineFilterDialog f = new WineFilterDialog();
        f.filterListener = filterListener;
        Bundle args = new Bundle();
        args.putBoolean("inJournal", inJournal);
        if (sortBy.getColors() != null)
            args.putStringArrayList("colors", new ArrayList<String>(sortBy.getColors()));
        args.putSerializable("journalTypes", sortBy.getJournalTypes());
        args.putSerializable("sortBy", sortBy);
        f.setArguments(args);
        return f;
    }

    /**
     * Used for jumpstart lists. Stores the jumpstart kind, the channel map and the sort object's
     * current channel id, so a channel that is already chosen shows as selected in setupLayout.
     * Neither the collection flag nor the journal flag is stored.
     */
    public static WineFilterDialog newInstance(JumpstartType jumpstartType, WineSortType sortBy, HashMap<Long, String> availableChannels, FilterListener filterListener) {
        WineFilterDialog f = new WineFilterDialog();
        f.filterListener = filterListener;
        Bundle args = new Bundle();
        args.putSerializable("jumpstartType", jumpstartType);
        if (sortBy.getColors() != null)
            args.putStringArrayList("colors", new ArrayList<String>(sortBy.getColors()));
        args.putSerializable("sortBy", sortBy);
        args.putSerializable("journalTypes", sortBy.getJournalTypes());
        args.putSerializable("availableChannels", availableChannels);
        args.putLong("merchantId", sortBy.getChannelId());
        f.setArguments(args);
        return f;
    }

    /**
     * The view returned here becomes getView(), which every lookup in bindViews uses.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_wine_filter, container);
        return view;
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Reads back what the factory stored. Keys that the factory did not write come back null,
        // false or 0.
        sortBy = (WineSortType) getArguments().getSerializable("sortBy");
        // The stored types are copied into a new HashSet, so checking boxes changes a separate
        // set. The sort object only sees the result when the filter button writes it back.
        if (getArguments().get("journalTypes") != null)
            journalTypes = new HashSet<JournalType>((HashSet<JournalType>) getArguments().getSerializable("journalTypes"));
        jumpstartType = (JumpstartType) getArguments().getSerializable("jumpstartType");
        // Colours arrive as a list because the factories use putStringArrayList. If the key is
        // absent, colors stays null and setupLayout fills in all five.
        if (getArguments().get("colors") != null)
            colors = new HashSet<String>(getArguments().getStringArrayList("colors"));
        // A missing merchantId reads as 0, which setupLayout and merchantButtonClicked treat as no
        // channel chosen.
        inPredictOrderCollection = getArguments().getBoolean("inPredictOrderCollection");
        inJournal = getArguments().getBoolean("inJournal");
        inCollection = getArguments().getBoolean("inCollection");
        availableChannels = (HashMap<Long, String>) getArguments().getSerializable("availableChannels");
        merchantId = getArguments().getLong("merchantId");
        // After recreation the field is null; the listener is then the fragment that showed this
        // dialog.
        if (filterListener == null)
            filterListener = (FilterListener) getParentFragment();
    }

    private boolean firstTimeIn = true;

    /**
     * Needs the views from bindViews and the fields from getDataFromIntent. Listeners are attached
     * before the saved choices are restored, so restoring runs them and refreshes the select-all
     * labels. The saved sort button is clicked before the direction is restored, because each
     * click resets the direction to that sort's default.
     */
    @Override
    public void setupLayout() {
        super.setupLayout();
        // With no saved colours, every colour counts as chosen. These are the same strings the
        // listeners add and remove.
        if (colors == null) {
            colors = new HashSet<String>();
            colors.add("red");
            colors.add("rosé");
            colors.add("fortified");
            colors.add("white");
            colors.add("sparkling");
        }
        // With no saved types, all five are chosen. A later sort button click may uncheck some of
        // them.
        if (journalTypes == null) {
            journalTypes = new HashSet<JournalType>();
            journalTypes.add(JournalType.RATING);
            journalTypes.add(JournalType.WISHLIST);
            journalTypes.add(JournalType.COLLECTIONS);
            journalTypes.add(JournalType.FEED);
            journalTypes.add(JournalType.PURCHASES);
        }

        // The preference button and its "or" label appear only for predict-order collections.
        if (inPredictOrderCollection) {
            sortByPreferenceButton.setVisibility(View.VISIBLE);
            orTV.setVisibility(View.VISIBLE);
        } else {
            sortByPreferenceButton.setVisibility(View.GONE);
            orTV.setVisibility(View.GONE);
        }

        // Only the jumpstart factory stores a channel id. In other modes this stays 0, so the null
        // channel map is not read here.
        if (merchantId != 0) {
            merchant = availableChannels.get(merchantId);
            merchantButton.setSelected(true);
        }



        // Jumpstart lists hide the third type row and the rate button. Price then comes first in
        // the sort row, so its left margin is cleared, and setPriceButtonState gives it the
        // left-end background. Purchases show the channel picker; other jumpstart kinds hide the
        // date button instead.
        if (jumpstartType != null) {
            journalRow3.setVisibility(View.GONE);
            ((LinearLayout.LayoutParams) priceButton.getLayoutParams()).leftMargin = 0;
            rateButton.setVisibility(View.GONE);
            if (jumpstartType == JumpstartType.PURCHASES)
                merchantButton.setVisibility(View.VISIBLE);
            else
                dateButton.setVisibility(View.GONE);
        }


        // Collection mode shows the rating sort but hides date, so region becomes the right end
        // and setLocationButtonState gives it the right-end background. The type filter shrinks to
        // the wishlist-only row, and the second select-all button is hidden.
        if (inCollection) {
            rateButton.setVisibility(View.VISIBLE);
            journalRow1.setVisibility(View.GONE);
            dateButton.setVisibility(View.GONE);
            selectAll2Button.setVisibility(View.GONE);

            wishlist_only_row.setVisibility(View.VISIBLE);
            journalRow3.setVisibility(View.GONE);
        } else {
            // Outside collections the first type row and its select-all button are shown. The
            // second row shows only in journal mode; otherwise the wishlist box is relabelled with
            // the skips string.
            wishlist_only_row.setVisibility(View.GONE);
            journalRow1.setVisibility(View.VISIBLE);
            selectAll2Button.setVisibility(View.VISIBLE);

            if (inJournal) {
                journalRow2.setVisibility(View.VISIBLE);
            } else {
                wishlistFilterButton.setText(getString(R.string.skips));
            }

        }

        // Either stored flag hides the third type row, and the second flag also hides the
        // collections box. Both are read each time the layout is set up.
        if (WRTools.getSharedPreferences().getBoolean("isSKS", false) || WRTools.getSharedPreferences().getBoolean("isBSH", false))
            journalRow3.setVisibility(View.GONE);

        if (WRTools.getSharedPreferences().getBoolean("isBSH", false))
            collectionsFilterButton.setVisibility(View.GONE);

        // Each colour box adds or removes its name in colors and refreshes the first select-all
        // label, so colors follows the boxes from here on.
        redFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                colors.add("red");
            else
                colors.remove("red");
            handleSelectAll1Text();
        });

        whiteFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                colors.add("white");
            else
                colors.remove("white");
            handleSelectAll1Text();
        });

        roseFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                colors.add("rosé");
            else
                colors.remove("rosé");
            handleSelectAll1Text();
        });

        sparklingFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b) colors.add("sparkling");
            else colors.remove("sparkling");
            handleSelectAll1Text();
        });

        fortifiedFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                colors.add("fortified");
            else
                colors.remove("fortified");
            handleSelectAll1Text();
        });

        // The type boxes do the same for journalTypes and the second select-all label. A sort
        // button that unchecks a box therefore also removes its type.
        ratingsFilterButton.setOnCheckedChangeListener(
                (compoundButton, b) -> {
                    if (b)
                        journalTypes.add(JournalType.RATING);
                    else
                        journalTypes.remove(JournalType.RATING);
                    handleSelectAll2Text();
                });

        wishlistFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                journalTypes.add(JournalType.WISHLIST);
            else
                journalTypes.remove(JournalType.WISHLIST);
            handleSelectAll2Text();
        });

        collectionsFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                journalTypes.add(JournalType.COLLECTIONS);
            else
                journalTypes.remove(JournalType.COLLECTIONS);
            handleSelectAll2Text();
        });

        feedFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                journalTypes.add(JournalType.FEED);
            else
                journalTypes.remove(JournalType.FEED);
            handleSelectAll2Text();
        });

        purchasesFilterButton.setOnCheckedChangeListener((compoundButton, b) -> {
            if (b)
                journalTypes.add(JournalType.PURCHASES);
            else
                journalTypes.remove(JournalType.PURCHASES);
            handleSelectAll2Text();
        });

        // Works as a toggle: if all five colours are checked it clears them, otherwise it checks
        // them. Each setChecked runs the colour listener, so colors is updated without being
        // touched here.
        selectAll1Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                if(areAll1Checked()) {
                    redFilterButton.setChecked(false);
                    whiteFilterButton.setChecked(false);
                    roseFilterButton.setChecked(false);
                    sparklingFilterButton.setChecked(false);
                    fortifiedFilterButton.setChecked(false);
                    handleSelectAll1Text();
                } else {
                    redFilterButton.setChecked(true);
                    whiteFilterButton.setChecked(true);
                    roseFilterButton.setChecked(true);
                    sparklingFilterButton.setChecked(true);
                    fortifiedFilterButton.setChecked(true);
                    handleSelectAll1Text();
                }
            }
        });

        // Clearing unchecks all five types. Checking follows the current sort: ratings always;
        // wishlist and purchases unless sorting by rating; collections and feed only when sorting
        // by date. This is the same test areAll2Checked uses. Example: with GRAPE, ratings,
        // wishlist and purchases become checked, and collections and feed keep their state.
        selectAll2Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(areAll2Checked()) {
                    ratingsFilterButton.setChecked(false);
                    wishlistFilterButton.setChecked(false);
                    collectionsFilterButton.setChecked(false);
                    feedFilterButton.setChecked(false);
                    purchasesFilterButton.setChecked(false);
                    handleSelectAll2Text();
                } else {
                    ratingsFilterButton.setChecked(true);
                    if (sortBy != WineSortType.RATING) {
                        wishlistFilterButton.setChecked(true);
                        purchasesFilterButton.setChecked(true);
                    }
                    if (sortBy == WineSortType.DATE) {
                        collectionsFilterButton.setChecked(true);
                        feedFilterButton.setChecked(true);
                    }
                    handleSelectAll2Text();
                }
            }

        });



        // Restores the saved colours. The listeners are already attached, so each check adds the
        // colour again, which leaves the set unchanged, and updates the select-all label.
        if (colors.contains("red"))
            redFilterButton.setChecked(true);
        if (colors.contains("white"))
            whiteFilterButton.setChecked(true);
        if (colors.contains("rosé"))
            roseFilterButton.setChecked(true);
        if (colors.contains("sparkling"))
            sparklingFilterButton.setChecked(true);
        if (colors.contains("fortified"))
            fortifiedFilterButton.setChecked(true);

        // Same restore for the types. The sort button click at the end of setupLayout may then
        // uncheck types that the saved sort does not allow.
        if(journalTypes != null) {
            if (journalTypes.contains(JournalType.RATING))
                ratingsFilterButton.setChecked(true);
            if (journalTypes.contains(JournalType.WISHLIST))
                wishlistFilterButton.setChecked(true);
            if (journalTypes.contains(JournalType.COLLECTIONS))
                collectionsFilterButton.setChecked(true);
            if (journalTypes.contains(JournalType.FEED))
                feedFilterButton.setChecked(true);
            if (journalTypes.contains(JournalType.PURCHASES))
                purchasesFilterButton.setChecked(true);

            // The wishlist-only box is checked only when the saved types are exactly {WISHLIST}.
            // That is the same set the filter button writes when the box is on.
            if (inCollection) {
                if(journalTypes.size() == 1 && journalTypes.contains(JournalType.WISHLIST))
                    wishlistOnlyButton.setChecked(true);
            }
        }

        // All tags start false, so the restoring click at the end selects the saved sort rather
        // than deselecting it.
        dateButton.setTag(Boolean.valueOf(false));
        regionButton.setTag(Boolean.valueOf(false));
        priceButton.setTag(Boolean.valueOf(false));
        grapeButton.setTag(Boolean.valueOf(false));
        rateButton.setTag(Boolean.valueOf(false));

        // One listener serves all five sort buttons. Clicking the chosen sort again falls back
        // through returnToDefault. Clicking another one selects it, deselects the rest, sets that
        // sort's default direction and enables only the type boxes that sort allows. Disabled
        // boxes are unchecked, which removes their types from journalTypes.
        OnClickListener onClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Rating sort starts descending and leaves only the ratings type usable. Wishlist,
                // collections, purchases and feed are unchecked, disabled and greyed.
                if (v.getId() == R.id.rate_button) {
                    boolean selected = (Boolean) rateButton.getTag();

                    ascending.setSelected(false);
                    handleAscendingImage();

                    wishlistFilterButton.setChecked(false);
                    wishlistFilterButton.setEnabled(false);

                    collectionsFilterButton.setChecked(false);
                    collectionsFilterButton.setEnabled(false);

                    purchasesFilterButton.setChecked(false);
                    purchasesFilterButton.setEnabled(false);

                    feedFilterButton.setChecked(false);
                    feedFilterButton.setEnabled(false);

                    wishlistFilterButton.setTextColor(Color.GRAY);
                    collectionsFilterButton.setTextColor(Color.GRAY);
                    purchasesFilterButton.setTextColor(Color.GRAY);
                    feedFilterButton.setTextColor(Color.GRAY);


                    // Only the clicked button can end up selected, and it flips, so a second click
                    // on the chosen sort deselects it.
                    setDateButtonState(false);
                    setLocationButtonState(false);
                    setRateButtonState(!selected);
                    setPriceButtonState(false);
                    setGrapeButtonState(false);

                    // selected was read before the setters ran, so true here means the user
                    // clicked the sort that was already chosen.
                    if (selected)
                        returnToDefault();
                    else
                        sortBy = WineSortType.RATING;
                } else if (v.getId() == R.id.date_button) {
                    // Date sort starts descending and re-enables every type box with the normal
                    // text colour. It does not check them again.
                    boolean selected = (Boolean) dateButton.getTag();

                    ascending.setSelected(false);
                    handleAscendingImage();

                    wishlistFilterButton.setEnabled(true);
                    collectionsFilterButton.setEnabled(true);
                    wishlistFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    collectionsFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));

                    purchasesFilterButton.setEnabled(true);
                    feedFilterButton.setEnabled(true);
                    purchasesFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    feedFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));

                    setDateButtonState(!selected);
                    setLocationButtonState(false);
                    setRateButtonState(false);
                    setPriceButtonState(false);
                    setGrapeButtonState(false);

                    if (selected)
                        returnToDefault();
                    else
                        sortBy = WineSortType.DATE;
                } else if (v.getId() == R.id.grape_button) {
                    // Grape sort starts ascending, enables wishlist and purchases, and unchecks,
                    // disables and greys collections and feed.
                    boolean selected = (Boolean) grapeButton.getTag();

                    ascending.setSelected(true);
                    handleAscendingImage();

                    collectionsFilterButton.setChecked(false);
                    collectionsFilterButton.setEnabled(false);

                    wishlistFilterButton.setEnabled(true);
                    wishlistFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    collectionsFilterButton.setTextColor(Color.GRAY);

                    purchasesFilterButton.setEnabled(true);
                    feedFilterButton.setEnabled(false);
                    feedFilterButton.setChecked(false);
                    purchasesFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    feedFilterButton.setTextColor(Color.GRAY);


                    setDateButtonState(false);
                    setLocationButtonState(false);
                    setRateButtonState(false);
                    setPriceButtonState(false);
                    setGrapeButtonState(!selected);
                    if (selected)
                        returnToDefault();
                    else
                        sortBy = WineSortType.GRAPE;
                } else if (v.getId() == R.id.location_button) {
                    // Region uses the same direction and box rules as grape; only the button and
                    // the sort type differ.
                    boolean selected = (Boolean) regionButton.getTag();

                    ascending.setSelected(true);
                    handleAscendingImage();

                    collectionsFilterButton.setChecked(false);
                    collectionsFilterButton.setEnabled(false);

                    wishlistFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    collectionsFilterButton.setTextColor(Color.GRAY);

                    wishlistFilterButton.setEnabled(true);
                    purchasesFilterButton.setEnabled(true);
                    feedFilterButton.setEnabled(false);
                    feedFilterButton.setChecked(false);
                    purchasesFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    feedFilterButton.setTextColor(Color.GRAY);
                    setDateButtonState(false);
                    setLocationButtonState(!selected);
                    setRateButtonState(false);
                    setPriceButtonState(false);
                    setGrapeButtonState(false);
                    if (selected)
                        returnToDefault();
                    else
                        sortBy = WineSortType.REGION;
                } else if (v.getId() == R.id.price_button) {
                    // Price uses the same direction and box rules as grape and region.
                    boolean selected = (Boolean) priceButton.getTag();

                    ascending.setSelected(true);
                    handleAscendingImage();

                    collectionsFilterButton.setChecked(false);
                    collectionsFilterButton.setEnabled(false);

                    wishlistFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    collectionsFilterButton.setTextColor(Color.GRAY);
                    wishlistFilterButton.setEnabled(true);
                    purchasesFilterButton.setEnabled(true);
                    feedFilterButton.setEnabled(false);
                    feedFilterButton.setChecked(false);
                    purchasesFilterButton.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
                    feedFilterButton.setTextColor(Color.GRAY);
                    setDateButtonState(false);
                    setLocationButtonState(false);
                    setRateButtonState(false);
                    setPriceButtonState(!selected);
                    setGrapeButtonState(false);
                    if (selected)
                        returnToDefault();
                    else
                        sortBy = WineSortType.PRICE;
                }

                // Setting a background resource can replace a view's padding with the drawable's
                // own. So after every click, a 15 dp padding is put back on all five buttons.
                int px = WRTools.convertDpToPixel(15);
                grapeButton.setPadding(px, px, px, px);
                rateButton.setPadding(px, px, px, px);
                dateButton.setPadding(px, px, px, px);
                priceButton.setPadding(px, px, px, px);
                regionButton.setPadding(px, px, px, px);

                // Type boxes may have changed, and areAll2Checked depends on sortBy, so both
                // labels are recomputed.
                handleSelectAll1Text();
                handleSelectAll2Text();

            }
        };

        rateButton.setOnClickListener(onClickListener);
        dateButton.setOnClickListener(onClickListener);
        grapeButton.setOnClickListener(onClickListener);
        regionButton.setOnClickListener(onClickListener);
        priceButton.setOnClickListener(onClickListener);

        OnClickListener onClickButtonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closing sends nothing to the listener, so the choices made in the dialog are not
                // passed on.
                if (v.getId() == R.id.close_button) {
                    WineFilterDialog.this.dismiss();
                } else if (v.getId() == R.id.filter_button) {
                    // Writes every choice into sortBy before the callback: the channel id, the
                    // direction from the arrow, and the colour and type sets.
                    WineFilterDialog.this.dismiss();
                    WineFilterDialog.this.sortBy.setChannelId(merchantId);
                    WineFilterDialog.this.sortBy.setAscending(ascending.isSelected());

                    WineFilterDialog.this.sortBy.setColors(colors);
                    WineFilterDialog.this.sortBy.setJournalTypes(journalTypes);

                    // In collection mode the types written just above are replaced. A checked
                    // wishlist-only box gives {WISHLIST}; an unchecked one gives null.
                    if (inCollection) {
                        if (wishlistOnlyButton.isChecked()) {
                            HashSet<JournalType> wishlist = new HashSet<JournalType>();
                            wishlist.add(JournalType.WISHLIST);
                            WineFilterDialog.this.sortBy.setJournalTypes(wishlist);
                        } else
                            WineFilterDialog.this.sortBy.setJournalTypes(null);
                    }

                    // The analytics event is a JSON object with the comparator's name and the
                    // direction, posted on the default EventBus. If building it throws, the error
                    // is logged and the listener is still called.
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("analyticsType", "analytics");
                        jsonObject.put("event", "wines_sorted");
                        jsonObject.put("type", WineFilterDialog.this.sortBy.getComparator().getName());
                        jsonObject.put("ascending", WineFilterDialog.this.sortBy.isAscending());

                        EventBus.getDefault().post(jsonObject);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }

                    WineFilterDialog.this.filterListener.filterAndSort(WineFilterDialog.this.sortBy);
                }
            }
        };

        closeButton.setOnClickListener(onClickButtonListener);
        filterButton.setOnClickListener(onClickButtonListener);

        // Clicking the saved sort's button runs the sort listener, which selects it, applies its
        // box rules and sets sortBy to the same type. Preference has no button in that group, so
        // it is only marked selected. Other types, such as GROUP or NAME, leave all five sort
        // buttons unselected.
        if (sortBy == WineSortType.DATE)
            dateButton.performClick();
        else if (sortBy == WineSortType.REGION)
            regionButton.performClick();
        else if (sortBy == WineSortType.GRAPE)
            grapeButton.performClick();
        else if (sortBy == WineSortType.RATING)
            rateButton.performClick();
        else if (sortBy == WineSortType.PRICE)
            priceButton.performClick();
        else if (sortBy == WineSortType.PREFERENCE)
            sortByPreferenceButton.setSelected(true);

        // Must come after the click above, which overwrote the arrow with the sort's default
        // direction. This puts the saved direction back.
        if(sortBy.isAscending())
            ascending.setSelected(true);
        else
            ascending.setSelected(false);


        handleAscendingImage();

    }

    /**
     * Called when the chosen sort is clicked again, after every sort button has been deselected.
     * Collection mode and the JUMPSTARTS kind return to GROUP, ascending, with wishlist and
     * collections enabled. The other modes use a date click to re-enable all type boxes and reset
     * the arrow, then remove the date highlight.
     */
    public void returnToDefault() {
        if (inCollection) {
            WineFilterDialog.this.sortBy = WineSortType.GROUP;
            wishlistFilterButton.setEnabled(true);
            collectionsFilterButton.setEnabled(true);
            setDateButtonState(false);
            setLocationButtonState(false);
            setRateButtonState(false);
            setPriceButtonState(false);
            setGrapeButtonState(false);
            ascending.setSelected(true);
            handleAscendingImage();
        } else if (inJournal) {
            WineFilterDialog.this.sortBy = WineSortType.NAME;
            // The date tag was cleared before this method was called, so this click selects date
            // instead of coming back into returnToDefault.
            dateButton.performClick();
            setDateButtonState(false);
        } else {
            if (jumpstartType == JumpstartType.JUMPSTARTS) {
                WineFilterDialog.this.sortBy = WineSortType.GROUP;
                wishlistFilterButton.setEnabled(true);
                collectionsFilterButton.setEnabled(true);
                setDateButtonState(false);
                setLocationButtonState(false);
                setRateButtonState(false);
                setPriceButtonState(false);
                setGrapeButtonState(false);
                ascending.setSelected(true);
                handleAscendingImage();
            } else {
                // Same date click as the journal branch. Its tag is false here too, so the click
                // does not recurse.
                dateButton.performClick();
                setDateButtonState(false);
                // Assigned after the click, because the click sets sortBy to DATE.
                WineFilterDialog.this.sortBy = WineSortType.NAME;
            }
        }
    }


    /**
     * Stores the state in the tag that the sort listener reads, and picks the background by
     * position in the row: centre in collection and journal modes, left end in every other mode.
     */
    public void setPriceButtonState(boolean selected) {
        priceButton.setTag(Boolean.valueOf(selected));


        if (inCollection) {
            priceButton.setBackgroundResource(
                    selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
        } else if (inJournal) {
            priceButton.setBackgroundResource(
                    selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
        } else {
            if (jumpstartType == JumpstartType.JUMPSTARTS) {
                priceButton.setBackgroundResource(
                        selected ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
            } else {
                priceButton.setBackgroundResource(
                        selected ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
            }
        }
    }

    /**
     * Rate uses the left-end background in every mode.
     */
    public void setRateButtonState(boolean selected) {
        rateButton.setTag(Boolean.valueOf(selected));

        if (inCollection) {
            rateButton.setBackgroundResource(
                    selected ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
        } else if (inJournal) {
            rateButton.setBackgroundResource(
                    selected ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
        } else {
            if (jumpstartType == JumpstartType.JUMPSTARTS) {
                rateButton.setBackgroundResource(
                        selected ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
            } else {
                rateButton.setBackgroundResource(
                        selected ? R.drawable.background_option_left_selected : R.drawable.background_option_left_selector);
            }
        }
    }

    /**
     * Grape uses the centre background in every mode.
     */
    public void setGrapeButtonState(boolean selected) {
        grapeButton.setTag(Boolean.valueOf(selected));

        if (inCollection) {
            grapeButton.setBackgroundResource(
                    selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
        } else if (inJournal) {
            grapeButton.setBackgroundResource(
                    selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
        } else {
            if (jumpstartType == JumpstartType.JUMPSTARTS) {
                grapeButton.setBackgroundResource(
                        selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
            } else {
                grapeButton.setBackgroundResource(
                        selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
            }
        }
    }

    /**
     * Region is the right end in collection mode, where date is hidden, and a centre button in the
     * other modes.
     */
    public void setLocationButtonState(boolean selected) {
        regionButton.setTag(Boolean.valueOf(selected));


        if (inCollection) {
            regionButton.setBackgroundResource(
                    selected ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
        } else if (inJournal) {
            regionButton.setBackgroundResource(
                    selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
        } else {
            if (jumpstartType == JumpstartType.JUMPSTARTS) {
                regionButton.setBackgroundResource(
                        selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
            } else {
                regionButton.setBackgroundResource(
                        selected ? R.drawable.background_option_center_selected : R.drawable.background_option_center_selector);
            }
        }
    }

    /**
     * Date uses the right-end background in every mode.
     */
    public void setDateButtonState(boolean selected) {
        dateButton.setTag(Boolean.valueOf(selected));

        if (inCollection) {
            dateButton.setBackgroundResource(
                    selected ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
        } else if (inJournal) {
            dateButton.setBackgroundResource(
                    selected ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
        } else {
            if (jumpstartType == JumpstartType.JUMPSTARTS) {
                dateButton.setBackgroundResource(
                        selected ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
            } else {
                dateButton.setBackgroundResource(
                        selected ? R.drawable.background_option_right_selected : R.drawable.background_option_right_selector);
            }
        }
    }

    /**
     * Labels the colour toggle with what a press would do: deselect when all five colours are
     * checked, select otherwise.
     */
    public void handleSelectAll1Text() {
        if (areAll1Checked())
            selectAll1Button.setText(getString(R.string.deselect_all));
        else
            selectAll1Button.setText(getString(R.string.select_all));
    }

    /**
     * Same for the type toggle, using the mode-dependent test in areAll2Checked.
     */
    public void handleSelectAll2Text() {
        if (areAll2Checked())
            selectAll2Button.setText(getString(R.string.deselect_all));
        else
            selectAll2Button.setText(getString(R.string.select_all));
    }

    /**
     * True only when all five colour boxes are checked.
     */
    public boolean areAll1Checked() {
        return ((redFilterButton.isChecked() && whiteFilterButton.isChecked() && roseFilterButton.isChecked() && sparklingFilterButton.isChecked() && fortifiedFilterButton.isChecked()));
    }

    /**
     * In journal mode only the boxes the current sort allows are required: ratings always;
     * wishlist and purchases unless sorting by rating; collections and feed only when sorting by
     * date. Example: with RATING and only ratings checked, it returns true; with DATE, all five
     * must be checked. In the other modes only ratings and wishlist are tested.
     */
    public boolean areAll2Checked() {
        if (inJournal) {
            return ((ratingsFilterButton.isChecked() && (sortBy == WineSortType.RATING || (wishlistFilterButton.isChecked() && purchasesFilterButton.isChecked()))
                    && (sortBy != WineSortType.DATE || (collectionsFilterButton.isChecked() && feedFilterButton.isChecked()))));
        }

        return (ratingsFilterButton.isChecked() && wishlistFilterButton.isChecked());
    }

    /**
     * Clears the channel, then scans the map for a name equal to the picked text, ignoring case. A
     * match sets the picked text and that id and marks the button; no match leaves no channel
     * chosen. The loop does not stop at a match, so among equal names the last one iterated is
     * kept.
     */
    @Override
    public void itemSelected(Parcelable data, String dataString) {
        merchant = null;
        merchantId = 0;
        merchantButton.setSelected(false);
        for (long key : availableChannels.keySet()) {
            if (availableChannels.get(key).equalsIgnoreCase(dataString)) {
                merchant = dataString;
                merchantId = key;
                merchantButton.setSelected(true);
            }
        }
    }
}
