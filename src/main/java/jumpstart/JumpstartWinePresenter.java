/*
 * Drives the jumpstart wine page's skip and undo actions and counts ratings made there.
 * createNewSkip and the overridden createNewRating both set hasEngagedWithJumpstart in shared
 * preferences and post a jumpstart_count map of 1. The skip then runs on the inherited
 * threadPoolExecutor: it creates the tag on the server, attaches a vintage, updates the shown wine
 * and the local database, and posts the wine on the EventBus. The saved tag is kept in
 * recentlyCreatedTag, which undoLastAction reads to delete that tag from the server, the wine and
 * the database, so undo has an effect only after a skip has succeeded.
 */
package jumpstart;

import android.util.Log;

import api.APISingleton;
import api.WRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import models.Tag;
import models.Vintage;
import models.Wine;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

import wine.consumer.winedetail.WineDetailMvpView;
import wine.consumer.winedetail.WineDetailPresenter;

public class JumpstartWinePresenter extends WineDetailPresenter {
    /**
     * Tag saved by the latest successful skip. It is reset to null at the start of each skip task
     * and set only after the tag, its vintage and the wine have been updated.
     */
    private Tag recentlyCreatedTag;

    /**
     * Built with no repeating-work key and the page as its view, so getWine reads the page's wine;
     * then unregistered from the EventBus; the catch covers the case where the parent never
     * registered this instance.
     */
    public JumpstartWinePresenter(WineDetailMvpView view){
        super(null, view);
        try {
            EventBus.getDefault().unregister(this);
        } catch (EventBusException e) {
            // not registered
        }
    }

    public void createNewSkip(Tag tag){
        // commit writes the engagement flag synchronously, before the count event is posted and
        // the network work is queued.
        WRTools.getSharedPreferences().edit().putBoolean("hasEngagedWithJumpstart", true).commit();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("jumpstart_count", 1);
        EventBus.getDefault().post(map);
        // All network and database work runs on the executor, off the caller's thread. Failures
        // are only printed, so the caller gets no result and the page is updated only through the
        // posted wine.
        threadPoolExecutor.execute(()->{
            recentlyCreatedTag = null;
            try {
                Response<Tag> response = APISingleton.getService().createTag(WRTools.getUserId(), tag).execute();
                if (response.isSuccessful())  {
                    Tag t = response.body();
                    // The local copy of the vintage is looked up first; a null result triggers the
                    // server fetch below.
                    DBHelper.getInstance().openDatabase();
                    Vintage v = DBHelper.getInstance().getVintage(t.getVintageId());
                    DBHelper.getInstance().closeDatabase();
                    // Thread.interrupted clears the interrupt flag as it tests it. Either
                    // condition ends the task before analytics are sent or the wine is changed.
                    if(Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                    try {
                        JSONObject analytics = new JSONObject();
                        analytics.put("analyticsType", "analytics");
                        analytics.put("event", "jumpstart_skip");
                        analytics.put("wine_id", getWine().getId());
                        analytics.put("vintage_id", t.getVintageId());
                        analytics.put("wine_name", getWine().getName());
                        analytics.put("wine_type", getWine().getType());
                        analytics.put("wine_region", getWine().getRegion());
                        analytics.put("wine_grape", getWine().getGrape());
                        analytics.put("wine_price", getWine().getPrice());
                        EventBus.getDefault().post(analytics);
                    } catch (JSONException e){
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                    // When the vintage is not stored locally, the wines for that single vintage id
                    // are fetched and the first wine's most recent vintage is used.
                    if(v == null){
                        ArrayList<Long> vintageIDs = new ArrayList<>();
                        vintageIDs.add(t.getVintageId());
                        Response<ArrayList<Wine>> wineResponse = APISingleton.getService().getWines(vintageIDs).execute();
                        if (!wineResponse.isSuccessful()) throw new WRException(wineResponse.errorBody());
                        v = wineResponse.body().get(0).getMostRecentVintage();
                    }
                    if(Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                    t.setVintage(v);
                    getWine().updateTag(t);
                    recentlyCreatedTag = t;

                    // Each database access is bracketed by openDatabase and closeDatabase.
                    DBHelper.getInstance().openDatabase();
                    DBHelper.getInstance().updateTagTable(t);
                    DBHelper.getInstance().closeDatabase();

                    EventBus.getDefault().post(getWine());
                }else{
                    throw new WRException(response.errorBody());
                }
            } catch (WRException | IOException e) {
                e.printStackTrace();
            }
        });
    }

    public void undoLastAction(){
        if(recentlyCreatedTag != null) {
            threadPoolExecutor.execute(() -> {
                try {
                    Response<ResponseBody> response = APISingleton.getService().deleteTag(WRTools.getUserId(), recentlyCreatedTag.getId()).execute();
                    // Local state is changed only after the server confirms the delete. The second
                    // interrupt check keeps a stopped presenter from posting the wine.
                    if (response.isSuccessful()) {
                        if(Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                        getWine().removeTag(recentlyCreatedTag);
                        DBHelper.getInstance().openDatabase();
                        DBHelper.getInstance().deleteTag(recentlyCreatedTag.getId());
                        DBHelper.getInstance().closeDatabase();
                        WRTools.getSharedPreferences().edit().putLong("lastGrabbedStyles", 0).commit();
                        if(Thread.interrupted() || threadPoolExecutor.isShutdown()) return;
                        EventBus.getDefault().post(getWine());
                    } else {
                        throw new WRException(response.errorBody());
                    }
                } catch (WRException | IOException e) {
                    e.printStackTrace();
                }
            });
        }
    }

    @Override
    public void createNewRating(boolean inCollection, Wine wine, Tag tag, boolean jumpstart, String rateSourceLocation){
        super.createNewRating(inCollection, wine, tag, jumpstart, rateSourceLocation);
        WRTools.getSharedPreferences().edit().putBoolean("hasEngagedWithJumpstart", true).commit();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("jumpstart_count", 1);
        EventBus.getDefault().post(map);
    }
}
