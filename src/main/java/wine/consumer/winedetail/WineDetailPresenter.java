/*
 * Presenter for one wine's detail screen, working on the wine and collection that the view holds.
 * Many actions post analytics or metrics on the default EventBus. They then run their network and
 * database work on the inherited threadPoolExecutor and report back through a handler bound to the
 * main looper, using the message codes declared below. Database calls sit between openDatabase and
 * closeDatabase on the DBHelper singleton. Most edits end with updateWine, which asks WRTools to
 * post an update for the view's collection. Wishlist toggles are serialized by a one-permit
 * semaphore that the worker gives back when it finishes.
 */
package wine.consumer.winedetail;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;

import models.Collection;
import models.EditOrderingDone;
import models.Tag;
import models.UserCollection;
import models.Vintage;
import models.WILI;
import models.Wine;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

import tools.DBHelper;
import tools.UserCollectionsTools;
import tools.WRTools;
import tools.WineRingApp;

/**
 * Apart from the semaphore, no state of its own is declared here. The wine and collection are
 * reread from the view at each step through getWine and getCollection.
 */
public class WineDetailPresenter extends BasePresenter<WineDetailMvpView> {

    /**
     * Codes for messages sent from worker threads to the main-thread handler. They start at 100,
     * clear of code 0 (error with message text) and code 1 (I/O failure, no payload) that the
     * catch blocks send.
     */
    private static final int WILI_SUCCESS = 100;
    private static final int WISHLIST_ADD_SUCCESS = 101;
    private static final int WISHLIST_REMOVE_SUCCESS = 102;
    private static final int TAGS_SORTED = 103;
    private static final int TAG_DELETED = 104;
    private static final int UPDATE_WINE_SUCCESS = 105;
    private static final int ADD_CELLAR_SUCCESS = 106;
    private static final int RATE_SUCCESS = 107;
    private static final int DELETE_SUCCESS = 108;
    private static final int WINE_FOUND = 109;
    private static final int WTB_SUCCESS = 110;
    /**
     * One permit, so at most one wishlist add or remove started through toggleSaveToWishlist runs
     * at a time. toggleSaveToWishlist takes the permit with tryAcquire, and the finally block of
     * saveToWishlist or removeFromWishlist gives it back.
     */
    private Semaphore wishlistActionSemaphore = new Semaphore(1);

