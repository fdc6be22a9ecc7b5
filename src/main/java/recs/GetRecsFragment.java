/*
 * Builds a group wine-recommendation request from three inputs: a wine type, a group of
 * connections that starts with the current user, and an ordered list of filters (inventory
 * collection, styles, food, min and max price). Choices made in dialogs and child activities come
 * back through itemSelected and onActivityResult, which change selectedConnections or
 * filterObjects and then call filtersUpdated to redraw the filter list. Changing the type, the
 * group or the order flag calls getGroupStyles, which drops style and food filters and asks the
 * presenter for a new group style. The lists and meConnection exist only after
 * getTypesComplete(true) has run setupRecyclerView.
 */
package recs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseFragment;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import home.HomeInterface;
import home.HomeState;

import java.util.ArrayList;
import java.util.Collections;

import models.Collection;
import models.Connection;
import models.Food;
import models.GroupStyle;
import models.PreferenceStyle;
import models.RecConnectionAvatar;
import models.Recommendation;
import models.RecsFilter;
import models.WineType;

import recs.creategroup.CreateGroupActivity;
import recs.locationlist.LocationListActivity;
import recs.stylefood.StyleFoodActivity;

import reusable.DisplayFragmentDialog;
import reusable.SelectItemDialog;
import reusable.SingleFieldDialog;

import tools.WRTools;
import tools.WineRingApp;

import views.HorizontalSpaceItemDecoration;
import views.VerticalSpaceItemDecoration;
import views.WRButton;
import views.WRTextView;

