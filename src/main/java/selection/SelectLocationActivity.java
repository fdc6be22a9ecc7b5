/*
 * Shows a searchable list of places from the Places API and returns the one the user taps to the
 * calling activity. On each resume it checks the location permission, then location services, then
 * Play services, and loads nearby places only when all three pass. It prompts with confirmation
 * dialogs when a check fails. Typing swaps the list for autocomplete predictions biased toward the
 * last known device location. With the "getLatLon" extra, a tap fetches coordinates and city and
 * returns the whole item; otherwise the tapped text is returned as a string and saved under
 * "lastLocation" in shared preferences.
 */
package selection;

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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import base.BaseActivity;
import base.BaseAdapter;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AddressComponent;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.PlaceLikelihood;
import com.google.android.libraries.places.api.model.RectangularBounds;
import com.google.android.libraries.places.api.net.FetchPlaceRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindCurrentPlaceRequest;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import models.LocationAutoComplete;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;

import tools.LocationHelper;
import tools.WRTools;
import tools.WineRingApp;

import views.VerticalSpaceItemDecoration;

@SuppressWarnings({"ConstantConditions", "unchecked", "rawTypes"})
public class SelectLocationActivity extends BaseActivity implements FlexibleAdapter.OnItemClickListener, ConfirmationDialog.ConfirmInterface {

    // Request codes given to each ConfirmationDialog and routed back through affirmativeClicked to
    // choose what the affirmative button opens.
    private static final int ID_POST_DENIAL = 0;
    private static final int ID_LOCATION_SERVICES = 1;
    private static final int ID_LOCATION_EXPLANATION = 2;

    public RecyclerView recyclerView;
    public EditText searchView;
    protected View appBarLayout;

    private PlacesClient placesClient;
    private BaseAdapter adapter;
    private FusedLocationProviderClient mFusedLocationClient;
    // When true, a chosen place always overwrites the "fulfillSort" preference keys; when false
    // they are written only if no city is stored yet.
    private boolean fulfill;
    // Selects coordinate mode: a tap fetches place details and returns a LocationAutoComplete,
    // instead of returning the plain primary text.
    private boolean getLatLon;
    // Last known device location, null until getLastLocation succeeds; while it is null, typing
    // never queries predictions.
    private Location location;
    // The denied flag is set in onRequestPermissionsResult and consumed in onResume; the two
    // "asked" flags stop the same prompt from reappearing on every resume for the life of this
    // instance.
    private boolean showPermissionDeniedMessage, haveWeAskedPermissionYet, haveWeAskedServicesYet;

