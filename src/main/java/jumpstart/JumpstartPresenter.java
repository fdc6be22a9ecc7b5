/*
 * Loads the wines of the user's collections for one jumpstart type and hands them to the view.
 * getCollections runs on the executor: it refreshes skipped tags, then for each collection shows
 * cached wines if it was fully loaded before, fetches the collection, and pages its group
 * orderings on extra threads, with each page pulling tags and wines and storing them in the
 * database. getGroups waits for all pages, rewrites the stored orderings, and swaps that
 * collection's wines in wineResults for the stored ones. The shared wineResults reaches the view
 * only through the main-looper handler, and the constructor starts the first load.
 */
package jumpstart;

import android.os.Looper;
import android.os.Message;

import api.APISingleton;
import api.AlreadyLoadedException;
import api.WRException;

import base.BasePresenter;
import base.BaseRecyclerViewItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import journal.WineSortType;

import models.Collection;
import models.JumpstartType;
import models.Tag;
import models.UserCollection;
import models.Wine;
import models.WineResults;

import retrofit2.Response;

import tools.DBHelper;
import tools.UserCollectionsTools;
import tools.WRTools;

public class JumpstartPresenter extends BasePresenter<JumpstartMvpView> {
    /**
     * These are the handler message codes; codes 0 and 1, used for errors, have no branch here and
     * are left to the base handler's handleMessage.
     */
    private static final int GET_WINES_SUCCESS = 100;
    private static final int JUMPSTART_FINISHED_LOADING = 101;
    private static final int AVAILABLE_CHANNELS_RECEIVED = 102;
    /**
     * Bounds the page threads: each launch is followed by an acquire and each finished page
     * releases, so the loading thread blocks once five pages are outstanding.
     */
    private Semaphore groupsSemaphore;
    /**
     * Written by page threads after their last retry fails and read by getGroups once all pages
     * are done, hence volatile.
     */
    private volatile boolean pageFailed;
    private JumpstartType jumpstartType;
    /**
     * Built anew by each getCollections run, replaced in getGroups, and changed from the loading,
     * page and sorting threads.
     */
    private WineResults wineResults;
    private boolean keepLoading;
    private boolean error;