    /**
     * Builds the presenter without loading anything. Every worker in this class posts its results
     * to the handler created here, so it must exist before any action method runs.
     */
    public WineDetailPresenter(String remoteLoggingRepeatingWorkKey, WineDetailMvpView view) {
        super(remoteLoggingRepeatingWorkKey, view);

        // Bound to the main looper, so each view callback below runs on the UI thread, whatever
        // thread sent the message.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                // The superclass handling runs first for every message. Codes 0 and 1 match no
                // branch below, so only that handling sees them.
                super.handleMessage(msg);

                if (msg.what == WILI_SUCCESS) {
                    view.WILIComplete((WILI) msg.obj);

                } else if (msg.what == WISHLIST_ADD_SUCCESS) {
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.wishlist_add_success), false);
                    view.wineUpdated();

                } else if (msg.what == WISHLIST_REMOVE_SUCCESS) {
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.wishlist_remove_success), false);
                    view.wineUpdated();

                } else if (msg.what == TAGS_SORTED) {
                    // getRatings is the only sender of TAGS_SORTED, and its payload is the value
                    // Tag.sortTags returned.
                    view.swapRatings((ArrayList<Tag>) msg.obj);

                } else if (msg.what == TAG_DELETED) {
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.deleted), false);
                    view.wineUpdated();
                } else if (msg.what == UPDATE_WINE_SUCCESS) {
                    view.wineUpdated();
                } else if (msg.what == ADD_CELLAR_SUCCESS) {
                    // The payload is the collection that was passed to addToCellar.
                    view.addToCellarDone((Collection) msg.obj);
                    view.wineUpdated();
                } else if (msg.what == RATE_SUCCESS) {
                    // The flag tells the view which path succeeded: createNewRating sends false
                    // and updateRating sends true.
                    view.rateSuccess((Boolean) msg.obj);
                } else if (msg.what == DELETE_SUCCESS) {
                    // Sent only by deleteWine, after the ordering is gone on the server and
                    // locally, so the screen closes.
                    view.finish();
                } else if ( msg.what == WINE_FOUND) {
                    view.wineFound( (Wine) msg.obj);
                } else if ( msg.what == WTB_SUCCESS) {
                    view.wtbSuccess();
                }
            }
        };
    }

    /**
     * Chains to the first constructor so the handler exists before getWine shows the progress
     * indicator and queues its worker.
     */
    public WineDetailPresenter(String remoteLoggingRepeatingWorkKey, long wineId, long vintageId, WineDetailMvpView view) {
        this( remoteLoggingRepeatingWorkKey, view );
        getWine( wineId, vintageId );
    }

    /**
     * Delegates to the view and may return null. updateWine and createNewRating check for null
     * before use.
     */
    public Collection getCollection() {
        return view.getCollection();
    }

    /**
     * Reads the wine locally first: the worker looks it up by wine id in the database and fetches
     * it from the server only on a miss. On success it sends WINE_FOUND and then
     * UPDATE_WINE_SUCCESS, which the handler processes in that order, and posts the wine on the
     * EventBus.
     */
    public void getWine( final long wineId, final long vintageId ) {
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {
                DBHelper.getInstance().openDatabase();
                Wine result = DBHelper.getInstance().getWineWithWineId( wineId );
                DBHelper.getInstance().closeDatabase();

                if ( result == null ) {
                    Call<Wine> call = APISingleton.getService().getWine(wineId);
                    Response<Wine> response = call.execute();

                    // Thread.interrupted also clears the interrupt flag. Checking after the
                    // blocking call keeps a reply that arrived after cancellation or shutdown from
                    // reaching the view.
                    if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                        return;
                    }

                    // A non-2xx reply becomes a WRException built from the error body and is
                    // handled by the same catch as other WRExceptions.
                    if (!response.isSuccessful()) {
                        throw new WRException(response.errorBody());
                    }

                    result = response.body();
                }

                // Runs on both paths, so a database hit is also dropped if the executor was shut
                // down in the meantime.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage( WINE_FOUND, result ).sendToTarget();
                handler.obtainMessage( UPDATE_WINE_SUCCESS ).sendToTarget();
                // Every EventBus subscriber for Wine receives it too, including this class's
                // wineUpdated when the presenter is registered.
                EventBus.getDefault().post(result);

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * The worker collects the ids of the user collections stored under "mycellar" and asks the
     * view's wine for its timeline tags against those ids. It sorts the tags with Tag.sortTags and
     * sends the list as TAGS_SORTED for view.swapRatings. No network call is made.
     */
    public void getRatings() {

        threadPoolExecutor.execute(()-> {
            try {

                ArrayList<Long> myCellarCollectionIds = new ArrayList<Long>();
                DBHelper.getInstance().openDatabase();
                for ( UserCollection collection : DBHelper.getInstance().getUserCollections("mycellar") ) {
                    myCellarCollectionIds.add( collection.getCollection_id() );
                }
                DBHelper.getInstance().closeDatabase();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // getWine throws WRException if the view has no wine, and the catch below handles
                // it.
                ArrayList<Tag> ratings = getWine().getTimelineTags(myCellarCollectionIds);

                handler.obtainMessage(TAGS_SORTED, Tag.sortTags(ratings)).sendToTarget();

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Local-only wines are answered at once, on the caller's thread, with a null result and no
     * request. For other wines the worker fetches a result for the current user, this wine and the
     * given year, and sends it as WILI_SUCCESS.
     */
    public void getWILIResult(final int year) {
        try {

            if( getWine().isOnlyLocal() ) {
                view.WILIComplete( null );
                return;
            }

            threadPoolExecutor.execute(()-> {
                try {

                    // getWine is called again inside the worker, so the request uses whatever wine
                    // the view holds at this moment.
                    Call<WILI> call = APISingleton.getService().wili(WRTools.getUserId(), getWine().getId(), year);
                    Response<WILI> response = call.execute();

                    if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                        return;
                    }

                    if (!response.isSuccessful()) {
                        throw new WRException(response.errorBody());
                    }

                    WILI result = response.body();

                    handler.obtainMessage(WILI_SUCCESS, result).sendToTarget();

                } catch (WRException|IOException e) {
                    e.printStackTrace();
                }
            });
        } catch (WRException e) {
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks up offers for this wine near a stored location, optionally limited to one channel, and
     * posts a wtb_calculated analytics event for found, not-found and failed lookups. WTB_SUCCESS
     * goes to the view only when the first reply element has a non-empty lookup_results list.
     */
    public void whereToBuy(long channelID) {
        threadPoolExecutor.execute(() -> {
            try {

                // Coordinates are stored as floats and widened to double. If either fulfillSort
                // coordinate reads as 0, both are replaced by the mostRecent pair. For example, a
                // stored latitude of 40.7 with a missing longitude falls back to both mostRecent
                // values, and if those are missing too, 0,0 is sent.
                double lat = WRTools.getSharedPreferences().getFloat( "fulfillSortLat", 0f );
                double lon = WRTools.getSharedPreferences().getFloat( "fulfillSortLon", 0f );

                if ( lat == 0 || lon == 0 ) {
                    lat = WRTools.getSharedPreferences().getFloat( "mostRecentLat", 0f );
                    lon = WRTools.getSharedPreferences().getFloat( "mostRecentLon", 0f );
                }

                // The category list is always empty here. A channelID of 0 leaves the channel list
                // empty; any other value makes it hold that one id.
                ArrayList<Integer> fulfillableCategories = new ArrayList<>();
                ArrayList<Long> channelIds = new ArrayList<>();
                if ( channelID != 0 ) {
                    channelIds.add( channelID );
                }

                Call<JsonArray> call = APISingleton.getService().whereToBuy(
                        lat,
                        lon,
                        getWine().getId(),
                        true,
                        "price_asc",
                        true,
                        true,
                        true,
                        fulfillableCategories,
                        channelIds,
                        true,
                        5000);

                Response<JsonArray> response = call.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                JsonArray result = response.body();

                // Suppose the first reply element has lookup_results with 3 entries: the event is
                // posted with count 3 and in-stock true, then WTB_SUCCESS is sent and the method
                // returns. An empty reply, a first element without that key, or an empty list
                // falls through to a zero-count event and no message.
                if( result.size() > 0 && result.get(0).getAsJsonObject().has( "lookup_results" ) ) {
                    JsonArray lookupResults = result.get(0).getAsJsonObject().getAsJsonArray( "lookup_results" );
                    if ( lookupResults.size() > 0 ) {
                        wtbCalculated( lookupResults.size(), true, channelIds );
                        handler.obtainMessage( WTB_SUCCESS ).sendToTarget();
                        return;
                    }

                }

                wtbCalculated( 0, false, channelIds );

            } catch(WRException e) {
                // On failure the event is still posted, with a null channel list, before the error
                // is reported.
                wtbCalculated( 0, false, null );
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch(IOException e) {
                wtbCalculated( 0, false, null );
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }

        });
    }

    /**
     * Builds the analytics event from the view's wine and the lookup outcome and posts it. It runs
     * on the calling thread, here the whereToBuy worker. If the JSON cannot be built or the view
     * has no wine, it only logs.
     */
    public void wtbCalculated( int numberOfOffersFound, boolean inStockAnywhere, ArrayList<Long> channelIds ) {
        try {
            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put( "analyticsType", "analytics" );
            analyticsEvent.put("event", "wtb_calculated");
            analyticsEvent.put(  "wine_name", getWine().getName() );
            analyticsEvent.put(  "wine_id", getWine().getId() );
            analyticsEvent.put(  "locked_to_channels",  channelIds );
            analyticsEvent.put(  "in_stock_anywhere", inStockAnywhere );
            analyticsEvent.put(  "lookup_count", numberOfOffersFound );
            EventBus.getDefault().post( analyticsEvent );
        } catch (JSONException|WRException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }
    }
    
    /**
     * The metric is posted on every call, even when the tap is then dropped. tryAcquire does not
     * block: while an earlier add or remove holds the permit, this call does nothing more. The
     * current wishlist state of the view's wine decides between remove and save.
     */
    public void toggleSaveToWishlist( final boolean isJumpstart ) {
        try {

            HashMap<String, Object> metrics = new HashMap<>();
            metrics.put("wishlist_operation_count", 1);
            EventBus.getDefault().post(metrics);

            if( wishlistActionSemaphore.tryAcquire() ) {
                if (getWine().isOnWishlist()) {
                    removeFromWishlist( isJumpstart );
                } else {
                    saveToWishlist( isJumpstart );
                }
            }


        } catch (WRException e) {
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows a snackbar at once, then the worker posts the analytics event and creates a wishlist
     * tag on the server for the wine's most recent vintage. It attaches the resolved vintage,
     * stores the tag in memory and in the database, and reports WISHLIST_ADD_SUCCESS.
     */
    public void saveToWishlist( final boolean isJumpstart ) {

        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.wishlist_adding), false);

        threadPoolExecutor.execute(() -> {

            try {

                // The analytics block has its own catch, so a JSON failure is logged and the
                // request still goes out.
                try {
                    JSONObject analyticsEvent = new JSONObject();
                    analyticsEvent.put( "analyticsType", "analytics" );
                    analyticsEvent.put("event", "wishlist");
                    analyticsEvent.put("wine_id", getWine().getId() );
                    analyticsEvent.put("wine_name", getWine().getName() );
                    analyticsEvent.put("wine_type", getWine().getType() );
                    analyticsEvent.put("wine_region", getWine().getRegion() );
                    analyticsEvent.put("wine_grape", getWine().getGrape() );
                    analyticsEvent.put("wine_price", getWine().getPrice() );
                    analyticsEvent.put( "save", true );
                    analyticsEvent.put( "jumpstart", isJumpstart );
                    EventBus.getDefault().post( analyticsEvent );
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString() );
                }

                Call<Tag> call = APISingleton.getService().createTag( WRTools.getUserId(),
                        Tag.newWishlistTag(
                                getWine().getId(),
                                getWine().getMostRecentVintage().getId(),
                                getWine().getMostRecentVintage().getYear(),
                                getWine().getCollectionId()
                        )
                );
                Response<Tag> response = call.execute();

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                Tag result = response.body();

                // The returned tag's vintage is looked up in the database before any second
                // request is made.
                DBHelper.getInstance().openDatabase();
                Vintage vintage = DBHelper.getInstance().getVintage( result.getVintageId() );
                DBHelper.getInstance().closeDatabase();

                // The vintage may not be cached locally. It is then taken from the most recent
                // vintage of the first fetched wine, which is fetched by the tag's vintage id.
                if ( vintage == null ) {
                    ArrayList<Long> vintageIds = new ArrayList<>();
                    vintageIds.add(result.getVintageId());
                    Call<ArrayList<Wine>> call2 = APISingleton.getService().getWines(vintageIds);
                    Response<ArrayList<Wine>> response2 = call2.execute();

                    if (!response2.isSuccessful()) {
                        throw new WRException(response2.errorBody());
                    }
                    vintage = response2.body().get(0).getMostRecentVintage();
                }

                // The vintage is set on the tag before updateTag, so the wine's copy of the tag
                // carries it.
                result.setVintage( vintage );
                getWine().updateTag( result );

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateTagTable( result );
                DBHelper.getInstance().closeDatabase();

                // By this point the server, the database and the in-memory wine are already
                // updated. A cancelled run only skips the view notification and updateWine.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage(WISHLIST_ADD_SUCCESS).sendToTarget();
                updateWine(getWine());

            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            } finally {
                // finally runs on every exit, including the early returns and the caught failures,
                // so the permit taken in toggleSaveToWishlist comes back.
                wishlistActionSemaphore.release();
            }
        });
    }

    /**
     * Reverses saveToWishlist: deletes the wine's wishlist tag on the server, then from the
     * database and the in-memory wine, and reports WISHLIST_REMOVE_SUCCESS.
     */
    public void removeFromWishlist( final boolean isJumpstart ) {
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.wishlist_removing), false);

        threadPoolExecutor.execute(() -> {

            try {

                try {
                    JSONObject analyticsEvent = new JSONObject();
                    analyticsEvent.put( "analyticsType", "analytics" );
                    analyticsEvent.put("event", "wishlist");
                    analyticsEvent.put("wine_id", getWine().getId() );
                    analyticsEvent.put("wine_name", getWine().getName() );
                    analyticsEvent.put("wine_type", getWine().getType() );
                    analyticsEvent.put("wine_region", getWine().getRegion() );
                    analyticsEvent.put("wine_grape", getWine().getGrape() );
                    analyticsEvent.put("wine_price", getWine().getPrice() );
                    analyticsEvent.put( "save", false );
                    analyticsEvent.put( "jumpstart", isJumpstart );
                    EventBus.getDefault().post( analyticsEvent );
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString() );
                }

                // The tag id is read from the wine's current wishlist tag. The database delete and
                // removeTag read it again, so they run before the tag is detached from the wine.
                Call<ResponseBody> call = APISingleton.getService().deleteTag( WRTools.getUserId(), getWine().getWishlistTag().getId() );
                Response<ResponseBody> response = call.execute();

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().deleteTag( getWine().getWishlistTag().getId() );
                DBHelper.getInstance().closeDatabase();

                getWine().removeTag( getWine().getWishlistTag() );

                // The deletion is already stored here; cancellation only skips the notification
                // and updateWine.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage(WISHLIST_REMOVE_SUCCESS).sendToTarget();
                updateWine( getWine() );

            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            } finally {
                // Gives the wishlist permit back on every exit path.
                wishlistActionSemaphore.release();
            }
        });
    }

    /**
     * Removes one rating tag. An unsynced tag is removed only locally. Otherwise the server delete
     * must succeed first, and finishDelete then updates the model, the database and the counters.
     */
    public void deleteTag( Tag tag ) {
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.deleting_rating), false);

        threadPoolExecutor.execute(() -> {
            try {

                // if a rating is not synced, then there is no online rating to delete, just delete the local record
                if ( tag.isDirty() ) {
                    finishDelete( tag );
                    return;
                }

                Call<ResponseBody> call = APISingleton.getService().deleteTag( WRTools.getUserId(),
                        tag.getId());
                Response<ResponseBody> response = call.execute();

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                finishDelete(tag);

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Runs on the deleteTag worker. It detaches the tag from the view's wine, deletes its row, and
     * lowers the stored ratingsCount by one (5 becomes 4; a missing value becomes -1). It then
     * posts the current user on the EventBus and zeroes lastGrabbedStyles. commit writes the
     * preferences synchronously on this worker thread.
     */
    public void finishDelete( Tag tag ) {
        try {
            getWine().removeTag(tag);

            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().deleteTag( tag.getId() );
            DBHelper.getInstance().closeDatabase();

            WRTools.getSharedPreferences().edit().putInt( "ratingsCount", WRTools.getSharedPreferences().getInt( "ratingsCount", 0 ) - 1 ).commit();
            EventBus.getDefault().post( WRTools.getUser() );
            WRTools.getSharedPreferences().edit().putLong( "lastGrabbedStyles", 0 ).commit();

            // The deletion is already stored at this point; cancellation only skips notifying the
            // view.
            if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                return;
            }

            // notify the view that a tag was deleted.
            handler.obtainMessage(TAG_DELETED).sendToTarget();
            // Posting the wine after updateWine lets Wine subscribers, including wineUpdated here,
            // react to the changed object.
            updateWine( getWine() );
            EventBus.getDefault().post(getWine());

        } catch (WRException e) {
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds the wine to a cellar collection locally; no request is made here. The metric is posted
     * on the caller's thread. The worker finds or creates the vintage for the year, creates a
     * collection tag and an ordering in the given group, writes both to the database, and asks
     * WRTools to run the pending upload.
     */
    public void addToCellar( final int year, final Collection collection, final Collection.Version.Group group ) {

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("cellar_wine_entries", 1);
        EventBus.getDefault().post(metrics);

        threadPoolExecutor.execute(() -> {
            try {

                try {
                    JSONObject analyticsEvent = new JSONObject();
                    analyticsEvent.put( "analyticsType", "analytics" );
                    analyticsEvent.put("event", "add_to_cellar");
                    analyticsEvent.put("wine_id", getWine().getId() );
                    analyticsEvent.put("wine_name", getWine().getName() );
                    analyticsEvent.put("wine_type", getWine().getType() );
                    analyticsEvent.put("wine_region", getWine().getRegion() );
                    analyticsEvent.put("wine_grape", getWine().getGrape() );
                    analyticsEvent.put("wine_price", getWine().getPrice() );
                    analyticsEvent.put( "method", "wine_card" );
                    EventBus.getDefault().post( analyticsEvent );
                } catch (JSONException e) {
                    Log.e(getClass().getSimpleName(), e.toString() );
                }

                Vintage vintage;
                // With year 2015 and no 2015 vintage on the wine, a new Vintage for the wine id
                // and 2015 is created and added to the wine before the tag is attached. An
                // existing vintage is reused.
                if (getWine().getVintageWithYear( year ) == null) {
                    vintage = new Vintage(getWine().getId(), year);
                    getWine().addVintage( vintage );
                } else {
                    vintage = getWine().getVintageWithYear( year );
                }

                // The tag is typed "collection", takes the collection's name as its location, and
                // is linked to the vintage and the wine by id.
                Tag tag = new Tag("collection", year, collection.getId());
                tag.setLocation( collection.getName() );
                tag.setVintageId( vintage.getId() );
                tag.setWineId( getWine().getId() );

                vintage.addTag( tag );
                // The ordering wraps the new tag for the target group, with the fixed value 10000
                // as its third argument.
                Collection.Version.Group.Ordering newOrdering = new Collection.Version.Group.Ordering(
                        tag,
                        group.getId(),
                        10000
                );

                // The wine row and the ordering row are written inside one open/close bracket, the
                // wine first.
                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateWineTable(getWine());
                DBHelper.getInstance().updateOrderingTable(group.getId(), newOrdering);
                DBHelper.getInstance().closeDatabase();

                updateWine(getWine());

                // The stored lastUploadedManagerDirty value is zeroed before
                // WRTools.checkAndRunManagerDirtyWineUpload is called. createNewRating does the
                // same with the lastUploadedDirty key and checkAndRunDirtyWineUpload.
                WRTools.getSharedPreferences().edit().putLong( "lastUploadedManagerDirty", 0 ).apply();
                WRTools.checkAndRunManagerDirtyWineUpload();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // The local data is written even if the run was cancelled; only this success
                // message is skipped then.
                handler.obtainMessage(ADD_CELLAR_SUCCESS, collection).sendToTarget();

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Records a rating locally and leaves the upload to WRTools. The analytics event is built on
     * the caller's thread from the given wine and tag. The worker attaches the tag to the vintage
     * for its year, creating that vintage if needed, writes the wine to the database and triggers
     * the dirty-wine upload. It works on the wine passed in, which need not be the view's wine.
     */
    public void createNewRating( final boolean addToCellar, final Wine wine, final Tag newTag, final boolean isJumpstart, final String rateSourceLocation ) {

        Map<String, Object> metrics = new HashMap<>();
        metrics.put("rate_count", 1);
        EventBus.getDefault().post(metrics);

        try {

            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put("analyticsType", "analytics");
            analyticsEvent.put( "event", "rate");
            analyticsEvent.put("wine_id", wine.getId() );
            analyticsEvent.put("wine_name", wine.getName() );
            analyticsEvent.put("wine_type", wine.getType() );
            analyticsEvent.put("wine_region", wine.getRegion() );
            analyticsEvent.put("wine_grape", wine.getGrape() );
            analyticsEvent.put("wine_price", wine.getPrice() );
            analyticsEvent.put( "year", newTag.getYear() );
            analyticsEvent.put( "jumpstart", isJumpstart );
            analyticsEvent.put( "rating", newTag.getValue() );
            analyticsEvent.put( "source", rateSourceLocation );
            EventBus.getDefault().post(analyticsEvent);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }

        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {

                Vintage vintage;
                if ( wine.getVintageWithYear( newTag.getYear() ) == null) {
                    vintage = new Vintage( wine.getId(), newTag.getYear() );
                    wine.addVintage( vintage );
                } else {
                    vintage = wine.getVintageWithYear( newTag.getYear() );
                }

                wine.clearTransients();
                // The tag and the vintage are linked in both directions, and the vintage to the
                // wine, before updateWineTable is called.
                newTag.setVintage(vintage);
                vintage.addTag( newTag );
                newTag.setVintageId(vintage.getId());
                vintage.setWine( wine );

                // update the db
                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateWineTable(wine);
                DBHelper.getInstance().closeDatabase();

                // With addToCellar set, the view's collection is added to the saved list only when
                // it exists and shouldAutoSave returns true.
                if ( addToCellar ) {
                    Collection col = getCollection();
                    if (col != null && col.shouldAutoSave()) {
                        UserCollectionsTools.getInstance().addCollectionToSaved(col.getId());
                    }
                }

                WRTools.getSharedPreferences().edit().putLong( "lastUploadedDirty", 0 ).apply();
                WRTools.checkAndRunDirtyWineUpload();
                // updateWine works from the view's collection, so it runs the same way whichever
                // wine object was rated.
                updateWine( getWine() );

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // false marks this as a new rating rather than an edit.
                handler.obtainMessage(RATE_SUCCESS, false).sendToTarget();

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException|InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends the changed fields of one rating to the server and merges the returned tag back. The
     * vintage is resolved locally or from the server and linked to the given wine. The tag is then
     * updated on that wine and stored, lastGrabbedStyles is zeroed, and RATE_SUCCESS with true
     * goes to the view.
     */
    public void updateRating( final Wine wine, long tagId, JsonObject updatedFields ) {
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {

                Call<Tag> call = APISingleton.getService().updateTag( WRTools.getUserId(), tagId, updatedFields );
                Response<Tag> response = call.execute();

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                Tag result = response.body();

                DBHelper.getInstance().openDatabase();
                Vintage vintage = DBHelper.getInstance().getVintage( result.getVintageId() );
                DBHelper.getInstance().closeDatabase();

                // Same fallback as saveToWishlist: a vintage missing from the database is taken
                // from the most recent vintage of the first wine the server returns for that
                // vintage id.
                if ( vintage == null ) {
                    ArrayList<Long> vintageIds = new ArrayList<>();
                    vintageIds.add(result.getVintageId());
                    Call<ArrayList<Wine>> call2 = APISingleton.getService().getWines(vintageIds);
                    Response<ArrayList<Wine>> response2 = call2.execute();

                    if (!response2.isSuccessful()) {
                        throw new WRException(response2.errorBody());
                    }
                    vintage = response2.body().get(0).getMostRecentVintage();
                }

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                vintage.setWine( wine );
                result.setVintage( vintage );
                wine.updateTag( result );

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateTagTable( result );
                DBHelper.getInstance().closeDatabase();

                // Zeroed here, as in finishDelete, after a rating changes.
                WRTools.getSharedPreferences().edit().putLong( "lastGrabbedStyles", 0 ).commit();
                updateWine( getWine() );
                EventBus.getDefault().post(getWine());

                // The stored data is already updated; cancellation only skips RATE_SUCCESS.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage(RATE_SUCCESS, true).sendToTarget();

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Removes the wine from the view's collection. It posts a manage_cellar analytics event and
     * shows progress. The worker then deletes the wine's ordering on the server, deletes the
     * ordering and its collection tag locally, posts EditOrderingDone, and sends DELETE_SUCCESS so
     * the view finishes.
     */
    public void deleteWine() {

        try {
            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put("analyticsType", "analytics");
            analyticsEvent.put( "event", "manage_cellar");
            analyticsEvent.put( "action", "delete_wine");
            EventBus.getDefault().post(analyticsEvent);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }

        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {

                // Every id comes from the view before the request. The collection is addressed
                // through its first version; the group id comes from getGroup, while the ordering
                // comes from getWineGroup.
                long collectionId = getCollection().getId();
                long versionId = getCollection().getFirstVersion().getId();
                long groupId = getWine().getGroup().getId();
                long orderingId = getWine().getWineGroup().getOrdering().getId();
                long tagId = getWine().getWineGroup().getOrdering().getCollectionVintageTagId();

                Call<ResponseBody> call = APISingleton.getService().deleteOrdering( collectionId, versionId, groupId, orderingId );
                Response<ResponseBody> response = call.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                // After each successful ordering or tag edit in this class, the response is passed
                // to WRTools.saveCollectionEtag with the collection id before the database is
                // touched.
                WRTools.saveCollectionEtag( response, collectionId );

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().deleteOrdering( orderingId );
                // The tag id was read from the ordering before the delete, so the collection tag
                // row can still be removed.
                DBHelper.getInstance().deleteTag( tagId );
                DBHelper.getInstance().closeDatabase();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // Built from the ordering still attached to the view's wine and posted on the
                // EventBus for its subscribers.
                EditOrderingDone done = new EditOrderingDone( getWine().getWineGroup().getOrdering(), true);
                EventBus.getDefault().post( done );

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage(DELETE_SUCCESS).sendToTarget();

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * The wine belongs to the view and is reread on every call, never kept here. It throws
     * WRException when the view or its wine is null, which is why most callers catch WRException.
     */
    public Wine getWine() throws WRException {

        if ( view == null || view.getWine() == null ) {
            throw new WRException( "Get wine fail!" );
        }

        return view.getWine();
    }


    /**
     * Changes the vintage year of a cellar wine in two server steps. First it creates a vintage
     * for the parsed year in this collection and stores it. Then it points the wine's collection
     * tag at that vintage's id and stores the tag the server returns.
     */
    public void changeVintage(String newVintage) {

        try {
            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put( "analyticsType", "analytics" );
            analyticsEvent.put( "event", "manage_cellar");
            analyticsEvent.put("action", "edit_wine");
            EventBus.getDefault().post(analyticsEvent);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }

        view.showProgressIndicator();
        threadPoolExecutor.execute(()-> {
            try {

                // The ids are captured before the first request, so both requests address the same
                // collection tag.
                long collectionId = getCollection().getId();
                long wineGroupTagId = getWine().getCollectionTag().getId();
                long wineId = getWine().getId();
                JsonObject vintageUpdated = new JsonObject();
                // The year is the integer that WRTools.getVintageIntFromString derives from the
                // text passed in.
                vintageUpdated.addProperty("year", WRTools.getVintageIntFromString(newVintage));
                vintageUpdated.addProperty("collection_id", collectionId);

                Call<Vintage> callVintage = APISingleton.getService().createVintage( wineId, vintageUpdated );
                Response<Vintage> responseVintage = callVintage.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!responseVintage.isSuccessful()) {
                    throw new WRException(responseVintage.errorBody());
                }

                // The new vintage row is stored before the tag edit is sent, so a failure in the
                // second step leaves the vintage stored locally.
                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateVintageTable( wineId, responseVintage.body() );
                DBHelper.getInstance().closeDatabase();

                Vintage newVintageResponse = responseVintage.body();

                // The in-memory collection tag is repointed before the server confirms the tag
                // edit.
                getWine().getCollectionTag().setVintageId(  newVintageResponse.getId() );

                JsonObject vintageChange = new JsonObject();
                vintageChange.addProperty("vintage_id", newVintageResponse.getId() );

                Call<Tag> call = APISingleton.getService().editTag(  collectionId, wineGroupTagId, vintageChange );
                Response<Tag> response = call.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                WRTools.saveCollectionEtag( response, collectionId );

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateTagTable( response.body() );
                DBHelper.getInstance().closeDatabase();

                // updateWine is the only follow-up on success; no handler message is sent.
                updateWine( getWine() );

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });

    }


    /**
     * Sets the badge text on the wine's collection tag. The server edit must succeed before the
     * in-memory tag changes, and the tag returned by the server is what gets stored.
     */
    public void changeBadge(String badge) {

        try {
            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put( "analyticsType", "analytics" );
            analyticsEvent.put( "event", "manage_cellar");
            analyticsEvent.put("action", "edit_wine");
            EventBus.getDefault().post(analyticsEvent);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }

        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {

                long collectionId = getCollection().getId();
                long tagId = getWine().getCollectionTag().getId();
                JsonObject updatedFields = new JsonObject();
                updatedFields.addProperty("badge", badge);

                Call<Tag> call = APISingleton.getService().editTag(  collectionId, tagId, updatedFields );
                Response<Tag> response = call.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                WRTools.saveCollectionEtag( response, collectionId );

                getWine().getCollectionTag().setBadge( badge );

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateTagTable( response.body() );
                DBHelper.getInstance().closeDatabase();

                updateWine( getWine() );

            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Sends a JSON array of detail parameters for the wine's collection tag. The parameter list
     * the server returns replaces the tag's parameters in memory. That in-memory tag, not a server
     * copy, is then written to the database.
     */
    public void editDetails(JsonArray detailsToBeUpdated) {
        try {
            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put("analyticsType", "analytics");
            analyticsEvent.put( "event", "manage_cellar");
            analyticsEvent.put("action", "edit_wine");
            EventBus.getDefault().post(analyticsEvent);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }

        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {

                long collectionId = getCollection().getId();
                long tagId = getWine().getCollectionTag().getId();

                Call<ArrayList<Tag.Parameter>> call = APISingleton.getService().addParameters(  collectionId, tagId, detailsToBeUpdated );
                Response<ArrayList<Tag.Parameter>> response = call.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                WRTools.saveCollectionEtag( response, collectionId );

                getWine().getCollectionTag().setParameters( response.body() );

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().updateTagTable( getWine().getCollectionTag() );
                DBHelper.getInstance().closeDatabase();

                updateWine( getWine() );
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });

    }

    /**
     * Edits or moves one ordering in the view's collection. updatedFields must contain a numeric
     * group_id: after the server accepts the edit, the returned ordering is stored under the group
     * with that id in the collection's first version.
     */
    public void editOrderings( long versionId, long oldGroup, long orderingId, JsonObject updatedFields ) {
        try {
            JSONObject analyticsEvent = new JSONObject();
            analyticsEvent.put("analyticsType", "analytics");
            analyticsEvent.put( "event", "manage_cellar");
            analyticsEvent.put("action", "move_wine");
            EventBus.getDefault().post(analyticsEvent);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString() );
        }

        view.showProgressIndicator();

        // Read on the caller's thread, so the view must have a collection when this is called.
        long collectionId = getCollection().getId();

        threadPoolExecutor.execute(() -> {
            try {

                Call<Collection.Version.Group.Ordering> call = APISingleton.getService().editOrderings( collectionId, versionId, oldGroup, orderingId, updatedFields );
                Response<Collection.Version.Group.Ordering> response = call.execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                WRTools.saveCollectionEtag( response, collectionId );

                // The new group may differ from oldGroup; oldGroup only addresses the request.
                long newGroup = updatedFields.get("group_id").getAsLong();

                Collection.Version.Group.Ordering updatedOrdering = response.body();

                // With groups 7 and 9 and a group_id of 9, the ordering is stored under group 9
                // and the loop stops. If no group matches, nothing is written locally.
                for ( Collection.Version.Group group : getCollection().getFirstVersion().getGroups() ) {
                    if ( group.getId() == newGroup ) {
                        DBHelper.getInstance().openDatabase();
                        DBHelper.getInstance().updateOrderingTable( group.getId(), updatedOrdering );
                        DBHelper.getInstance().closeDatabase();
                        break;
                    }
                }

                updateWine( getWine() );
                EventBus.getDefault().post( getWine() );


           } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }

            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });

    }

    /**
     * Asks WRTools to post an update for the view's collection id. Does nothing when the view has
     * no collection.
     */
    public void updateWine( Wine wine ) {

        if ( getCollection() != null ) {
            WRTools.postUpdateToCollection(getCollection().getId());
        }
    }

    /**
     * EventBus subscriber run on the main thread. It compares by reference, so only the exact Wine
     * object the view holds triggers UPDATE_WINE_SUCCESS; an equal copy posted elsewhere is
     * ignored. If the view has no wine, getWine throws and the error is reported as code 0.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void wineUpdated(Wine wine) {
        try {

            if ( getWine() != null && getWine() == wine ) {
                handler.obtainMessage(UPDATE_WINE_SUCCESS).sendToTarget();
            }
        } catch (WRException e) {

            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }
        }
    }
}
