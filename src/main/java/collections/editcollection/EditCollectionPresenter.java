/*
 * Loads a channel and a collection from the local database on a pool thread, then saves the
 * collection through the API, creating it when none was loaded and patching it otherwise, with an
 * optional image uploaded first. Workers report back through a main-looper handler: LOAD_DONE
 * after loading, EDIT_COLLECTION_SUCCESS after a save, what 0 or 1 on failure. The channel and
 * collection fields are written on worker threads and read by the handler and the getters. Whether
 * editCollection creates or edits depends on whether the load started in the constructor has
 * filled collection by then.
 */
package collections.editcollection;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import com.google.gson.JsonObject;

import image.ImageException;
import image.ImageTools;

import java.io.File;
import java.io.IOException;

import models.APICollection;
import models.Channel;
import models.Collection;
import models.EditCollectionDone;
import models.UserCollection;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class EditCollectionPresenter extends BasePresenter<EditCollectionMvpView> {

    /**
     * Message codes for the handler; they sit above the 0 and 1 used for failures.
     */
    private static final int EDIT_COLLECTION_SUCCESS = 100;
    private static final int LOAD_DONE = 101;

    private Channel channel;
    private Collection collection;

    public EditCollectionPresenter(String tag, EditCollectionMvpView view, long channelId, long collectionId) {
        super(tag, view);
        // Bound to the main looper so the view callbacks run on the UI thread; super.handleMessage
        // gets every message first.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what == EDIT_COLLECTION_SUCCESS)
                    view.editCollectionDone(collection.getId());
                else if(msg.what == LOAD_DONE)
                    view.loadDone();
            }
        };
        // The load starts as soon as the presenter exists, so the view sees a progress indicator
        // right away.
        doFullLoad(channelId, collectionId);
    }

    /**********************************
     **** DATA MANAGEMENT METHODS
     **********************************/

    public void doFullLoad(long channelId, long collectionId) {
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            // The database is opened and closed around both reads so they share one open session.
            DBHelper.getInstance().openDatabase();
            channel = DBHelper.getInstance().getChannel(channelId);
            collection = DBHelper.getInstance().getCollection(collectionId);
            DBHelper.getInstance().closeDatabase();

            // Thread.interrupted() also clears the flag; a cancelled or shut-down worker posts
            // nothing, so no callback reaches a view that is gone.
            if(Thread.interrupted() || threadPoolExecutor.isShutdown())
                return;

            handler.obtainMessage(LOAD_DONE).sendToTarget();
        });
    }

    /**********************************
     **** GETTERS/SETTERS
     **********************************/

    public Channel getChannel() { return channel; }
    public Collection getCollection() { return collection; }

    /**********************************
     **** OTHER PUBLIC METHODS
     **********************************/

    public void editCollection(APICollection apiCollection, File imageFile) {
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {
                if(imageFile != null) {
                    // The upload finishes before the save request, so both the create and the edit
                    // paths can carry the new primary image id.
                    apiCollection.setPrimaryImageId(ImageTools.startUploadingImage(imageFile).getId());
                    if(Thread.interrupted() || threadPoolExecutor.isShutdown())
                        return;
                }

                boolean addCollection = false;
                Response<Collection> editCollectionResponse;
                // A null collection means nothing was found for the id given at load, so a new
                // collection is created.
                if(getCollection() == null) {
                    addCollection = true;
                    try {
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("analyticsType", "analytics");
                        eventJson.put("event", "manage_cellar");
                        eventJson.put("action", "create_cellar");
                        EventBus.getDefault().post(eventJson);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                    // The full APICollection is sent on create; the edit branch sends a narrower
                    // object.
                    editCollectionResponse = APISingleton.getService().addCollection(apiCollection).execute();
                } else {
                    try {
                        JSONObject eventJson = new JSONObject();
                        eventJson.put("analyticsType", "analytics");
                        eventJson.put("event", "manage_cellar");
                        eventJson.put("action", "edit_cellar");
                        EventBus.getDefault().post(eventJson);
                    } catch (JSONException e) {
                        Log.e(getClass().getSimpleName(), e.toString());
                    }
                    // An existing collection gets only what this screen edits, so its other settings stay.
                    JsonObject edited = new JsonObject();
                    edited.addProperty("name", apiCollection.getName());
                    edited.addProperty("display_name", apiCollection.getDisplayName());
                    edited.addProperty("currency", apiCollection.getCurrency());
                    edited.addProperty("badge_method", apiCollection.getBadgeMethod());
                    // The image id is sent only with a new file, so an existing image is not
                    // overwritten with whatever value apiCollection holds.
                    if(imageFile != null)
                        edited.addProperty("primary_image_id", apiCollection.getPrimaryImageId());
                    editCollectionResponse = APISingleton.getService().editCollection(getCollection().getId(), edited).execute();
                }

                if(Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                if (editCollectionResponse.isSuccessful()) {
                    // The etag is stored under the id from the response body, which is also the
                    // only id a new collection has.
                    WRTools.saveCollectionEtag(editCollectionResponse, editCollectionResponse.body().getId());
                    collection = editCollectionResponse.body();
                    if(addCollection) {
                        // A new collection is linked to the current user with admin, editor and
                        // viewer rights; only after this succeeds is the save treated as done.
                        JsonObject collectionsIdPayload = new JsonObject();
                        collectionsIdPayload.addProperty("collection_id", collection.getId());
                        collectionsIdPayload.addProperty("relationship_type", "mycellar");
                        collectionsIdPayload.addProperty("is_admin", true);
                        collectionsIdPayload.addProperty("is_editor", true);
                        collectionsIdPayload.addProperty("is_viewer", true);
                        Response<UserCollection> addUserCollectionResponse = APISingleton.getService().addToUserCollections(WRTools.getUserId(), collectionsIdPayload).execute();
                        if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                            return;
                        if (addUserCollectionResponse.isSuccessful()) {
                            // The counter starts from 0 if absent, so the first created cellar
                            // stores 1; commit writes synchronously, which suits this worker
                            // thread.
                            WRTools.getSharedPreferences().edit().putInt("personalCellarCount", WRTools.getSharedPreferences().getInt("personalCellarCount", 0) + 1).commit();
                            collection.addUserCollection(addUserCollectionResponse.body());
                            finishEditingCollection();
                        } else {
                            // Throwing here sends the failure through the catch below, the same
                            // path as a failed create or edit.
                            throw new WRException(addUserCollectionResponse.errorBody());
                        }
                    } else
                        finishEditingCollection();
                } else {
                    throw new WRException(editCollectionResponse.errorBody());
                }

            } catch (WRException | ImageException e) {
                // API and image errors reach the handler as what 0 with the exception message as
                // obj.
                if(Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if(Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;
                // Network and interruption failures carry no text, only what 1.
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * Writes the saved collection to the database, rereads it so the event and the view get the
     * stored row, posts EditCollectionDone, then signals success. The event goes out before the
     * interruption check, so subscribers hear of the save even when the view is not told.
     */
    public void finishEditingCollection() throws InterruptedException {
        DBHelper.getInstance().openDatabase();
        DBHelper.getInstance().updateCollectionTable(collection);
        collection = DBHelper.getInstance().getCollection(collection.getId());
        DBHelper.getInstance().closeDatabase();

        EditCollectionDone editCollectionDone = new EditCollectionDone(collection, true);
        EventBus.getDefault().post(editCollectionDone);

        if(Thread.interrupted() || threadPoolExecutor.isShutdown())
            return;

        handler.sendMessage(handler.obtainMessage(EDIT_COLLECTION_SUCCESS));
    }
}
