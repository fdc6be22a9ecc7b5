/*
 * Shows where a wine can be bought. The screen has a collapsible header with the wine's name,
 * grape, region, price and image, and above a list of venue and lookup entries.
 * WhereToBuyPresenter fills both through getWineSuccess and swapData. Row taps go to buyClicked,
 * which either opens a landing URL or expands grouped rows; the phone and address buttons dial the
 * venue or offer directions, and these three actions post a JSON analytics event on the default
 * EventBus first. Each resume re-checks location permission and services through confirmation
 * dialogs and, once everything is available, caches the last known coordinates and enqueues
 * LocationHelper work.
 */
package wine.consumer.wheretobuy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import base.BaseActivity;
import base.BaseAdapter;
import base.BaseListFragment;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;

import models.LocationAutoComplete;
import models.Lookup;
import models.Venue;
import models.WTBContainer;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import reusable.ConfirmationDialog;
import reusable.DisplayFragmentDialog;
import reusable.DisplayTextShortDialog;
import reusable.MultipleChoiceDialog;

import selection.SelectLocationActivity;

import tools.Fonts;
import tools.LocationHelper;
import tools.WRTools;
import tools.WineRingApp;

import views.VerticalSpaceItemDecoration;
import views.WRButton;
import views.WRTextView;

/**
 * Implements the adapter, dialog and refresh callbacks itself, so every dialog and list row
 * reports straight back to this fragment.
 */
