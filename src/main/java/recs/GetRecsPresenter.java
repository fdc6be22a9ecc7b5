/*
 * Loads data for the recommendations screen on a background thread pool and relays results to the
 * view through a main-looper handler keyed by message codes. Constructing the presenter shows
 * progress and starts the wine-type load. getGroupStyle fetches a group's style profile and
 * filters it to one wine type. getGroupRecommendation builds a constraint JSON body, fetches the
 * recommended wines and their style, stores the wines locally and posts an analytics event. Each
 * task checks for interruption and executor shutdown before posting a result or error, so
 * cancelled work is dropped. getGroupStyleFuture is shared: both request methods cancel a pending
 * style request.
 */
package recs;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Future;

import models.Collection;
import models.Connection;
import models.Food;
import models.GroupStyle;
import models.PreferenceStyle;
import models.Recommendation;
import models.RecsFilter;
import models.Style;
import models.Wine;
import models.WineType;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.PreferencesTools;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class GetRecsPresenter extends BasePresenter<GetRecsMvpView> {

    /**
     * These result codes are kept apart from 0 and 1, which the tasks send for errors with and
     * without a message text.
     */
    private static final int GET_GROUP_STYLE_SUCCESS = 100;
    private static final int GET_GROUP_RECOMMENDATION_SUCCESS = 101;
    private static final int GET_WINE_TYPES_SUCCESS = 102;
    private static final int GET_WINE_TYPES_FAIL = 103;
    /**
     * Future of the most recent group-style task, kept so that a newer style request or a
     * recommendation request can cancel it.
     */
    private Future getGroupStyleFuture;

    public GetRecsPresenter(String viewName, GetRecsMvpView view) {
        super(viewName, view);
        // The handler runs on the main looper, so the view callbacks below run on the UI thread.
        // Codes not matched here, including the error codes 0 and 1, are left to the base handler
        // called first.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == GET_GROUP_STYLE_SUCCESS) {
                    view.getGroupStyleSuccess((GroupStyle) msg.obj);
                } else if (msg.what == GET_GROUP_RECOMMENDATION_SUCCESS) {
                    view.getGroupRecommendationSuccess((Recommendation) msg.obj);
                } else if (msg.what == GET_WINE_TYPES_SUCCESS) {
                    view.getTypesComplete(true);
                } else if (msg.what == GET_WINE_TYPES_FAIL) {
                    view.getTypesComplete(false);
                }
            }
        };
        view.showProgressIndicator();
        // Loading starts as soon as the presenter exists, so the view must already be able to
        // receive getTypesComplete.
        getWineTypes();
    }

    public void getWineTypes() {
        threadPoolExecutor.execute(() -> {
            try {
                ArrayList<WineType> types = PreferencesTools.getInstance().getWineTypes(false);
                // This check runs after the blocking load, so a task cancelled or outlived by a
                // shut-down pool posts nothing. Thread.interrupted also clears the thread's
                // interrupt flag.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                // An empty list is reported as a failure, the same as a WRException or an I/O
                // error. All three end in getTypesComplete(false).
                if (types.size() > 0) {
                    handler.obtainMessage(GET_WINE_TYPES_SUCCESS).sendToTarget();
                } else {
                    handler.obtainMessage(GET_WINE_TYPES_FAIL).sendToTarget();
                }
            } catch (final WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // The server error text goes out first as code 0, followed by the failure
                    // code, so the view sees both messages in that order.
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    handler.obtainMessage(GET_WINE_TYPES_FAIL).sendToTarget();
                    e.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                // I/O and interrupt failures send code 1, which carries no text, and then the
                // failure code.
                handler.sendMessage(handler.obtainMessage(1));
                handler.obtainMessage(GET_WINE_TYPES_FAIL).sendToTarget();
                e.printStackTrace();
            }
        });
    }

    public void getGroupStyle(String type, ArrayList<Connection> connections, boolean orderMatters) {
        // cancel(true) interrupts the earlier task if it is running. Its result is then discarded
        // by the interrupted check before posting.
        if (getGroupStyleFuture != null) {
            getGroupStyleFuture.cancel(true);
        }

        getGroupStyleFuture = threadPoolExecutor.submit(() -> {
            try {
                // User ids are collected in connection order. orderMatters is passed to the server
                // unchanged.
                ArrayList<Long> userIds = new ArrayList<>();
                for (Connection connection : connections) {
                    userIds.add(connection.getUserId());
                }

                // execute() is a synchronous Retrofit call on the pool thread. A non-2xx response
                // becomes a WRException carrying the error body.
                Response<GroupStyle> response = APISingleton.getService().getGroupStyle(type, userIds, orderMatters).execute();
                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }

                ArrayList<PreferenceStyle> temp = new ArrayList<>();
                for (PreferenceStyle preferenceStyle : response.body().getPreferenceStyles()) {
                    // Only preference styles whose wine type equals the requested type are kept.
                    // For example, if the server returns three styles and one belongs to another
                    // type, two remain and are then sorted.
                    if (preferenceStyle.getWineType() == WineType.getWineTypeFromString(type)) {
                        temp.add(preferenceStyle);
                    }
                }
                // The response body is modified in place and is the same object sent to the view.
                response.body().setPreference_styles(temp);
                response.body().sortPreferenceStylesAndFoods();
                // The check comes after the network call, so a style request superseded while
                // waiting never reaches the view.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.obtainMessage(GET_GROUP_STYLE_SUCCESS, response.body()).sendToTarget();
            } catch (final WRException e) {
                e.printStackTrace();
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // Errors are reported as code 0 with the server text. Unlike getWineTypes, no
                    // separate failure code follows.
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1));
            }
        });
    }

    /**
     * Builds a body of the form {"constraints":[{"type":...,"values":...},...]}. For users 5 and
     * 7, type t and orderMatters false, it holds user_ids [5,7], types [t], precedence false,
     * single_style true, then one entry per filter and finally profile_id.
     */
    public void getGroupRecommendation(String type, ArrayList<Connection> connections, boolean orderMatters, GroupStyle groupStyle, ArrayList<RecsFilter> filterOptions) {
        // Any pending group-style task is cancelled. This recommendation task itself is not
        // stored, so it cannot be cancelled through the future.
        if (getGroupStyleFuture != null) {
            getGroupStyleFuture.cancel(true);
        }
        // The indicator is shown on the caller's thread before the work is queued.
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {
                JsonObject jsonObject = new JsonObject();
                JsonArray constraints = new JsonArray();

                // Ids are kept twice: as a Gson array for the body and as a Long list for a
                // possible getGroupStyle call.
                ArrayList<Long> userIdsSingleStyle = new ArrayList<>();
                JsonArray userIds = new JsonArray();
                for (Connection connection : connections) {
                    userIds.add(connection.getUserId());
                    userIdsSingleStyle.add(connection.getUserId());
                }

                JsonObject user_ids = new JsonObject();
                user_ids.addProperty("type", "user_ids");
                user_ids.add("values", userIds);
                constraints.add(user_ids);

                JsonObject types = new JsonObject();
                JsonArray typeArray = new JsonArray();
                typeArray.add(type);
                types.addProperty("type", "types");
                types.add("values", typeArray);
                constraints.add(types);

                JsonObject precedence = new JsonObject();
                precedence.addProperty("type", "precedence");
                precedence.addProperty("values", orderMatters);
                constraints.add(precedence);

                JsonObject singleStyle = new JsonObject();
                singleStyle.addProperty("type", "single_style");
                // single_style is always sent as true, whatever the caller passes.
                singleStyle.addProperty("values", true);
                constraints.add(singleStyle);

                // analyticsMap records the same filter values sent to the server. The event fields
                // are added after the request succeeds.
                JSONObject analyticsMap = new JSONObject();
                // Filter keys are matched without regard to case, and unknown keys are ignored. A
                // key that appears twice adds two constraints, and the later value overwrites the
                // earlier one in analyticsMap.
                for (RecsFilter recsFilter : filterOptions) {
                    if (recsFilter.getKey().equalsIgnoreCase("collection_ids")) {
                        // For this key the filter object must be a Collection. For style_ids it
                        // must be a list of PreferenceStyle, and for food_ids a Food.
                        Collection collection = (Collection) recsFilter.getFilterObject();
                        JsonArray array = new JsonArray();
                        array.add(collection.getId());
                        JsonObject object = new JsonObject();
                        object.addProperty("type", "collection_ids");
                        object.add("values", array);

                        analyticsMap.put("collection_ids", array);
                        constraints.add(object);
                    }

                    if (recsFilter.getKey().equalsIgnoreCase("style_ids")) {
                        ArrayList<PreferenceStyle> styles = (ArrayList<PreferenceStyle>) recsFilter.getFilterObject();
                        JsonArray array = new JsonArray();

                        // The server receives the ids of each preference style's nested Style, not
                        // ids of the PreferenceStyle objects.
                        for (PreferenceStyle style : styles) {
                            array.add(style.getStyle().getId());
                        }
                        JsonObject object = new JsonObject();
                        object.addProperty("type", "style_ids");
                        object.add("values", array);

                        analyticsMap.put("style_ids", array);
                        constraints.add(object);
                    }

                    if (recsFilter.getKey().equalsIgnoreCase("food_ids")) {
                        Food food = (Food) recsFilter.getFilterObject();
                        JsonArray array = new JsonArray();
                        array.add(food.getId());
                        JsonObject object = new JsonObject();
                        object.addProperty("type", "food_ids");
                        object.add("values", array);

                        analyticsMap.put("food_ids", array);
                        constraints.add(object);
                    }

                    if (recsFilter.getKey().equalsIgnoreCase("price_min")) {
                        JsonObject object = new JsonObject();
                        object.addProperty("type", "price_min");
                        // Price bounds are taken from the filter's name and sent as strings.
                        object.addProperty("values", recsFilter.getName());

                        analyticsMap.put("price_min", recsFilter.getName());
                        constraints.add(object);
                    }

                    if (recsFilter.getKey().equalsIgnoreCase("price_max")) {
                        JsonObject object = new JsonObject();
                        object.addProperty("type", "price_max");
                        object.addProperty("values", recsFilter.getName());

                        analyticsMap.put("price_max", recsFilter.getName());
                        constraints.add(object);
                    }
                }

                // A profile_id constraint is added whenever the user count is not exactly one,
                // including zero. It uses the supplied groupStyle's id, or else fetches a profile
                // synchronously with the same type, ids and order flag. For example, three
                // connections and a null groupStyle cost one extra request.
                if (userIds.size() != 1) {
                    if (groupStyle != null) {
                        JsonObject profile = new JsonObject();
                        profile.addProperty("type", "profile_id");
                        profile.addProperty("values", groupStyle.getId());
                        constraints.add(profile);
                    } else {
                        Response<GroupStyle> response = APISingleton.getService().getGroupStyle(type, userIdsSingleStyle, orderMatters).execute();
                        if (!response.isSuccessful()) {
                            throw new WRException(response.errorBody());
                        }
                        JsonObject profile = new JsonObject();
                        profile.addProperty("type", "profile_id");
                        profile.addProperty("values", response.body().getId());
                        constraints.add(profile);
                    }
                }

                jsonObject.add("constraints", constraints);

                Response<JsonObject> response = APISingleton.getService().getRecs(jsonObject).execute();
                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                }
                JsonObject responseObject = response.body();

                Recommendation recommendation = new Recommendation();
                // When message is a JSON null, the recommendation's message stays unset. The
                // analytics success flag below treats that as success and any non-blank text as
                // failure.
                if (responseObject.get("message") instanceof JsonNull) {
                } else {
                    recommendation.setMessage(responseObject.get("message").getAsString());
                }
                JsonArray jsonArray = responseObject.getAsJsonArray("results");

                // Vintage ids are kept in result order, and styleId ends as the last result's
                // style_id. Results [{vintage 11, style 4}, {vintage 12, style 4}] give [11, 12]
                // and 4. With no results styleId stays 0 and no style is fetched.
                long styleId = 0;
                ArrayList<Long> vintageIds = new ArrayList<>();
                for (JsonElement jsonElement : jsonArray) {
                    vintageIds.add(jsonElement.getAsJsonObject().get("vintage_id").getAsLong());
                    styleId = jsonElement.getAsJsonObject().get("style_id").getAsLong();
                }

                if (styleId != 0) {
                    Response<Style> styleResponse = APISingleton.getService().getStyle(styleId).execute();
                    if (!styleResponse.isSuccessful()) {
                        throw new WRException(styleResponse.errorBody());
                    }
                    recommendation.setStyle(styleResponse.body());
                }

                // Wines are requested even when the id list is empty.
                Response<ArrayList<Wine>> winesResponse = APISingleton.getService().getWines(vintageIds).execute();
                if (!winesResponse.isSuccessful()) {
                    throw new WRException(winesResponse.errorBody());
                }
                ArrayList<Wine> wines = new ArrayList<>();

                // The wines are put back into the order the server ranked them. For each vintage
                // id in turn, every returned wine holding that vintage is appended. With ids [12,
                // 11], wine A holding 11 and wine B holding 12, the list becomes [B, A]. A wine
                // holding two of the ids is added twice.
                for (int i = 0; i < vintageIds.size(); i++) {
                    for (Wine wine : winesResponse.body()) {
                        if (wine.getVintageWithId(vintageIds.get(i)) != null) {
                            wines.add(wine);
                        }
                    }
                }

                ArrayList<Wine> completeWines = new ArrayList<>();
                // Each wine is written to the local table and then read back by id, so the
                // recommendation carries the database's version of the wine. The database is
                // opened once around the loop.
                DBHelper.getInstance().openDatabase();
                for (Wine wine : wines) {
                    DBHelper.getInstance().updateWineTable(wine);
                    completeWines.add(DBHelper.getInstance().getWineWithWineId(wine.getId()));
                }
                DBHelper.getInstance().closeDatabase();

                recommendation.setWines(completeWines);

                analyticsMap.put("analyticsType", "analytics");
                analyticsMap.put("event", "recommendation");
                // "group" is recorded for more than one connection and "individual" otherwise,
                // including zero.
                analyticsMap.put("type", connections.size() > 1 ? "group" : "individual");
                analyticsMap.put("wine_type", type);
                analyticsMap.put("success", WRTools.isNullOrWhitespace(recommendation.getMessage()));
                // The event is posted before the cancellation check, so it is sent even when the
                // result itself is dropped.
                EventBus.getDefault().post(analyticsMap);

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.obtainMessage(GET_GROUP_RECOMMENDATION_SUCCESS, recommendation).sendToTarget();
            } catch (final WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException | JSONException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
}
