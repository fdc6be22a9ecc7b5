/*
 * Shows a two-tab list of wine collections, the user's own cellars and nearby ones, and returns
 * the tapped collection to the hosting activity as its result. On each resume it checks location
 * permission, location services and Play services in turn. It prompts with ConfirmationDialogs
 * whose ids route affirmativeClicked. Once all checks pass, it reads the last known location and
 * asks LocationListPresenter for collections at that point. A place picked in the autocomplete
 * search is queried instead. The presenter's gotCellars and gotNearby callbacks drop ignored
 * names, cache both lists, and push to the shared adapter only the list for the visible tab.
 */
package recs.locationlist;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseFragment;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;
import com.ringit.wineringsdk.R;

import eu.davidea.fastscroller.FastScroller;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Arrays;

import models.Collection;
import models.LocCollection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;

import tools.Fonts;
import tools.LocationHelper;
import tools.WRTools;
import tools.WineRingApp;

import views.VerticalSpaceItemDecoration;
import views.WRTextView;

public class LocationListFragment extends BaseFragment implements LocationListMvpView, ConfirmationDialog.ConfirmInterface, FlexibleAdapter.OnItemClickListener {

    protected WRTextView cellarOption;
    /**
     * Dialog ids passed to ConfirmationDialog and read back in affirmativeClicked to choose the
     * follow-up action.
     */
    private static final int ID_LOCATION_SERVICES = 1;
    private static final int ID_LOCATION_EXPLANATION = 2;
    private static final int ID_POST_DENIAL = 0;

    public ArrayList<String> ignores;
    public long editingId;

    /**
     * Set when a searched place is queried, so the next getLocationsNearMe call skips the device
     * location; getLocationsNearMe clears it again.
     */
    private boolean holdOffLocal = false;
    private BaseAdapter adapter;
    private LocationListPresenter locationListPresenter;
    /**
     * doWeHaveProperPermissions prompts for permission, or for location services, only while the
     * matching flag is still false; the show*Message methods set them.
     */
    private boolean haveWeAskedPermissionYet;
    private boolean haveWeAskedServicesYet;
    protected WRTextView nearbyOption;

    protected View appBarLayout;
    public RecyclerView recyclerView;
    protected FastScroller fastScroller;
    private FusedLocationProviderClient fusedLocationProviderClient;

    /**
     * Set when the permission request is denied, so that onResume can show the denial dialog once
     * and then clear it.
     */
    private boolean showPermissionDeniedMessage;

    private ArrayList<LocCollection> nearby = new ArrayList<>();
    private ArrayList<LocCollection> cellars = new ArrayList<>();
    /**
     * Tells gotCellars and gotNearby whether their freshly filtered list should replace the
     * adapter's contents.
     */
    private boolean onNearbyTab = false;

    /**
     * Both values travel in the arguments bundle and are read back by getDataFromIntent.
     */
    public static LocationListFragment newInstance(ArrayList<String> ignores, long editingId) {
        LocationListFragment thisFragment = new LocationListFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("ignores", ignores);
        args.putLong("editingId", editingId);
        thisFragment.setArguments(args);
        return thisFragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The boolean result is ignored; the call runs for its side effects of prompting or
        // starting a location lookup, and repeating it on every resume retries after the user
        // returns from Settings.
        doWeHaveProperPermissions();

        if (showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }
    }

    @Override
    public void negativeClicked(int id) {

    }

    @Override
    public void affirmativeClicked(int id, Parcelable parcelable) {
        // Id 1 opens the system location settings, id 0 opens this app's details page so
        // permission can be granted manually, and id 2 requests the permissions with code 200,
        // answered in onRequestPermissionsResult.
        if (id == ID_LOCATION_SERVICES) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (id == ID_POST_DENIAL) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", WineRingApp.getAppContext().getPackageName(), null));
            startActivity(intent);
        } else if (id == ID_LOCATION_EXPLANATION) {
            requestPermissions(new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        ignores = getArguments().getStringArrayList("ignores");
        // getLong returns 0 when the key is missing, matching the activity's default.
        editingId = getArguments().getLong("editingId");
    }

    @Override
    public void bindViews() {
        super.bindViews();

        appBarLayout = getView().findViewById(R.id.appBarLayout);
        recyclerView = (RecyclerView) getView().findViewById(R.id.recycler_view);
        fastScroller = (FastScroller) getView().findViewById(R.id.fast_scroller);

        cellarOption = (WRTextView) getView().findViewById(R.id.cellarOptionTV);
        nearbyOption = (WRTextView) getView().findViewById(R.id.nearbyOptionTV);

        getView().findViewById(R.id.cellarOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cellarClicked();
            }
        });

        getView().findViewById(R.id.nearbyOption).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nearbyClicked();
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        repeatingWorkKey = "cellar";

        // The presenter receives this fragment as its view and is detached again in onDestroy.
        locationListPresenter = new LocationListPresenter(repeatingWorkKey, this);

