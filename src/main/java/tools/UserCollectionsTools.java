/*
 * Keeps a local copy of the user's collection ties and personal cellars in step with the server.
 * Reads go through getUserCollections, which chooses a blocking fetch, a background refresh or
 * neither, and then always answers from the database. The full fetch and the saved add and remove
 * calls hold the single semaphore permit around their network and table writes, so one table
 * rewrite cannot interleave with another change. Shared preferences carry state between calls:
 * whether a first fetch succeeded, when the last grab started, the own collection ids, the cellar
 * count and per-cellar loaded flags.
 */
package tools;

import api.APISingleton;
import api.WRException;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Semaphore;

import models.Collection;
import models.EditUserCollectionDone;
import models.Tag;
import models.UserCollection;
import models.Wine;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

/**
 * Process-wide holder of the user's ties to collections ("mycellar", "saved", and the user's own
 * "ratings", "wishlist" and "skips" collections); the semaphore serialises the API fetches that
 * rewrite the user collection table.
 */
public class UserCollectionsTools {

    // Relationship types of the collections that hold the user's own tags, one of each per user.
    private static final List<String> OWN_COLLECTION_TYPES = Arrays.asList("ratings", "wishlist", "skips");

    private static UserCollectionsTools userCollectionsTools;
    /**
     * One permit, so only one of the full fetch, the saved add and the saved remove runs at a
     * time.
     */
    private Semaphore userCollectionsToolsSemaphore = new Semaphore(1);

    public static UserCollectionsTools getInstance() {
        if (userCollectionsTools == null) {
            userCollectionsTools = new UserCollectionsTools();
        }
        return userCollectionsTools;
    }

    /**
     * Drops the shared instance so the next getInstance call builds a new one with a new
     * semaphore.
     */
    public void clearData() {
        // A thread blocked in acquire on the old semaphore receives this permit and can finish its
        // work.
        userCollectionsToolsSemaphore.release();
        userCollectionsTools = null;
    }

    /**
     * Blocks on the first launch to fill the local table; after that it only schedules a
     * background refresh once five days have passed.
     */
    public void getUserCollectionsInitial() throws WRException, IOException, InterruptedException {
        getUserCollections(false, "saved");
    }

    /**
     * Stores the contents of every personal cellar (collection, groups, orderings, their tags and
     * wines), so cellars open from the database. A cellar whose etag is already stored is skipped.
     */
    public void getCellarsInitial() throws WRException, IOException, InterruptedException {
        // Cellars are fetched one after another on this thread; the first failing request throws,
        // and the remaining cellars are not fetched on this call.
        for (UserCollection userCollection : getUserCollections(false, "mycellar")) {
            getCellarFromAPI(userCollection.getCollection_id());
        }
    }

