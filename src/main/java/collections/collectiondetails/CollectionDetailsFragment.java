/*
 * Shows one wine collection as a list of group headers and wine rows, and turns the user's taps,
 * drags and dialog choices into edit requests for the collection. CollectionDetailsPresenter is
 * created in onViewCreated from the ids read in getDataFromIntent. It loads and edits the data and
 * calls back here through swapData, collectionUpdated, updateWine, collectionFinishedLoading,
 * collectionDeleted, downloadSuccess and error. Most actions build Gson JsonObject or JsonArray
 * payloads that hold group ids, ordering ids and order values, and pass them to the presenter.
 * Dialog results come back through shared callbacks, where an integer ID_* constant tells them
 * apart.
 */
package collections.collectiondetails;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseListFragment;

import collections.editcollection.EditCollectionActivity;
import collections.manager.AddByIdDialog;
import collections.manager.DisplayCodeDialog;
import collections.manager.EditGroupDialog;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import journal.WineSortType;

import models.Collection;
import models.Connection;
import models.GroupHeader;
import models.Tag;
import models.Wine;
import models.WineResults;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import recs.creategroup.CreateGroupActivity;

import reusable.ConfirmationDialog;
import reusable.DisplayFragmentDialog;
import reusable.DisplayTextDialog;
import reusable.MultipleChoiceDialog;
import reusable.SelectItemDialog;
import reusable.SingleFieldDialog;
import reusable.TooltipDialog;

import fenmevex.manager.captureimage.ManagerCaptureImageActivity;
import fenmevex.manager.textsearch.ManagerWineSearchActivity;

import tools.WRTools;
import tools.WineRingApp;

import views.GridLayoutManager;
import views.VerticalSpaceItemDecoration;
import views.WRButton;

import wine.WineFilterDialog;
import wine.consumer.winedetail.WinesActivity;

/**
 * The fragment implements the callback interfaces of every dialog and adapter it uses, so each
 * dialog can be handed this fragment as its listener and its answer lands in optionClicked,
 * affirmativeClicked, filterAndSort, addById or the drag callbacks below.
 */
