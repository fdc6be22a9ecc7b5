/*
 * Shows the channels list in a RecyclerView fed by a ChannelsPresenter, and filters it locally
 * with a Channel.ChannelFilter built from the search text and six toggle buttons, rebuilt on every
 * keystroke and every toggle. The presenter loads data and calls back through swapData, which
 * replaces the items, and collectionSaved, which shows a snackbar linking to the saved collection.
 * Each onResume runs a chain of location checks: runtime permission, location services, Google
 * Play services, and finally a one-time FusedLocationProviderClient whose last known fix is
 * written to shared preferences before LocationHelper work is enqueued. Three flags make each
 * location dialog or request appear only once per fragment instance, and the dialogs' affirmative
 * buttons come back through affirmativeClicked keyed by dialog id. Choosing a place in
 * SelectLocationActivity reloads the channels.
 */
package channels;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseListFragment;
import base.BaseRecyclerViewItem;

import collections.collectiondetails.CollectionDetailsActivity;
import collections.collections.CollectionsActivity;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.snackbar.Snackbar;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import home.HomeInterface;
import home.HomeState;

import java.io.Serializable;
import java.util.ArrayList;

import models.Channel;
import models.Collection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.DisplayFragmentDialog;

import selection.SelectLocationActivity;

import tools.Fonts;
import tools.LocationHelper;
import tools.WRTools;
import tools.WineRingApp;

import views.VerticalSpaceItemDecoration;
import views.WRChannelTrait;

/***************************************************************
 This is the channels listing.
 *****************************************************************/
public class ChannelsFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, ChannelsMvpView, FlexibleAdapter.OnItemClickListener, ConfirmationDialog.ConfirmInterface {
    /**
     * Dialog ids passed to ConfirmationDialog.newInstance and matched again in affirmativeClicked
     * to decide what the Allow or Settings button does, so each dialog kind needs its own value.
     */
    private static final int ID_POST_DENIAL = 0;
    private static final int ID_LOCATION_SERVICES = 1;
    private static final int ID_LOCATION_EXPLANATION = 2;
    /**
     * onActivityResult acts only on this request code; any other code falls through the switch and
     * is ignored.
     */
    private static final int LOCATION_RESULT = 100;         //  ID for location activity result.

    //  Conduits.
    private ChannelsPresenter channelsPresenter;
    /**
     * Set in onAttach only when the host context implements HomeInterface and cleared in onDetach,
     * so it can be null and is checked before use in onResume.
     */
    private HomeInterface homeInterface;

    //  Members.
    protected WRChannelTrait ecommerceButton, retailersButton, wineriesButton, restaurantsButton, mycellarButton, eventsButton;
    /**
     * The two asked flags only ever go from false to true in this class, so after the first dialog
     * or request the checks in onResume fail quietly. showPermissionDeniedMessage is set on a
     * denial and consumed by the next onResume, which then shows the denial dialog.
     */
    private boolean haveWeAskedPermissionYet, haveWeAskedServicesYet, showPermissionDeniedMessage;

    //  The thing that handles location updates.
    private FusedLocationProviderClient fusedLocationProviderClient;

    //  Adapter.
    private BaseAdapter adapter;

    //*  <FragmentInterface>.    //  **********************************************************************************************************************************************
    public static ChannelsFragment newInstance() {
        // No arguments bundle is set; the fragment needs no start data.
        ChannelsFragment fragment = new ChannelsFragment();
        return fragment;
    }