public class WhereToBuyFragment extends BaseListFragment
		implements
			WhereToBuyMvpView,
			SwipeRefreshLayout.OnRefreshListener,
			FlexibleAdapter.OnItemClickListener,
			ConfirmationDialog.ConfirmInterface,
			BaseAdapter.SupplementaryOnItemClickListener,
			MultipleChoiceDialog.MultipleChoiceInterface,
			WhereToBuyFilterDialog.WhereToBuyFilterListener
{
	/**
	 * Read from the arguments in getDataFromIntent and handed to the presenter in onViewCreated;
	 * both stay 0 until the arguments are read.
	 */
	private long wine_id;
	private long channel_id;

	/**
	 * Created in onViewCreated; the click handlers, filter buttons and analytics code all
	 * dereference it, so they rely on that step having run. onDestroy is the only place that
	 * null-checks it.
	 */
	private WhereToBuyPresenter whereToBuyPresenter;
	private BaseAdapter adapter;

	public SimpleDraweeView wineImageView;
	public WRTextView titleTextView;
	public WRTextView grapeRegionTextView;
	public WRTextView priceView;
	public ImageView expand;
	public ImageView filter;
	public WRButton clearFilterButton;
	/**
	 * True while the header shows grape, region and price with the full-size image; only
	 * expandWine flips it.
	 */
	public boolean expanded = true;
	/**
	 * Forwarded unchanged as the "source" field of the buy analytics event.
	 */
	public String rateSourceLocation;

	//Permission
	private boolean haveWeAskedPermissionYet;
	/**
	 * Set when the matching dialog is shown; doWeHaveProperPermissions checks these flags, so each
	 * prompt dialog appears at most once while this instance lives.
	 */
	private boolean haveWeAskedServicesYet;
	/**
	 * Raised in onRequestPermissionsResult after a denial and consumed, then cleared, in onResume,
	 * which shows the denied dialog.
	 */
	private boolean showPermissionDeniedMessage;
	private FusedLocationProviderClient fusedLocationProviderClient;
	/**
	 * Request code for SelectLocationActivity, matched in onActivityResult.
	 */
	private static final int LOCATION_RESULT = 100;
	/**
	 * Dialog ids passed to ConfirmationDialog and returned in affirmativeClicked to tell the three
	 * location prompts apart.
	 */
	private static final int ID_POST_DENIAL = 0;
	private static final int ID_LOCATION_SERVICES = 1;
	private static final int ID_LOCATION_EXPLANATION = 2;


	public WhereToBuyFragment() {
	}


	/**
	 * Arguments go in a Bundle so the framework can recreate the fragment with them; the keys must
	 * match those read in getDataFromIntent.
	 */
	public static WhereToBuyFragment newInstance(long wine_id, long channel_id, String rateSourceLocation) {
		WhereToBuyFragment fragment = new WhereToBuyFragment();
		Bundle args = new Bundle();
		args.putLong("wine_id", wine_id);
		args.putLong("channel_id", channel_id);
		args.putString("rateSourceLocation", rateSourceLocation);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void bindViews() {
		super.bindViews();
		wineImageView = getView().findViewById(R.id.wine_image);
		titleTextView = getView().findViewById(R.id.title);
		grapeRegionTextView = getView().findViewById(R.id.grape_region_textview);
		priceView = getView().findViewById(R.id.price_view);
		expand = getView().findViewById(R.id.expand);
		filter = getView().findViewById(R.id.filter);
		clearFilterButton = getView().findViewById(R.id.clear_filter_button);

		// === ON CLICK LISTENERS ===
		expand.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expandWine();
			}
		});

		getView().findViewById(R.id.price_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text comes from the shared preferences entry "5", falling back to the bundled
				// price_info string when that entry is absent.
				DisplayTextShortDialog priceInfo = DisplayTextShortDialog.newInstance(null, WRTools.getSharedPreferences().getString("5", getString(R.string.price_info)));
				priceInfo.show(getChildFragmentManager(), priceInfo.getClass().getSimpleName());
			}
		});
		getView().findViewById(R.id.wine_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the presenter's current wine, so the presenter must already exist when the
				// image is tapped.
				WRTools.showImageDialog(whereToBuyPresenter.getWine().getImage(false), getChildFragmentManager());
			}
		});
		getView().findViewById(R.id.filter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				filterClicked();
			}
		});
		getView().findViewById(R.id.clear_filter_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearFilterClicked();
			}
		});
	}

	public void filterClicked(){
		WhereToBuyFilterDialog dialog = WhereToBuyFilterDialog.newInstance(whereToBuyPresenter.getWhereToBuySortType(), this);
		dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
	}

	public void clearFilterClicked(){
		// Resets to the default sort type through filterAndSort, the same path the filter dialog
		// uses, so the presenter and the button icons change together.
		WhereToBuySortType defaultSortType = WhereToBuySortType.getDefaultWhereToBuySortType();
		filterAndSort(defaultSortType);
	}

	/**
	 * Collapsing hides grape/region and price and shrinks the image to 30x40 dp; expanding
	 * restores 94x125 dp, the size getWineSuccess loads the image at. The cast assumes the image
	 * sits in a RelativeLayout.
	 */
	public void expandWine(){
		if(expanded) // collapse
		{
			expanded = false;
			grapeRegionTextView.setVisibility(View.GONE);
			priceView.setVisibility(View.GONE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)wineImageView.getLayoutParams();
			params.height = WRTools.convertDpToPixel(40f);
			params.width = WRTools.convertDpToPixel(30f);
			wineImageView.setLayoutParams(params);
			expand.setImageResource(R.drawable.ic_arrowhead_down_colored);
		}
		else // expand
		{
			expanded = true;
			grapeRegionTextView.setVisibility(View.VISIBLE);
			priceView.setVisibility(View.VISIBLE);
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)wineImageView.getLayoutParams();
			params.height = WRTools.convertDpToPixel(125f);
			params.width = WRTools.convertDpToPixel(94f);
			wineImageView.setLayoutParams(params);
			expand.setImageResource(R.drawable.ic_arrowhead_up_colored);
		}
	}

	@Override
	public void getDataFromIntent() {
		super.getDataFromIntent();

		wine_id = getArguments().getLong("wine_id");
		channel_id = getArguments().getLong("channel_id");
		rateSourceLocation = getArguments().getString("rateSourceLocation");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_where_to_buy, container, false);
	}

	@Override
	public void setupLayout() {
		super.setupLayout();

		// The city comes from the shared preferences entry "fulfillSortCity" (empty if none) and
		// is replaced by the picked city in onActivityResult.
		title.setText(WRTools.getSharedPreferences().getString("fulfillSortCity", ""));
		title.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		title.setTypeface(Fonts.getInstance().wrFontReg);
		title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.font_title));

		//Hide the bottom divider initially
		toggleToolbarDivider(false);

		// === ADAPTER ===
		adapter = new BaseAdapter(emptyLayout, this);
		LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
		adapter.handleSearchBarScrolling(layoutManager, appBarLayout);
		recyclerView.setLayoutManager(layoutManager);
		recyclerView.setAdapter(adapter);
		recyclerView.setHasFixedSize(true);
		recyclerView.setItemAnimator(new DefaultItemAnimator());
		recyclerView.addItemDecoration(new VerticalSpaceItemDecoration((int)recyclerView.getContext().getResources().getDimension(R.dimen.padding_outside)));
		// Hides the keyboard on any touch but returns false, so the list still receives the event
		// for scrolling and clicks.
		recyclerView.setOnTouchListener((view, event) -> {
			WRTools.hideKeyboard(view);
			return false;
		});
		adapter.setAnimationOnForwardScrolling(true);
		adapter.setFastScroller(fastScroller);

		// === SWIPE REFRESH LAYOUT ===
		swipeRefreshLayout.setOnRefreshListener(this);

		// === SEARCH TEXTVIEW ===
		searchView.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Filters the list on every keystroke; the guard skips filtering while the
				// fragment is not attached to an activity.
				if(isAdded())
				{
					adapter.setFilter(s.toString());
				}
			}
		});

		searchView.setOnEditorActionListener((v, actionId, event) -> {
			// The search key only closes the keyboard, since filtering has already happened per
			// keystroke; returning true consumes the action.
			if(actionId == EditorInfo.IME_ACTION_SEARCH
					&& isAdded()){
				WRTools.hideKeyboard(getView());
				return true;
			}
			return false;
		});

		//Empty View
		emptyText.setText(getString(R.string.no_merchants_found));
		emptyButton.setText(getString(R.string.refresh));
	}

	@Override
	public void emptyButtonClicked() {
		super.emptyButtonClicked();
		// The empty-view button reloads through the same presenter call as pull-to-refresh.
		whereToBuyPresenter.pulledToRefresh();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setHasOptionsMenu(true);
		// Also called from onPrepareOptionsMenu; createMenu clears the menu first, so calling it
		// twice does not duplicate items.
		createMenu();

		// Built after super.onViewCreated; handleFilterButtons follows at once so the filter icon
		// matches the presenter's starting sort type.
		whereToBuyPresenter = new WhereToBuyPresenter(repeatingWorkKey, wine_id, channel_id, this);
		handleFilterButtons();
	}

	@Override
	public void onRefresh() {
		// Clears the query first so the reloaded list is not narrowed by an old search.
		searchView.setText("");
		whereToBuyPresenter.pulledToRefresh();
	}

	// === FLEXIBLE ADAPTER ITEM CLICK ===
	@Override
	public void onSupplementaryItemClick(FlexibleAdapter adapter, int buttonType, int position) {
		IFlexible item = adapter.getItem(position);

		// Button codes: 0 buy, 1 phone, 2 address; any other value is ignored.
		if(buttonType == 0) // BUY
		{
			buyClicked(item, position);
		}

		else if(buttonType == 1) // PHONE
		{
			phoneClicked(item);
		}

		else if(buttonType == 2) // ADDRESS
		{
			addressClicked(item);
		}
	}

	/**
	 * Resolves a Venue from the item's shape. A WTBContainer holding a lookup uses that lookup's
	 * first venue container. A container holding a venue uses it directly. A WTBLookup goes
	 * through its lookup's container. Anything else is cast to WTBVenue.
	 */
	public void phoneClicked(IFlexible item){
		String phone = "";
		Venue venue = null;

		if(item instanceof WTBContainer)
		{
			WTBContainer container = (WTBContainer)item;
			if(container.getLookup() != null) // container holds a lookup, use its first venue
			{
				WTBContainer.WTBVenue wtbVenue = container.getLookup().getVenueContainers().get(0);
				venue = wtbVenue.getVenue();
				phone = venue.getPhone();
			}
			else // container holds a venue
			{
				venue = container.getVenue();
				phone = venue.getPhone();
			}
		}
		else if(item instanceof WTBContainer.WTBLookup) // single lookup
		{
			venue = ((WTBContainer.WTBLookup)item).getLookup().getContainer().getVenue();
			phone = venue.getPhone();
		}
		else // single venue
		{
			venue = ((WTBContainer.WTBVenue)item).getVenue();
			phone = venue.getPhone();
		}

		// === ANALYTICS ===
		try
		{
			JSONObject json = new JSONObject();
			json.put("analyticsType", "analytics");
			json.put("event", "wtb_phone_pressed");
			json.put("venue_id", venue.getId());
			json.put("venue_name", venue.getDisplayName());
			json.put("wine_name", whereToBuyPresenter.getWine().getName());
			json.put("wine_id", whereToBuyPresenter.getWine().getId());

			EventBus.getDefault().post(json);
		}
		catch(JSONException e)
		{
			Log.e(getClass().getSimpleName(), e.toString());
		}

		// === CALL ===
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone, null));
		startActivity(intent);
	}

	public void addressClicked(IFlexible item){
		Venue venue = null;

		if(item instanceof WTBContainer)
		{
			WTBContainer container = (WTBContainer)item;
			if(container.getLookup() != null) // container holds a lookup, use its first venue
			{
				WTBContainer.WTBVenue wtbVenue = container.getLookup().getVenueContainers().get(0);
				venue = wtbVenue.getVenue();
			}
			else // container holds a venue
			{
				venue = container.getVenue();
			}
		}
		else if(item instanceof WTBContainer.WTBLookup) // single lookup
		{
			venue = ((WTBContainer.WTBLookup)item).getLookup().getContainer().getVenue();
		}
		else // single venue
		{
			venue = ((WTBContainer.WTBVenue)item).getVenue();
		}

		// === ANALYTICS ===
		try
		{
			JSONObject json = new JSONObject();
			json.put("analyticsType", "analytics");
			json.put("event", "wtb_map_pressed");
			json.put("venue_id", venue.getId());
			json.put("venue_name", venue.getDisplayName());
			json.put("wine_name", whereToBuyPresenter.getWine().getName());
			json.put("wine_id", whereToBuyPresenter.getWine().getId());

			EventBus.getDefault().post(json);
		}
		catch(JSONException e)
		{
			Log.e(getClass().getSimpleName(), e.toString());
		}

		// === DIRECTIONS ===
		ArrayList<String> options = new ArrayList<>();
		options.add(getString(R.string.directions));
		// Dialog id 0 with the venue as parcel; optionClicked receives that venue back, and option
		// index 0 is the only choice, directions.
		MultipleChoiceDialog dialog = MultipleChoiceDialog.newInstance(0, venue, venue.getDisplayName() + "\n" + venue.getFormattedAddress(true), options);
		dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
	}

	/**
	 * A container with a lookup of fewer than two venues, or a venue of fewer than two lookups,
	 * resolves to that single pair. Any other container toggles expansion and returns before
	 * analytics. For example, a venue with three lookups expands on the first tap and collapses on
	 * the second.
	 */
	public void buyClicked(IFlexible item, int position){
		Venue venue = null;
		Lookup lookup = null;
		String url = null;

		if(item instanceof WTBContainer)
		{
			WTBContainer container = (WTBContainer)item;
			if(container.getLookup() != null
					&& container.getLookup().getVenues().size() < 2) // lookup with a single venue
			{
				lookup = container.getLookup();
				venue = container.getLookup().getVenues().get(0);
				url = lookup.getLanding_url();
			}
			else if(container.getVenue() != null
					&& container.getVenue().getLookups().size() < 2)
			{
				WTBContainer.WTBLookup wtbLookup = container.getVenue().getLookupContainers().get(0);
				lookup = wtbLookup.getLookup();
				venue = container.getVenue();
				url = lookup.getLanding_url();
			}
			else // multiple entries, so toggle EXPAND
			{
				container.setExpanded(!container.isExpanded());
				adapter.notifyItemChanged(position);
				return;
			}
		}
		else if(item instanceof WTBContainer.WTBLookup) // single lookup
		{
			WTBContainer.WTBLookup wtbLookup = (WTBContainer.WTBLookup)item;
			lookup = wtbLookup.getLookup();
			venue = lookup.getContainer().getVenue();
			url = lookup.getLanding_url();
		}
		else // single venue
		{
			WTBContainer.WTBVenue wtbVenue = (WTBContainer.WTBVenue)item;
			venue = wtbVenue.getVenue();
			lookup = venue.getContainer().getLookup();
			// A single venue reaches its lookup, and so the landing URL, through its own
			// container.
			url = venue.getContainer().getLookup().getLanding_url();
		}

		// === ANALYTICS ===
		try
		{
			JSONObject purchaseJSON = new JSONObject();
			purchaseJSON.put("analyticsType", "analytics");
			purchaseJSON.put("event", "wtb_buy_pressed");
			purchaseJSON.put("lookup_id", lookup.getId());
			purchaseJSON.put("channel_id", lookup.getChannel_id());
			purchaseJSON.put("wine_name", whereToBuyPresenter.getWine().getName());
			purchaseJSON.put("channel_name", lookup.getChannel_name());
			purchaseJSON.put("url", url);
			purchaseJSON.put("source", rateSourceLocation);
			purchaseJSON.put("distance", venue.getDistanceInMiles());
			purchaseJSON.put("format_ml", lookup.getFormat_ml());
			purchaseJSON.put("vintage_id", lookup.getVintage_id());

			// Posted even when the URL turns out blank and nothing opens.
			EventBus.getDefault().post(purchaseJSON);
		}
		catch(JSONException e)
		{
			Log.e(getClass().getSimpleName(), e.toString());
		}

		// === BUY ===
		if(!WRTools.isNullOrWhitespace(url))
		{
			Intent buyIntent = new Intent(Intent.ACTION_VIEW);
			buyIntent.setData(Uri.parse(url));
			startActivity(buyIntent);
		}
	}

	@Override
	public void optionClicked(int id, Parcelable parcel, int option, String otherInput) {
		if(option == 0) // DIRECTIONS
		{
			// The parcel is the venue passed to MultipleChoiceDialog in addressClicked; the
			// formatted address becomes the navigation query.
			Venue venue = (Venue)parcel;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + venue.getFormattedAddress(true)));
			startActivity(intent);
		}
	}

	@Override
	public boolean onItemClick(View view, int position) {
		// A tap on the whole row is handled exactly like the buy button; returning true marks the
		// click as consumed.
		IFlexible item = adapter.getItem(position);
		buyClicked(item, position);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if(whereToBuyPresenter != null)
		{
			// Detaches the view so the presenter stops calling back into this fragment after it is
			// destroyed.
			whereToBuyPresenter.detachView();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so changes made in system settings are picked up on return. The
		// boolean result is ignored; the call matters only for its dialogs and for starting the
		// location lookup.
		doWeHaveProperPermissions();

		//Check for any messages that need displaying.
		if(showPermissionDeniedMessage){
			showPermissionDeniedMessage = false;
			showPermissionDeniedMessage();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if(!hidden)
		{
			toggleToolbarDivider(false);
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		createMenu();
	}

	/**
	 * Picks a toolbar in order: this fragment's own, then the BaseActivity's, then a parent
	 * DisplayFragmentDialog's. With none, it does nothing. The menu is cleared before inflating so
	 * repeated calls leave a single copy of menu_wtb.
	 */
	public void createMenu(){
		Toolbar currentToolbar = null;
		if(toolbar != null)
		{
			currentToolbar = toolbar;
		}
		else if(getActivity() != null
				&& getActivity() instanceof BaseActivity)
		{
			currentToolbar = ((BaseActivity)getActivity()).toolbar;
		}
		else if(getParentFragment() != null
				&& getParentFragment() instanceof DisplayFragmentDialog)
		{
			currentToolbar = ((DisplayFragmentDialog)getParentFragment()).toolbar;
		}
		else
		{
			return;
		}

		assert currentToolbar != null;
		Menu menu = currentToolbar.getMenu();
		if(menu != null)
		{
			menu.clear();
		}
		currentToolbar.inflateMenu(R.menu.menu_wtb);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.choose_location)
		{
			// Asks the picker to return coordinates, with the "fulfill" flag set; the result comes
			// back under LOCATION_RESULT.
			Intent intent = new Intent(getActivity(), SelectLocationActivity.class);
			intent.putExtra("getLatLon", true);
			intent.putExtra("fulfill", true);
			startActivityForResult(intent, LOCATION_RESULT);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// -1 is Activity.RESULT_OK. A canceled picker, or one with no data, leaves the title and
		// list untouched.
		if(requestCode == LOCATION_RESULT && resultCode == -1 && data != null)
		{
			LocationAutoComplete result = data.getParcelableExtra("location");
			title.setText(result.getCity());
			showProgressIndicator();
			whereToBuyPresenter.whereToBuy();
		}
	}


	// === INTERFACE ===
	@Override
	public void swapData(ArrayList<WTBContainer> data) {
		// Replaces the list and clears the search so the new rows are all shown. The guard drops
		// results that arrive after the fragment is detached.
		if(isAdded())
		{
			adapter.updateDataSet(data);
			searchView.setText("");

			// The collapse listener is attached 500 ms later, so scroll-state changes in that
			// first half second do not collapse the header. Each swapData adds another listener,
			// but only the first to fire while expanded collapses; the rest see false and do
			// nothing.
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					// We want to auto collapse on first scroll
					recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
						@Override
						public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
							super.onScrollStateChanged(recyclerView, newState);
							// User is scrolling, so collapse the Wine Detail View if it's expanded
							if(expanded){
								expandWine();
							}
						}
					});
				}
			}, 500);
		}
	}

	@Override
	public void getWineSuccess(Wine wine) {
		titleTextView.setText(wine.getName());
		// Grape and region share one view on two lines; the image shows the placeholder and loads
		// at 94x125 dp, matching the expanded size.
		grapeRegionTextView.setText(wine.getGrape() + "\n" + wine.getRegion());
		priceView.setText(wine.getPrice());
		WRTools.showImage(wineImageView, wine.getImage(false), R.drawable.default_label_placeholder, WRTools.convertDpToPixel(94f), WRTools.convertDpToPixel(125f));
	}

	@Override
	public void filterAndSort(WhereToBuySortType whereToBuySortType) {
		// Called by the filter dialog and by clearFilterClicked; the sort type is stored first so
		// handleFilterButtons reads the new value.
		whereToBuyPresenter.setWhereToBuySortType(whereToBuySortType);
		handleFilterButtons();
	}

	public void handleFilterButtons(){
		// A default sort shows the outline icon and hides the clear button; any other sort shows
		// the filled icon and the clear button.
		if(whereToBuyPresenter.getWhereToBuySortType().isDefault())
		{
			filter.setImageResource(R.drawable.ic_filter_colored);
			clearFilterButton.setVisibility(View.GONE);
		}
		else
		{
			filter.setImageResource(R.drawable.ic_filter_filled);
			clearFilterButton.setVisibility(View.VISIBLE);
		}
	}

	// === PERMISSION ===
	public void showLocationExplanationMessage(){
		// Marking the flag here stops onResume from showing the explanation again; pressing Allow
		// requests the permissions via affirmativeClicked.
		haveWeAskedPermissionYet = true;
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_LOCATION_EXPLANATION, getString(R.string.location_explanation), getString(R.string.allow));
		dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
	}

	public void showLocationServicesOffMessage(){
		haveWeAskedServicesYet = true;
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_LOCATION_SERVICES, getString(R.string.location_services_fail), getString(R.string.settings));
		dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
	}

	public void showPermissionDeniedMessage(){
		haveWeAskedPermissionYet = true;
		ConfirmationDialog dialog = ConfirmationDialog.newInstance(ID_POST_DENIAL, getString(R.string.location_allow_fail), getString(R.string.settings));
		dialog.show(getChildFragmentManager(), dialog.getClass().getSimpleName());
	}

	// LOCATION HELPER
	private void setupFusedLocationProviderClient(){
		// The client is created only once, so the last known location is fetched only on the first
		// resume where permission, services and Play services are all available.
		if(fusedLocationProviderClient == null)
		{
			fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
			getLastKnownLocation();
		}
	}

	/**
	 * The permission lint warning is suppressed because only doWeHaveProperPermissions reaches
	 * this, after checking the grant; a SecurityException from a revoked grant is swallowed.
	 */
	@SuppressWarnings({"MissingPermission"})
	public void getLastKnownLocation(){
		if(fusedLocationProviderClient != null)
		{
			try
			{
				fusedLocationProviderClient.getLastLocation()
						.addOnSuccessListener(getActivity(), new OnSuccessListener<Location>() {
							@Override
							public void onSuccess(Location location) {
								// Got last known location. In some rare situations this can be null.
								if(location != null) {
									// Latitude and longitude are narrowed from double to float
									// before storing; LocationHelper work is enqueued with job id
									// 124 once all three values are written.
									WRTools.getSharedPreferences().edit().putFloat("mostRecentLat", (float) location.getLatitude()).apply();
									WRTools.getSharedPreferences().edit().putFloat("mostRecentLon", (float) location.getLongitude()).apply();
									WRTools.getSharedPreferences().edit().putFloat("mostRecentAcc", location.getAccuracy()).apply();
									Intent intent = new Intent(WineRingApp.getAppContext(), LocationHelper.class);
									JobIntentService.enqueueWork(WineRingApp.getAppContext(), LocationHelper.class, 124, intent);
								} else {
									// A null location shows a snackbar and stops the progress
									// indicator that onActivityResult may have started.
									showSnackBar(getString(R.string.location_fail), true);
									hideProgressIndicator();
								}
							}
						});
			} catch (SecurityException e){
				// Ignored.
			} catch (IllegalArgumentException ex){
				// Ignored.
			}
		}
	}

	@Override
	public void negativeClicked(int id) {
		//Do nothing
	}

	@Override
	public void affirmativeClicked(int id, Parcelable parcel){
		if(id == ID_LOCATION_SERVICES){
			//User has requested to go to the Settings to enable Location Services
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
		} else if(id == ID_POST_DENIAL){
			//User has not allowed permissions
			Intent intent = new Intent();
			// After a denial the permission can only be granted from this app's details page in
			// the system settings.
			intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
			intent.setData(uri);
			startActivity(intent);
		} else if(id == ID_LOCATION_EXPLANATION) {
			//User has requested to allow permissions.
			String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
			// Same request code 200 as the direct request in doWeHaveProperPermissions, so both
			// end in onRequestPermissionsResult.
			requestPermissions(permissions, 200);
		}
	}


	private boolean doWeHaveProperPermissions(){
		// Below API 23 runtime permissions do not apply, so this counts as granted. Without fine
		// location it asks once, with the rationale dialog or directly, and returns false. With
		// permission it returns false if location services are off, prompting once, or if Play
		// services are missing. Otherwise it sets up the client and returns true.
		if	(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
				(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED))
		{
			if(!haveWeAskedPermissionYet) {
				//We need to explain the importance of the location to the user and why we require permission.
				if(shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)){
					showLocationExplanationMessage();
				} else {
					String[] permissions = new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION };
					requestPermissions(permissions, 200);
				}
			}
			return false;

		} else {
			//We have permission to use location.
			if(!WRTools.isLocationEnabled()){
				if(!haveWeAskedServicesYet) {
					showLocationServicesOffMessage();
				}
				return false;
			} else {
				//Start the location lookup
				if(!WRTools.isGooglePlayServicesAvailable(getActivity()))
				{
					return false;
				}
				setupFusedLocationProviderClient();
				return true;
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 200: {
				// Only the first result is checked, which is fine location, the first permission
				// in both request arrays.
				if(grantResults.length>0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// permission was granted
					// ==== Permissions - Analytics ===
					try
					{
						JSONObject json = new JSONObject();
						// "analyticsPeople" marks this as a user-property update with the grant
						// outcome, not an event.
						json.put("analyticsType", "analyticsPeople");
						json.put("permission_location", true);

						EventBus.getDefault().post(json);
					}
					catch(JSONException e)
					{
						Log.e(getClass().getSimpleName(), e.toString());
					}
				}

				else
				{
					//Permissions denied
					//Display the Denied Message again
					// ==== Permissions - Analytics ===
					try
					{
						JSONObject json = new JSONObject();
						json.put("analyticsType", "analyticsPeople");
						json.put("permission_location", false);

						EventBus.getDefault().post(json);
					}
					catch(JSONException e)
					{
						Log.e(getClass().getSimpleName(), e.toString());
					}
					// The dialog is deferred to onResume, which runs once the system permission
					// prompt has closed, rather than shown from this callback.
					showPermissionDeniedMessage = true;
					Log.e(getClass().getSimpleName(), "Denied.");
				}
			}
		}
	}
}