public class CollectionDetailsFragment extends BaseListFragment implements CollectionDetailsMvpView, SwipeRefreshLayout.OnRefreshListener,
        FlexibleAdapter.OnItemClickListener, WineFilterDialog.FilterListener,
        MultipleChoiceDialog.MultipleChoiceInterface, AddByIdDialog.AddByIdDialogListener,
        ConfirmationDialog.ConfirmInterface,
        FlexibleAdapter.OnItemMoveListener, BaseAdapter.SupplementaryOnItemClickListener {

    /**
     * These adapter display modes go to adapter.setVariation. The plain list mode is used when the
     * fragment is not in manage mode, and the expanded mode is used in manage mode or after
     * "expand groups". The collapsed mode follows "collapse groups", and the batch mode is used
     * while picking wines for a batch move.
     */
    public static final int VARIATION_COLLECTION = 1;
    public static final int VARIATION_COLLAPSED = 2;
    public static final int VARIATION_EXPANDED = 3;
    public static final int VARIATION_BATCH = 4;
    /**
     * Header image of the collection; setupLayout hides it in manage mode, and collectionUpdated
     * loads the collection image into it at full screen width and 130dp height.
     */
    protected SimpleDraweeView collectionImageView;

    protected ImageView filter;
    protected WRButton peopleButton;
    protected WRButton clearFilterButton;
    protected WRButton batchConfirm;
    protected WRButton batchCancel;
    /**
     * Created in setupLayout, so every method that touches it assumes the layout has already been
     * set up.
     */
    private BaseAdapter adapter;
    /**
     * Read from the fragment arguments in getDataFromIntent and passed to the presenter and to
     * EditCollectionActivity and the wine-adding screens.
     */
    private long collection_id;
    private long channel_id;
    private CollectionDetailsPresenter collectionDetailsPresenter;
    /**
     * People whose preferences drive the PREFERENCE sort; onViewCreated adds the current user,
     * onActivityResult replaces the list with the one returned by CreateGroupActivity, and a -100
     * result resets it to just the current user.
     */
    private ArrayList<Connection> selectedConnections = new ArrayList<>();
    /**
     * Connection built from the signed-in user; it is sent to CreateGroupActivity and is the only
     * entry left when the preference sort is reset.
     */
    private Connection meConnection;
    /**
     * Passed to and returned from CreateGroupActivity; when the result lacks the extra, the
     * current value is kept as the default.
     */
    private boolean orderMatters;
    private VerticalSpaceItemDecoration verticalSpaceItemDecoration;
    /**
     * Tracks the collapsed view. It switches the overflow label between expand and collapse, and
     * it makes a header tap show move-up/move-down instead of the add-wine choices.
     */
    private boolean collapsed;
    /**
     * Manage mode enables long-press and handle dragging, starts in the expanded variation, and
     * hides the header image.
     */
    private boolean manage;
    //positions
    private int originalPosition = -1;
    /**
     * Wine picked up when a drag starts; it stays null if the drag began on a header, and in that
     * case the drop is not sent to the server.
     */
    private Wine moveFromWine;
    /**
     * Overwritten by onItemMove on every step of a drag, so when the drag ends it holds the last
     * target position; -1 means no move happened.
     */
    private int moveToPosition = -1;
    /**
     * While true, tapping a wine toggles its check mark instead of opening the wine.
     */
    private boolean batchMove = false;
    /**
     * Wines checked for a batch move. As a HashSet it has no defined iteration order, so the
     * consecutive order values that batchConfirmed hands out follow the set's iteration order, not
     * the list order.
     */
    private HashSet<Wine> winesForBatchMove = new HashSet<>();
    /**
     * Request code for CreateGroupActivity, checked in onActivityResult.
     */
    public static final int USER = 200;
    /**
     * Dialog action ids. ID_OVERFLOW, ID_MOVE_GROUP, ID_WINE, ID_ADD_WINE and ID_DOWNLOAD come
     * back through optionClicked. ID_DELETE_COLLECTION, ID_DELETE_GROUP, ID_PERMISSION,
     * ID_POST_DENIAL, ID_DUPLICATE_NAME and ID_DELETE_WINE come back through affirmativeClicked.
     */
    public static final int ID_OVERFLOW = 2;
    public static final int ID_MOVE_GROUP = 3;
    public static final int ID_DELETE_COLLECTION = 4;
    public static final int ID_WINE = 5;
    public static final int ID_DELETE_GROUP = 6;
    public static final int ID_ADD_WINE = 7;
    public static final int ID_DOWNLOAD = 8;
    public static final int ID_PERMISSION = 9;
    public static final int ID_POST_DENIAL = 10;
    public static final int ID_DUPLICATE_NAME = 11;
    public static final int ID_DELETE_WINE = 12;
    /**
     * Remembers the requested format when storage permission is missing, so
     * onRequestPermissionsResult can repeat downloadData with it after a grant.
     */
    private String typeWeWereDownloading;
    /**
     * Set when permission is denied and consumed once in onResume, which then shows the settings
     * prompt.
     */
    private boolean showPermissionDeniedMessage;
    /**
     * Chooses the options menu, the analytics event name and whether updateMenu runs; it is set in
     * newInstance and read again from the arguments in getDataFromIntent.
     */
    public boolean personalCellar;

    @Override
    public void bindViews() {
        // Runs the base binding first, then caches this layout's controls and wires their click
        // handlers to the methods below.
        super.bindViews();
        collectionImageView = getView().findViewById(R.id.collection_image);
        filter = getView().findViewById(R.id.filter);
        peopleButton = getView().findViewById(R.id.people_button);
        clearFilterButton = getView().findViewById(R.id.clear_filter_button);
        batchConfirm = getView().findViewById(R.id.batch_confirm);
        batchCancel = getView().findViewById(R.id.batch_cancel);

        getView().findViewById(R.id.batch_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                batchConfirmed();
            }
        });

        getView().findViewById(R.id.batch_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelBatch();
            }
        });

        getView().findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                filterClicked();
            }
        });

        getView().findViewById(R.id.people_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reopens the people picker using the current sort type, so isCustomSort is true
                // there when the preference sort is already active.
                goToCreateGroup(collectionDetailsPresenter.getWineSortType());
            }
        });

        getView().findViewById(R.id.clear_filter_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearFilterClicked();
            }
        });
    }

    /**
     * The filter dialog is refused until the presenter reports loading is done, because the dialog
     * needs the loaded collection's isHasPredictOrder flag; the choice comes back through
     * filterAndSort.
     */
    public void filterClicked() {
        if (!collectionDetailsPresenter.isDoneLoading()) {
            showSnackBar(getString(R.string.wait_collection), true);
        } else {
            WineFilterDialog dialog = WineFilterDialog.newInstance(collectionDetailsPresenter.getCollection().isHasPredictOrder(), collectionDetailsPresenter.getWineSortType(), this);
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        }
    }

    /**
     * Sends the current people selection and sort settings to CreateGroupActivity and waits for
     * the USER result. isCustomSort is false when reached from filterAndSort, because the current
     * sort is not PREFERENCE yet at that point.
     */
    public void goToCreateGroup(WineSortType wineSortType) {
        Intent intent = new Intent(getContext(), CreateGroupActivity.class);
        intent.putParcelableArrayListExtra("selectedConnections", selectedConnections);
        intent.putExtra("meConnection", meConnection);
        intent.putExtra("orderMatters", orderMatters);
        intent.putExtra("wineSortType", wineSortType);
        intent.putExtra("sortByPreference", true);
        intent.putExtra("isCustomSort", collectionDetailsPresenter.getWineSortType() == WineSortType.PREFERENCE);
        startActivityForResult(intent, USER);
    }

    /**
     * Asks which group the checked wines should go to, then sends one move request for them all.
     * With nothing checked it only shows a snackbar.
     */
    public void batchConfirmed() {
        if (winesForBatchMove.size() == 0) {
            showSnackBar(getString(R.string.please_select_one_wine), true);
            return;
        }
        // Choices are the names of every group in the collection's first version, including the
        // group the wines already sit in.
        ArrayList<String> choices = new ArrayList<>();
        for (Collection.Version.Group g : collectionDetailsPresenter.getCollection().getFirstVersion().getGroups()) {
            choices.add(g.getName());
        }
        SelectItemDialog dialog = SelectItemDialog.newInstance(null, choices, new SelectItemDialog.SelectItemDialogListener() {
            @Override
            public void itemSelected(Parcelable o, String selection) {
                // The chosen name is matched back to a group case-insensitively, so if two groups
                // share a name ignoring case, a move is sent to each of them.
                long version_id = collectionDetailsPresenter.getCollection().getFirstVersion().getId();
                for (Collection.Version.Group group : collectionDetailsPresenter.getCollection().getFirstVersion().getGroups()) {
                    if (selection.equalsIgnoreCase(group.getName())) {
                        JsonArray array = new JsonArray();
                        // -1 marks "no order handed out yet". The first wine gets the group's
                        // getOrderForNewEntry value and each later wine the next integer; for
                        // example, with 7 and three wines the orders are 7, 8 and 9.
                        int order = -1;
                        for (Wine wine : winesForBatchMove) {
                            JsonObject object = new JsonObject();
                            object.addProperty("group_id", group.getId());
                            object.addProperty("ordering_id", wine.getOrdering().getId());
                            if (order != -1) {
                                order++;
                            } else {
                                order = group.getOrderForNewEntry();
                            }
                            object.addProperty("order", order);
                            array.add(object);
                        }
                        collectionDetailsPresenter.move(version_id, group, array);
                    }
                }
                // Batch mode is left only after a group is chosen. Dismissing the picker without a
                // choice keeps the check marks and the set as they were.
                batchMove = false;
                batchCancel.setVisibility(View.GONE);
                batchConfirm.setVisibility(View.GONE);
                // Clears every check mark in the adapter, matching cancelBatch, so no row still
                // shows as picked once the set is emptied.
                for (Object adapterItem : adapter.getItems()) {
                    if (adapterItem instanceof Wine) {
                        ((Wine) adapterItem).setChecked(false);
                    }
                }
                winesForBatchMove.clear();
                adapter.notifyDataSetChanged();
            }
        });
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
    }

    /**
     * Leaves batch mode without moving anything. It hides the confirm and cancel buttons, unchecks
     * all wines, empties the set and redraws the whole list.
     */
    public void cancelBatch() {
        batchMove = false;
        batchCancel.setVisibility(View.GONE);
        batchConfirm.setVisibility(View.GONE);
        for (Object adapterItem : adapter.getItems()) {
            if (adapterItem instanceof Wine) {
                ((Wine) adapterItem).setChecked(false);
            }
        }
        winesForBatchMove.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Goes through filterAndSort instead of setting the sort directly, so the filter icon and the
     * clear and people buttons are updated too.
     */
    public void clearFilterClicked() {
        filterAndSort(WineSortType.getDefaultWineSortType(true));
    }

    public CollectionDetailsFragment() {
        // Empty constructor required for fragment subclasses
    }

    /**
     * personalCellar is set both on the instance and in the arguments. The arguments survive
     * fragment re-creation, and getDataFromIntent reads them back from there.
     */
    public static CollectionDetailsFragment newInstance(long collection_id, long channel_id, boolean personalCellar, boolean manage) {
        CollectionDetailsFragment frag = new CollectionDetailsFragment();
        frag.personalCellar = personalCellar;
        Bundle args = new Bundle();
        args.putLong("collection_id", collection_id);
        args.putLong("channel_id", channel_id);
        args.putBoolean("personalCellar", personalCellar);
        args.putBoolean("manage", manage);
        frag.setArguments(args);
        return frag;

    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // getArguments is expected to be non-null here, which holds when the fragment is created
        // through newInstance.
        collection_id = getArguments().getLong("collection_id");
        channel_id = getArguments().getLong("channel_id");
        personalCellar = getArguments().getBoolean("personalCellar");
        manage = getArguments().getBoolean("manage");

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews and setupLayout look up their ids in this layout, so they depend on it.
        View v = inflater.inflate(R.layout.fragment_collection_details, container, false);
        return v;
    }

    @Override
    public void setupLayout() {
        // Builds the adapter and list setup. This has to run before any presenter callback, since
        // those callbacks use adapter, recyclerView and searchView.
        super.setupLayout();
        adapter = new BaseAdapter(this);

        // The project's GridLayoutManager is given the adapter, and the adapter then links list
        // scrolling with the app bar so the search bar reacts to scrolling.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), adapter);
        adapter.handleSearchBarScrolling(layoutManager, appBarLayout);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        // The decoration is kept in a field so collapsing and expanding can change its spacing
        // later through setCollapsed.
        verticalSpaceItemDecoration = new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside));
        recyclerView.addItemDecoration(verticalSpaceItemDecoration);
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Any touch on the list hides the keyboard; returning false lets the touch still reach the
        // list for scrolling and clicks.
        recyclerView.setOnTouchListener((v, event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });
        adapter.setAnimationEntryStep(false);
        adapter.setAnimationOnForwardScrolling(true);
        adapter.setAnimationOnReverseScrolling(true);
        // Drag to reorder is available only in manage mode; shouldMoveItem and
        // onActionStateChanged handle the drags this allows.
        adapter.setLongPressDragEnabled(manage);
        adapter.setHandleDragEnabled(manage);
        adapter.setVariation(manage ? VARIATION_EXPANDED : VARIATION_COLLECTION);
        adapter.setFastScroller(fastScroller);
        swipeRefreshLayout.setOnRefreshListener(this);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Filtering happens in the adapter on every text change. The isAdded check skips
                // change events that arrive while the fragment is not attached.
                if (isAdded()) {
                    adapter.setFilter(editable.toString());
                }
            }
        });

        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Because filtering already runs on every keystroke, the search key only hides the
                // keyboard and consumes the action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH && isAdded()) {
                    WRTools.hideKeyboard(getView());
                    return true;
                }
                return false;
            }
        });

        emptyText.setText(getString(R.string.no_wines_collection));
        emptyButton.setText(getString(R.string.refresh));
        if (manage) {
            collectionImageView.setVisibility(View.GONE);
        }
        // The toolbar divider is hidden here and again in onHiddenChanged each time the fragment
        // is shown.
        toggleToolbarDivider(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            toggleToolbarDivider(false);
        }
    }

    @Override
    public void emptyButtonClicked() {
        // Shows the progress indicator before refreshing, because onRefresh alone does not show
        // it.
        super.emptyButtonClicked();
        showProgressIndicator();
        onRefresh();
    }

    @Override
    public void addById(boolean isWineId, long id, Collection.Version.Group group) {
        // Callback from AddByIdDialog; isWineId tells the presenter whether id is a wine id or a
        // vintage id.
        collectionDetailsPresenter.addWine(isWineId, id, group);
    }

    @Override
    public void collectionFinishedLoading() {
        // Posts an analytics map over EventBus. A personal cellar is reported as browse_cellar and
        // any other collection as browse_collection. A JSONException is only logged, so the
        // controls below are still enabled.
        try {
            JSONObject eventObject = new JSONObject();
            eventObject.put("analyticsType", "analytics");
            eventObject.put("event", personalCellar ? "browse_cellar" : "browse_collection");
            eventObject.put("collection_id", collectionDetailsPresenter.getCollection().getId());
            eventObject.put("collection_name", collectionDetailsPresenter.getCollection().getName());
            EventBus.getDefault().post(eventObject);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        // Filtering and pull-to-refresh are enabled only once loading has finished, and only while
        // the fragment is still attached.
        if (isAdded()) {
            filter.setEnabled(true);
            swipeRefreshLayout.setEnabled(true);
        }
    }

    public void toggleWishlist() {
        // Triggered by the bookmark action; updateMenu then shows the saved state as a filled or
        // outlined icon.
        collectionDetailsPresenter.toggleSaveToSavedLists();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This key is shared with the presenter.
        repeatingWorkKey = "collection";
        setHasOptionsMenu(true);
        // The current user is wrapped as a Connection and added to the people selection each time
        // the view is created.
        meConnection = new Connection(WRTools.getUser());
        selectedConnections.add(meConnection);
        // The presenter is created only here, so methods that use it run after the view exists;
        // onDestroy checks for null because a fragment can be destroyed before this point.
        collectionDetailsPresenter = new CollectionDetailsPresenter(repeatingWorkKey, collection_id, channel_id, manage, this);
    }


    @Override
    public void swapData(WineResults wineResults) {
        // Results that arrive after detaching, or null results, are dropped.
        if (!isAdded() || wineResults == null) {
            return;
        }
        // Group headers are hidden only when all four hold: the fragment is not in manage mode,
        // the list is not sorted by preference, the collection does not display group headings,
        // and the sort is the default. In every other case headers are shown and sticky.
        if (!manage && !collectionDetailsPresenter.isSortByPreference() && !collectionDetailsPresenter.getCollection().isDisplayGroupHeadings() && collectionDetailsPresenter.getWineSortType().isDefault(true)) {
            adapter.setStickyHeaders(false);
            adapter.hideAllHeaders();
        } else {
            adapter.setDisplayHeadersAtStartUp(true);
            adapter.setStickyHeaders(true);
        }
        adapter.updateDataSet(wineResults.getFilteredWines());
        // The empty layout depends on the adapter's item count after the update.
        if (adapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // Clearing the search text fires afterTextChanged with an empty string, which resets the
        // adapter filter to match the new data.
        searchView.setText("");
    }

    public void setSortByPreference(ArrayList<Connection> connections, boolean orderMatters, WineSortType wineSortType) {
        // Scrolls to the top and shows progress before the presenter re-sorts, because the result
        // arrives later through swapData.
        recyclerView.scrollToPosition(0);
        showProgressIndicator();
        collectionDetailsPresenter.sortByPreference(connections, orderMatters, wineSortType);
    }

    public void setWineSortType(WineSortType wineSortType) {
        recyclerView.scrollToPosition(0);
        showProgressIndicator();
        collectionDetailsPresenter.setWineSortType(wineSortType);
    }

    @Override
    public void error() {
        if (adapter.getItemCount() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void collectionUpdated(Collection collection) {
        // The adapter gets the collection object itself, and the title and header image are filled
        // from it.
        adapter.setPassedObject(collection);
        title.setText(collection.getName());
        WRTools.showImage(collectionImageView, collection.getImage(), WRTools.getScreenWidth(), WRTools.convertDpToPixel(130));
        // Blind collections hide searching and filtering. Nothing here shows them again, so
        // revealing the tasting relies on later updates.
        if (collection.isBlind()) {
            searchView.setVisibility(View.GONE);
            filter.setVisibility(View.GONE);
            clearFilterButton.setVisibility(View.GONE);
        }
        // With group headings shown, the list starts flush at the top; without them it gets a top
        // padding of padding_outside.
        if (collectionDetailsPresenter.getCollection().isDisplayGroupHeadings()) {
            recyclerView.setPadding(0, 0, 0, 0);
        } else {
            recyclerView.setPadding(0, (int) getResources().getDimension(R.dimen.padding_outside), 0, 0);
        }
        // The bookmark icon depends on the collection's saved state, so it is refreshed on every
        // collection update.
        updateMenu();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The bookmark and info items are handled here and then fall through to the base class.
        // Only the overflow branch returns true directly.
        if (item.getItemId() == R.id.action_bookmark)
            toggleWishlist();
        else if (item.getItemId() == R.id.action_info)
            showCollectionDetails();
        else if (item.getItemId() == R.id.overflow) {
            // Until the collection exists, the overflow tap is consumed without doing anything.
            if (collectionDetailsPresenter.getCollection() == null) {
                return true;
            }
            if (!collectionDetailsPresenter.isDoneLoading()) {
                showSnackBar(getString(R.string.wait_collection), true);
            } else if (!collectionDetailsPresenter.getWineSortType().isDefault(true)) {
                showSnackBar(getString(R.string.wait_filter), true);
            } else {
                // optionClicked finds an entry by comparing label text, not by index, so the
                // entries added only under some conditions (reveal, collection code) do not shift
                // the others.
                ArrayList<String> strings = new ArrayList<>();
                strings.add(getString(R.string.edit_collection));
                strings.add(getString(collapsed ? R.string.expand_groups : R.string.collapse_groups));
                strings.add(getString(R.string.add_group));
                strings.add(getString(R.string.batch_move));
                strings.add(getString(R.string.download_data));
                if (collectionDetailsPresenter.getCollection().isBlind())
                    strings.add(getString(R.string.reveal_blind_tasting));
                // Only one of publish or unpublish is offered, whichever changes the current
                // published state.
                strings.add(getString(collectionDetailsPresenter.getCollection().isPublished() ? R.string.unpublish : R.string.publish));
                if (!WRTools.isNullOrWhitespace(collectionDetailsPresenter.getCollection().getCode()))
                    strings.add(getString(R.string.view_collection_code));
                strings.add(getString(R.string.delete_collection));
                MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(ID_OVERFLOW, collectionDetailsPresenter.getCollection().getName(), strings);
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void collectionDeleted() {
        // Leaves the screen after a delete only if the fragment is still attached.
        if (isAdded()) {
            leaveFragment();
        }
    }

    public void showCollectionDetails() {
        // Create an instance of the dialog fragment and show it
        DisplayTextDialog newFragment = DisplayTextDialog.newInstance(collectionDetailsPresenter.getCollection().getName(), collectionDetailsPresenter.getCollection().getDescription());
        newFragment.show(getChildFragmentManager(), newFragment.getClass().getSimpleName());
    }

    @Override
    public void updateWine(Wine wine) {
        // Replaces one row with the presenter's updated wine, without a full swapData.
        adapter.updateItem(wine);

    }


    @Override
    public void onRefresh() {
        // The search text is cleared first so the adapter filter does not hide rows of the
        // reloaded list.
        searchView.setText("");
        collectionDetailsPresenter.pulledToRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is detached so it stops calling back into a destroyed view.
        if (collectionDetailsPresenter != null)
            collectionDetailsPresenter.detachView();
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // Returns true only when a wine tap arrives during loading. Every other path returns
        // false, and taps on headers are ignored.
        IFlexible flexible = adapter.getItem(position);
        if (flexible instanceof Wine) {
            if (!collectionDetailsPresenter.isDoneLoading()) {
                showSnackBar(getString(R.string.wait_collection), true);
                return true;
            }
            Wine wine = (Wine) flexible;
            // Wines that have pending edits to themselves or their children cannot be opened or
            // checked until those edits finish.
            if (wine.isWineDirtyOrChildren()) {
                showSnackBar(getString(R.string.please_wait_edit_wine), true);
            } else {
                if (batchMove) {
                    // In batch mode a tap flips the check mark and keeps winesForBatchMove in step
                    // with it, then redraws just that row.
                    wine.setChecked(!wine.isChecked());
                    if (wine.isChecked()) {
                        winesForBatchMove.add(wine);
                    } else {
                        winesForBatchMove.remove(wine);
                    }
                    adapter.notifyItemChanged(position);
                } else {
                    Intent intent = new Intent(getActivity(), WinesActivity.class);
                    // The wine list and collection reach WinesActivity through its static fields,
                    // not through intent extras. Only orderingId in the intent says which wine to
                    // show first.
                    WinesActivity.wines = new ArrayList<>(collectionDetailsPresenter.wineResults.getFilteredWinesWithoutBlanks());
                    WinesActivity.collection = collectionDetailsPresenter.getCollection();
                    intent.putExtra("orderingId", wine.getOrdering().getId());
                    intent.putExtra("manage", manage);
                    intent.putExtra("personalCellar", personalCellar);
                    intent.putExtra("inCollection", true);
                    intent.putExtra("rateSourceLocation", "collection");
                    startActivity(intent);
                }
            }
        }
        return false;
    }

    @Override
    public void optionClicked(int id, Parcelable o, int position, String option) {
        if (id == ID_OVERFLOW) {
            if (option.equalsIgnoreCase(getString(R.string.edit_collection))) {
                Intent intent = new Intent(getActivity(), EditCollectionActivity.class);
                intent.putExtra("collection_id", collection_id);
                intent.putExtra("channel_id", channel_id);
                startActivity(intent);
            } else if (option.equalsIgnoreCase(getString(R.string.collapse_groups))) {
                // Collapsing switches the spacing and variation and disables the search field;
                // expanding undoes all three.
                collapsed = true;
                verticalSpaceItemDecoration.setCollapsed(collapsed);
                adapter.setVariation(VARIATION_COLLAPSED);
                searchView.setEnabled(false);
            } else if (option.equalsIgnoreCase(getString(R.string.batch_move))) {
                // The batch-move tooltip appears unless the shared preference doNotShowBatchMove
                // is true; batch mode starts either way.
                if (!WRTools.getSharedPreferences().getBoolean("doNotShowBatchMove", false)) {
                    TooltipDialog dialog = TooltipDialog.newInstance("BatchMove", getString(R.string.now_choose_batch_move), getString(R.string.got_it));
                    dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                }
                batchMove = true;
                batchCancel.setVisibility(View.VISIBLE);
                batchConfirm.setVisibility(View.VISIBLE);
                adapter.setVariation(VARIATION_BATCH);
            } else if (option.equalsIgnoreCase(getString(R.string.expand_groups))) {
                collapsed = false;
                verticalSpaceItemDecoration.setCollapsed(collapsed);
                adapter.setVariation(VARIATION_EXPANDED);
                searchView.setEnabled(true);
            } else if (option.equalsIgnoreCase(getString(R.string.add_group))) {
                // With a null group the dialog creates a new group, and editGroup checks the name
                // first. Delete does nothing here.
                EditGroupDialog dialog = EditGroupDialog.newInstance(null, new EditGroupDialog.EditGroupDialogListener() {
                    @Override
                    public void groupEdited(long id, String name) {
                        editGroup(id, name);
                    }

                    @Override
                    public void groupDeleted(long id) {

                    }
                });
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            } else if (option.equalsIgnoreCase(getString(R.string.reveal_blind_tasting))) {
                // Revealing a blind tasting sends is_blind false through the same editCollection
                // call that publish and unpublish use.
                JsonObject object = new JsonObject();
                object.addProperty("is_blind", false);
                collectionDetailsPresenter.editCollection(object);
            } else if (option.equalsIgnoreCase(getString(R.string.publish))) {
                JsonObject object = new JsonObject();
                object.addProperty("published", true);
                collectionDetailsPresenter.editCollection(object);
            } else if (option.equalsIgnoreCase(getString(R.string.unpublish))) {
                JsonObject object = new JsonObject();
                object.addProperty("published", false);
                collectionDetailsPresenter.editCollection(object);
            } else if (option.equalsIgnoreCase(getString(R.string.delete_collection))) {
                ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_DELETE_COLLECTION, getString(R.string.delete_collection_confirm), getString(R.string.delete));
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            } else if (option.equalsIgnoreCase(getString(R.string.download_data))) {
                // These labels are rebuilt and matched in the ID_DOWNLOAD branch below, so both
                // places must build the text the same way.
                ArrayList<String> strings = new ArrayList<>();
                strings.add(getString(R.string.download) + " AS CSV");
                strings.add(getString(R.string.download) + " AS XLSX");
                strings.add(getString(R.string.download) + " AS PDF");
                MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(ID_DOWNLOAD, null, getString(R.string.download_data), strings);
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());

            } else if (option.equalsIgnoreCase(getString(R.string.view_collection_code))) {
                // This entry exists only when the collection has a non-blank code, so getCode is
                // expected to hold one here.
                DisplayCodeDialog dialog = DisplayCodeDialog.newInstance(collectionDetailsPresenter.getCollection().getCode());
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            }
        } else if (id == ID_WINE) {
            // The dialog hands back the wine it was opened for as its Parcelable payload.
            Wine wine = (Wine) o;
            if (option.equalsIgnoreCase(getString(R.string.change_group))) {
                ArrayList<String> strings = new ArrayList<>();
                // Target choices are all groups except the wine's current one, compared by id; if
                // the collection has a single group, the snackbar is shown instead.
                for (Collection.Version.Group g : collectionDetailsPresenter.getCollection().getFirstVersion().getGroups()) {
                    if (g.getId() != wine.getWineGroup().getGroup().getId()) {
                        strings.add(g.getName());
                    }
                }
                if (strings.size() == 0) {
                    showSnackBar(getString(R.string.nowhere_move_wine), true);
                    return;
                }
                SelectItemDialog dialog = SelectItemDialog.newInstance(null, strings, new SelectItemDialog.SelectItemDialogListener() {
                    @Override
                    public void itemSelected(Parcelable o, String selection) {
                        // The wine's current group and ordering ids are read here, and the new
                        // group receives the ordering at its getOrderForNewEntry value.
                        long collection_id = collectionDetailsPresenter.getCollection().getId();
                        long version_id = collectionDetailsPresenter.getCollection().getFirstVersion().getId();
                        long previousGroup_id = wine.getWineGroup().getGroup().getId();
                        long ordering_id = wine.getWineGroup().getOrdering().getId();
                        for (Collection.Version.Group group : collectionDetailsPresenter.getCollection().getFirstVersion().getGroups()) {
                            if (selection.equalsIgnoreCase(group.getName())) {
                                JsonObject object = new JsonObject();
                                object.addProperty("group_id", group.getId());
                                object.addProperty("order", group.getOrderForNewEntry());
                                collectionDetailsPresenter.editOrderings(version_id, previousGroup_id, ordering_id, object);
                            }
                        }
                    }
                });
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            } else if (option.equalsIgnoreCase(getString(R.string.move_to_position))) {
                SingleFieldDialog dialog = SingleFieldDialog.newInstance(wine, getString(R.string.position), getString(R.string.position), "", 4, 2, new SingleFieldDialog.SinleFieldDialogListener() {
                    @Override
                    public void fieldCompleted(String textEntered, Parcelable parcelable) {
                        // The entered text is parsed as a double and truncated. It is then
                        // converted from 1-based to a 0-based row in the wine's group: anything up
                        // to 1 becomes row 0, and values beyond the group size go to the last row.
                        // With 5 wines, "3" gives row 2, while "4.7" gives row 3 and "9" gives row
                        // 4.
                        int position = (int) Double.parseDouble(textEntered);
                        if (position <= 1) {
                            position = 0;
                        } else {
                            if (position > wine.getGroup().getOrderings().size() - 1) {
                                position = wine.getGroup().getOrderings().size();
                            }
                            position = position - 1;
                        }
                        //We are moving around in the same group, so we can get all of the info needed from this wine.
                        Collection.Version.Group.Ordering ordering = ((Wine) wine).getWineGroup().getOrdering();
                        // Section is the index of the wine's group in the first version and
                        // indexPath the wine's current row in it. Both are needed by moveWine.
                        int section = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().indexOf(((Wine) wine).getGroup());
                        int indexPath = wine.getWineGroup().getGroup().getOrderings().indexOf(ordering);
                        moveWine(section, indexPath, section, position);
                    }
                });
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
            } else if (option.equalsIgnoreCase(getString(R.string.move_forward))) {
                //We are moving around in the same group, so we can get all of the info needed from this wine.
                Collection.Version.Group.Ordering ordering = wine.getWineGroup().getOrdering();
                int section = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().indexOf(wine.getGroup());
                int indexPath = wine.getWineGroup().getGroup().getOrderings().indexOf(ordering);
                // Moving forward means one row toward the start; the menu offers it only when the
                // wine is not already at position 1.
                moveWine(section, indexPath, section, indexPath - 1);
            } else if (option.equalsIgnoreCase(getString(R.string.move_back))) {
                //We are moving around in the same group, so we can get all of the info needed from this wine.
                Collection.Version.Group.Ordering ordering = wine.getWineGroup().getOrdering();
                int section = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().indexOf(wine.getGroup());
                int indexPath = wine.getWineGroup().getGroup().getOrderings().indexOf(ordering);
                // Moving back means one row toward the end; offered only when the wine is not last
                // in its group.
                moveWine(section, indexPath, section, indexPath + 1);
            }
        } else if (id == ID_MOVE_GROUP) {
            Collection.Version.Group group = (Collection.Version.Group) o;
            if (option.equalsIgnoreCase(getString(R.string.move_up))) {
                // Group moves swap places with the neighbouring group; onSupplementaryItemClick
                // offers only directions that have a neighbour.
                moveGroup(group, true);
            } else if (option.equalsIgnoreCase(getString(R.string.move_down))) {
                moveGroup(group, false);
            }
        } else if (id == ID_ADD_WINE) {
            Collection.Version.Group group = (Collection.Version.Group) o;
            // Label recognition and any label other than the two id options open a wine-adding
            // screen carrying the group, collection and first-version ids. The final else covers
            // the keyboard entry.
            if (option.equalsIgnoreCase(getString(R.string.label_recognition))) {
                Intent intent = new Intent(getActivity(), ManagerCaptureImageActivity.class);
                intent.putExtra("groupId", group.getId());
                intent.putExtra("collection_id", collection_id);
                intent.putExtra("versionId", collectionDetailsPresenter.getCollection().getFirstVersion().getId());
                startActivity(intent);
            } else if (option.equalsIgnoreCase(getString(R.string.add_by_wine_id))) {
                showAddByIdDialog(true, group);
            } else if (option.equalsIgnoreCase(getString(R.string.add_by_vintage_id))) {
                showAddByIdDialog(false, group);
            } else {
                Intent intent = new Intent(getActivity(), ManagerWineSearchActivity.class);
                intent.putExtra("groupId", group.getId());
                intent.putExtra("collection_id", collection_id);
                intent.putExtra("versionId", collectionDetailsPresenter.getCollection().getFirstVersion().getId());
                startActivity(intent);
            }
        } else if (id == ID_DOWNLOAD) {
            if (option.equalsIgnoreCase(getString(R.string.download) + " AS CSV")) {
                // The label chosen maps to the format string the presenter expects: csv for CSV,
                // excel for XLSX, and pdf, which downloadData sends to a separate presenter call.
                downloadData("csv");
            } else if (option.equalsIgnoreCase(getString(R.string.download) + " AS XLSX")) {
                downloadData("excel");
            } else if (option.equalsIgnoreCase(getString(R.string.download) + " AS PDF")) {
                downloadData("pdf");
            }
        }
    }

    @Override
    public void filterAndSort(WineSortType wineSortType) {
        // The preference sort needs people chosen first, so it opens CreateGroupActivity and is
        // applied later in onActivityResult. Every other sort is applied at once and the buttons
        // are updated.
        if (wineSortType == WineSortType.PREFERENCE) {
            goToCreateGroup(wineSortType);
        } else {
            setWineSortType(wineSortType);
            handleFilterButtons();
        }
    }

    public void handleFilterButtons() {
        // A filled filter icon and the clear button mark any non-default sort. The people button
        // appears only for the preference sort, so the choice of people can be changed.
        if (collectionDetailsPresenter.getWineSortType().isDefault(true)) {
            peopleButton.setVisibility(View.GONE);
            filter.setImageResource(R.drawable.ic_filter_colored);
            clearFilterButton.setVisibility(View.GONE);
        } else {
            filter.setImageResource(R.drawable.ic_filter_filled);
            clearFilterButton.setVisibility(View.VISIBLE);
            if (collectionDetailsPresenter.getWineSortType() == WineSortType.PREFERENCE) {
                peopleButton.setVisibility(View.VISIBLE);
            } else {
                peopleButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a USER result with RESULT_OK applies the returned people, orderMatters and sort
        // type. Any other OK result is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == USER) {
                selectedConnections = data.getParcelableArrayListExtra("selectedConnections");
                orderMatters = data.getBooleanExtra("orderMatters", orderMatters);
                WineSortType wineSortType = (WineSortType) data.getSerializableExtra("wineSortType");
                setSortByPreference(selectedConnections, orderMatters, wineSortType);
                handleFilterButtons();
            }
        } else if (resultCode == -100) {
            orderMatters = false;
            selectedConnections.clear();
            selectedConnections.add(meConnection);
            filterAndSort(WineSortType.getDefaultWineSortType(true));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag is cleared before the dialog is shown, so the message appears only once per
        // denial.
        if (showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // A personal cellar gets its own menu resource; every other collection gets the standard
        // one with the bookmark and overflow items.
        if (personalCellar) {
            inflater.inflate(R.menu.menu_manager_collection_details, menu);
        } else {
            inflater.inflate(R.menu.menu_collection_details, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void showAddByIdDialog(boolean isWineId, Collection.Version.Group group) {
        AddByIdDialog dialog = AddByIdDialog.newInstance(isWineId, group, this);
        dialog.show(getChildFragmentManager(), dialog.getClass().getName());
    }

    /**
     * A PDF goes to a separate presenter call, while the other formats pass the format string
     * along. Without permission the format is remembered, and doWeHaveProperPermissions has
     * already started the request.
     */
    public void downloadData(String fileType) {
        if (doWeHaveProperPermissions(true)) {
            if (fileType.equalsIgnoreCase("pdf")) {
                collectionDetailsPresenter.downloadPDF();
            } else {
                collectionDetailsPresenter.downloadData(fileType);
            }
        } else {
            typeWeWereDownloading = fileType;
        }

    }

    @TargetApi(23)
    private boolean doWeHaveProperPermissions(boolean requestPermissions) {
        //Starting in Marshmallow we need to ask permissions while the app is running.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            if (requestPermissions) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_PERMISSION, getString(R.string.manager_storage_explanation), getString(R.string.allow));
                    dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
                }
            }
            return false;
        } else {
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only request code 200 is handled. Success needs exactly two results, both granted,
        // matching the two permissions requested.
        if (requestCode == 200) {
            if (grantResults.length == 2
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                //Tracking gallery and camera permissions.
                try {
                    // The analytics event reports gallery and camera permission together, using
                    // the same granted or denied value for both.
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("analyticsType", "analyticsPeople");
                    eventObject.put("permission_gallery", true);
                    eventObject.put("permission_camera", true);
                    EventBus.getDefault().post(eventObject);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
                // commit writes the preference at once, before the download is retried with the
                // remembered format.
                WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", false).commit();
                downloadData(typeWeWereDownloading);
            } else {
                //Tracking gallery and camera permissions.
                try {
                    JSONObject eventObject = new JSONObject();
                    eventObject.put("analyticsType", "analyticsPeople");
                    eventObject.put("permission_gallery", false);
                    eventObject.put("permission_camera", false);
                    EventBus.getDefault().post(eventObject);
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString());
                }
                WRTools.getSharedPreferences().edit().putBoolean("cameraPermissionsDenied", true).commit();
                //The message is shown on the next onResume.
                showPermissionDeniedMessage = true;
                Log.e(getClass().getSimpleName(), "Denied.");
            }
        }
    }


    public void showPermissionDeniedMessage() {
        //Tells user to go to app permissions in settings
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.manager_storage_allow_fail), getString(R.string.settings));
        // commitAllowingStateLoss lets the dialog be added even after the fragment's state has
        // been saved, where a normal show would throw. Its affirmative button opens the app's
        // system settings through ID_POST_DENIAL.
        FragmentTransaction trans = getChildFragmentManager().beginTransaction();
        trans.add(dialog, dialog.getClass().getSimpleName());
        trans.commitAllowingStateLoss();
    }

    @Override
    public void downloadSuccess(File file) {
        if (isAdded()) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The FileProvider authority is the package name plus .provider and must match a
            // provider declared for the app. The read-grant flag lets the viewing app open the
            // content URI.
            Uri uri = FileProvider.getUriForFile(getActivity(), WineRingApp.getAppContext().getPackageName() + ".provider", file);
            intent.setDataAndType(uri, WRTools.getMimeType(file.getAbsolutePath()));
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(intent);
        }
    }

    public void moveGroup(Collection.Version.Group group, boolean move_up) {
        // Swaps the order values of the group and its neighbour: the previous one when moving up,
        // the next one otherwise. For example, a group with order 3 moving up past a group with
        // order 1 is sent order 1, and the neighbour is sent 3. Callers must make sure the
        // neighbour exists.
        long version_id = collectionDetailsPresenter.getCollection().getFirstVersion().getId();
        int oldOrder = group.getOrder();
        int currentIndex = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().indexOf(group);
        int newOrder = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().get(move_up ? currentIndex - 1 : currentIndex + 1).getOrder();
        long group_id1 = group.getId();
        long group_id2 = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().get(move_up ? currentIndex - 1 : currentIndex + 1).getId();
        JsonObject object = new JsonObject();
        object.addProperty("order", collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().get(collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().size() - 1).getOrder() + 1);
        JsonObject one = new JsonObject();
        one.addProperty("order", newOrder);
        one.addProperty("group_id", group_id1);
        JsonObject two = new JsonObject();
        two.addProperty("order", oldOrder);
        two.addProperty("group_id", group_id2);
        JsonArray array = new JsonArray();
        array.add(one);
        array.add(two);
        // Only the two swapped pairs are sent, wrapped under group_order_pairs.
        JsonObject object2 = new JsonObject();
        object2.add("group_order_pairs", array);
        collectionDetailsPresenter.moveGroup(version_id, object2);
    }

    public void deleteGroup(Collection.Version.Group group) {
        // The group travels inside the confirmation dialog and comes back in affirmativeClicked
        // under ID_DELETE_GROUP.
        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_DELETE_GROUP, getString(R.string.delete_group_confirm), getString(R.string.delete), group);
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
    }

    public void editGroup(long id, String newName) {
        // A name clashes when another group, with a different id, has the same name ignoring case.
        // Renaming a group to its own name with different letter case is therefore allowed.
        for (Collection.Version.Group otherGroup : collectionDetailsPresenter.getCollection().getFirstVersion().getGroups()) {
            if (newName.equalsIgnoreCase(otherGroup.getName()) && otherGroup.getId() != id) {
                // A temporary Group carries the id and new name through the confirmation dialog;
                // confirming under ID_DUPLICATE_NAME saves the duplicate name anyway.
                Collection.Version.Group group = new Collection.Version.Group();
                group.setName(newName);
                group.setId(id);
                ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_DUPLICATE_NAME, getString(R.string.duplicate_group_name), getString(R.string.okay), group);
                dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                return;
            }
        }
        collectionDetailsPresenter.editGroup(collectionDetailsPresenter.getCollection().getFirstVersion().getId(), id, newName);
    }

    /**
     * Moving a cell.
     *
     * @param fromSection       The section the cell originates from.
     * @param fromRow           The row number the cell originates from.
     * @param toSection         The section the cell is being placed in.
     * @param toRow             The row number the cell is being placed in.
     */
    public void moveWine(int fromSection, int fromRow, int toSection, int toRow) {
        // The moved ordering is looked up by its source section and row, and the target group by
        // its section, in the collection's first version.
        Collection.Version.Group.Ordering ordering = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().get(fromSection).getOrderings().get(fromRow);
        Collection.Version.Group group = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().get(toSection);

        //Build the JSONArray
        JsonObject one = new JsonObject();
        one.addProperty("group_id", group.getId());
        one.addProperty("ordering_id", ordering.getId());
        // The moved ordering takes the order value of the ordering now at the target row, or the
        // group's next new-entry order when the target row is past the end.
        if (toRow < group.getOrderings().size()) {
            one.addProperty("order", group.getOrderings().get(toRow).getOrder());
        } else {
            one.addProperty("order", group.getOrderForNewEntry());
        }
        JsonArray array = new JsonArray();
        array.add(one);
        // Moving down within the same group, the rows after the old row up to the target row each
        // move up by one order. For example, with orders 1,2,3,4 and row 0 moved to row 2, the
        // moved wine gets 3 and old rows 1 and 2 get 1 and 2.
        if (fromSection == toSection && toRow >= fromRow) {
            for (int i = fromRow + 1; i < toRow + 1; i++) {
                Collection.Version.Group.Ordering eachOrdering = group.getOrderings().get(i);
                if (!ordering.equals(eachOrdering)) {
                    JsonObject two = new JsonObject();
                    two.addProperty("group_id", group.getId());
                    two.addProperty("ordering_id", eachOrdering.getId());
                    two.addProperty("order", eachOrdering.getOrder() - 1);
                    array.add(two);
                }
            }
        } else {
            // Moving up or into another group, every row from the target row to the end moves down
            // by one order, skipping the moved ordering itself. For example, with orders 1,2,3,4
            // and row 3 moved to row 1, the moved wine gets 2 and old rows 1 and 2 get 3 and 4.
            for (int i = toRow; i < group.getOrderings().size(); i++) {
                Collection.Version.Group.Ordering eachOrdering = group.getOrderings().get(i);
                if (!ordering.equals(eachOrdering)) {
                    JsonObject two = new JsonObject();
                    two.addProperty("group_id", group.getId());
                    two.addProperty("ordering_id", eachOrdering.getId());
                    two.addProperty("order", eachOrdering.getOrder() + 1);
                    array.add(two);
                }
            }
        }
        // All changed orderings go to the presenter in one array, together with the target group.
        collectionDetailsPresenter.move(collectionDetailsPresenter.getCollection().getFirstVersion().getId(), group, array);
    }

    @Override
    public void affirmativeClicked(int action, Parcelable object) {
        // Dispatches confirmed dialogs by action id; the Parcelable is whatever object the dialog
        // was created with, so the casts rely on each id always being opened with the matching
        // type.
        if (action == ID_DELETE_COLLECTION) {
            collectionDetailsPresenter.deleteCollection();
        } else if (action == ID_DELETE_GROUP) {
            Collection.Version.Group group = (Collection.Version.Group) object;
            collectionDetailsPresenter.deleteGroup(collectionDetailsPresenter.getCollection().getFirstVersion().getId(), group);
        } else if (action == ID_PERMISSION) {
            // Confirming the storage explanation makes the same request as
            // doWeHaveProperPermissions, with code 200, so onRequestPermissionsResult handles both
            // paths.
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 200);
        } else if (action == ID_POST_DENIAL) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Opens this app's details page in system settings, where the user can grant the
            // denied permission.
            Uri uri = Uri.fromParts("package", WineRingApp.getAppContext().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (action == ID_DUPLICATE_NAME) {
            Collection.Version.Group group = (Collection.Version.Group) object;
            collectionDetailsPresenter.editGroup(collectionDetailsPresenter.getCollection().getFirstVersion().getId(), group.getId(), group.getName());
        } else if (action == ID_DELETE_WINE) {
            Wine wine = (Wine) object;
            collectionDetailsPresenter.deleteWine(wine);
        }
    }

    @Override
    public void negativeClicked(int action) {

    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        // Dragging is allowed only after loading, with the default sort, never on a header, and
        // never onto or from a wine with pending edits.
        if (!collectionDetailsPresenter.isDoneLoading()) {
            showSnackBar(getString(R.string.wait_collection), true);
            return false;
        }
        if (!collectionDetailsPresenter.getWineSortType().isDefault(true)) {
            showSnackBar(getString(R.string.wait_filter), true);
            return false;
        }
        if (adapter.getItem(fromPosition) instanceof GroupHeader) {
            return false;
        } else {
            Wine wine = (Wine) adapter.getItem(fromPosition);
            if (wine.isWineDirtyOrChildren()) {
                showSnackBar(getString(R.string.please_wait_edit_wine), true);
                return false;
            }
            if (adapter.getItem(toPosition) instanceof Wine) {
                if (((Wine) adapter.getItem(toPosition)).isWineDirtyOrChildren()) {
                    showSnackBar(getString(R.string.please_wait_edit_wine), true);
                    return false;
                }
            }
            //Don't allow us to move outside of it's bounds.
            int startPosition = 1;
            for (int i = 0; i < collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().indexOf(wine.getGroup()); i++) {
                Collection.Version.Group group = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().get(i);
                int sizeOfGroup = group.getOrderings().size() == 0 ? 1 : group.getOrderings().size();
                startPosition += sizeOfGroup + 1;
            }
            // The end bound is exclusive, so a drop is accepted only among the rows of the wine's
            // own group.
            int endPosition = startPosition + wine.getGroup().getOrderings().size();
            return toPosition >= startPosition && toPosition < endPosition;
        }
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        moveToPosition = toPosition;
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // Pull-to-refresh is disabled during a drag so the gesture does not also refresh the list.
        // The start position and wine are recorded only when the drag begins on a wine.
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            swipeRefreshLayout.setEnabled(false);
            int position = viewHolder.getAdapterPosition();
            if (adapter.getItem(position) instanceof Wine) {
                originalPosition = position;
                moveFromWine = (Wine) adapter.getItem(position);
            }
        } else if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            swipeRefreshLayout.setEnabled(true);
            if (moveFromWine != null) {
                //Move went through.
                if (moveToPosition != originalPosition && moveToPosition != -1) {
                    int previousSection = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups().indexOf(moveFromWine.getGroup());
                    // getPositionInGroup is 1-based, so subtracting 1 gives the 0-based row that
                    // moveWine expects.
                    int previousRow = moveFromWine.getPositionInGroup() - 1;
                    int newRow;
                    //Moving forward.
                    if (moveToPosition > originalPosition) {
                        newRow = ((Wine) adapter.getItem(moveToPosition - 1)).getPositionInGroup() - 1;
                    } else {
                        newRow = ((Wine) adapter.getItem(moveToPosition + 1)).getPositionInGroup() - 1;
                    }
                    moveWine(previousSection, previousRow, previousSection, newRow);
                }
            }
            // The drag fields are always reset when the drag ends, so a later drag that starts on
            // a header cannot reuse stale values.
            moveFromWine = null;
            moveToPosition = -1;
            originalPosition = -1;
        }
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int type, int position) {
        if (!collectionDetailsPresenter.isDoneLoading()) {
            showSnackBar(getString(R.string.wait_collection), true);
        } else {
            IFlexible flexible = adapter.getItem(position);
            if (flexible instanceof GroupHeader) {
                Collection.Version.Group group = ((GroupHeader) flexible).getGroup();
                // In the collapsed view, header control 0 offers reordering, with up only if the
                // group is not first and down only if it is not last. With a single group, nothing
                // is shown.
                if (type == 0 && collapsed) {
                    ArrayList<Collection.Version.Group> groups = collectionDetailsPresenter.getCollection().getFirstVersion().getGroups();
                    int index = groups.indexOf(group);
                    if (groups.size() != 1) {
                        ArrayList<String> strings = new ArrayList<>();
                        if (index != 0) {
                            strings.add(getString(R.string.move_up));
                        }
                        if (index != (groups.size() - 1)) {
                            strings.add(getString(R.string.move_down));
                        }
                        MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(ID_MOVE_GROUP, group, group.getName(), strings);
                        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                    }
                } else if (type == 0) {
                    // In the other views the same header control offers ways to add a wine. Adding
                    // by wine or vintage id is offered only to users with isTeamRingIT.
                    ArrayList<String> strings = new ArrayList<>();
                    strings.add(getString(R.string.label_recognition));
                    strings.add(getString(R.string.by_keyboard));
                    if (WRTools.getUser().isTeamRingIT()) {
                        strings.add(getString(R.string.add_by_wine_id));
                        strings.add(getString(R.string.add_by_vintage_id));
                    }
                    MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(ID_ADD_WINE, group, getString(R.string.add_wine), strings);
                    dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                } else if (type == 1) {
                    // Header control 1 edits the group. Renaming goes through editGroup's
                    // duplicate check, and deleting goes through the confirmation in deleteGroup.
                    EditGroupDialog dialog = EditGroupDialog.newInstance(group, new EditGroupDialog.EditGroupDialogListener() {
                        @Override
                        public void groupEdited(long id, String name) {
                            editGroup(id, name);
                        }

                        @Override
                        public void groupDeleted(long id) {
                            deleteGroup(group);
                        }
                    });
                    dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                }
            } else if (flexible instanceof Wine) {
                Wine wine = (Wine) flexible;
                if (wine.isWineDirtyOrChildren()) {
                    showSnackBar(getString(R.string.please_wait_edit_wine), true);
                } else {
                    //Clicking the overflow button
                    if (type == 0) {
                        ArrayList<String> strings = new ArrayList<>();
                        //Determine if we can move
                        Collection.Version.Group group = wine.getGroup();
                        // Reordering choices appear only when the group holds more than one wine.
                        // Forward is hidden for the first wine and back for the last, while change
                        // group is always offered.
                        if (group.getOrderings().size() > 1) {
                            if (wine.getPositionInGroup() != 1) {
                                strings.add(getString(R.string.move_forward));
                            }
                            if (wine.getPositionInGroup() != group.getOrderings().size()) {
                                strings.add(getString(R.string.move_back));
                            }
                            strings.add(getString(R.string.move_to_position));
                        }
                        strings.add(getString(R.string.change_group));
                        MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(ID_WINE, wine, wine.getName(), strings);
                        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());

                    } else if (type == 1) {
                        // Control 1 removes one bottle. It sends the key count_ plus the size
                        // code, with the stored quantity minus one as a string, so "3" becomes
                        // "2".
                        Tag.WineSizePrice quantity = wine.getCollectionTag().getBottleToRemove(collectionDetailsPresenter.getCollection());
                        JsonArray array = new JsonArray();

                        JsonObject object = new JsonObject();
                        object.addProperty("key", "count_" + quantity.getWineSize().getCode());
                        object.addProperty("value", Integer.toString(Integer.parseInt(quantity.getQuantity()) - 1));
                        array.add(object);
                        collectionDetailsPresenter.editDetails(wine, array);
                    } else if (type == 2) {
                        // Control 2 asks for confirmation, then deletes the wine from the
                        // collection under ID_DELETE_WINE.
                        ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_DELETE_WINE, getString(R.string.delete_vintage_order_confirm), getString(R.string.remove), wine);
                        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
                    } else if (type == 3) {
                        // Control 3 behaves like tapping the row; the view argument is unused
                        // there, so null is passed.
                        onItemClick(null, position);
                    }
                }

            }

        }
    }

    public void updateMenu() {

        // Personal cellars and not-yet-loaded collections keep the bookmark icon unchanged.
        if (personalCellar || collectionDetailsPresenter.getCollection() == null) {
            return;
        }
        Toolbar toolbarToUse;
        // The toolbar is looked for in this order: the fragment's own, then the hosting
        // BaseActivity's, then that of a parent DisplayFragmentDialog; with none of them the
        // method returns.
        if (toolbar != null) {
            toolbarToUse = toolbar;
        } else if (getActivity() != null && getActivity() instanceof BaseActivity) {
            toolbarToUse = ((BaseActivity) getActivity()).toolbar;
        } else if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
            toolbarToUse = ((DisplayFragmentDialog) getParentFragment()).toolbar;
        } else {
            return;
        }

        if (toolbarToUse.getMenu() == null) {
            return;
        }
        MenuItem item = toolbarToUse.getMenu().findItem(R.id.action_bookmark);
        if (item == null) {
            return;
        }
        if (collectionDetailsPresenter.getCollection() == null) {
            return;
        }
        // A saved collection shows the filled bookmark icon and any other collection the outlined
        // one, so this must run again after toggleWishlist changes the state.
        if (collectionDetailsPresenter.getCollection().isSaved()) {
            item.setIcon(R.drawable.ic_toolbar_bookmark_nocircle_filled);
        } else {
            item.setIcon(R.drawable.ic_toolbar_bookmark_nocircle_colored);
        }

    }


}