    //* <BaseFragmentInterface>
    @Override
    public void bindViews() {
        super.bindViews();
        // getView() must already be non-null here, so this can only run once onCreateView has
        // returned a view.
        ecommerceButton = (WRChannelTrait) getView().findViewById(R.id.ecommerceButton);
        retailersButton = (WRChannelTrait) getView().findViewById(R.id.retailersButton);
        wineriesButton = (WRChannelTrait) getView().findViewById(R.id.wineriesButton);
        restaurantsButton = (WRChannelTrait) getView().findViewById(R.id.restaurantsButton);
        mycellarButton = (WRChannelTrait) getView().findViewById(R.id.mycellarButton);
        eventsButton = (WRChannelTrait) getView().findViewById(R.id.eventsButton);

        //  Set listeners.
        getView().findViewById(R.id.ecommerceButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ecommerceClicked();
            }
        });
        getView().findViewById(R.id.retailersButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retailersClicked();
            }
        });
        getView().findViewById(R.id.wineriesButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wineriesClicked();
            }
        });
        getView().findViewById(R.id.restaurantsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restaurantsClicked();
            }
        });
        getView().findViewById(R.id.mycellarButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mycellarClicked();
            }
        });
        getView().findViewById(R.id.eventsButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                eventsClicked();
            }
        });
        // The location button is not kept in a field; it only opens the location picker.
        getView().findViewById(R.id.location_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                locationClicked();
            }
        });
    }

    @Override
    public void getDataFromIntent() {
        // Adds nothing to the base behaviour; no intent data is read for this screen.
        super.getDataFromIntent();
    }
    //*  </BaseFragmentInterface>

    //*  <Fragment>.  //  *********************************************************************************************************************************************************************************
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment system attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_channels, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host here keeps onResume from reporting a home state to an activity the
        // fragment has left.
        homeInterface = null;
    }
    //*  </Fragment>.

    //*  <BaseListFragment>. //    *********************************************************************************************************************************************************************
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Set before the presenter is built because the same key is handed to the
        // ChannelsPresenter constructor.
        repeatingWorkKey = "channels";

        //  Setup the menu.
        setHasOptionsMenu(true);
        // createMenu empties whichever toolbar menu it finds, so this screen shows no menu items.
        createMenu();

        //  Create the presenter.
        channelsPresenter = new ChannelsPresenter(repeatingWorkKey, this);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        //  Setup the adapter.
        adapter = new BaseAdapter(this);
        // Items animate as they appear while scrolling forward.
        adapter.setAnimationOnForwardScrolling(true);

        //  Attach the adapter.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());

        //  Make the act bar invisible while scrolling recyclerview.
        adapter.handleSearchBarScrolling(linearLayoutManager, appBarLayout);

        //  Set layout.
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        // Fixed size lets RecyclerView skip relayout of itself when only item content changes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Gap between items comes from the padding_outside dimension, converted from a float pixel
        // value to int by truncation.
        VerticalSpaceItemDecoration mVerticalSpaceItemDecoration = new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside));
        recyclerView.addItemDecoration(mVerticalSpaceItemDecoration);
        // Any touch on the list hides the keyboard; returning false lets the touch go on to
        // scrolling and item clicks.
        recyclerView.setOnTouchListener((v, event) -> {
            WRTools.hideKeyboard(v);
            return false;
        });

        //  Make it so the headers don't show up at startup and that they never show up.
        adapter.setDisplayHeadersAtStartUp(false);
        adapter.setStickyHeaders(false);
        adapter.hideAllHeaders();

        //  Set fast scroller.
        adapter.setFastScroller(fastScroller);

        //  Set buttons.
        ecommerceButton.setSelected(false);
        retailersButton.setSelected(true);
        wineriesButton.setSelected(true);
        restaurantsButton.setSelected(true);
        mycellarButton.setSelected(true);
        eventsButton.setSelected(true);

        //  Set SwipeRefreshLayout listener.
        swipeRefreshLayout.setOnRefreshListener(this);

        //  Set search and filter.
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Fires for every text change, including the setText("") calls in onRefresh and
                // swapData, so clearing the text also rebuilds the filter from the buttons with
                // empty text; the isAdded check skips this once the fragment is detached.
                if (isAdded()) {
                    adapter.setFilter(getSerializableFilter());
                }
            }
        });
        searchView.setOnEditorActionListener((v, actionId, event) -> {
            // Filtering already follows each keystroke, so the search action only hides the
            // keyboard; returning true consumes the action, while other actions or a detached
            // fragment return false.
            if (actionId == EditorInfo.IME_ACTION_SEARCH && isAdded()) {
                WRTools.hideKeyboard(getView());
                return true;
            }

            return false;
        });

        //  Remove toolbar divider.
        toggleToolbarDivider(false);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);

        //  If shown, hide divider.
        if (!hidden) {
            // Only the shown case is handled; when the fragment is hidden the divider is left as
            // it is.
            toggleToolbarDivider(false);
        }
    }
    //*  </BaseListFragment>.

    //*  onResume.    ************************************************************************************************************************************************************************************
    @Override
    public void onResume() {
        super.onResume();

        //  Check for proper permissions.
        doWeHaveProperPermissions();

        //  Take care of knowing that we actually queried the permission system.
        if (showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }

        //  Update the home state.
        if (homeInterface != null) {
            // Reported on every resume while a host implementing HomeInterface is attached.
            homeInterface.homeStateChanged(HomeState.CHANNELS);
        }
    }
    //*  onResume.

    //*  Permissions.  ************************************************************************************************************************************************************************************
    private boolean doWeHaveProperPermissions() {
        //  Handle runtime permissions on Android M and up.
        if (Build.VERSION.SDK_INT >= 23) {
            //  Location stuff.
            if (ContextCompat.checkSelfPermission(getActivity(), "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                // After one request, rationale or denial dialog, a missing permission just returns
                // false without asking again.
                if (!haveWeAskedPermissionYet) {
                    // When the system says a rationale is due, the explanation dialog comes first
                    // and the real request is made only from its Allow button in
                    // affirmativeClicked; the dialog method sets haveWeAskedPermissionYet itself.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                        showLocationExplanationMessage();
                    } else {
                        haveWeAskedPermissionYet = true;
                        //  Request location permissions.
                        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                    }
                }
                // A missing permission stops the chain here, before location services or Play
                // services are checked.
                return false;
            }
        }

        //  Check location services.
        if (!WRTools.isLocationEnabled()) {
            if (!haveWeAskedServicesYet) {
                // Shown at most once per fragment instance; its Settings button opens the system
                // location settings through affirmativeClicked.
                showLocationServicesOffMessage();
            }
            return false;
        }

        //  See if Google Play services available.
        if (!WRTools.isGooglePlayServicesAvailable(getActivity())) {
            // No dialog is shown when Play services are missing; the method just reports false.
            return false;
        }

        // Reached only when every earlier check passes; the client setup itself is guarded, so
        // repeated resumes do not create a second client.
        setupFusedLocationProviderClient();

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 200, used by both permission request sites, is handled; other codes
        // are ignored.
        switch (requestCode) {
            case 200: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    //  The user allowed.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("analyticsType", "analyticsPeople");
                        json.put("permission_location", true);
                        // The outcome is posted as a JSONObject on the default EventBus, tagged
                        // analyticsPeople, for any subscriber to that type.
                        EventBus.getDefault().post(json);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                } else {
                    //  User did not allow.
                    try {
                        JSONObject json = new JSONObject();
                        json.put("analyticsType", "analyticsPeople");
                        json.put("permission_location", false);
                        EventBus.getDefault().post(json);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }

                    // No dialog is shown from this callback; the next onResume shows it. A grant
                    // sets no flag either: that same onResume runs the checks again and, with the
                    // permission now present, goes on to set up the location client.
                    showPermissionDeniedMessage = true;

                    Log.e(getClass().getSimpleName(), "Denied.");
                }
                return;
            }
        }
    }
    //*  Permissions.

    public void showLocationExplanationMessage() {
        // Setting the flag before showing means the explanation dialog, and the request its button
        // makes, happen at most once per instance.
        haveWeAskedPermissionYet = true;

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_LOCATION_EXPLANATION, getString(R.string.location_explanation), getString(R.string.allow));
        confirmationDialog.show(getChildFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    public void showLocationServicesOffMessage() {
        // Marks location services as asked even if the user dismisses the dialog without opening
        // settings.
        haveWeAskedServicesYet = true;

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_LOCATION_SERVICES, getString(R.string.location_services_fail), getString(R.string.settings));
        confirmationDialog.show(getChildFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    public void showPermissionDeniedMessage() {
        // Also sets the permission flag, so once the denial dialog has appeared no further
        // permission request is made from onResume.
        haveWeAskedPermissionYet = true;

        ConfirmationDialog confirmationDialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.location_allow_fail), getString(R.string.settings));
        confirmationDialog.show(getChildFragmentManager(), confirmationDialog.getClass().getSimpleName());
    }

    private void setupFusedLocationProviderClient() {
        // The null guard makes client creation and the last-location read happen once per fragment
        // instance; later resumes skip both.
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
            getLastKnownLocation();
        }
    }

    public void getLastKnownLocation() {
        if (fusedLocationProviderClient != null) {
            try {
                // Registering the listener with the activity scopes it to that activity, so the
                // callback is dropped when the activity stops.
                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            //  Got the location.
                            WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", (float) location.getLatitude()).apply();
                            WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", (float) location.getLongitude()).apply();
                            WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", location.getAccuracy()).apply();

                            //  Start the location helper job.
                            Intent alarmIntent = new Intent(WineRingApp.getAppContext(), LocationHelper.class);
                            // JobIntentService needs the same job id, 124 here, for every enqueue
                            // of a given service class.
                            JobIntentService.enqueueWork(WineRingApp.getAppContext(), LocationHelper.class, 124, alarmIntent);
                        } else {
                            //  Can't get the location.
                            showSnackBar(getString(R.string.location_fail), true);
                            hideProgressIndicator();
                        }
                    }
                });
            } catch (SecurityException se) {
                //  Shouldn't get here.
            } catch (IllegalArgumentException iae) {
                //  Nothing to do.
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (channelsPresenter != null) {
            // Detaching stops the presenter from calling back into this fragment after it is
            // destroyed.
            channelsPresenter.detachView();
        }
    }

    //*  <OnRefreshListener>.
    @Override
    public void onRefresh() {
        // Clearing the text first means the refreshed list is not filtered by old search text; the
        // change also fires afterTextChanged and rebuilds the filter.
        searchView.setText("");
        // Refreshes through the presenter, which passes pulledToRefresh true on to ChannelsTools.
        channelsPresenter.pulledToRefresh();
    }
    //*  </OnRefreshListener>.

    //*  <ChannelsMvpView.    ******************************************************************************************************************************************************************************
    @Override
    public void swapData(ArrayList<BaseRecyclerViewItem> collections) {
        if (isAdded()) {
            // Guarded by isAdded because the presenter may deliver results after the fragment has
            // been removed; clearing the search afterwards resets the filter to the button states
            // with empty text.
            adapter.updateDataSet(collections);
            searchView.setText("");
        }
    }
    //*  </ChannelsMvpView>.

    @Override
    public boolean onItemClick(View view, int position) {
        // position is an adapter position, so it indexes the items the adapter currently holds.
        IFlexible iFlexible = adapter.getItem(position);

        // Clicks on items that are not a Channel do nothing.
        if (iFlexible instanceof Channel) {
            Channel channel = (Channel) iFlexible;

            Intent intent = new Intent(getActivity(), CollectionsActivity.class);
            intent.putExtra("channel", channel);
            startActivity(intent);
        }

        // The return value is false for every item, Channel or not.
        return false;
    }

    //*  <Callbacks>. //    **********************************************************************************************************************************************************************************

    public void ecommerceClicked() {
        // Each toggle flips one flag and rebuilds the whole filter; for example clicking retailers
        // while it is selected makes it false and the new filter carries retailers false with the
        // other flags unchanged.
        ecommerceButton.setSelected(!ecommerceButton.isSelected());
        adapter.setFilter(getSerializableFilter());
    }

    public void retailersClicked() {
        retailersButton.setSelected(!retailersButton.isSelected());
        adapter.setFilter(getSerializableFilter());
    }

    public void wineriesClicked() {
        wineriesButton.setSelected(!wineriesButton.isSelected());
        adapter.setFilter(getSerializableFilter());
    }

    public void restaurantsClicked() {
        restaurantsButton.setSelected(!restaurantsButton.isSelected());
        adapter.setFilter(getSerializableFilter());
    }

    public void mycellarClicked() {
        mycellarButton.setSelected(!mycellarButton.isSelected());
        adapter.setFilter(getSerializableFilter());
    }

    public void eventsClicked() {
        eventsButton.setSelected(!eventsButton.isSelected());
        adapter.setFilter(getSerializableFilter());
    }

    /***************************************************************************
     Open the location picker; the result is handled in onActivityResult.
     ****************************************************************************/
    public void locationClicked() {
        Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
        // The getLatLon extra is passed as true to the picker.
        intent.putExtra("getLatLon", true);
        startActivityForResult(intent, LOCATION_RESULT);
    }

    /***************************************************************************
     Handle Activity results.
     ****************************************************************************/
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case LOCATION_RESULT:
                if (resultCode == Activity.RESULT_OK) {
                    // The returned intent is not read; a non-null result only triggers a normal
                    // reload, with pulledToRefresh false, through the presenter.
                    if (data != null) {
                        //  Refresh channels for the new location.
                        channelsPresenter.getChannels(false);
                    }
                }
                break;
        }
    }

    public Serializable getSerializableFilter() {
        // Arguments go in the order text, ecommerce, retailers, wineries, restaurants, mycellar,
        // events and must follow the ChannelFilter constructor's parameter order, or flags land on
        // the wrong channel kind.
        return new Channel.ChannelFilter(searchView.getText().toString(), ecommerceButton.isSelected(), retailersButton.isSelected(), wineriesButton.isSelected(), restaurantsButton.isSelected(), mycellarButton.isSelected(), eventsButton.isSelected());
    }

    //*  </Callbacks>.
    //*  <ConfirmInterface>. //  ************************************************************************************************************************************************************************
    @Override
    public void affirmativeClicked(int id, Parcelable attachedData) {
        // The id is the one given to ConfirmationDialog.newInstance, so each branch belongs to one
        // dialog.
        if (id == ID_LOCATION_SERVICES) {
            //  Open up the location settings.
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (id == ID_POST_DENIAL) {
            //  Go to the application settings screen.
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A package: URI with this app's package name points the settings screen at this app.
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (id == ID_LOCATION_EXPLANATION) {
            //  Request location permissions.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
    }

    @Override
    public void negativeClicked(int id) {
    }

    //*  </ConfirmInterface>.  ************************************************************************************************************************************************************************

    //*  Lifecycle.   ************************************************************************************************************************************************************************************
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement HomeInterface leaves homeInterface null.
        if (context instanceof HomeInterface) {
            homeInterface = (HomeInterface) context;
        }
    }

    //*  Lifecycle.

    //*  Menu.    ************************************************************************************************************************************************************************************
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Called on each menu preparation so the toolbar menu is emptied again.
        createMenu();
    }

    public void createMenu() {
        //  Find the right toolbar.
        Toolbar toolbar = null;
        // Lookup order is the fragment's own toolbar, then the host BaseActivity's, then the
        // parent DisplayFragmentDialog's; a BaseActivity host whose toolbar is null leaves the
        // result null without trying the parent dialog.
        if (this.toolbar != null) {
            toolbar = this.toolbar;
        } else if (getActivity() != null && getActivity() instanceof BaseActivity) {
            toolbar = ((BaseActivity)getActivity()).toolbar;
        } else if (getParentFragment() != null && getParentFragment() instanceof DisplayFragmentDialog) {
            toolbar = ((DisplayFragmentDialog) getParentFragment()).toolbar;
        }

        //  If the toolbar is a fail, bail!
        if (toolbar == null) {
            return;
        }

        //  Clear any menu items.
        if (toolbar.getMenu() != null) {
            // Removes every item from the menu that was found.
            toolbar.getMenu().clear();
        }
    }
    //*  Menu.
    
    @Override
    public void collectionSaved(Collection collection) {
        // A final copy is captured by the snackbar action listener below.
        final Collection saved = collection;
        // Needs a non-null view, so the callback is only usable while the fragment's view exists.
        Snackbar snackbar = Snackbar.make(getView(), getString(R.string.collection_saved), Snackbar.LENGTH_LONG);
        snackbar.setActionTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.action));
        ViewGroup snackBarLayout = (ViewGroup) snackbar.getView();
        snackBarLayout.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));
        View view = snackbar.getView();

        // snackbar_text and snackbar_action are the Material snackbar's own text views, restyled
        // here with the app fonts and colours.
        TextView text = view.findViewById(R.id.snackbar_text);
        text.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackgroundText));
        text.setTypeface(Fonts.getInstance().wrFontReg, Typeface.NORMAL);
        // Sizes use pixel units because getDimension already returns a pixel value.
        text.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

        TextView actionText = view.findViewById(R.id.snackbar_action);
        actionText.setTypeface(Fonts.getInstance().wrFontBold, Typeface.NORMAL);
        actionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_medium));

        snackbar.setAction(getString(R.string.view_collection), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), CollectionDetailsActivity.class);
                // CLEAR_TOP reuses an existing collection details screen in the back stack,
                // clearing the activities above it instead of stacking a new one.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("collection_id", saved.getId());
                startActivity(intent);
            }
        });
        snackbar.show();
    }
}
