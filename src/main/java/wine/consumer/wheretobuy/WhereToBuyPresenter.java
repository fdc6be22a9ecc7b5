/*
 * Loads where-to-buy results for one wine on a background pool and reports them to the view on the
 * main thread. whereToBuy reads the wine from the local database and picks a location and an order
 * from the current sort type. It then calls the API with 150 as the final argument and, if the
 * response is empty, calls it again with 5000. The first element of the response is turned into
 * WTBContainer items. The wine, the results and any errors reach the view as handler messages. The
 * sort type is loaded from saved preferences, replaced by setWhereToBuySortType and saved again in
 * detachView.
 */
package wine.consumer.wheretobuy;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import models.Lookup;
import models.Venue;
import models.WTBContainer;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class WhereToBuyPresenter extends BasePresenter<WhereToBuyMvpView> {


    /**
     * Message codes for success; the error paths send codes 0 and 1, which the base handler
     * handles.
     */
    private static final int GET_WINE_SUCCESS = 100;
    private static final int RESULTS_SUCCESS = 101;

    private Wine wine;
    private WhereToBuySortType whereToBuySortType;

    private long wine_id;
    private long channel_id;

    public WhereToBuyPresenter(String repeatingWorkKey, long wine_id, long channel_id, WhereToBuyMvpView view) {
        super(repeatingWorkKey, view);

        this.wine_id = wine_id;
        this.channel_id = channel_id;

        whereToBuySortType = WhereToBuySortType.getLastWhereToBuySortType();

        // The handler runs on the main looper, so each view call it makes happens on the UI
        // thread. A result message also goes through the base handler before the list is handed
        // over.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == GET_WINE_SUCCESS) {
                    view.getWineSuccess((Wine) msg.obj);
                } else if (msg.what == RESULTS_SUCCESS) {
                    super.handleMessage(msg);
                    view.swapData((ArrayList<WTBContainer>) msg.obj);
                } else {
                    super.handleMessage(msg);
                }
            }
        };

        // Constructing the presenter starts a load at once, so the view must already be able to
        // show progress.
        view.showProgressIndicator();
        whereToBuy();
    }

    public void setWhereToBuySortType(WhereToBuySortType whereToBuySortType) {
        // Progress is shown before the reload, unlike pulledToRefresh.
        view.showProgressIndicator();

        this.whereToBuySortType = whereToBuySortType;
        whereToBuy();
    }

    public WhereToBuySortType getWhereToBuySortType() {
        return whereToBuySortType;
    }

    public Wine getWine() {
        return  wine;
    }

    /**
     * Each call queues a new job on the pool. The job reads the sort type and ids when it runs,
     * not when it is queued.
     */
    public void whereToBuy() {
        threadPoolExecutor.execute(() -> {
            try {

                String order = "";
                // Distance always sends "nearest_first", whatever the direction. Price sends
                // "price_asc" when ascending and "price_desc" otherwise, so PRICE with ascending
                // false gives "price_desc".
                if (whereToBuySortType == WhereToBuySortType.DISTANCE) {
                    order = "nearest_first";
                } else if (whereToBuySortType.isAscending()) {
                    order = "price_asc";
                } else {
                    order = "price_desc";
                }

                // The database is opened only around this single read and closed again right
                // after.
                DBHelper.getInstance().openDatabase();
                wine = DBHelper.getInstance().getWineWithWineId(wine_id);
                DBHelper.getInstance().closeDatabase();

                // The wine is sent before the network call, so the view gets it even if the search
                // later fails.
                handler.obtainMessage(GET_WINE_SUCCESS, wine).sendToTarget();

                // If either stored sort coordinate is exactly 0, both are taken from the most
                // recent location instead; the result can still be 0 and 0.
                double lat = WRTools.getSharedPreferences().getFloat("fulfillSortLat", 0);
                double lng = WRTools.getSharedPreferences().getFloat("fulfillSortLon", 0);

                if (lat == 0 || lng == 0) {
                    lat = WRTools.getSharedPreferences().getFloat("mostRecentLat", 0);
                    lng = WRTools.getSharedPreferences().getFloat("mostRecentLon", 0);
                }

                ArrayList<Integer> vintage_years = new ArrayList<>();
                // -1 means no vintage filter, as in the dialog and the defaults; 0 is non-vintage.
                if (whereToBuySortType.getVintage_year() != -1) {
                    vintage_years.add(whereToBuySortType.getVintage_year());
                }
                // A channel id of 0 leaves the list empty, so no channel filter is sent.
                ArrayList<Long> channel_ids = new ArrayList<>();
                if (channel_id != 0) {
                    channel_ids.add(channel_id);
                }

                Response<JsonArray> response = APISingleton.getService().whereToBuy(lat, lng, wine_id, true, order, whereToBuySortType.isPickup(), whereToBuySortType.isDelivery(), whereToBuySortType.isShipping(), vintage_years, channel_ids, false, 150).execute();

                // Ends silently if the thread was interrupted or the pool shut down;
                // Thread.interrupted also clears the flag.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                if (response.isSuccessful()) {
                    ArrayList<WTBContainer> resultsList = new ArrayList<>();

                    JsonArray jsonArray = response.body();

                    if (jsonArray.size() == 0) {
                        //  no results, so retry with a wider search limit
                        response = APISingleton.getService().whereToBuy(lat, lng, wine_id, true, order, whereToBuySortType.isPickup(), whereToBuySortType.isDelivery(), whereToBuySortType.isShipping(), vintage_years, channel_ids, false, 5000).execute();

                        if (response.isSuccessful()) {
                            jsonArray = response.body();
                        } else {
                            throw new WRException(response.errorBody());
                        }
                    }

                    //  for event logging
                    Set<Long> vintages = new HashSet<>();
                    int multiVintageVenues = 0;
                    int multiVenueVintages = 0;
                    boolean hasVenueResults = false;

                    // Only the first array element is read. It holds either lookup_results, giving
                    // one container per lookup with its venues, or venue_results, giving one
                    // container per venue with its lookups. If it has neither key, the list stays
                    // empty.
                    if (jsonArray.size() > 0) {
                        JsonObject jsonObject = jsonArray.get(0).getAsJsonObject();

                        if (jsonObject.has("lookup_results")) {
                            JsonArray lookupResults = jsonObject.getAsJsonArray("lookup_results");

                            for (JsonElement o : lookupResults) {
                                WTBContainer wtbContainer = new WTBContainer();

                                Lookup lookup = (Lookup) WRTools.convertJsonToObject(o.toString(), Lookup.class);
                                wtbContainer.setLookup(lookup);
                                // Each venue gets a link back to the container that owns it.
                                for (Venue venue : wtbContainer.getLookup().getVenues()) {
                                    venue.setContainer(wtbContainer);
                                }

                                // The set keeps each vintage id once, so vintage_count is the
                                // number of distinct vintages.
                                vintages.add(wtbContainer.getLookup().getVintage_id());

                                // Counts lookups that have more than one venue; the count is
                                // logged as multiple_venue_count.
                                if (wtbContainer.getLookup().getVenues().size() > 1) {
                                    multiVintageVenues++;
                                }

                                resultsList.add(wtbContainer);
                            }

                        } else if (jsonObject.has("venue_results")) {
                            JsonArray venueResults = jsonObject.getAsJsonArray("venue_results");

                            hasVenueResults = true;

                            for (JsonElement o : venueResults) {
                                WTBContainer wtbContainer = new WTBContainer();

                                Venue venue = (Venue) WRTools.convertJsonToObject(o.toString(), Venue.class);
                                wtbContainer.setVenue(venue);

                                for (Lookup lookup : wtbContainer.getVenue().getLookups()) {
                                    lookup.setContainer(wtbContainer);

                                    vintages.add(lookup.getVintage_id());
                                }

                                // Counts venues that have more than one lookup; the count is
                                // logged as multiple_lookup_count.
                                if (wtbContainer.getVenue().getLookups().size() > 1) {
                                    multiVenueVintages++;
                                }

                                resultsList.add(wtbContainer);
                            }

                        }
                    }

                    try {
                        JSONObject eventVals = new JSONObject();
                        eventVals.put("analyticsType", "analytics");
                        eventVals.put("event", "wtb_results");
                        eventVals.put("vintage_count", vintages.size());
                        eventVals.put("multiple_venue_count", multiVintageVenues);
                        // One of these two is the list size and the other is null. JSONObject.put
                        // with a null value removes the key, so only the key matching the result
                        // shape is sent.
                        eventVals.put("venue_count", hasVenueResults ? resultsList.size() : null);
                        eventVals.put("lookup_count", !hasVenueResults ? resultsList.size() : null);
                        eventVals.put("multiple_lookup_count", multiVenueVintages);
                        eventVals.put("wine_id", wine_id);
                        eventVals.put("lat", lat);
                        eventVals.put("lon", lng);
                        eventVals.put("sort_by", order);
                        eventVals.put("locked_to_vintage", whereToBuySortType.getVintage_year());
                        eventVals.put("pickup", whereToBuySortType.isPickup());
                        eventVals.put("local_delivery", whereToBuySortType.isDelivery());
                        eventVals.put("standard_shipping", whereToBuySortType.isShipping());
                        // The analytics data is posted as a JSONObject on the default EventBus. A
                        // JSONException here is only logged, and the results are still delivered.
                        EventBus.getDefault().post(eventVals);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }

                    handler.obtainMessage(RESULTS_SUCCESS, resultsList).sendToTarget();

                } else {
                    throw new WRException(response.errorBody());
                }
            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));

                e.printStackTrace();
            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(1));

                e.printStackTrace();
            }
        });
    }

    @Override
    public void detachView() {
        super.detachView();

        // Saves the current sort type, so the next presenter starts from it.
        whereToBuySortType.saveToSharedPrefs();
    }

    @Override
    public void pulledToRefresh() {
        // Reloads with the current sort type without showing the progress indicator.
        whereToBuy();
    }

}
