/*
 * Drives the create-wine screen. Three autocomplete searches call the API on the shared thread
 * pool, flag the returned rows and pass the list to the matching view callback through a
 * main-looper handler. The searches share one future, so starting any search cancels whichever one
 * is still running, and interruption checks drop its late results. uploadLater first posts
 * analytics and preference events on the EventBus. It then saves the wine and its ordering locally
 * in the background, triggers the dirty-wine upload and the collection update, and reports
 * createSuccess.
 */
package wine.manager.createwine;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;
import base.BaseRecyclerViewItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Future;

import models.AutoRow;
import models.Collection;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class ManagerCreateWinePresenter extends BasePresenter<ManagerCreateWineMvpView> {
    /**
     * Result codes start at 101 so they stay apart from codes 0 and 1, which the search tasks send
     * for API and network errors.
     */
    private static final int SEARCH_BRANDS_COMPLETE = 101;
    private static final int SEARCH_GEOGRAPHIES_COMPLETE = 102;
    private static final int SEARCH_GRAPES_COMPLETE = 103;
    private static final int CREATE_SUCCESS = 104;

    /**
     * Latest submitted search task, shared by all three searches; only the most recent one is
     * kept, so only it can be cancelled.
     */
    private Future future;

    public ManagerCreateWinePresenter(String callbackKey, ManagerCreateWineMvpView view) {
        super(callbackKey, view);
        // Bound to the main looper so view callbacks run on the UI thread even though messages are
        // sent from pool threads; the base class handles each message first.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The list arrives as the response body's ArrayList<AutoRow> object itself, cast
                // unchecked to the element type the view expects.
                if (msg.what == SEARCH_BRANDS_COMPLETE) view.searchBrandsComplete((ArrayList<BaseRecyclerViewItem>) msg.obj);
                else if (msg.what == SEARCH_GEOGRAPHIES_COMPLETE) view.searchGeographiesComplete((ArrayList<BaseRecyclerViewItem>) msg.obj);
                else if (msg.what == SEARCH_GRAPES_COMPLETE) view.searchGrapesComplete((ArrayList<BaseRecyclerViewItem>) msg.obj);
                else if (msg.what == CREATE_SUCCESS) view.createSuccess();
            }
        };
    }

    /**
     * wine and ordering must be non-null: wine is read here for analytics, and ordering is read on
     * the pool thread for its group id. This method does not touch the search future, so a running
     * search is not cancelled.
     */
    public void uploadLater(final long collectionId, final Wine wine, final Collection.Version.Group.Ordering ordering) {
        try {
            JSONObject params = new JSONObject();
            params.put("analyticsType", "analytics");
            params.put("event", "add_to_cellar");

            params.put("wine_id", wine.getId());
            params.put("wine_name", wine.getName());
            params.put("wine_type", wine.getType());
            params.put("wine_region", wine.getRegion());
            params.put("wine_grape", wine.getGrape());
            params.put("wine_price", wine.getPrice());
            params.put("method", "submission");

            EventBus.getDefault().post(params);
        } catch (JSONException e) {
            // A failed put only drops the analytics event; the preference event, database writes
            // and upload below still run.
            Log.e(getClass().getSimpleName(), e.toString());
        }

        // Posted as a separate EventBus event carrying the value 1 under this key, independent of
        // the analytics JSON.
        Map<String, Object> updatePreferenceKeys = new HashMap<>();
        updatePreferenceKeys.put("cellar_wine_entries", 1);

        EventBus.getDefault().post(updatePreferenceKeys);

        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            // The wine and ordering are written between one open and close of the shared helper,
            // before the upload steps run.
            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().updateWineTable(wine);
            DBHelper.getInstance().updateOrderingTable(ordering.getGroupId(), ordering);
            DBHelper.getInstance().closeDatabase();

            // Zeroed before the dirty-upload check on the next line, so that check reads the reset
            // value.
            WRTools.getSharedPreferences().edit()
                    .putLong("lastUploadedManagerDirty", 0)
                    .apply();

            WRTools.checkAndRunManagerDirtyWineUpload();

            WRTools.postUpdateToCollection(collectionId);

            // The database and upload work above has already run; this check only skips the
            // success callback when the pool is shut down or the thread was interrupted.
            if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

            handler.obtainMessage(CREATE_SUCCESS).sendToTarget();
        });
    }
    
    /**
     * Starts a brand search after cancelling any search still in flight; the result or an error
     * code comes back through the handler.
     */
    public void searchBrands(String query) {
        view.showProgressIndicator();

        // cancel(true) interrupts the older task, so it returns quietly at its next interrupted()
        // check instead of delivering its list.
        if (future != null) future.cancel(true);
        future = threadPoolExecutor.submit(() -> {
            try {
                Response<ArrayList<AutoRow>> r = APISingleton.getService().searchBrands(query)
                        .execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                // A non-successful HTTP status is turned into WRException so it is reported
                // through the API-error branch below.
                if (!r.isSuccessful()) throw new WRException(r.errorBody());

                // Rows are flagged on the pool thread before the list is handed over, so the view
                // receives them ready to select.
                for (AutoRow autoRow : r.body()) {
                    autoRow.setEnabled(true);
                    autoRow.setSelectable(true);
                }

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(SEARCH_BRANDS_COMPLETE, r.body()));
            } catch (WRException e) {
                // 0 = API error with message, 1 = network error; handled by the base handler
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException e) {
                // Interrupting a cancelled call can end in an IOException, so this check comes
                // first to keep a superseded search from reporting a network error.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Same flow as searchBrands and the same shared future, so a geography search also cancels a
     * pending brand or grape search.
     */
    public void searchGeographies(String query) {
        view.showProgressIndicator();

        if (future != null) future.cancel(true);
        future = threadPoolExecutor.submit(() -> {
            try {
                Response<ArrayList<AutoRow>> r = APISingleton.getService().searchGeographies(query)
                        .execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                if (!r.isSuccessful()) throw new WRException(r.errorBody());
                
                for (AutoRow autoRow : r.body()) {
                    autoRow.setEnabled(true);
                    autoRow.setSelectable(true);
                    // Only geography rows get this extra flag, which sets them apart from brand
                    // and grape rows.
                    autoRow.setGeography(true);
                }

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                
                handler.sendMessage(handler.obtainMessage(SEARCH_GEOGRAPHIES_COMPLETE, r.body()));
            } catch (WRException e) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
    
    /**
     * Same flow as searchBrands for grapes; the rows get only the enabled and selectable flags.
     */
    public void searchGrapes(String query) {
        view.showProgressIndicator();

        if (future != null) future.cancel(true);
        future = threadPoolExecutor.submit(() -> {
            try {
                Response<ArrayList<AutoRow>> r = APISingleton.getService().searchGrapes(query)
                        .execute();

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                if (!r.isSuccessful()) throw new WRException(r.errorBody());

                for (AutoRow autoRow : r.body()) {
                    autoRow.setEnabled(true);
                    autoRow.setSelectable(true);
                }

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(SEARCH_GRAPES_COMPLETE, r.body()));
            } catch (WRException e) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
}