    public JumpstartPresenter(String className, JumpstartType jumpstartType, final JumpstartMvpView jumpstartMvpView) {
        super(className, jumpstartMvpView);
        this.jumpstartType = jumpstartType;
        groupsSemaphore = new Semaphore(5);
        // Bound to the main looper, so every view call below runs on the UI thread.
        handler = new BasePresenter.BaseHandler(Looper.getMainLooper(), jumpstartMvpView) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == GET_WINES_SUCCESS) {
                    // Reads the field rather than msg.obj, so the view gets whatever wineResults
                    // holds when the message is handled.
                    jumpstartMvpView.swapData(JumpstartPresenter.this.wineResults);
                } else if (msg.what == JUMPSTART_FINISHED_LOADING) {
                    jumpstartMvpView.jumpstartFinishedLoading();
                    // Ends the repeating work started in getCollections.
                    JumpstartPresenter.this.stopRepeatingWork();
                } else if (msg.what == AVAILABLE_CHANNELS_RECEIVED) {
                    jumpstartMvpView.availableChannelsReceived((HashMap<Long, String>) msg.obj);
                }
            }
        };
        jumpstartMvpView.showProgressIndicator();
        getCollections();
    }

    /**
     * A WRException, IOException or InterruptedException from any collection ends the whole run;
     * only AlreadyLoadedException is handled per collection.
     */
    public void getCollections() {
        startRepeatingWork();
        threadPoolExecutor.execute(() -> {
            HashMap<Long, String> availableChannels = new HashMap<>();
            try {
                ArrayList<UserCollection> collections = UserCollectionsTools.getInstance().
                        getUserCollections(false, jumpstartType.getRelationshipType());
                getSkippedTags();
                wineResults = new WineResults();
                int loadedCollections = 0;
                for (UserCollection collection : collections) {
                    Collection collectionObject = collection.getCollection();
                    // Maps each sort channel id to its channel name; a repeated id keeps the last
                    // name.
                    availableChannels.put(collectionObject.getSortChannelId(), collectionObject.getChannelName());
                    keepLoading = true;
                    error = false;
                    try {
                        getCollection(collectionObject);
                    } catch (AlreadyLoadedException e) {
                        // Example: with three collections that are all unchanged, the third catch
                        // brings the count to 3 and rethrows, so the outer catch below reports
                        // success. If only some are unchanged, the loop goes on.
                        loadedCollections += 1;
                        if (loadedCollections == collections.size()) {
                            throw new AlreadyLoadedException();
                        }
                    }
                }
                // Messages are sent only if the task wasn't interrupted and the executor is still
                // running; Thread.interrupted() also clears the flag it reads.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    wineResults.finishedWithJumpstartType(jumpstartType);
                    handler.sendMessage((handler.obtainMessage(AVAILABLE_CHANNELS_RECEIVED, availableChannels)));
                    handler.sendMessage((handler.obtainMessage(GET_WINES_SUCCESS, wineResults)));
                    handler.obtainMessage(JUMPSTART_FINISHED_LOADING).sendToTarget();
                }
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // Code 0 carries the WRException's message, while the IO and interrupt
                    // failures below send code 1 without text.
                    handler.sendMessage((handler.obtainMessage(0, e.getMessage())));
                    e.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage((handler.obtainMessage(1)));
                    e.printStackTrace();
                }
            } catch (AlreadyLoadedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    wineResults.finishedWithJumpstartType(jumpstartType);
                    handler.sendMessage((handler.obtainMessage(AVAILABLE_CHANNELS_RECEIVED, availableChannels)));
                    handler.sendMessage((handler.obtainMessage(GET_WINES_SUCCESS, wineResults)));
                    handler.obtainMessage(JUMPSTART_FINISHED_LOADING).sendToTarget();
                }
            }
        });
    }

    /**
     * Runs the per-collection steps in order, stopping quietly at any check that finds the thread
     * interrupted or the executor shut down.
     */
    public void getCollection(Collection collection) throws WRException, IOException, AlreadyLoadedException, InterruptedException {

        boolean hasLoadedBefore = showCollectionIfWeHaveIt(collection);
        if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
            Collection collectionObject = getCollectionFromAPI(collection.getId());
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                // hasLoadedBefore tells getGroups that cached wines are already shown, so pages
                // don't add wines to wineResults one by one.
                getGroups(collectionObject, hasLoadedBefore);
                // Thread.interrupted() clears the flag, so the interrupt that getGroups raises
                // after a failed page is consumed here: the hasLoaded flag isn't written, and
                // getCollections goes on with the next collection.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // commit() writes synchronously, so the flag is stored before the next
                    // collection starts.
                    WRTools.getSharedPreferences().edit().putBoolean("hasLoaded" + collectionObject.getId(), true).commit();
                }
            }
        }
    }

    /**
     * Returns true when cached wines were put into wineResults. That needs a hasLoaded flag from
     * an earlier full load and, outside PURCHASES, a stored collection; PURCHASES reads
     * purchase-history wines instead.
     */
    public boolean showCollectionIfWeHaveIt(Collection collection) {
        if (WRTools.getSharedPreferences().getBoolean("hasLoaded" + collection.getId(), false)) {
            if (jumpstartType == JumpstartType.PURCHASES) {
                DBHelper.getInstance().openDatabase();
                ArrayList<Wine> wines = DBHelper.getInstance().getPurchaseHistoryWines(collection.getId());
                DBHelper.getInstance().closeDatabase();
                wineResults.updatePurchaseHistoryWines(collection, wines);
            } else {
                DBHelper.getInstance().openDatabase();
                Collection storedCollection = DBHelper.getInstance().getCollection(collection.getId());
                if (storedCollection == null) {
                    return false;
                } else {
                    DBHelper.getInstance().closeDatabase();
                    wineResults.updateJumpstartWines(storedCollection);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * A failed response throws WRException, and a response that WRTools.hasBeenLoaded matches
     * throws AlreadyLoadedException before the etag is saved. Otherwise the stored rows are
     * replaced and the collection is read back from the database, so the caller gets the stored
     * form.
     */
    public Collection getCollectionFromAPI(long collectionId) throws IOException, WRException, AlreadyLoadedException {
        Response<Collection> collectionResponse = APISingleton.getService().getCollection(collectionId).execute();
        if (!collectionResponse.isSuccessful()) {
            throw new WRException(collectionResponse.errorBody());
        }
        if (WRTools.hasBeenLoaded(collectionResponse, collectionId)) {
            throw new AlreadyLoadedException();
        }
        WRTools.saveCollectionEtag(collectionResponse, collectionId);
        Collection collection = collectionResponse.body();
        DBHelper.getInstance().openDatabase();
        DBHelper.getInstance().deleteCollection(collection);
        DBHelper.getInstance().updateCollectionTable(collection);
        Collection collectionFromDatabase = DBHelper.getInstance().getCollection(collectionId);
        DBHelper.getInstance().closeDatabase();
        return collectionFromDatabase;
    }

    /**
     * Clears the stored skipped tags, then reloads them 100 at a time. For example, 230 tags take
     * requests at offsets 0, 100 and 200, and the 30-tag page ends the loop.
     */
    public void getSkippedTags() throws WRException, IOException {
        DBHelper.getInstance().openDatabase();
        DBHelper.getInstance().clearSkippedTags();
        DBHelper.getInstance().closeDatabase();
        int limit = 100;
        int offset = 0;
        boolean keepLoading = true;

        while (keepLoading) {
            Response<ArrayList<Tag>> skippedTagsResponse =
                    APISingleton.getService().getTags(WRTools.getSharedPreferences().getLong("skips_id", 0), offset, limit).execute();

            if (!skippedTagsResponse.isSuccessful()) {
                throw new WRException(skippedTagsResponse.errorBody());
            }

            ArrayList<Tag> tags = skippedTagsResponse.body();
            DBHelper.getInstance().openDatabase();
            for (Tag skippedTag : tags) {
                DBHelper.getInstance().updateTagTable(skippedTag);
            }
            DBHelper.getInstance().closeDatabase();

            if (tags.size() != limit) {
                keepLoading = false;
            } else {
                offset += limit;
            }
        }
    }

    /**
     * Pages are read 100 orderings at a time, each on its own thread; for example, a group with
     * 250 orderings gets pages at offsets 0, 100 and 200. Orderings are kept per group, so each
     * group's stored orderings are replaced only after every page has finished.
     */
    public void getGroups(final Collection collection, boolean doNotUpdateWineResults) throws InterruptedException {
        final Collection.Version version = collection.getFirstVersion();
        HashMap<Collection.Version.Group, ArrayList<Collection.Version.Group.Ordering>> orderingsHashMap = new HashMap<>();
        // Reset for each collection, so a failure in an earlier collection doesn't stop this one
        // from being stored.
        pageFailed = false;
        for (final Collection.Version.Group group : version.getGroups()) {
            final ArrayList<Collection.Version.Group.Ordering> orderingsToInsert = new ArrayList<>();
            orderingsHashMap.put(group, orderingsToInsert);
            for (int offset = 0; offset <= group.getOrderingsCount(); offset += 100) {
                // Stops launching pages on interrupt or shutdown; pages already launched keep
                // running, and the stored orderings are left unchanged.
                if (Thread.currentThread().isInterrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                final int finalOffset = offset;
                final boolean finalDoNotUpdateWineResults = doNotUpdateWineResults;
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {
                        WRTools.startRepeatingWork("jumpstart");
                        ArrayList<Collection.Version.Group.Ordering> orderings =
                                getGroupItems(collection, version, group, 100, finalOffset, 0, finalDoNotUpdateWineResults);
                        // Several page threads add to the same group's list, so access is locked;
                        // the list order follows the order in which pages complete.
                        synchronized (orderingsToInsert) {
                            orderingsToInsert.addAll(orderings);
                        }
                        // Released even when the page failed, since getGroupItems returns an empty
                        // list instead of throwing.
                        groupsSemaphore.release();
                        WRTools.stopRepeatingWork("jumpstart");
                    }
                });
                groupsSemaphore.acquire();
            }
        }

        // All five permits being back means every launched page has released, so the lists are
        // complete.
        while (groupsSemaphore.availablePermits() != 5) {
            Thread.sleep(100);
        }

        // A page that failed after its retries (its error is shown) keeps every group's stored
        // orderings, and the load stops as an interrupted one, so it is not marked as loaded.
        if (pageFailed) {
            Thread.currentThread().interrupt();
            return;
        }

        DBHelper.getInstance().openDatabase();

        for (Collection.Version.Group group : version.getGroups()) {
            ArrayList<Collection.Version.Group.Ordering> orderings = orderingsHashMap.get(group);
            // Each group's stored orderings are cleared before the new ones are written.
            DBHelper.getInstance().clearGroupOrderings(group);
            DBHelper.getInstance().updateOrderingTable(orderings);
        }

        Collection hitCollection = DBHelper.getInstance().getCollection(collection.getId());
        DBHelper.getInstance().closeDatabase();
        if (hitCollection == null) {
            // The outer catch in getCollections turns this into error code 1 and ends the run.
            throw new InterruptedException();
        } else {
            // This collection's wines (cached or added page by page) give way to the stored ones;
            // the other collections' wines stay.
            WineResults results = new WineResults();
            for (BaseRecyclerViewItem item : wineResults.getFilteredWines()) {
                if (((Wine) item).getCollection() == null || ((Wine) item).getCollection().getId() != collection.getId()) {
                    results.getFilteredWines().add(item);
                }
            }
            wineResults = results;
            wineResults.updateJumpstartWines(hitCollection);
            // Sent right away, so the view shows this collection before the next collection loads.
            handler.sendMessage(handler.obtainMessage(GET_WINES_SUCCESS, wineResults));
        }
    }

    /**
     * Loads one page: the orderings, then the tags they point to, then the wines of those tags'
     * vintages, storing each in the database. An empty page stops after the first request, and
     * every interruption check returns an empty list. Any exception retries the same page, with
     * fails going 0, 1, 2, so there are three attempts in all before pageFailed is set and code 1
     * is sent.
     */
    public ArrayList<Collection.Version.Group.Ordering> getGroupItems(final Collection collection,
                                                                      Collection.Version version,
                                                                      Collection.Version.Group group,
                                                                      int limit, int offset, int fails, boolean doNotUpdateWineResults) {
        try {
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                Response<ArrayList<Collection.Version.Group.Ordering>> groupsResponse =
                        APISingleton.getService().getOrderings(collection.getId(), version.getId(), group.getId(), limit, offset).execute();
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    if (!groupsResponse.isSuccessful()) {
                        throw new WRException(groupsResponse.errorBody());
                    }
                    ArrayList<Collection.Version.Group.Ordering> orderings = groupsResponse.body();
                    if (orderings.size() != 0) {
                        ArrayList<Long> tagIds = new ArrayList<>();
                        for (final Collection.Version.Group.Ordering ordering : orderings) {
                            tagIds.add(ordering.getCollectionVintageTagId());
                            // The group id is set here so the orderings can be stored per group
                            // later.
                            ordering.setGroupId(group.getId());
                        }
                        Response<ArrayList<Tag>> tagResponse =
                                APISingleton.getService().getTags(collection.getId(), tagIds).execute();
                        if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                            if (!tagResponse.isSuccessful()) {
                                throw new WRException(tagResponse.errorBody());
                            }
                            ArrayList<Tag> tags = tagResponse.body();

                            DBHelper.getInstance().openDatabase();
                            ArrayList<Long> vintageIds = new ArrayList<>();
                            for (Tag tag : tags) {
                                for (Collection.Version.Group.Ordering ordering : orderings) {
                                    // Each tag is matched to the first ordering with its id, then
                                    // stored with it and attached; its vintage id is collected
                                    // whether or not a match was found.
                                    if (ordering.getCollectionVintageTagId() == tag.getId()) {
                                        DBHelper.getInstance().updateTagTable(ordering, tag);
                                        ordering.setTag(tag);
                                        break;
                                    }
                                }
                                vintageIds.add(tag.getVintageId());
                            }
                            DBHelper.getInstance().closeDatabase();
                            Response<ArrayList<Wine>> wineResponse =
                                    APISingleton.getService().getWines(vintageIds).execute();
                            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                                if (!wineResponse.isSuccessful()) {
                                    throw new WRException(wineResponse.errorBody());
                                }
                                ArrayList<Wine> wines = wineResponse.body();
                                DBHelper.getInstance().openDatabase();
                                for (Wine wine : wines) {
                                    DBHelper.getInstance().updateWineTable(wine);
                                    // Tags stored for the wine are attached to its most recent
                                    // vintage.
                                    wine.getMostRecentVintage().addTags(DBHelper.getInstance().getWineTagsVintageIrrelevant(wine));
                                }
                                DBHelper.getInstance().closeDatabase();
                                // Skipped when cached wines are already shown; getGroups later
                                // swaps in the stored collection either way.
                                if (!doNotUpdateWineResults) {
                                    wineResults.addToSwipeItWines(collection, group, orderings, wines, tags);
                                }
                            } else {
                                return new ArrayList<>();
                            }
                        } else {
                            return new ArrayList<>();
                        }

                    }
                    return orderings;
                }
                return new ArrayList<>();
            }
            return new ArrayList<>();
        } catch (Exception e) {
            if (fails > 1) {
                pageFailed = true;
                // Reached only on the third failure of this page; the error is shown only if the
                // thread wasn't interrupted and the executor is still running.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.obtainMessage(1).sendToTarget();
                    e.printStackTrace();
                    return new ArrayList<>();
                }
                return new ArrayList<>();
            } else {
                fails++;
                return getGroupItems(collection, version, group, limit, offset, fails, doNotUpdateWineResults);
            }
        }
    }

    /**
     * Does nothing before a load has created results; otherwise it sorts on the executor and posts
     * the sorted results to the view.
     */
    public void setWineSortType(WineSortType wineSortType) {
        if (wineResults != null) {
            view.showProgressIndicator();
            threadPoolExecutor.execute(() -> {
                wineResults.sortBySortType(null, wineSortType, jumpstartType, false);
                handler.obtainMessage(GET_WINES_SUCCESS, wineResults).sendToTarget();
            });
        }
    }
}