    /**
     * Without force and after one successful fetch, returns the stored rows at once and refreshes
     * in the background at most every five days; otherwise fetches on this thread. Either way the
     * result is read from the database, filtered by relationship type.
     */
    public ArrayList<UserCollection> getUserCollections(boolean forceReload, String relationshipType) throws WRException, IOException, InterruptedException {

        // The flag is set only after a full successful save, so until then every call fetches and
        // blocks, forced or not.
        if (forceReload || !WRTools.getSharedPreferences().getBoolean("hasCalledUserCollections", false)) {
            getUserCollectionsFromAPI();
        }

        else if (WRTools.has5DaysPassed(WRTools.getSharedPreferences().getLong("lastGrabbedUserCollections", 0))) {

            // Written before the thread starts, so calls in the meantime do not start a second
            // refresh.
            WRTools.getSharedPreferences().edit().putLong("lastGrabbedUserCollections", System.currentTimeMillis()).apply();

            // If this fetch fails, the error is only logged, and the grab time has already moved
            // forward, so the next background try waits another five days.
            WRTools.runNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The "cellar" work is started before the fetch and stopped in finally, so
                        // it stops even when the fetch throws.
                        WRTools.startRepeatingWork("cellar");
                        getUserCollectionsFromAPI();
                        // Subscribers reload from the database once the refresh has landed.
                        EventBus.getDefault().post(UserCollectionsTools.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        WRTools.stopRepeatingWork("cellar");
                    }
                }
            });
        }

        // Runs in every branch; in the background branch it returns the rows stored before the
        // refresh lands.
        return getUserCollectionsFromDB(relationshipType);
    }

    /**
     * Reads without taking the semaphore, so removeCollectionFromSaved can call it while holding
     * the permit.
     */
    public ArrayList<UserCollection> getUserCollectionsFromDB(String relationshipType) {
        DBHelper.getInstance().openDatabase();
        ArrayList<UserCollection> userCollections = DBHelper.getInstance().getUserCollections(relationshipType);
        DBHelper.getInstance().closeDatabase();

        return userCollections;
    }

    /**
     * Reads every page of the user's collections and replaces the stored table with them. The ids
     * of the user's own collections go to the preferences as relationship type + "_id"
     * ("ratings_id", "wishlist_id", "skips_id"), and the number of personal cellars to
     * "personalCellarCount".
     */
    public void getUserCollectionsFromAPI() throws WRException, IOException, InterruptedException {

        // Stamped before the fetch, so a failed fetch still counts as a grab for the five-day
        // rule.
        WRTools.getSharedPreferences().edit().putLong("lastGrabbedUserCollections", System.currentTimeMillis()).apply();

        // Acquired outside the try, so an interrupted wait never releases a permit it did not get.
        userCollectionsToolsSemaphore.acquire();

        try {
            ArrayList<UserCollection> userCollections = new ArrayList<>();
            int limit = 100;
            int offset = 0;
            boolean keepLoading = true;

            while (keepLoading) {
                // Paging with a limit of 100: 250 rows arrive as 100, 100 and 50, and the short
                // third page ends the loop; exactly 200 rows need a third request, which returns
                // an empty page.
                Response<ArrayList<UserCollection>> response = APISingleton.getService().getUserCollections(WRTools.getUserId(), limit, offset).execute();

                if (!response.isSuccessful()) {
                    // Thrown before anything is cleared, so a failure on any page leaves the
                    // stored table as it was.
                    throw new WRException(response.errorBody());
                }

                userCollections.addAll(response.body());

                // A short page is the last one.
                if (response.body().size() != limit) {
                    keepLoading = false;
                } else {
                    offset += limit;
                }
            }

            int personalCellarCount = 0;

            DBHelper.getInstance().openDatabase();
            // The table is rebuilt from the full list, so ties deleted on the server also
            // disappear locally.
            DBHelper.getInstance().clearUserCollectionTable();
            for (UserCollection userCollection : userCollections) {
                DBHelper.getInstance().updateUserCollectionTable(userCollection, true);

                // "mycellar" is matched regardless of case; the own types match only when spelled
                // exactly.
                if ("mycellar".equalsIgnoreCase(userCollection.getRelationship_type())) {
                    personalCellarCount++;
                }
                else if (OWN_COLLECTION_TYPES.contains(userCollection.getRelationship_type())) {
                    // If the list holds several rows of one own type, the last one read sets the
                    // id.
                    WRTools.getSharedPreferences().edit().putLong(userCollection.getRelationship_type() + "_id", userCollection.getCollection_id()).apply();
                }
            }
            DBHelper.getInstance().closeDatabase();

            // Written even when the count is zero, so a stale count from an earlier fetch is
            // overwritten.
            WRTools.getSharedPreferences().edit().putInt("personalCellarCount", personalCellarCount).apply();

            // Set only after the save, so a failed first fetch is retried on the next call.
            WRTools.getSharedPreferences().edit().putBoolean("hasCalledUserCollections", true).apply();
        }

        finally {
            userCollectionsToolsSemaphore.release();
        }
    }

    /**
     * Ties the collection to the user as "saved"; the new tie is stored and posted as an
     * EditUserCollectionDone, so open screens mark the collection saved.
     */
    public void addCollectionToSaved(long collectionId) throws WRException, IOException, InterruptedException {

        JsonObject body = new JsonObject();
        body.addProperty("collection_id", collectionId);
        body.addProperty("relationship_type", "saved");

        userCollectionsToolsSemaphore.acquire();

        UserCollection userCollection;
        try {
            // The request runs under the permit, so it waits for any table rewrite in progress
            // before adding its row.
            Response<UserCollection> response = APISingleton.getService().addUserCollection(WRTools.getUserId(), body).execute();

            if (!response.isSuccessful()) {
                throw new WRException(response.errorBody());
            }

            userCollection = response.body();

            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().updateUserCollectionTable(userCollection, true);
            DBHelper.getInstance().closeDatabase();
        }

        finally {
            userCollectionsToolsSemaphore.release();
        }

        // Posted after the permit is released, so a subscriber delivered on this thread can call
        // back into a locking method without blocking.
        EventBus.getDefault().post(new EditUserCollectionDone(userCollection, false));
    }

    /**
     * Removes the user's "saved" tie to the collection on the server and locally, then posts it as
     * a deleted EditUserCollectionDone. A collection that is not saved changes nothing.
     */
    public void removeCollectionFromSaved(Collection collection) throws WRException, IOException, InterruptedException {

        userCollectionsToolsSemaphore.acquire();

        ArrayList<UserCollection> removed = new ArrayList<>();
        try {
            for (UserCollection userCollection : getUserCollectionsFromDB("saved")) {
                // Every saved tie for the collection is removed, duplicates included; if none
                // match, removed stays empty and no event is posted.
                if (userCollection.getCollection_id() != collection.getId()) {
                    continue;
                }

                Response<ResponseBody> response = APISingleton.getService().deleteUserCollection(WRTools.getUserId(), userCollection.getId()).execute();

                if (!response.isSuccessful()) {
                    // Thrown before the local row is deleted; ties already removed in this loop
                    // stay removed but get no event.
                    throw new WRException(response.errorBody());
                }

                DBHelper.getInstance().openDatabase();
                DBHelper.getInstance().deleteUserCollection(userCollection);
                DBHelper.getInstance().closeDatabase();

                // The stored collection still lists the tie; listeners read it from there.
                if (userCollection.getCollection() != null) {
                    userCollection.getCollection().removeUserCollection(userCollection);
                }
                removed.add(userCollection);
            }
        }

        finally {
            userCollectionsToolsSemaphore.release();
        }

        for (UserCollection userCollection : removed) {
            // Posted outside the lock for the same reason as in addCollectionToSaved, one event
            // per removed tie.
            EventBus.getDefault().post(new EditUserCollectionDone(userCollection, true));
        }
    }

    /**
     * Fetches one cellar the way its screen does: the collection, then every page of each group's
     * orderings with their collection tags and wines, and stores them. Marks the collection as
     * loaded and tells open screens of it to reload.
     */
    private void getCellarFromAPI(long collectionId) throws WRException, IOException {

        Response<Collection> collectionResponse = APISingleton.getService().getCollection(collectionId).execute();

        if (!collectionResponse.isSuccessful()) {
            throw new WRException(collectionResponse.errorBody());
        }

        // Unchanged since it was last stored.
        if (WRTools.hasBeenLoaded(collectionResponse, collectionId)) {
            return;
        }

        WRTools.saveCollectionEtag(collectionResponse, collectionId);
        Collection collection = collectionResponse.body();

        DBHelper.getInstance().openDatabase();
        // The stored copy is deleted first, so the new body replaces it instead of merging with
        // it.
        DBHelper.getInstance().deleteCollection(collection);
        DBHelper.getInstance().updateCollectionTable(collection);
        DBHelper.getInstance().closeDatabase();

        Collection.Version version = collection.getFirstVersion();
        // A collection without a version is stored but never marked as loaded or posted as
        // updated.
        if (version == null) {
            return;
        }

        for (Collection.Version.Group group : version.getGroups()) {
            ArrayList<Collection.Version.Group.Ordering> groupOrderings = new ArrayList<>();

            // With an orderings count of 250, offsets 0, 100 and 200 are fetched. With a count of
            // 200, offset 200 is also tried, and its empty page breaks the loop. A count of 0
            // still makes one request.
            for (int offset = 0; offset <= group.getOrderingsCount(); offset += 100) {
                Response<ArrayList<Collection.Version.Group.Ordering>> orderingsResponse = APISingleton.getService().getOrderings(collectionId, version.getId(), group.getId(), 100, offset).execute();

                if (!orderingsResponse.isSuccessful()) {
                    throw new WRException(orderingsResponse.errorBody());
                }

                ArrayList<Collection.Version.Group.Ordering> orderings = orderingsResponse.body();
                // An empty page ends the group before any tag or wine request is made for it.
                if (orderings.size() == 0) {
                    break;
                }

                ArrayList<Long> tagIds = new ArrayList<>();
                for (Collection.Version.Group.Ordering ordering : orderings) {
                    tagIds.add(ordering.getCollectionVintageTagId());
                    // Stamped with this group's id, because orderings are stored and cleared per
                    // group.
                    ordering.setGroupId(group.getId());
                }

                Response<ArrayList<Tag>> tagResponse = APISingleton.getService().getTags(collectionId, tagIds).execute();

                if (!tagResponse.isSuccessful()) {
                    throw new WRException(tagResponse.errorBody());
                }

                ArrayList<Long> vintageIds = new ArrayList<>();
                DBHelper.getInstance().openDatabase();
                for (Tag tag : tagResponse.body()) {
                    // Each tag is stored against the first ordering with its tag id. A tag that
                    // matches no ordering is not stored, but its vintage is still added to the
                    // wine request.
                    for (Collection.Version.Group.Ordering ordering : orderings) {
                        if (ordering.getCollectionVintageTagId() == tag.getId()) {
                            DBHelper.getInstance().updateTagTable(ordering, tag);
                            ordering.setTag(tag);
                            break;
                        }
                    }
                    vintageIds.add(tag.getVintageId());
                }
                DBHelper.getInstance().closeDatabase();

                // Skips the wine request when the tag response was empty.
                if (vintageIds.size() > 0) {
                    Response<ArrayList<Wine>> wineResponse = APISingleton.getService().getWines(vintageIds).execute();

                    if (!wineResponse.isSuccessful()) {
                        throw new WRException(wineResponse.errorBody());
                    }

                    DBHelper.getInstance().openDatabase();
                    for (Wine wine : wineResponse.body()) {
                        DBHelper.getInstance().updateWineTable(wine);
                    }
                    DBHelper.getInstance().closeDatabase();
                }

                // Orderings build up across pages, so the group is written once, after its last
                // page.
                groupOrderings.addAll(orderings);
            }

            // The group's stored orderings are replaced as a whole.
            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().clearGroupOrderings(group);
            DBHelper.getInstance().updateOrderingTable(groupOrderings);
            DBHelper.getInstance().closeDatabase();
        }

        // Written with commit rather than apply, so the flag is on disk before the update is
        // posted.
        WRTools.getSharedPreferences().edit().putBoolean("hasLoaded" + collectionId, true).commit();
        WRTools.postUpdateToCollection(collectionId);
    }
}
