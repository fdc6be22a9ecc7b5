/*
 * Keeps the local database's copy of the user's rated and wishlisted wines in step with the API.
 * getWinesInitial refreshes only the journal types that are stale and then posts this instance on
 * the EventBus; getWines can refresh every type before reading the list from the database. Both go
 * through getTaggedWinesFromAPI, which pages through a collection's tags, fetches their wines in
 * batches, and rewrites the stored tags while holding the instance's single-permit semaphore.
 * Every fetch runs its network calls on the calling thread.
 */
package journal;

import api.APISingleton;
import api.WRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import models.Tag;
import models.Wine;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

/**
 * Process-wide holder of the journal: the wines the user rated or put on the wishlist. The tags
 * come from the user's "ratings" and "wishlist" collections; the semaphore serialises the API
 * fetches that rewrite them in the database.
 */
public class JournalTools {

    // The journal types whose tags live in a collection of the user's own.
    private static final JournalType[] TAGGED_TYPES = { JournalType.RATING, JournalType.WISHLIST };

    /**
     * Built lazily by getInstance and dropped by clearData.
     */
    private static JournalTools journalTools;
    /**
     * One permit, so only one fetch at a time clears and rewrites a collection's tags.
     */
    private Semaphore journalToolsSemaphore = new Semaphore(1);

    /**
     * Creates the instance on the first call, then returns the same one until clearData drops it.
     */
    public static JournalTools getInstance() {
        if (journalTools == null) {
            journalTools = new JournalTools();
        }
        return journalTools;
    }

    /**
     * Drops the shared instance so the next getInstance call builds a new one with a new
     * semaphore.
     */
    public void clearData() {
        // The release is done before the instance is dropped; a thread blocked in acquire on this
        // semaphore can then continue.
        journalToolsSemaphore.release();
        // Only the shared reference is dropped. Callers still holding the old object keep using it
        // and its semaphore.
        journalTools = null;
    }

    /**
     * Fetches each journal type that was never fetched or was last fetched more than five days
     * ago; when anything was fetched, subscribers are told to reload.
     */
    public void getWinesInitial() throws WRException, IOException, InterruptedException {
        boolean fetched = false;

        for (JournalType journalType : TAGGED_TYPES) {
            // The staleness test uses each type's own last-fetch time, so ratings and wishlist can
            // be refreshed independently.
            if (WRTools.has5DaysPassed(journalType.getLastGrabbedMillis())) {
                // An exception from one type ends the loop, so later types are not fetched and no
                // event is posted.
                getTaggedWinesFromAPI(journalType);
                fetched = true;
            }
        }

        if (fetched) {
            // The event posted is this JournalTools object itself, so subscribers listen for the
            // JournalTools type.
            EventBus.getDefault().post(this);
        }
    }

    /**
     * With callApi the ratings and wishlist are fetched first; the list always comes from the
     * database.
     */
    public ArrayList<Wine> getWines(boolean callApi) throws WRException, IOException, InterruptedException {
        if (callApi) {
            // The types are fetched one after another; a failure skips the database read entirely.
            for (JournalType journalType : TAGGED_TYPES) {
                getTaggedWinesFromAPI(journalType);
            }
        }

        return getWinesFromDB();
    }

    public ArrayList<Wine> getWinesFromDB() {
        // The database is opened and closed around the single read.
        DBHelper.getInstance().openDatabase();
        ArrayList<Wine> wines = DBHelper.getInstance().getJournalWines();
        DBHelper.getInstance().closeDatabase();

        return wines;
    }

    /**
     * Reads every page of the tags in the type's collection and the wines of their vintages, and
     * stores them; the type's stored tags are replaced, except ratings not uploaded yet. A type
     * whose collection id is not known yet is skipped.
     */
    public void getTaggedWinesFromAPI(JournalType journalType) throws WRException, IOException, InterruptedException {

        long collectionId = journalType.getCollectionId();
        // A zero collection id means the collection is not known yet. The type is skipped before
        // the semaphore is taken, so nothing needs releasing.
        if (collectionId == 0) {
            return;
        }

        // Taken before the try block, so the finally releases only a permit that was actually
        // acquired. An interrupt while waiting throws InterruptedException without touching the
        // permit.
        journalToolsSemaphore.acquire();

        try {
            ArrayList<Tag> tags = new ArrayList<>();
            // 100 is used both as the tag page size and as the batch size of vintage ids per wine
            // request.
            int limit = 100;
            int offset = 0;
            boolean keepLoading = true;

            while (keepLoading) {
                Response<ArrayList<Tag>> tagsResponse = APISingleton.getService().getTags(collectionId, offset, limit).execute();

                if (!tagsResponse.isSuccessful()) {
                    throw new WRException(tagsResponse.errorBody());
                }

                // Tags from every page are collected before anything is written.
                tags.addAll(tagsResponse.body());

                // A page shorter than the limit ends the loop. For 250 tags the offsets are 0, 100
                // and 200, and the last page holds 50. For exactly 200 tags a third request comes
                // back empty and ends it.
                if (tagsResponse.body().size() != limit) {
                    keepLoading = false;
                } else {
                    offset += limit;
                }
            }

            // The wines are asked for in pages of vintage ids.
            ArrayList<Wine> wines = new ArrayList<>();
            // The tags are split into slices of up to 100 by subList; 250 tags make three wine
            // requests of 100, 100 and 50 ids.
            for (int start = 0; start < tags.size(); start += limit) {
                ArrayList<Long> vintageIds = new ArrayList<>();
                for (Tag tag : tags.subList(start, Math.min(start + limit, tags.size()))) {
                    vintageIds.add(tag.getVintageId());
                }

                // Each batch is one request for the wines of those vintage ids.
                Response<ArrayList<Wine>> winesResponse = APISingleton.getService().getWines(vintageIds).execute();

                // One failed batch aborts the whole fetch before anything is written to the
                // database.
                if (!winesResponse.isSuccessful()) {
                    throw new WRException(winesResponse.errorBody());
                }

                wines.addAll(winesResponse.body());
            }

            // Wines are stored before the tags that point at them.
            DBHelper.getInstance().openDatabase();
            for (Wine wine : wines) {
                DBHelper.getInstance().updateWineTable(wine);
            }
            // The collection's stored tags are cleared and then re-inserted from the full fetched
            // list, so tags removed on the server disappear locally.
            DBHelper.getInstance().clearCollectionTags(collectionId);
            for (Tag tag : tags) {
                DBHelper.getInstance().updateTagTable(tag);
            }
            DBHelper.getInstance().closeDatabase();

            // Set only after the save, so a failed fetch is retried by the next initial load.
            journalType.setLastGrabbedMillis();
        }

        finally {
            // Always runs after a successful acquire, whether the fetch succeeded or threw.
            journalToolsSemaphore.release();
        }
    }
}