    @Override
    public void bindViews() {
        super.bindViews();
        recyclerView = findViewById(R.id.recycler_view);
        appBarLayout = findViewById(R.id.appBarLayout);
        searchView = findViewById(R.id.search_view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        placesClient = Places.createClient(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-runs the checks on every resume, so returning from the settings screens the dialogs
        // open re-evaluates and loads places once access is granted; the boolean result is not
        // used here.
        doWeHaveProperPermissions();
        // The denied dialog is deferred to onResume and the flag is cleared first, so it shows
        // only once per denial.
        if (showPermissionDeniedMessage) {
            showPermissionDeniedMessage = false;
            showPermissionDeniedMessage();
        }
    }

    @Override
    public void setContentView() {
        super.setContentView();
        setContentView(R.layout.activity_location_search);
    }

    @Override
    public void getDataFromIntent() {
        super.getDataFromIntent();
        // Both extras default to false, so a bare intent gives text mode without the forced
        // fulfill-sort write.
        getLatLon = getIntent().getBooleanExtra("getLatLon", false);
        fulfill = getIntent().getBooleanExtra("fulfill", false);
    }

    @Override
    public void setupLayout() {
        super.setupLayout();

        if (getLatLon) {
            title.setText(getString(R.string.change_location));
        } else {
            title.setText(getString(R.string.add_location));
        }

        adapter = new BaseAdapter(this);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        adapter.handleSearchBarScrolling(layoutManager, appBarLayout);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int) recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
        recyclerView.setHasFixedSize(true);
        // Hides the keyboard when the list is touched; returning false lets the RecyclerView still
        // handle scrolling.
        recyclerView.setOnTouchListener((view, motionEvent) -> {
            WRTools.hideKeyboard(view);
            return false;
        });

        // Starts the list empty until nearby places or predictions arrive.
        adapter.updateDataSet(new ArrayList<>());
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(final Editable s) {

                // Clearing the search text reloads the nearby-places list instead of querying with
                // an empty string.
                if (s.length() == 0) {
                    fillWithPlacesInArea();

                } else {

                    if (location != null) {
                        // Bias predictions towards a box around the last known location
                        RectangularBounds bounds = RectangularBounds.newInstance(new LatLng(location.getLatitude() - 0.1, location.getLongitude() - 0.1), new LatLng(location.getLatitude() + 0.1, location.getLongitude() + 0.1));
                        FindAutocompletePredictionsRequest request = FindAutocompletePredictionsRequest.builder().setLocationBias(bounds).setQuery(s.toString()).build();
                        placesClient.findAutocompletePredictions(request).addOnSuccessListener(response -> {
                            List items = new ArrayList<>();
                            for (AutocompletePrediction prediction : response.getAutocompletePredictions()) {
                                // Passing null as the style gives the primary and secondary text
                                // as plain strings.
                                items.add(new LocationAutoComplete(prediction.getPlaceId(), prediction.getPrimaryText(null).toString(), prediction.getSecondaryText(null).toString()));
                            }

                            // In text mode the typed text is inserted at index 0 so it can be
                            // picked as is, and a saved "lastLocation" at index 1, both ahead of
                            // the predictions.
                            if (!getLatLon) {
                                items.add(0, new LocationAutoComplete(null, s.toString(), getString(R.string.my_input)));
                                if (!WRTools.isNullOrWhitespace(WRTools.getSharedPreferences().getString("lastLocation", null))) {
                                    items.add(1, new LocationAutoComplete(null, WRTools.getSharedPreferences().getString("lastLocation", null), getString(R.string.my_last_location)));
                                }
                            }

                            adapter.updateDataSet(items);
                        }).addOnFailureListener(exception -> {

                        });

                    } else if (!getLatLon) {
                        // Without a device location, text mode still offers the typed text;
                        // coordinate mode makes no update, so the list keeps its previous
                        // contents.
                        List items = new ArrayList<>();
                        items.add(0, new LocationAutoComplete(null, s.toString(), getString(R.string.my_input)));
                        adapter.updateDataSet(items);
                    }

                }
            }
        });
        searchView.setOnEditorActionListener((textView, actionID, event) -> {
            // The search key only hides the keyboard, because results already refresh on every
            // text change.
            if (actionID == EditorInfo.IME_ACTION_SEARCH) {
                WRTools.hideKeyboard(SelectLocationActivity.this);
                return true;
            }
            return false;
        });
        toggleToolbarDivider(false);
    }

    // Returns true only when the permission, location services and Play services checks all pass
    // in that order, and only then loads nearby places; each failed check returns false after at
    // most one prompt.
    private boolean doWeHaveProperPermissions() {
        // Below API 23 permissions are granted at install time, so the runtime check is skipped
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (!haveWeAskedPermissionYet) {

                // If the system advises a rationale, the explanation dialog is shown and its
                // affirmative button makes the request; otherwise the permission is requested
                // directly with code 200.
                if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {

                    showLocationExplanationMessage();
                } else {
                    haveWeAskedPermissionYet = true;
                    requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
                }
            }
            return false;
        } else if (!WRTools.isLocationEnabled()) {

            // The services-off dialog is shown at most once per activity instance, even though
            // this check runs on every resume.
            if (!haveWeAskedServicesYet) {
                showLocationServicesOffMessage();
            }
            return false;
        } else if (!WRTools.isGooglePlayServicesAvailable(this)) {
            return false;
        } else {

            fillWithPlacesInArea();
            return true;
        }
    }

    // Starts two independent tasks: getLastLocation updates the location field and preferences,
    // and findCurrentPlace fills the list. Only the place task hides the progress indicator, on
    // success or failure.
    public void fillWithPlacesInArea() {
        showProgressIndicator();
        //noinspection MissingPermission
        try {
            // Registering with the activity ties the listener to its lifecycle, so the callback is
            // dropped once the activity stops.
            mFusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        location = task.getResult();
                        WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", (float) location.getLatitude()).apply();
                        WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", (float) location.getLongitude()).apply();
                        WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", location.getAccuracy()).apply();

                        Intent intent = new Intent(WineRingApp.getAppContext(), LocationHelper.class);
                        // Queues LocationHelper work after new coordinates are stored; the same
                        // job id 124 is used when a place is picked in coordinate mode.
                        JobIntentService.enqueueWork(WineRingApp.getAppContext(), LocationHelper.class, 124, intent);
                    }
                }
            });
            // Only these fields are requested, so the name, ID and address read below are the only
            // place data available.
            List<Place.Field> placeFields = Arrays.asList(Place.Field.NAME, Place.Field.ID, Place.Field.ADDRESS);

            FindCurrentPlaceRequest request = FindCurrentPlaceRequest.builder(placeFields).build();
            //noinspection MissingPermission
            placesClient.findCurrentPlace(request).addOnSuccessListener(response -> {
                List items = new ArrayList<>();
                for (PlaceLikelihood placeLikelihood : response.getPlaceLikelihoods()) {
                    items.add(new LocationAutoComplete(placeLikelihood.getPlace().getId(), placeLikelihood.getPlace().getName(), placeLikelihood.getPlace().getAddress()));
                }

                // In text mode a saved "lastLocation" is put first, ahead of the nearby places.
                if (!getLatLon) {
                    if (!WRTools.isNullOrWhitespace(WRTools.getSharedPreferences().getString("lastLocation", null))) {
                        items.add(0, new LocationAutoComplete(null, WRTools.getSharedPreferences().getString("lastLocation", null), getString(R.string.my_last_location)));
                    }
                }

                adapter.updateDataSet(items);
                hideProgressIndicator();
            }).addOnFailureListener(exception -> {
                showSnackBar(getString(R.string.call_failed_general));
                hideProgressIndicator();
            });
        } catch (SecurityException | IllegalArgumentException e) {

            showSnackBar(getString(R.string.call_failed_general));
            hideProgressIndicator();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 200 is handled; both the direct request and the rationale dialog use it.
        switch (requestCode) {
            case 200:
                // Only the first result is checked, which is fine location because it is listed
                // first in the request array.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // The grant outcome is posted on the default EventBus as a JSON object
                        // tagged "analyticsPeople", for whatever subscriber handles it.
                        JSONObject jo = new JSONObject();
                        jo.put("analyticsType", "analyticsPeople");
                        jo.put("permission_location", true);

                        EventBus.getDefault().post(jo);
                    } catch (JSONException ex) {
                        Log.e(getClass().getSimpleName(), ex.toString());
                    }
                } else {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("analyticsType", "analyticsPeople");
                        jo.put("permission_location", false);

                        EventBus.getDefault().post(jo);
                    } catch (JSONException ex) {
                        Log.e(getClass().getSimpleName(), ex.toString());
                    }
                    // The denied dialog cannot be shown yet here; onResume shows it when the
                    // activity comes back to the front.
                    showPermissionDeniedMessage = true;
                    Log.e(getClass().getSimpleName(), "Denied.");
                }
                break;
        }
    }

    //region Helper Method
    public void showLocationExplanationMessage() {
        // Marks the permission as asked before the dialog shows, so the next onResume does not
        // prompt again while it is open.
        haveWeAskedPermissionYet = true;
        ConfirmationDialog newFragment = ConfirmationDialog.newInstance(ID_LOCATION_EXPLANATION, getString(R.string.location_explanation), getString(R.string.allow));
        newFragment.show(getSupportFragmentManager(), newFragment.getClass().getSimpleName());
    }

    public void showLocationServicesOffMessage() {
        haveWeAskedServicesYet = true;
        ConfirmationDialog newFragment = ConfirmationDialog.newInstance(ID_LOCATION_SERVICES, getString(R.string.location_services_fail), getString(R.string.settings));
        newFragment.show(getSupportFragmentManager(), newFragment.getClass().getSimpleName());
    }

    public void showPermissionDeniedMessage() {
        // Also marks the permission as asked, so a later resume shows neither the rationale nor a
        // new request.
        haveWeAskedPermissionYet = true;
        ConfirmationDialog newFragment = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.location_allow_fail), getString(R.string.settings));
        newFragment.show(getSupportFragmentManager(), newFragment.getClass().getSimpleName());
    }
    //endregion Helper Method

    @Override
    public boolean onItemClick(View itemView, int position) {
        // Only LocationAutoComplete items react; any other item type is ignored.
        IFlexible item = adapter.getItem(position);

        if (item instanceof LocationAutoComplete) {
            LocationAutoComplete location = (LocationAutoComplete) item;

            if (getLatLon) {
                // Coordinates and address components are needed to fill in the item's latitude,
                // longitude and city.
                List<Place.Field> placeFields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG, Place.Field.ADDRESS_COMPONENTS);
                FetchPlaceRequest request = FetchPlaceRequest.builder(location.getPlaceId(), placeFields).build();
                placesClient.fetchPlace(request).addOnSuccessListener(response -> {
                    Place place = response.getPlace();
                    String city = "";
                    if (place.getAddressComponents() != null) {

                        // The city is the name of a component typed "locality"; if several match,
                        // the last one wins, and it stays empty if none do.
                        for (AddressComponent component : place.getAddressComponents().asList()) {
                            for (String type : component.getTypes()) {
                                if (type.equalsIgnoreCase("locality")) {
                                    city = component.getName();
                                }
                            }
                        }
                    }

                    location.setLatitude(place.getLatLng().latitude);
                    location.setLongitude(place.getLatLng().longitude);
                    location.setCity(city);

                    // Overwrites the fulfill-sort values when fulfill is true or no city is
                    // stored, e.g. fulfill false with a stored city leaves them unchanged.
                    if (fulfill || WRTools.isNullOrWhitespace(WRTools.getSharedPreferences().getString("fulfillSortCity", ""))) {
                        WRTools.getSharedPreferences().edit().putFloat("fulfillSortLat", (float) place.getLatLng().latitude).apply();
                        WRTools.getSharedPreferences().edit().putFloat("fulfillSortLon", (float) place.getLatLng().longitude).apply();
                        WRTools.getSharedPreferences().edit().putString("fulfillSortCity", city).apply();
                    }

                    WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", (float) place.getLatLng().latitude).apply();
                    WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", (float) place.getLatLng().longitude).apply();
                    // Accuracy is stored as 0 because these coordinates come from a chosen place,
                    // not a device fix.
                    WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", 0f).apply();

                    Intent intent = new Intent(WineRingApp.getAppContext(), LocationHelper.class);
                    JobIntentService.enqueueWork(WineRingApp.getAppContext(), LocationHelper.class, 124, intent);

                    Intent result = new Intent();
                    // The tapped item itself, now holding coordinates and city, is returned as the
                    // "location" extra.
                    result.putExtra("location", location);
                    setResult(Activity.RESULT_OK, result);
                    finish();
                }).addOnFailureListener(exception -> {
                    // On failure the activity stays open so another item can be tapped.
                    showSnackBar(getString(R.string.call_failed_general), true);
                });
            } else {

                // Text mode saves the chosen text so later searches can offer it as the last
                // location.
                WRTools.getSharedPreferences().edit().putString("lastLocation", location.getPrimaryText()).apply();

                Intent result = new Intent();
                result.putExtra("location", location.getPrimaryText());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        }

        // Returns false in every case, including after finishing.
        return false;
    }

    @Override
    public void affirmativeClicked(int reqCode, Parcelable data) {
        // Services-off opens the system location settings, post-denial opens this app's details
        // page, and the rationale dialog requests the permission.
        if (reqCode == ID_LOCATION_SERVICES) {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } else if (reqCode == ID_POST_DENIAL) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // A "package" URI with this app's package name makes the details screen open for this
            // app.
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        } else if (reqCode == ID_LOCATION_EXPLANATION) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 200);
        }
    }

    // Dismissing does nothing; the "asked" flags stay set, so that prompt is not shown again in
    // this instance.
    @Override
    public void negativeClicked(int reqCode) {

    }
}
