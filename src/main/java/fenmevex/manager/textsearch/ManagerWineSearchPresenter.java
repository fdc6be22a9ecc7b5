/*
 * Performs the manager wine text search and the saving of a picked wine, both off the main thread.
 * fenmeVex cancels any pending search through the shared future and runs the request. It stores
 * each returned wine in the local database, reads it back, and posts the database copies to the
 * view. uploadLater posts analytics, saves the wine and its ordering locally, triggers a manager
 * upload check and a collection update, and then reports success. Both report through a
 * main-looper handler that maps SEARCH_COMPLETE to swapData and SUBMIT_SUCCESS to submitSuccess.
 */
package fenmevex.manager.textsearch;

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

import models.Collection;
import models.Wine;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class ManagerWineSearchPresenter extends BasePresenter<ManagerWineSearchMvpView> {

    /**
     * These codes must differ from 0 and 1, which the error paths send and which only the base
     * handler sees.
     */
    private static final int SEARCH_COMPLETE = 100;
    private static final int SUBMIT_SUCCESS = 101;

    private Future future;

    public ManagerWineSearchPresenter(String repeatingWorkKey, ManagerWineSearchMvpView view) {
        super(repeatingWorkKey, view);

        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == SEARCH_COMPLETE)
                    view.swapData((ArrayList<BaseRecyclerViewItem>) msg.obj);
                else if (msg.what == SUBMIT_SUCCESS)
                    view.submitSuccess();
            }
        };
    }

    public void fenmeVex(String newText){

        view.showProgressIndicator();

        // cancel(true) interrupts an in-flight search, so its interrupt checks make it return
        // silently instead of overwriting newer results.
        if (future != null)
            future.cancel(true);

        future = threadPoolExecutor.submit(() -> {
            try {

                Response<ArrayList<Wine>> response = APISingleton.getService().fenmeVex(newText, 0, 50).execute();

                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                if (!response.isSuccessful()){
                    throw new WRException(response.errorBody());
                }

                ArrayList<Wine> wines = response.body();
                ArrayList<BaseRecyclerViewItem> adapterWines = new ArrayList<>();

                // The view receives the rows that getWineWithWineId reads back after each update,
                // not the network objects. Each list item is therefore whatever the database holds
                // for that id.
                DBHelper.getInstance().openDatabase();

                for (Wine w : wines) {
                    w.setEnabled(true);
                    w.setSelectable(true);
                    DBHelper.getInstance().updateWineTable(w);
                    adapterWines.add(DBHelper.getInstance().getWineWithWineId(w.getId()));
                }

                DBHelper.getInstance().closeDatabase();

                // A search cancelled at this point has already written its wines to the database;
                // only posting the result is skipped.
                if (Thread.interrupted()) return;

                if (threadPoolExecutor.isShutdown()) return;

                handler.sendMessage(handler.obtainMessage(SEARCH_COMPLETE, adapterWines));
            } catch (WRException e){
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }catch (IOException e) {
                // An IOException caused by cancelling or by shutdown is dropped. Other failures go
                // out as code 1.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    public void uploadLater(long collection_id, Wine wine, Collection.Version.Group.Ordering ordering) {

        view.showProgressIndicator();

        // execute is used without storing a future, so a later search cannot cancel a save in
        // progress.
        threadPoolExecutor.execute(() -> {

            try {
                JSONObject analyticsObject = new JSONObject();
                analyticsObject.put("analyticsType", "analytics");
                analyticsObject.put("event", "add_to_cellar");
                analyticsObject.put("wine_id", wine.getId());
                analyticsObject.put("wine_name", wine.getName());
                analyticsObject.put("wine_type", wine.getType());
                analyticsObject.put("wine_region", wine.getRegion());
                analyticsObject.put("wine_grape", wine.getGrape());
                analyticsObject.put("wine_price", wine.getPrice());
                analyticsObject.put("method", "text_search");

                EventBus.getDefault().post(analyticsObject);
            } catch (JSONException ex) {
                Log.e(getClass().getSimpleName(), ex.toString());
            }

            Map<String, Object> analyticsMap = new HashMap<>();
            analyticsMap.put("cellar_wine_entries", 1);
            EventBus.getDefault().post(analyticsMap);

            // The wine and its ordering, keyed by the ordering's group id, are written locally
            // before the upload check and the collection update run in this same task.
            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().updateWineTable(wine);
            DBHelper.getInstance().updateOrderingTable(ordering.getGroupId(), ordering);
            DBHelper.getInstance().closeDatabase();

            //hurry the cellar upload along
            WRTools.getSharedPreferences().edit().putLong("lastUploadedManagerDirty", 0).apply();
            WRTools.checkAndRunManagerDirtyWineUpload();
            WRTools.postUpdateToCollection(collection_id);

            // The success message is skipped after an interrupt or a shutdown, even though the
            // local save and the upload calls have already run.
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                handler.obtainMessage(SUBMIT_SUCCESS).sendToTarget();
        });
    }
}