public class GetRecsFragment extends BaseFragment
        implements GetRecsMvpView,
        SelectItemDialog.SelectItemDialogListener,
        FlexibleAdapter.OnItemClickListener,
        FlexibleAdapter.OnItemMoveListener,
        BaseAdapter.SupplementaryOnItemClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to decide which
     * result it is handling.
     */
    private static final int LOCATION = 201;
    private static final int STYLE = 202;
    private static final int USER = 203;
    private static final int FOOD = 204;

    private BaseAdapter adapter;
    public RecyclerView recyclerView;
    public WRButton typeButtonView;
    public WRButton getRecsButton;
    public WRButton clearButton;
    public WRButton order_matters;
    public View wholeRL;
    private BaseAdapter filterAdapter;
    public LinearLayout peopleFirstLL;
    public RecyclerView filterTable;
    public LinearLayout getRecsFilters;
    public WRTextView rf2;

    private GetRecsPresenter getRecsPresenter;
    /**
     * After setup or clearGroup the list holds only meConnection; a USER result replaces the whole
     * list with the one CreateGroupActivity returns.
     */
    private ArrayList<Connection> selectedConnections = new ArrayList<>();

    private HomeInterface homeInterface;
    private PreferenceStyle selectedStyle;
    private ArrayList<PreferenceStyle> selectedStyles = new ArrayList<>();
    /**
     * Order matters here: the filter table shows this list as it is, drags reorder it, and it is
     * sent as-is with the recommendation request.
     */
    private ArrayList<RecsFilter> filterObjects = new ArrayList<>();

    /**
     * Null until getGroupStyleSuccess stores a response; getGroupStyles resets it to null before
     * each new request.
     */
    private GroupStyle groupStyle;

    /**
     * These flags record a style or food pick that had to wait for the group style;
     * getGroupStyleSuccess reads them to reopen the picker.
     */
    private boolean openStyleAfter;
    private boolean openFoodAfter;

    /**
     * Set from WRTools.getUser() in setupRecyclerView; clearGroup and the USER branch compare the
     * group against it.
     */
    private Connection meConnection;

    @Override
    public void bindViews() {
        super.bindViews();
        typeButtonView = getView().findViewById(R.id.type_button_view);
        getRecsButton = getView().findViewById(R.id.get_recs);
        clearButton = getView().findViewById(R.id.get_recs_clear_group);
        recyclerView = getView().findViewById(R.id.get_recs_connections_list);
        order_matters = getView().findViewById(R.id.order_matters);
        wholeRL = getView().findViewById(R.id.wholeRL);
        filterTable = getView().findViewById(R.id.filterTable);
        getRecsFilters = getView().findViewById(R.id.getRecsFilters);
        peopleFirstLL = getView().findViewById(R.id.peopleFirstLL);
        rf2 = getView().findViewById(R.id.rf2);

        getView().findViewById(R.id.get_recs_clear_group).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearGroup();
            }
        });

        getView().findViewById(R.id.order_matters).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                orderMattersClicked();
            }
        });

        getView().findViewById(R.id.addFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFilterPressed();
            }
        });

        getView().findViewById(R.id.type_button_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeButtonClicked();
            }
        });
    }

    /**
     * Needs adapter and meConnection, so it only works after setupRecyclerView has run.
     */
    public void clearGroup() {
        order_matters.setVisibility(View.GONE);
        peopleFirstLL.setVisibility(View.GONE);
        rf2.setVisibility(View.VISIBLE);
        selectedConnections.clear();
        selectedConnections.add(meConnection);
        ArrayList<RecConnectionAvatar> items = new ArrayList<>();
        items.add(new RecConnectionAvatar(meConnection));
        // The avatar with a null connection is the trailing entry that opens the group editor; any
        // avatar tap opens CreateGroupActivity.
        items.add(new RecConnectionAvatar(null));
        adapter.updateDataSet(items);
        order_matters.setSelected(false);
        clearButton.setVisibility(View.GONE);
        order_matters.setVisibility(View.GONE);
        // With only one person no group style is requested, but the style and food filters are
        // still removed.
        getGroupStyles();
    }

    public void orderMattersClicked() {
        order_matters.setSelected(!order_matters.isSelected());
        // The label follows the new selection state, so the text and isSelected() stay in sync.
        order_matters.setText(getString(order_matters.isSelected() ? R.string.order_matters : R.string.no_order));
        if (order_matters.isSelected()) showSnackBar(getString(R.string.order_matters_enabled));
        else showSnackBar(getString(R.string.order_matters_disabled));
        // Order changes the group style, so the style is fetched again and the filters that depend
        // on it are dropped.
        getGroupStyles();
    }

    public void addFilterPressed() {
        // A type counts as chosen only when the button text no longer equals the select_type
        // string, ignoring case.
        if (typeButtonView.getText().toString().equalsIgnoreCase(getString(R.string.select_type))) {
            showSnackBar(getString(R.string.please_select_type), true);
            return;
        }

        ArrayList<String> filters = new ArrayList<>();
        filters.add(getString(R.string.inventory));
        filters.add(getString(R.string.preference_style));
        filters.add(getString(R.string.food));
        filters.add(getString(R.string.min_price));
        filters.add(getString(R.string.max_price));

        // Removes options whose key is already in use, so the menu offers each kind of filter only
        // while it is absent. For example, with price_min and style_ids present, the dialog offers
        // inventory, food and max price.
        for (RecsFilter f : filterObjects) {
            if (f.getKey().equalsIgnoreCase("collection_ids")) filters.remove(getString(R.string.inventory));
            else if (f.getKey().equalsIgnoreCase("food_ids")) filters.remove(getString(R.string.food));
            else if (f.getKey().equalsIgnoreCase("price_min")) filters.remove(getString(R.string.min_price));
            else if (f.getKey().equalsIgnoreCase("price_max")) filters.remove(getString(R.string.max_price));
            else if (f.getKey().equalsIgnoreCase("style_ids")) filters.remove(getString(R.string.preference_style));
        }

        // No preselected item; the user's choice comes back through itemSelected.
        SelectItemDialog dialog = SelectItemDialog.newInstance(null, filters, this);
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
    }

    public static GetRecsFragment newInstance() {
        return new GetRecsFragment();
    }

    public static GetRecsFragment newInstance(PreferenceStyle preferenceStyle) {
        GetRecsFragment fragment = new GetRecsFragment();
        Bundle bundle = new Bundle();
        // The key must match the one getDataFromIntent reads into selectedStyle, which
        // onViewCreated then consumes.
        bundle.putParcelable("preferenceStyle", preferenceStyle);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_get_recs, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        repeatingWorkKey = "preferences";
        // The presenter reports back through the GetRecsMvpView callbacks on this fragment.
        getRecsPresenter = new GetRecsPresenter(repeatingWorkKey, this);

        // selectedStyle is cleared first so the preselection is applied only once. itemSelected
        // sets the type and calls getGroupStyles, which removes style filters. The style filter
        // must therefore be added after that call, or it would be dropped at once. The filter and
        // selectedStyles share the same list.
        if (selectedStyle != null) {
            PreferenceStyle style = selectedStyle;
            selectedStyle = null;
            itemSelected(null, style.getWineType().getDisplayName());
            ArrayList<PreferenceStyle> s = new ArrayList<>();
            s.add(style);
            filterObjects.add(new RecsFilter("style_ids", s));
            selectedStyles = s;
            filtersUpdated();
        }

        setHasOptionsMenu(true);
        createMenu();
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        if (getArguments() != null) {
            if (getArguments().containsKey("preferenceStyle")) {
                selectedStyle = getArguments().getParcelable("preferenceStyle");
            }
        }
    }

    @Override
    public void getTypesComplete(boolean completed) {
        // The presenter may call back after the fragment has been detached; in that case the views
        // cannot be updated.
        if (!isAdded()) return;
        if (completed) {
            wholeRL.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
            // Listeners and both lists are created only when the types loaded. On failure the
            // empty layout offers a button that leads to emptyButtonClicked.
            setupListeners();
            setupRecyclerView();
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
            emptyText.setText(getString(R.string.recs_no_profile));
            emptyButton.setText(getString(R.string.rate_some_wines));
            wholeRL.setVisibility(View.GONE);
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();
        // The button stays disabled until a type is picked; itemSelected switches it on.
        getRecsButton.switchToDisabled();
        toggleToolbarDivider(true);
    }

    private void setupRecyclerView() {
        adapter = new BaseAdapter(new FlexibleAdapter.OnItemClickListener() {
            @Override
            public boolean onItemClick(View view, int position) {
                // The current group and order flag go to the group editor; its result returns
                // under USER.
                Intent intent = new Intent(getContext(), CreateGroupActivity.class);
                intent.putParcelableArrayListExtra("selectedConnections", selectedConnections);
                intent.putExtra("meConnection", meConnection);
                intent.putExtra("orderMatters", order_matters.isSelected());
                startActivityForResult(intent, USER);
                return false;
            }
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new HorizontalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));

        // The current user is always the first member of a new group.
        meConnection = new Connection(WRTools.getUser());

        selectedConnections.clear();
        selectedConnections.add(meConnection);
        ArrayList<RecConnectionAvatar> items = new ArrayList<>();
        items.add(new RecConnectionAvatar(meConnection));
        items.add(new RecConnectionAvatar(null));
        adapter.updateDataSet(items);

        // The fragment itself is the click, move and remove-button listener for filter rows.
        filterAdapter = new BaseAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        filterTable.addItemDecoration(new VerticalSpaceItemDecoration((int) (recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside))));
        filterTable.setLayoutManager(layoutManager);
        filterTable.setAdapter(filterAdapter);
        // Drag and long-press reordering are reported through onItemMove, which keeps
        // filterObjects in the displayed order.
        filterAdapter.setHandleDragEnabled(true);
        filterAdapter.setLongPressDragEnabled(true);
        filterAdapter.updateDataSet(filterObjects);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter is created in onViewCreated, so it can be null if the view was never made;
        // detaching stops callbacks into a destroyed fragment.
        if (getRecsPresenter != null) getRecsPresenter.detachView();
    }

    protected void setupListeners() {
        getRecsButton.setOnClickListener(v -> {
            if (typeButtonView.getText().toString().equalsIgnoreCase(getString(R.string.select_type))) {
                showSnackBar(getString(R.string.please_select_type), true);
                return;
            }

            // groupStyle can be null here, either for a single person or before the style request
            // has returned.
            getRecsPresenter.getGroupRecommendation(typeButtonView.getText().toString(), selectedConnections, order_matters.isSelected(), groupStyle, filterObjects);
        });
    }

    public void typeButtonClicked() {
        ArrayList<String> types = new ArrayList<>();
        types.add(WineType.RED.getDisplayName());
        types.add(WineType.WHITE.getDisplayName());
        types.add(WineType.ROSE.getDisplayName());
        types.add(WineType.SPARKLING.getDisplayName());
        types.add(WineType.FORTIFIED.getDisplayName());

        // The current button text is passed as the selected entry; the chosen type returns through
        // itemSelected's final branch.
        SelectItemDialog dialog = SelectItemDialog.newInstance(typeButtonView.getText().toString(), types, this);
        dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
    }

    public void openStyleFoodActivity(boolean styleActivity, long editingId) {
        // The flags are cleared on every call, so a deferred open happens only once when
        // getGroupStyleSuccess calls back here.
        openStyleAfter = false;
        openFoodAfter = false;

        if (typeButtonView.getText().toString().equalsIgnoreCase(getString(R.string.select_type))) {
            showSnackBar(getString(R.string.please_select_type), true);
            return;
        }

        // For a group of two or more, the picker needs the group style first. The request is made
        // and the open is deferred; getGroupStyleSuccess later reopens with editingId 0.
        if (groupStyle == null && selectedConnections.size() > 1) {
            if (styleActivity) openStyleAfter = true;
            else openFoodAfter = true;
            showProgressIndicator();
            getGroupStyles();
            return;
        }

        // Names of the filters already chosen are passed so the picker can leave them out.
        ArrayList<String> ignores = new ArrayList<>();
        for (RecsFilter f : filterObjects) {
            ignores.add(f.getName());
        }

        Intent intent = new Intent(getActivity(), StyleFoodActivity.class);
        intent.putExtra("style", styleActivity);
        intent.putExtra("ignores", ignores);
        intent.putExtra("editingId", editingId);
        intent.putExtra("selectedStyles", selectedStyles);
        // The wine type is taken from the button text, which holds a WineType display name once a
        // type is picked.
        intent.putExtra("wineType", WineType.getWineTypeFromString(typeButtonView.getText().toString()));
        startActivityForResult(intent, styleActivity ? STYLE : FOOD);
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);
        RecsFilter recsFilter = null;
        // A cancelled or failed result leaves all state as it was.
        if (responseCode != Activity.RESULT_OK) return;
        switch (requestCode) {
            case LOCATION:
                Collection c = data.getParcelableExtra("collection");
                // 0 means a new object
                if (data.getLongExtra("editingId", 0) != 0) {
                    for (RecsFilter f : filterObjects) {
                        if (f.getFilterObject() instanceof Collection) {
                            if (((Collection) f.getFilterObject()).getId() == data.getLongExtra("editingId", 0)) {
                                f.setFilterObject(c);
                            }
                        }
                    }
                }
                else {
                    recsFilter = new RecsFilter("collection_ids", c);
                    filterObjects.add(recsFilter);
                }
                filtersUpdated();
                break;
            case STYLE:
                // The returned list replaces selectedStyles and is shared with the existing style
                // filter. For example, with no style filter and two styles, a filter is added;
                // with a style filter and zero styles, it is removed.
                selectedStyles = data.getParcelableArrayListExtra("selectedStyles");
                for (RecsFilter filter : filterObjects) {
                    if (filter.getKey().equalsIgnoreCase("style_ids")) {
                        recsFilter = filter;
                        recsFilter.setFilterObject(selectedStyles);
                        break;
                    }
                }
                if (recsFilter == null && selectedStyles.size() > 0) {
                    recsFilter = new RecsFilter("style_ids", selectedStyles);
                    filterObjects.add(recsFilter);
                } else if (recsFilter != null && selectedStyles.size() == 0) {
                    filterObjects.remove(recsFilter);
                }
                filtersUpdated();
                break;
            case USER:
                // The returned group replaces the list outright, and the avatars are rebuilt from
                // it with the trailing add entry.
                selectedConnections = data.getParcelableArrayListExtra("selectedConnections");
                order_matters.setSelected(data.getBooleanExtra("orderMatters", false));
                order_matters.setText(getString(order_matters.isSelected() ? R.string.order_matters : R.string.no_order));
                ArrayList<RecConnectionAvatar> items = new ArrayList<>();
                for (Connection connection : selectedConnections) items.add(new RecConnectionAvatar(connection));
                items.add(new RecConnectionAvatar(null));
                adapter.updateDataSet(items);

                // The clear button is hidden only when the group is just the current user, matched
                // through contains and Connection equality.
                if (selectedConnections.size() == 1 && selectedConnections.contains(meConnection)) {
                    clearButton.setVisibility(View.GONE);
                } else clearButton.setVisibility(View.VISIBLE);

                // Order and the people-first row apply only to groups; a single person sees rf2
                // instead.
                if (selectedConnections.size() == 1) {
                    order_matters.setVisibility(View.GONE);
                    peopleFirstLL.setVisibility(View.GONE);
                    rf2.setVisibility(View.VISIBLE);
                }
                else {
                    order_matters.setVisibility(View.VISIBLE);
                    peopleFirstLL.setVisibility(View.VISIBLE);
                    rf2.setVisibility(View.GONE);
                }

                // A new group invalidates the old group style and its style and food filters.
                getGroupStyles();
                break;
            case FOOD:
                Food f = data.getParcelableExtra("food");
                // 0 means a new object
                if (data.getLongExtra("editingId", 0) != 0) {
                    for (RecsFilter filter : filterObjects) {
                        if (filter.getFilterObject() instanceof Food) {
                            if (((Food) filter.getFilterObject()).getId() == data.getLongExtra("editingId", 0)) {
                                filter.setFilterObject(f);
                            }
                        }
                    }
                }
                else {
                    recsFilter = new RecsFilter("food_ids", f);
                    filterObjects.add(recsFilter);
                }
                filtersUpdated();
                break;
        }
    }

    /**
     * Keeps only price and collection filters, because styles and foods depend on the group style.
     * For example, [food_ids, price_min, style_ids] becomes [price_min].
     */
    private void removeStylesAndFoods() {
        selectedStyles.clear();
        ArrayList<RecsFilter> nonStyles = new ArrayList<>();
        for (RecsFilter filter : filterObjects) {
            if (filter.getKey().equalsIgnoreCase("price_min") ||
                    filter.getKey().equalsIgnoreCase("price_max") ||
                    filter.getKey().equalsIgnoreCase("collection_ids")) {
                nonStyles.add(filter);
            }
        }
        // The field now points to a new list; filtersUpdated passes it to the adapter.
        filterObjects = nonStyles;
        filtersUpdated();
    }

    private void getGroupStyles() {
        // The shared group style is cleared before any new request, so nothing reads a style from
        // the previous type or group. this.groupStyle is reset as well.
        GroupStyle.setMostRecentGroupStyle(null);
        groupStyle = null;
        removeStylesAndFoods();
        // A request is made only when a type is chosen and at least two people are in the group.
        // With just the current user, groupStyle stays null and openStyleFoodActivity opens the
        // picker directly.
        if (!typeButtonView.getText().toString().equalsIgnoreCase(getString(R.string.select_type)) && selectedConnections.size() >= 2) {
            getRecsPresenter.getGroupStyle(typeButtonView.getText().toString(), selectedConnections, order_matters.isSelected());
        }
    }

    @Override
    public void getGroupStyleSuccess(GroupStyle groupStyle) {
        // The response is stored both in the shared slot and locally before any deferred picker
        // reopens.
        GroupStyle.setMostRecentGroupStyle(groupStyle);
        this.groupStyle = groupStyle;
        if (openStyleAfter) {
            openStyleFoodActivity(true, 0);
        } else if (openFoodAfter) {
            openStyleFoodActivity(false, 0);
        }
    }

    @Override
    public void getGroupRecommendationSuccess(Recommendation recommendation) {
        Intent intent = new Intent(getActivity(), RecommendationActivity.class);
        // The recommendation reaches the next screen through a static field, set before the
        // activity starts.
        RecommendationActivity.recommendation = recommendation;
        startActivity(intent);
    }

    @Override
    public void itemSelected(Parcelable item, String itemText) {
        // One callback serves both the filter menu and the type menu, matched by text ignoring
        // case; any text that is not a filter label is treated as a wine type.
        if (itemText.equalsIgnoreCase(getString(R.string.inventory))) {
            ArrayList<String> ignores = new ArrayList<>();
            for (RecsFilter f : filterObjects) {
                ignores.add(f.getName());
            }
            Intent intent = new Intent(getActivity(), LocationListActivity.class);
            intent.putExtra("ignores", ignores);
            startActivityForResult(intent, LOCATION);
        } else if (itemText.equalsIgnoreCase(getString(R.string.preference_style))) {
            openStyleFoodActivity(true, 0);
        } else if (itemText.equalsIgnoreCase(getString(R.string.food))) {
            openStyleFoodActivity(false, 0);
        } else if (itemText.equalsIgnoreCase(getString(R.string.min_price))) {
            SingleFieldDialog dialog = SingleFieldDialog.newInstance(null, getString(R.string.min_price), getString(R.string.min_price), "", 4, 2, new SingleFieldDialog.SinleFieldDialogListener() {
                @Override
                public void fieldCompleted(String textEntered, Parcelable item) {
                    // Each confirmed entry appends a new price filter that holds the entered text
                    // as a string.
                    filterObjects.add(new RecsFilter("price_min", textEntered));
                    filtersUpdated();
                }
            });
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        } else if (itemText.equalsIgnoreCase(getString(R.string.max_price))) {
            SingleFieldDialog dialog = SingleFieldDialog.newInstance(null, getString(R.string.max_price), getString(R.string.max_price), "", 4, 2, new SingleFieldDialog.SinleFieldDialogListener() {
                @Override
                public void fieldCompleted(String textEntered, Parcelable item) {
                    filterObjects.add(new RecsFilter("price_max", textEntered));
                    filtersUpdated();
                }
            });
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        } else {
            // Enables the request button, restyles the type button, then refreshes the group style
            // for the new type.
            getRecsButton.switchToBlueSolid();
            typeButtonView.setBackgroundResource(R.drawable.background_blue_outline_selector);
            typeButtonView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
            typeButtonView.setText(itemText);

            getGroupStyles();
        }
    }

    @Override
    public void emptyButtonClicked() {
        super.emptyButtonClicked();
        try {
            // The home activity is looked up by class name; if it cannot be found, the stack trace
            // is printed and nothing opens. CLEAR_TOP returns to an existing home screen in camera
            // state.
            Intent productActivity = new Intent(getActivity(), Class.forName("home.HomeActivityFront"));
            productActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            productActivity.putExtra("homeState", HomeState.CAMERA);
            startActivity(productActivity);
        } catch (ClassNotFoundException e) { e.printStackTrace(); }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host is told the home screen is now in the RECS state each time this fragment
        // resumes.
        if (homeInterface != null) homeInterface.homeStateChanged(HomeState.RECS);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The toolbar divider is turned on again each time the fragment becomes visible.
        if (!hidden) toggleToolbarDivider(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host is used only when it implements HomeInterface; otherwise homeInterface stays
        // null and onResume skips it.
        if (context instanceof HomeInterface) homeInterface = (HomeInterface) context;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears the toolbar menu on each prepare so this screen shows no menu items.
        createMenu();
    }

    public void createMenu() {
        Toolbar toolbar;
        // The toolbar is looked up in order: the fragment's own, the host BaseActivity's, then a
        // parent DisplayFragmentDialog's; if none is found, nothing is cleared.
        if (this.toolbar != null) {
            toolbar = this.toolbar;
        } else if (getActivity() != null && getActivity() instanceof BaseActivity){
            toolbar = ((BaseActivity) getActivity()).toolbar;
        } else if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
            toolbar = ((DisplayFragmentDialog) getParentFragment()).toolbar;
        } else {
            return;
        }
        Menu menu = toolbar.getMenu();
        if (menu != null) menu.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so no reference to the detached host remains.
        homeInterface = null;
    }

    @Override
    public boolean onItemClick(View view, int position) {
        // The filter kind is decided by its stored object: a list means styles, a Collection or
        // Food is edited by id, and anything else is matched on the price keys.
        RecsFilter filter = filterObjects.get(position);
        Object object = filterObjects.get(position).getFilterObject();
        if (object instanceof ArrayList) {
            openStyleFoodActivity(true, 0);
        } else if (object instanceof Collection) {
            ArrayList<String> ignores = new ArrayList<>();
            for (RecsFilter f : filterObjects) {
                ignores.add(f.getName());
            }
            Intent intent = new Intent(getActivity(), LocationListActivity.class);
            intent.putExtra("ignores", ignores);
            intent.putExtra("editingId", ((Collection) object).getId());
            startActivityForResult(intent, LOCATION);
        } else if (object instanceof Food) {
            openStyleFoodActivity(false, ((Food) object).getId());
        } else if (filter.getKey().equalsIgnoreCase("price_min")) {
            // The dialog is prefilled with the filter's current name, and the confirmed text
            // replaces the value in place.
            SingleFieldDialog dialog = SingleFieldDialog.newInstance(null, getString(R.string.min_price), getString(R.string.min_price), filter.getName(), 4, 2, new SingleFieldDialog.SinleFieldDialogListener() {
                @Override
                public void fieldCompleted(String textEntered, Parcelable item) {
                    filter.setFilterObject(textEntered);
                    filtersUpdated();
                }
            });
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        } else if (filter.getKey().equalsIgnoreCase("price_max")) {
            SingleFieldDialog dialog = SingleFieldDialog.newInstance(null, getString(R.string.max_price), getString(R.string.max_price), filter.getName(), 4, 2, new SingleFieldDialog.SinleFieldDialogListener() {
                @Override
                public void fieldCompleted(String textEntered, Parcelable item) {
                    filter.setFilterObject(textEntered);
                    filtersUpdated();
                }
            });
            dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
        }
        // Returning false leaves the adapter's selection unchanged.
        return false;
    }

    @Override
    public void onSupplementaryItemClick(FlexibleAdapter adapter, int tag, int position) {
        // Clearing the styles along with the style filter keeps the picker from preselecting
        // removed styles; the tag is not used.
        if (filterObjects.get(position).getKey().equalsIgnoreCase("style_ids")) selectedStyles.clear();
        filterObjects.remove(position);
        filtersUpdated();
    }

    public void filtersUpdated() {
        // filterAdapter is null before setupRecyclerView, such as when onViewCreated applies a
        // preselected style; in that case only the table's visibility changes.
        if (filterAdapter != null) filterAdapter.updateDataSet(filterObjects);
        if (filterObjects.size() > 0) filterTable.setVisibility(View.VISIBLE);
        else filterTable.setVisibility(View.GONE);
    }

    @Override
    public void onItemMove(int fromPosition, int toPosition) {
        // Mirrors each drag step in filterObjects, so position lookups in onItemClick and the
        // order sent with the request match the rows on screen.
        Collections.swap(filterObjects, fromPosition, toPosition);
    }

    @Override
    public void onActionStateChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

    }

    @Override
    public boolean shouldMoveItem(int fromPosition, int toPosition) {
        // Any filter may be moved to any position.
        return true;
    }
}