        // With no stored personalCellarCount, or a count of 0, the cellar tab row and its border
        // are hidden and the nearby tab is opened instead.
        if (WRTools.getSharedPreferences().getInt("personalCellarCount", 0) == 0) {
            ((LinearLayout)cellarOption.getParent().getParent()).setVisibility(View.GONE);
            getView().findViewById(R.id.border).setVisibility(View.GONE);

            nearbyClicked();
        } else {
            cellarClicked();
        }
    }

    /**
     * Returns true only when fine location is granted (or the SDK is below M), location is enabled
     * and Play services are available; only that path starts a lookup through
     * setupFusedLocationProviderClient. When permission is missing and not yet asked, it shows the
     * rationale dialog if the system wants one, and otherwise requests directly with code 200.
     */
    private boolean doWeHaveProperPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!haveWeAskedPermissionYet) {
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    showLocationExplanationMessage();
                } else {
                    requestPermissions(new String[]{
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                }
            }

            return false;
        } else if (!WRTools.isLocationEnabled()) {
            if (!haveWeAskedServicesYet) {
                showLocationServicesOffMessage();
            }

            return false;
        } else if (!WRTools.isGooglePlayServicesAvailable(getActivity())) {
            return false;
        } else {
            setupFusedLocationProviderClient();
            return true;
        }
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        AutocompleteSupportFragment autocompleteSupportFragment;

        autocompleteSupportFragment = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);
        // Only the id, name and coordinates are requested; onPlaceSelected needs just the
        // coordinates.
        autocompleteSupportFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG));
        autocompleteSupportFragment.setHint(getString(R.string.search_collections_near));

        autocompleteSupportFragment.setOnPlaceSelectedListener(new PlaceSelectionListener() {
            @Override
            public void onPlaceSelected(@NonNull Place place) {
                // Without this flag, a later getLocationsNearMe run would replace the searched
                // place's results with results for the device's own location.
                holdOffLocal = true;
                locationListPresenter.getCollections(place.getLatLng().latitude, place.getLatLng().longitude);
            }

            @Override
            public void onError(@NonNull Status status) {
                Log.e(getClass().getSimpleName(), "An error occurred: " + status);
            }
        });

        // A single adapter serves both tabs; cellarClicked, nearbyClicked and the presenter
        // callbacks swap its data set.
        adapter = new BaseAdapter(emptyLayout, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Touching the list hides the keyboard, and returning false lets the touch still reach the
        // RecyclerView for scrolling.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
            return false;
        });

        adapter.setFastScroller(fastScroller);

        emptyText.setText(getString(R.string.locations_empty));
        emptyButton.setText(getString(R.string.go_back));

        toggleToolbarDivider(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only request code 200 is handled. Both outcomes post an analytics JSONObject on EventBus
        // with permission_location set true or false. An empty grantResults array, as for an
        // interrupted request, counts as a denial.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("analyticsType", "analyticsPeople");
                        data.put("permission_location", true);

                        EventBus.getDefault().post(data);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                } else {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("analyticsType", "analyticsPeople");
                        data.put("permission_location", false);

                        EventBus.getDefault().post(data);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                    // The denial dialog is not shown here; onResume shows it and clears this flag.
                    showPermissionDeniedMessage = true;
                    Log.e(getClass().getSimpleName(), "Denied.");
                }
        }
    }

    /**
     * Marking permission as asked keeps doWeHaveProperPermissions from prompting again on later
     * resumes; the dialog id makes its affirmative button request permission.
     */
    public void showLocationExplanationMessage() {
        haveWeAskedPermissionYet = true;

        ConfirmationDialog alertFragment = ConfirmationDialog.newInstance(ID_LOCATION_EXPLANATION, getString(R.string.location_explanation), getString(R.string.allow));
        alertFragment.show(getChildFragmentManager(), alertFragment.getClass().getSimpleName());
    }

    /**
     * Marks services as asked so the dialog is not repeated; its affirmative button opens location
     * settings.
     */
    public void showLocationServicesOffMessage() {
        haveWeAskedServicesYet = true;

        ConfirmationDialog alertFragment = ConfirmationDialog.newInstance(ID_LOCATION_SERVICES, getString(R.string.location_services_fail), getString(R.string.settings));
        alertFragment.show(getChildFragmentManager(), alertFragment.getClass().getSimpleName());
    }

    /**
     * Also marks permission as asked, so after a denial the user is pointed to app settings
     * instead of being asked again.
     */
    public void showPermissionDeniedMessage() {
        haveWeAskedPermissionYet = true;

        ConfirmationDialog alertFragment = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.location_allow_fail), getString(R.string.settings));
        alertFragment.show(getChildFragmentManager(), alertFragment.getClass().getSimpleName());
    }

    /**
     * Creates the location client once and reuses it, then starts a lookup on every call.
     */
    private void setupFusedLocationProviderClient() {
        if (fusedLocationProviderClient == null) {
            fusedLocationProviderClient  = LocationServices.getFusedLocationProviderClient(getContext());
        }

        getLocationsNearMe();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The presenter is only created in onViewCreated, so it may be null if the view was never
        // created.
        if (locationListPresenter != null) {
            locationListPresenter.detachView();
        }
    }

    /**
     * Asks the fused client for the last known location. On a non-null fix it caches latitude,
     * longitude and accuracy as floats in shared preferences, enqueues LocationHelper with job id
     * 124, and queries collections at that point. A null fix shows a snackbar and hides the
     * progress indicator. SecurityException and IllegalArgumentException from the request are
     * swallowed.
     */
    public void getLocationsNearMe() {
        if (fusedLocationProviderClient != null && !holdOffLocal) {
            try {
                fusedLocationProviderClient.getLastLocation().addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        if (location != null) {
                            WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", (float) location.getLatitude()).apply();
                            WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", (float) location.getLongitude()).apply();
                            WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", location.getAccuracy()).apply();

                            // hand the new location over to LocationHelper
                            Intent intent = new Intent(WineRingApp.getAppContext(), LocationHelper.class);
                            JobIntentService.enqueueWork(WineRingApp.getAppContext(), LocationHelper.class,
                                    124, intent);

                            locationListPresenter.getCollections(location.getLatitude(), location.getLongitude());
                        } else {
                            showSnackBar(getString(R.string.location_fail), true);
                            hideProgressIndicator();
                        }
                    }
                });
            } catch (SecurityException | IllegalArgumentException e) {
                // without permission or with invalid arguments there is no location this time
            }
        }

        // Cleared on every call, so a searched place suppresses exactly one device-location
        // lookup.
        holdOffLocal = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_location_list, container, false);
        return view;
    }

    /**
     * The place search bar is hidden on the cellar tab. Both tab styles are reset before the
     * cellar tab is bolded and highlighted, and the cached cellar list is shown without a new
     * request.
     */
    public void cellarClicked() {
        appBarLayout.setVisibility(View.GONE);
        onNearbyTab = false;
        WRTools.hideKeyboard(getActivity());

        resetViews();
        cellarOption.setTypeface(Fonts.getInstance().wrFontBold);
        ((RelativeLayout) cellarOption.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));
        adapter.updateDataSet(cellars);
    }

    /**
     * Mirror of cellarClicked: it shows the place search bar, highlights the nearby tab and
     * displays the cached nearby list.
     */
    public void nearbyClicked() {
        appBarLayout.setVisibility(View.VISIBLE);
        onNearbyTab = true;
        WRTools.hideKeyboard(getActivity());

        resetViews();
        nearbyOption.setTypeface(Fonts.getInstance().wrFontBold);
        ((RelativeLayout) nearbyOption.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.highlightedViewBackground));
        adapter.updateDataSet(nearby);
    }

    /**
     * Returns both tabs to regular font and the default background, so exactly one tab looks
     * selected after cellarClicked or nearbyClicked.
     */
    public void resetViews() {
        cellarOption.setTypeface(Fonts.getInstance().wrFontReg);
        ((RelativeLayout) cellarOption.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));

        nearbyOption.setTypeface(Fonts.getInstance().wrFontReg);
        ((RelativeLayout) nearbyOption.getParent()).setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.backgroundContrast));
    }

    /**
     * Keeps only collections whose names are not in ignores; for example, ignores [Home] with Home
     * and Office leaves just Office. The list is always cached but reaches the adapter only while
     * the cellar tab is showing.
     */
    @Override
    public void gotCellars(ArrayList<LocCollection> collectionsPassed) {
        ArrayList<LocCollection> results = new ArrayList<>();

        for (LocCollection locCollection : collectionsPassed) {
            if (!ignores.contains(locCollection.getCollection().getName())) {
                results.add(locCollection);
            }
        }

        cellars = results;

        if (!onNearbyTab) {
            adapter.updateDataSet(results);
        }
    }

    /**
     * Same name filtering as gotCellars; the result is cached and shown only while the nearby tab
     * is visible.
     */
    @Override
    public void gotNearby(ArrayList<LocCollection> collectionsPassed) {
        ArrayList<LocCollection> results = new ArrayList<>();

        for (LocCollection locCollection : collectionsPassed) {
            if (!ignores.contains(locCollection.getCollection().getName())) {
                results.add(locCollection);
            }
        }

        nearby = results;

        if (onNearbyTab) {
            adapter.updateDataSet(results);
        }
    }

    @Override
    public void emptyButtonClicked() {
        super.emptyButtonClicked();
        // The empty-state button is labelled "go back" and simply closes the activity.
        getActivity().finish();
    }

    /**
     * A tap on a LocCollection returns its Collection with the venue cleared, together with
     * editingId, as an OK result and closes the activity. Other item types are ignored, and false
     * is returned in every case.
     */
    @Override
    public boolean onItemClick(View view, int i) {
        IFlexible item = adapter.getItem(i);

        if(item instanceof LocCollection) {
            Collection collection = ((LocCollection) item).getCollection();
            collection.setVenue(null);

            Intent returnIntent = new Intent();
            returnIntent.putExtra("collection", collection);
            returnIntent.putExtra("editingId", editingId);
            getActivity().setResult(Activity.RESULT_OK,returnIntent);
            getActivity().finish();
        }

        return false;
    }
}
