/*
 * Serves every table through one SQLiteDatabase held by this singleton: public methods take the
 * object lock, reach the database through db(), and most that write several rows do it inside one
 * transaction. Writes go through put helpers that serialize a model with the filtered Gson, strip
 * its child list and store the children as rows keyed back to the parent. Reads go the other way:
 * the query helpers rebuild the nested JSON from the rows, let Gson make one object tree, then set
 * the back links the JSON does not hold. Negative ids mark records made on the device, and several
 * queries and deletes split on id < 0 to keep them apart from server copies.
 */
package tools;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import models.Channel;
import models.Collection;
import models.Connection;
import models.FeedMessage;
import models.PreferenceStyle;
import models.Tag;
import models.UserCollection;
import models.Vintage;
import models.Wine;

/**
 * The app's SQLite store: the cache of what the API answered (wines, collections, channels,
 * connections, feed, taste profile) and the queue of what was made on the device and waits for
 * the upload jobs. Records made on the device carry negative ids until they are uploaded.
 *
 * Each model is kept as its Gson JSON next to the ids it is looked up by. A wine is stored as three
 * kinds of rows, the wine, its vintages and the tags on them, and a collection as its row, its
 * versions and their groups; the group's orderings are rows of their own. Reads put the JSON of
 * the parts back together, so a read wine holds every stored vintage and tag, and a read
 * collection every stored group and entry.
 *
 * Callers wrap their calls in openDatabase / closeDatabase; the database is closed when the last
 * caller has closed it. Every method runs under this object's lock.
 */
public class DBHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "winering.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade, which empties and rebuilds every
     * table.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String TABLE_WINES = "wines";
    private static final String TABLE_VINTAGES = "vintages";
    private static final String TABLE_TAGS = "tags";
    private static final String TABLE_COLLECTIONS = "collections";
    private static final String TABLE_VERSIONS = "versions";
    private static final String TABLE_GROUPS = "collection_groups";
    private static final String TABLE_ORDERINGS = "orderings";
    private static final String TABLE_USER_COLLECTIONS = "user_collections";
    private static final String TABLE_CHANNELS = "channels";
    private static final String TABLE_CONNECTIONS = "connections";
    private static final String TABLE_FEED_MESSAGES = "feed_messages";
    private static final String TABLE_PREFERENCE_STYLES = "preference_styles";

    /**
     * onUpgrade and deleteDatabase walk this array, so a table left out of it would survive both.
     */
    private static final String[] TABLES = { TABLE_WINES, TABLE_VINTAGES, TABLE_TAGS, TABLE_COLLECTIONS, TABLE_VERSIONS,
            TABLE_GROUPS, TABLE_ORDERINGS, TABLE_USER_COLLECTIONS, TABLE_CHANNELS, TABLE_CONNECTIONS, TABLE_FEED_MESSAGES,
            TABLE_PREFERENCE_STYLES };

    private static final String KEY_ID = "id";
    private static final String KEY_JSON = "json";
    private static final String KEY_WINE_ID = "wine_id";
    private static final String KEY_VINTAGE_ID = "vintage_id";
    private static final String KEY_COLLECTION_ID = "collection_id";
    private static final String KEY_VERSION_ID = "version_id";
    private static final String KEY_GROUP_ID = "group_id";
    private static final String KEY_CHANNEL_ID = "channel_id";
    /**
     * Orderings store the id of the collection tag they place in this column; the entry reads find
     * the tag's wine through it.
     */
    private static final String KEY_TAG_ID = "collection_vintage_tag_id";
    private static final String KEY_TYPE = "type";
    private static final String KEY_RELATIONSHIP_TYPE = "relationship_type";
    private static final String KEY_POSITION = "position";
    private static final String KEY_SORT_ORDER = "sort_order";

    private static DBHelper dbHelper;

    /**
     * Compared by reference in getInstance to tell a new application from the current one.
     */
    private final Context context;
    private final Gson gson;
    /**
     * Shared by every method; null after the last closeDatabase, and reopened by db() or
     * openDatabase.
     */
    private SQLiteDatabase database;
    /**
     * Number of openDatabase calls not yet matched by closeDatabase; never below 0.
     */
    private int openCounter;

    /**
     * One helper per application context (a new application, as in each Robolectric test, gets a
     * new one).
     */
    public static synchronized DBHelper getInstance() {
        // An identity check: while the application context stays the same object, every caller
        // shares this helper and its open database.
        if (dbHelper == null || dbHelper.context != WineRingApp.getAppContext()) {
            dbHelper = new DBHelper(WineRingApp.getAppContext());
        }
        return dbHelper;
    }

    private DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
        // The list-row state of FlexibleAdapter items (their headers) is not data; a collection's
        // ties to the user are rows of their own (each tie holds the collection again).
        this.gson = new GsonBuilder().setExclusionStrategies(new ExclusionStrategy() {
            @Override
            public boolean shouldSkipField(FieldAttributes f) {
                // Matching goes by the declaring class's package and by Java field name, so
                // renaming Collection's user_collections field would bring the ties back into the
                // stored collection JSON; primitive fields of the adapter classes are still
                // written.
                return (f.getDeclaringClass().getName().startsWith("eu.davidea.") && !f.getDeclaredClass().isPrimitive())
                        || (f.getDeclaringClass() == Collection.class && f.getName().equals("user_collections"));
            }

            @Override
            public boolean shouldSkipClass(Class<?> clazz) {
                // No class is skipped as a whole.
                return false;
            }
        }).create();
    }

    //region Schema
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table keys on the model's own id as INTEGER PRIMARY KEY, which takes negative
        // values too, so records made on the device share the table; the JSON column holds the
        // model and the other columns serve only lookups and sorting.
        db.execSQL("CREATE TABLE " + TABLE_WINES + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_VINTAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_WINE_ID + " INTEGER, " + KEY_JSON + " TEXT NOT NULL)");
        // A tag keeps its wine id beside its vintage id, so wine queries still find it when its
        // vintage row is missing; collection id and type serve the collection, journal and queue
        // queries.
        db.execSQL("CREATE TABLE " + TABLE_TAGS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_VINTAGE_ID + " INTEGER, " + KEY_WINE_ID + " INTEGER, "
                + KEY_COLLECTION_ID + " INTEGER, " + KEY_TYPE + " TEXT, " + KEY_JSON + " TEXT NOT NULL)");
        // channel_id lets getChannelCollections and clearChannelCollections find a channel's
        // collections.
        db.execSQL("CREATE TABLE " + TABLE_COLLECTIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_CHANNEL_ID + " INTEGER, " + KEY_JSON + " TEXT NOT NULL)");
        // position is the version's index in the collection's list, and reads sort by it.
        db.execSQL("CREATE TABLE " + TABLE_VERSIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_COLLECTION_ID + " INTEGER, " + KEY_POSITION + " INTEGER, " + KEY_JSON + " TEXT NOT NULL)");
        // sort_order copies the group's order; groups, and orderings in their own table, are read
        // back by it.
        db.execSQL("CREATE TABLE " + TABLE_GROUPS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_VERSION_ID + " INTEGER, " + KEY_SORT_ORDER + " INTEGER, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_ORDERINGS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_GROUP_ID + " INTEGER, " + KEY_TAG_ID + " INTEGER, "
                + KEY_SORT_ORDER + " INTEGER, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_USER_COLLECTIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_COLLECTION_ID + " INTEGER, " + KEY_RELATIONSHIP_TYPE + " TEXT, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_CHANNELS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_CONNECTIONS + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_FEED_MESSAGES + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_JSON + " TEXT NOT NULL)");
        db.execSQL("CREATE TABLE " + TABLE_PREFERENCE_STYLES + " (" + KEY_ID + " INTEGER PRIMARY KEY, " + KEY_JSON + " TEXT NOT NULL)");

        // Only these per-wine and per-group lookups have indexes; the other filters scan their
        // tables.
        db.execSQL("CREATE INDEX vintages_wine ON " + TABLE_VINTAGES + " (" + KEY_WINE_ID + ")");
        db.execSQL("CREATE INDEX tags_vintage ON " + TABLE_TAGS + " (" + KEY_VINTAGE_ID + ")");
        db.execSQL("CREATE INDEX tags_wine ON " + TABLE_TAGS + " (" + KEY_WINE_ID + ")");
        db.execSQL("CREATE INDEX orderings_group ON " + TABLE_ORDERINGS + " (" + KEY_GROUP_ID + ")");
    }

    /**
     * Everything here is a cache of the API or waits to be sent to it, so a new schema starts
     * empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Every table in TABLES goes, then onCreate builds every table and index again.
        for (String table : TABLES) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        onCreate(db);
    }
    //endregion

    //region Open / close
    public synchronized void openDatabase() {
        // Counted even when the database is already open, so each call must be paired with one
        // closeDatabase.
        openCounter++;
        // Also reopens a database closed by some other path.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
    }

    /**
     * Closes the database once every openDatabase has been matched.
     */
    public synchronized void closeDatabase() {
        // A surplus close leaves the counter at 0. E.g. open, open, close keeps it open at 1; the
        // second close takes it to 0 and closes the database.
        if (openCounter > 0) {
            openCounter--;
        }
        if (openCounter == 0 && database != null && database.isOpen()) {
            database.close();
            // Cleared so db() and openDatabase open a fresh one.
            database = null;
        }
    }

    /**
     * Empties every table (on logout and on a fresh install).
     */
    public synchronized void deleteDatabase() {
        // Only rows go, the tables stay; all deletes share one transaction, so a throw partway
        // leaves every table as it was.
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (String table : TABLES) {
                db.delete(table, null, null);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Opens the database once, which runs onUpgrade when the app brings a new schema version.
     */
    public synchronized void makeSureWeUpgradeDB() {
        // getWritableDatabase runs onCreate or onUpgrade as needed; if another caller holds the
        // database open, the close only lowers the counter.
        openDatabase();
        closeDatabase();
    }

    /**
     * The open database; a call made without openDatabase opens it too.
     */
    private SQLiteDatabase db() {
        // Not counted in openCounter; the next closeDatabase that finds the counter at 0 closes
        // it.
        if (database == null || !database.isOpen()) {
            database = getWritableDatabase();
        }
        return database;
    }
    //endregion

    //region Wines, vintages and tags
    /**
     * Stores the wine, its vintages and the tags on them. Stored vintages and tags the wine does
     * not hold are kept: an API wine carries none of the user's tags.
     */
    public synchronized void updateWineTable(Wine wine) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            JsonObject wineJson = toTree(wine);
            // The vintages are stripped from the wine JSON and stored as their own rows; readWine
            // puts them back.
            wineJson.remove("vintages");

            ContentValues values = new ContentValues();
            values.put(KEY_ID, wine.getId());
            values.put(KEY_JSON, wineJson.toString());
            // CONFLICT_REPLACE overwrites the row with the same id, so storing a wine again
            // refreshes it.
            db.insertWithOnConflict(TABLE_WINES, null, values, SQLiteDatabase.CONFLICT_REPLACE);

            // getVintages must not be null; an empty list stores the wine row alone.
            for (Vintage vintage : wine.getVintages()) {
                putVintage(wine.getId(), vintage);
            }
            // Reached only when every put returned; otherwise endTransaction rolls back the wine,
            // vintages and tags together.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the vintage (and its tags) under the wine.
     */
    public synchronized void updateVintageTable(long wineId, Vintage vintage) {
        // No transaction of its own: the vintage and each of its tags are committed one by one.
        putVintage(wineId, vintage);
    }

    public synchronized void updateTagTable(Tag tag) {
        // The attached vintage wins over the tag's own vintage id field.
        long vintageId = tag.getVintage() != null ? tag.getVintage().getId() : tag.getVintageId();
        // Wine id 0 makes putTag look the wine up itself.
        putTag(tag, vintageId, 0);
    }

    /**
     * Stores the collection tag that the ordering places, and links the two.
     */
    public synchronized void updateTagTable(Collection.Version.Group.Ordering ordering, Tag tag) {
        tag.setOrdering(ordering);
        updateTagTable(tag);
    }

    /**
     * The wine with every stored vintage and tag, or null when it is not stored.
     */
    public synchronized Wine getWineWithWineId(long wineId) {
        return readWine(wineId);
    }

    /**
     * The stored vintage, read as part of its wine (getWine() is set), or null.
     */
    public synchronized Vintage getVintage(long vintageId) {
        // 0 when the vintage is not stored; unless a wine with id 0 is stored, the result is then
        // null.
        long wineId = queryLong("SELECT " + KEY_WINE_ID + " FROM " + TABLE_VINTAGES + " WHERE " + KEY_ID + " = ?", vintageId);
        Wine wine = readWine(wineId);
        // The whole wine is read to return one vintage, so that vintage comes with its siblings
        // and all their tags.
        return wine != null ? wine.getVintageWithId(vintageId) : null;
    }

    public synchronized ArrayList<Tag> getVintageTags(Vintage vintage) {
        // Tags read from rows hold no vintage, so each is linked to the given vintage object.
        ArrayList<Tag> tags = readTags(KEY_VINTAGE_ID + " = ?", new String[] { Long.toString(vintage.getId()) });
        for (Tag tag : tags) {
            tag.setVintage(vintage);
        }
        return tags;
    }

    /**
     * Every stored tag of the wine, whichever vintage it is on.
     */
    public synchronized ArrayList<Tag> getWineTagsVintageIrrelevant(Wine wine) {
        String wineId = Long.toString(wine.getId());
        // Two paths: tags filed directly under the wine, and tags on any stored vintage of it, so
        // a tag stored with wine id 0 is still found through its vintage.
        return readTags(KEY_WINE_ID + " = ? OR " + KEY_VINTAGE_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_VINTAGES + " WHERE " + KEY_WINE_ID + " = ?)",
                new String[] { wineId, wineId });
    }

    /**
     * Deletes the wine with its vintages and their tags.
     */
    public synchronized void deleteWine(Wine wine) {
        String wineId = Long.toString(wine.getId());
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Tags go first, because the subquery finds them through the vintage rows that the
            // next line deletes.
            db.delete(TABLE_TAGS, KEY_WINE_ID + " = ? OR " + KEY_VINTAGE_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_VINTAGES + " WHERE " + KEY_WINE_ID + " = ?)",
                    new String[] { wineId, wineId });
            db.delete(TABLE_VINTAGES, KEY_WINE_ID + " = ?", new String[] { wineId });
            db.delete(TABLE_WINES, KEY_ID + " = ?", new String[] { wineId });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the tag. A vintage made on the device for a wine of the server exists only to hold
     * local tags, so it goes too once it holds none (after its tag was uploaded, the wine holds
     * the server's vintage).
     */
    public synchronized void deleteTag(long tagId) {
        // Read before the delete; 0 when the tag is not stored, and then nothing but the delete
        // happens.
        long vintageId = queryLong("SELECT " + KEY_VINTAGE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_ID + " = ?", tagId);
        SQLiteDatabase db = db();
        db.delete(TABLE_TAGS, KEY_ID + " = ?", new String[] { Long.toString(tagId) });
        if (vintageId < 0) {
            // Example: local vintage -3 of server wine 42 holds tags -7 and -8. Deleting -7 keeps
            // the vintage; deleting -8 leaves it empty, so it goes. A local vintage of a local
            // wine, with a wine id below 0, is kept.
            db.delete(TABLE_VINTAGES, KEY_ID + " = ? AND " + KEY_WINE_ID + " > 0 AND NOT EXISTS (SELECT 1 FROM " + TABLE_TAGS + " WHERE " + KEY_VINTAGE_ID + " = ?)",
                    new String[] { Long.toString(vintageId), Long.toString(vintageId) });
        }
    }

    /**
     * Deletes the skips, which are fetched again as a whole.
     */
    public synchronized void clearSkippedTags() {
        // Only rows of type "skip" go; ratings, wishlist and collection tags stay.
        db().delete(TABLE_TAGS, KEY_TYPE + " = ?", new String[] { "skip" });
    }

    /**
     * Deletes the uploaded tags of a collection, before they are fetched again as a whole; tags
     * made on the device stay.
     */
    public synchronized void clearCollectionTags(long collectionId) {
        // E.g. tags 12 and -4 in collection 9: 12 goes, -4 stays until it is uploaded.
        db().delete(TABLE_TAGS, KEY_COLLECTION_ID + " = ? AND " + KEY_ID + " >= 0", new String[] { Long.toString(collectionId) });
    }

    /**
     * The wines the user rated or put on the wishlist.
     */
    public synchronized ArrayList<Wine> getJournalWines() {
        // DISTINCT: a wine both rated and wishlisted comes once, and ids with no stored wine row
        // are skipped by readWines.
        return readWines("SELECT DISTINCT " + KEY_WINE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_TYPE + " IN (?, ?)", "rating", "wishlist");
    }

    /**
     * The wines tagged in the collection (a purchase history).
     */
    public synchronized ArrayList<Wine> getPurchaseHistoryWines(long collectionId) {
        // Every tag type counts, as long as it carries this collection id.
        return readWines("SELECT DISTINCT " + KEY_WINE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_COLLECTION_ID + " = ?", Long.toString(collectionId));
    }
    //endregion

    //region Upload queue
    /**
     * Wines holding a tag made on the device (a rating) that is not a collection entry; the
     * entries wait in getDirtyWinesWithOrderings.
     */
    public synchronized ArrayList<Wine> getDirtyWinesWithTags() {
        // The IS NULL test is needed because in SQL a NULL type makes the <> test unknown, which
        // would drop untyped local tags.
        return readWines("SELECT DISTINCT " + KEY_WINE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_ID + " < 0 AND (" + KEY_TYPE + " IS NULL OR " + KEY_TYPE + " <> ?)", "collection");
    }

    /**
     * Wines made on the device that hold no local tag (label submissions); wines with local tags
     * wait in the other two queues.
     */
    public synchronized ArrayList<Wine> getDirtyWines() {
        // Example: local wines -1 and -2, where -2 holds local rating -5: only -1 is returned.
        return readWines("SELECT " + KEY_ID + " FROM " + TABLE_WINES + " WHERE " + KEY_ID + " < 0 AND " + KEY_ID + " NOT IN (SELECT " + KEY_WINE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_ID + " < 0)");
    }

    /**
     * One wine for each collection entry made on the device. The wine's group and ordering are
     * set, its ordering's tag is the entry's collection tag (so getCollectionTag() returns it) and
     * the tag points back at the ordering. Entries whose group is no longer stored are left out.
     */
    public synchronized ArrayList<Wine> getDirtyWinesWithOrderings() {
        ArrayList<Wine> wines = new ArrayList<>();

        // Local entries in sort_order then id order, each with the group id of its row.
        for (Collection.Version.Group.Ordering ordering : readOrderings(KEY_ID + " < 0", null)) {
            // The entry's wine is found through its tag row; 0 when the tag is not stored.
            long wineId = queryLong("SELECT " + KEY_WINE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_ID + " = ?", ordering.getCollectionVintageTagId());
            // A fresh read per entry, so two entries of one wine give two separate Wine objects.
            Wine wine = readWine(wineId);
            // The tag object inside the read wine, so tag, vintage and wine point at one another.
            Tag tag = wine != null ? findTag(wine, ordering.getCollectionVintageTagId()) : null;
            // The group comes with all its stored orderings, this one included as a separate
            // object.
            Collection.Version.Group group = readGroup(ordering.getGroupId());
            // Without its wine, tag or group the entry cannot be uploaded.
            if (tag == null || group == null) {
                continue;
            }
            ordering.setTag(tag);
            tag.setOrdering(ordering);
            // The wine carries its group and ordering, which the upload of this entry reads from
            // it.
            wine.setWineGroup(new Wine.WineGroup(group, ordering));
            wines.add(wine);
        }

        return wines;
    }
    //endregion

    //region Collections, versions, groups and orderings
    /**
     * Stores the collection and the user's ties it holds (a new cellar holds its "mycellar" tie).
     * Its versions and groups replace the stored ones when it carries any; a collection from a
     * list, without versions, keeps them. Orderings are stored on their own.
     */
    public synchronized void updateCollectionTable(Collection collection) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The collection row, its versions, groups and ties commit together or not at all.
            putCollection(collection);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the collection with its versions and groups, so nothing of a previous copy survives
     * the next updateCollectionTable; the group entries stay until the groups are filled again.
     */
    public synchronized void deleteCollection(Collection collection) {
        String collectionId = Long.toString(collection.getId());
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Groups go first, because they are found through the version rows deleted next;
            // orderings and tags are left.
            db.delete(TABLE_GROUPS, KEY_VERSION_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_VERSIONS + " WHERE " + KEY_COLLECTION_ID + " = ?)", new String[] { collectionId });
            db.delete(TABLE_VERSIONS, KEY_COLLECTION_ID + " = ?", new String[] { collectionId });
            db.delete(TABLE_COLLECTIONS, KEY_ID + " = ?", new String[] { collectionId });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The stored collection with its versions, groups and every entry whose wine is stored: each
     * ordering's tag is the collection tag inside its wine's vintage (tag, vintage and wine point
     * at one another). The user's stored ties to it are added. null when it is not stored.
     */
    public synchronized Collection getCollection(long collectionId) {
        // True asks for the entries, so orderings come back linked to their tags.
        return readCollection(collectionId, true);
    }

    /**
     * Replaces the version (a new group order) and its groups.
     */
    public synchronized void updateVersionTable(Collection collection, Collection.Version version) {
        // Starts from the stored position, or 0 when the version is not stored.
        long position = queryLong("SELECT " + KEY_POSITION + " FROM " + TABLE_VERSIONS + " WHERE " + KEY_ID + " = ?", version.getId());
        // The version's index in the given collection, found by equals, takes over. E.g. a version
        // stored at 1 that is now first in the list gets position 0.
        if (collection.getVersions().indexOf(version) != -1) {
            position = collection.getVersions().indexOf(version);
        }

        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // One transaction covers the version row, the deletion of its old groups and the new
            // group rows.
            putVersion(collection.getId(), (int) position, version);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores a new or renamed group of the version.
     */
    public synchronized void updateGroupTable(Collection.Version version, Collection.Version.Group group) {
        // Not in a transaction, and the version row is not touched; the group's orderings stay.
        putGroup(version.getId(), group);
    }

    /**
     * The group with its version id and its stored orderings (without their tags), or null.
     */
    public synchronized Collection.Version.Group getGroup(long groupId) {
        // Reads with orderings, each carrying the group id of its row.
        return readGroup(groupId);
    }

    /**
     * Deletes the group with its entries and the collection tags they placed.
     */
    public synchronized void deleteGroup(Collection.Version.Group group) {
        String groupId = Long.toString(group.getId());
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // The tags go first, because they are found through the ordering rows deleted next;
            // the wine and vintage that held each tag stay.
            db.delete(TABLE_TAGS, KEY_ID + " IN (SELECT " + KEY_TAG_ID + " FROM " + TABLE_ORDERINGS + " WHERE " + KEY_GROUP_ID + " = ?)", new String[] { groupId });
            db.delete(TABLE_ORDERINGS, KEY_GROUP_ID + " = ?", new String[] { groupId });
            db.delete(TABLE_GROUPS, KEY_ID + " = ?", new String[] { groupId });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes the group's entries before they are stored again as a whole; entries made on the
     * device, which wait for the upload, stay.
     */
    public synchronized void clearGroupOrderings(Collection.Version.Group group) {
        // E.g. orderings 20 and -3 in the group: 20 goes, -3 stays.
        db().delete(TABLE_ORDERINGS, KEY_GROUP_ID + " = ? AND " + KEY_ID + " >= 0", new String[] { Long.toString(group.getId()) });
    }

    /**
     * Stores each ordering under the group id it carries.
     */
    public synchronized void updateOrderingTable(ArrayList<Collection.Version.Group.Ordering> orderings) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Collection.Version.Group.Ordering ordering : orderings) {
                // Each ordering's own group id decides its group here; the other overload takes
                // the group as an argument.
                putOrdering(ordering.getGroupId(), ordering);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the ordering in the group (its collection tag is stored with its wine).
     */
    public synchronized void updateOrderingTable(long groupId, Collection.Version.Group.Ordering ordering) {
        // The given group id is stored in the row even if the ordering carries another, and reads
        // take the row's id.
        putOrdering(groupId, ordering);
    }

    public synchronized void deleteOrdering(long orderingId) {
        // Only the ordering row goes; the tag it placed stays with its wine.
        db().delete(TABLE_ORDERINGS, KEY_ID + " = ?", new String[] { Long.toString(orderingId) });
    }
    //endregion

    //region User collections
    /**
     * Stores the user's tie to a collection; with updateCollection the collection it holds is
     * stored too.
     */
    public synchronized void updateUserCollectionTable(UserCollection userCollection, boolean updateCollection) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            putUserCollection(userCollection);

            // The tie goes in first, then the collection it holds, together with that collection's
            // own ties.
            if (updateCollection && userCollection.getCollection() != null) {
                putCollection(userCollection.getCollection());
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * The user's ties of one relationship type ("mycellar", "saved" ...). Each holds its stored
     * collection (versions and groups, without entries), which knows all the user's ties to it.
     */
    public synchronized ArrayList<UserCollection> getUserCollections(String relationshipType) {
        // True puts the stored collection into each tie.
        return readUserCollections(KEY_RELATIONSHIP_TYPE + " = ?", new String[] { relationshipType }, true);
    }

    public synchronized void deleteUserCollection(UserCollection userCollection) {
        // The collection the tie points at stays stored.
        db().delete(TABLE_USER_COLLECTIONS, KEY_ID + " = ?", new String[] { Long.toString(userCollection.getId()) });
    }

    /**
     * Deletes every tie, before the list is stored again as a whole.
     */
    public synchronized void clearUserCollectionTable() {
        // Collections and their versions stay; only the ties go.
        db().delete(TABLE_USER_COLLECTIONS, null, null);
    }
    //endregion

    //region Channels
    /**
     * Stores the channel; its collections are stored as collections.
     */
    public synchronized void updateChannelTable(Channel channel) {
        JsonObject json = toTree(channel);
        // The collections are stripped; readChannels rebuilds the list from the collection rows
        // with this channel id.
        json.remove("collections");

        ContentValues values = new ContentValues();
        values.put(KEY_ID, channel.getId());
        values.put(KEY_JSON, json.toString());
        // A single row, so no transaction is needed.
        db().insertWithOnConflict(TABLE_CHANNELS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The stored channel holding its stored collections, sorted by date with month headers as the
     * channel list shows them; null when it is not stored.
     */
    public synchronized Channel getChannel(long channelId) {
        ArrayList<Channel> channels = readChannels(KEY_ID + " = ?", new String[] { Long.toString(channelId) });
        // At most one row, since id is the key.
        return channels.size() > 0 ? channels.get(0) : null;
    }

    public synchronized ArrayList<Channel> getChannels() {
        // A null selection reads every channel.
        return readChannels(null, null);
    }

    public synchronized void clearChannelTable() {
        db().delete(TABLE_CHANNELS, null, null);
    }

    /**
     * The stored collections of the channel (versions and groups, without entries).
     */
    public synchronized ArrayList<Collection> getChannelCollections(long channelId) {
        ArrayList<Collection> collections = new ArrayList<>();
        for (long collectionId : queryLongs("SELECT " + KEY_ID + " FROM " + TABLE_COLLECTIONS + " WHERE " + KEY_CHANNEL_ID + " = ?", Long.toString(channelId))) {
            // False: groups are read without orderings.
            Collection collection = readCollection(collectionId, false);
            if (collection != null) {
                collections.add(collection);
            }
        }
        return collections;
    }

    /**
     * Deletes the channel's collection rows before its list is stored again; the versions and
     * groups of a collection opened before stay with their entries.
     */
    public synchronized void clearChannelCollections(Channel channel) {
        // E.g. a channel whose list shrank from three collections to two keeps only the two rows
        // stored again afterwards.
        db().delete(TABLE_COLLECTIONS, KEY_CHANNEL_ID + " = ?", new String[] { Long.toString(channel.getId()) });
    }
    //endregion

    //region Connections, feed and taste profile
    public synchronized void updateConnectionTable(Connection connection) {
        putJson(TABLE_CONNECTIONS, connection.getId(), connection);
    }

    public synchronized ArrayList<Connection> getConnections() {
        // Built through the row constructor: rows made by Gson alone skip the list row's own fields (enabled, selectable).
        ArrayList<Connection> connections = new ArrayList<>();
        for (JsonObject json : queryJson(TABLE_CONNECTIONS, null, null, null)) {
            // id and user_id must be in the stored JSON; type and user may be missing and become
            // null, and user is passed on as its JSON text.
            connections.add(new Connection(json.get("id").getAsLong(), json.get("user_id").getAsLong(),
                    json.has("type") ? json.get("type").getAsString() : null, json.has("user") ? json.get("user").toString() : null));
        }
        return connections;
    }

    public synchronized void deleteConnection(Connection connection) {
        db().delete(TABLE_CONNECTIONS, KEY_ID + " = ?", new String[] { Long.toString(connection.getId()) });
    }

    public synchronized void clearConnectionTable() {
        db().delete(TABLE_CONNECTIONS, null, null);
    }

    public synchronized void updateFeedMessageTable(FeedMessage feedMessage) {
        putJson(TABLE_FEED_MESSAGES, feedMessage.getId(), feedMessage);
    }

    public synchronized ArrayList<FeedMessage> getFeedMessages() {
        // Plain Gson objects, in table order.
        return readAll(TABLE_FEED_MESSAGES, FeedMessage.class);
    }

    public synchronized void updatePreferenceStyleTable(PreferenceStyle preferenceStyle) {
        putJson(TABLE_PREFERENCE_STYLES, preferenceStyle.getId(), preferenceStyle);
    }

    public synchronized ArrayList<PreferenceStyle> getPreferenceStyles() {
        return readAll(TABLE_PREFERENCE_STYLES, PreferenceStyle.class);
    }

    public synchronized void clearPreferenceStyleTable() {
        db().delete(TABLE_PREFERENCE_STYLES, null, null);
    }
    //endregion

    //region Writing
    private JsonObject toTree(Object object) {
        // The object must serialize to a JSON object; null would give JsonNull and throw here.
        return gson.toJsonTree(object).getAsJsonObject();
    }

    private void putJson(String table, long id, Object object) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, id);
        // The whole object is serialized, nothing stripped.
        values.put(KEY_JSON, gson.toJson(object));
        db().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void putVintage(long wineId, Vintage vintage) {
        JsonObject json = toTree(vintage);
        // Tags are stripped and stored as rows under this vintage and wine.
        json.remove("tags");

        ContentValues values = new ContentValues();
        values.put(KEY_ID, vintage.getId());
        values.put(KEY_WINE_ID, wineId);
        values.put(KEY_JSON, json.toString());
        db().insertWithOnConflict(TABLE_VINTAGES, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        for (Tag tag : vintage.getTags()) {
            putTag(tag, vintage.getId(), wineId);
        }
    }

    /**
     * The tag's wine is the one given, else the stored wine of its vintage, else its own wine id.
     */
    private void putTag(Tag tag, long vintageId, long wineId) {
        JsonObject json = toTree(tag);

        // 0 means not given, so the stored vintage row is asked next. Example: a tag on stored
        // vintage 15 of wine 42 gets 42; with vintage 15 not stored but wine_id 42 in the tag's
        // JSON it still gets 42; with neither it stays 0.
        if (wineId == 0) {
            wineId = queryLong("SELECT " + KEY_WINE_ID + " FROM " + TABLE_VINTAGES + " WHERE " + KEY_ID + " = ?", vintageId);
        }
        if (wineId == 0 && json.has(KEY_WINE_ID)) {
            wineId = json.get(KEY_WINE_ID).getAsLong();
        }

        ContentValues values = new ContentValues();
        values.put(KEY_ID, tag.getId());
        // The vintage id comes from the caller, not from the tag's JSON.
        values.put(KEY_VINTAGE_ID, vintageId);
        values.put(KEY_WINE_ID, wineId);
        // Collection id and type are copied out of the model for the clear and queue queries.
        values.put(KEY_COLLECTION_ID, tag.getCollectionId());
        values.put(KEY_TYPE, tag.getType());
        values.put(KEY_JSON, json.toString());
        db().insertWithOnConflict(TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void putUserCollection(UserCollection userCollection) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, userCollection.getId());
        values.put(KEY_COLLECTION_ID, userCollection.getCollection_id());
        values.put(KEY_RELATIONSHIP_TYPE, userCollection.getRelationship_type());
        values.put(KEY_JSON, toTree(userCollection).toString());
        db().insertWithOnConflict(TABLE_USER_COLLECTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The collection row, its versions and groups (when it carries versions) and the user's ties
     * it holds.
     */
    private void putCollection(Collection collection) {
        JsonObject json = toTree(collection);
        // Versions are stripped and stored as rows keyed to this collection.
        json.remove("versions");

        ContentValues values = new ContentValues();
        values.put(KEY_ID, collection.getId());
        values.put(KEY_CHANNEL_ID, collection.getChannelId());
        values.put(KEY_JSON, json.toString());
        db().insertWithOnConflict(TABLE_COLLECTIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        if (collection.getVersions().size() > 0) {
            String collectionId = Long.toString(collection.getId());
            // Old groups are deleted before old versions, because the group delete finds them
            // through the version rows; versions missing from the new list disappear too.
            db().delete(TABLE_GROUPS, KEY_VERSION_ID + " IN (SELECT " + KEY_ID + " FROM " + TABLE_VERSIONS + " WHERE " + KEY_COLLECTION_ID + " = ?)", new String[] { collectionId });
            db().delete(TABLE_VERSIONS, KEY_COLLECTION_ID + " = ?", new String[] { collectionId });

            for (int i = 0; i < collection.getVersions().size(); i++) {
                // Position is the list index, so reads return the versions in this order.
                putVersion(collection.getId(), i, collection.getVersions().get(i));
            }
        }

        // Ties come from the object in memory, as the Gson filter keeps them out of the JSON;
        // stored ties the collection does not hold stay.
        for (UserCollection userCollection : collection.getUserCollections()) {
            putUserCollection(userCollection);
        }
    }

    /**
     * Replaces the version row and its groups.
     */
    private void putVersion(long collectionId, int position, Collection.Version version) {
        JsonObject json = toTree(version);
        // Groups are stripped and stored as rows keyed to this version.
        json.remove("groups");

        ContentValues values = new ContentValues();
        values.put(KEY_ID, version.getId());
        values.put(KEY_COLLECTION_ID, collectionId);
        values.put(KEY_POSITION, position);
        values.put(KEY_JSON, json.toString());
        db().insertWithOnConflict(TABLE_VERSIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE);

        // Every stored group of the version goes before the new ones are put, so a group dropped
        // from the version disappears; its orderings stay in their own table.
        db().delete(TABLE_GROUPS, KEY_VERSION_ID + " = ?", new String[] { Long.toString(version.getId()) });
        for (Collection.Version.Group group : version.getGroups()) {
            putGroup(version.getId(), group);
        }
    }

    private void putGroup(long versionId, Collection.Version.Group group) {
        JsonObject json = toTree(group);
        // Orderings are stripped; they are written only through updateOrderingTable.
        json.remove("orderings");

        ContentValues values = new ContentValues();
        values.put(KEY_ID, group.getId());
        values.put(KEY_VERSION_ID, versionId);
        values.put(KEY_SORT_ORDER, group.getOrder());
        values.put(KEY_JSON, json.toString());
        db().insertWithOnConflict(TABLE_GROUPS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    private void putOrdering(long groupId, Collection.Version.Group.Ordering ordering) {
        ContentValues values = new ContentValues();
        values.put(KEY_ID, ordering.getId());
        values.put(KEY_GROUP_ID, groupId);
        values.put(KEY_TAG_ID, ordering.getCollectionVintageTagId());
        values.put(KEY_SORT_ORDER, ordering.getOrder());
        // The whole ordering is serialized; its group id column comes from the argument.
        values.put(KEY_JSON, gson.toJson(ordering));
        db().insertWithOnConflict(TABLE_ORDERINGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }
    //endregion

    //region Reading
    private JsonObject parse(String json) {
        return gson.fromJson(json, JsonObject.class);
    }

    /**
     * The first column of the first row as a long; 0 when there is no row.
     */
    private long queryLong(String sql, long arg) {
        Cursor cursor = db().rawQuery(sql, new String[] { Long.toString(arg) });
        try {
            // 0 both for no row and for a NULL column, so callers treat 0 as not found.
            return cursor.moveToFirst() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    private ArrayList<Long> queryLongs(String sql, String... args) {
        ArrayList<Long> values = new ArrayList<>();
        Cursor cursor = db().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                values.add(cursor.getLong(0));
            }
        } finally {
            cursor.close();
        }
        return values;
    }

    /**
     * The JSON column of each matching row, in the given order.
     */
    private ArrayList<JsonObject> queryJson(String table, String selection, String[] args, String orderBy) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        // Only the JSON column; a null selection returns every row.
        Cursor cursor = db().query(table, new String[] { KEY_JSON }, selection, args, null, null, orderBy);
        try {
            while (cursor.moveToNext()) {
                rows.add(parse(cursor.getString(0)));
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private <T> ArrayList<T> readAll(String table, Class<T> type) {
        ArrayList<T> objects = new ArrayList<>();
        for (JsonObject json : queryJson(table, null, null, null)) {
            objects.add(gson.fromJson(json, type));
        }
        return objects;
    }

    private ArrayList<Tag> readTags(String selection, String[] args) {
        ArrayList<Tag> tags = new ArrayList<>();
        // The boolean (id < 0) is 0 for server ids and 1 for local ones, so server tags come first
        // in ascending id, then local ones. E.g. ids 5, -1, 3, -2 come as 3, 5, -2, -1.
        for (JsonObject json : queryJson(TABLE_TAGS, selection, args, "(" + KEY_ID + " < 0), " + KEY_ID)) {
            tags.add(gson.fromJson(json, Tag.class));
        }
        return tags;
    }

    /**
     * The wine with its vintages (oldest id first, those made on the device last) and their tags;
     * each vintage points at the wine and each tag at its vintage.
     */
    private Wine readWine(long wineId) {
        ArrayList<JsonObject> wineRows = queryJson(TABLE_WINES, KEY_ID + " = ?", new String[] { Long.toString(wineId) }, null);
        // null when the wine row is missing; vintages or tags stored under it are not returned.
        if (wineRows.size() == 0) {
            return null;
        }

        JsonObject wineJson = wineRows.get(0);
        JsonArray vintages = new JsonArray();
        // Same server-first order as the tags.
        Cursor cursor = db().query(TABLE_VINTAGES, new String[] { KEY_ID, KEY_JSON }, KEY_WINE_ID + " = ?", new String[] { Long.toString(wineId) },
                null, null, "(" + KEY_ID + " < 0), " + KEY_ID);
        try {
            while (cursor.moveToNext()) {
                JsonObject vintageJson = parse(cursor.getString(1));
                JsonArray tags = new JsonArray();
                // A nested query per vintage, run while the vintage cursor stays open.
                for (JsonObject tagJson : queryJson(TABLE_TAGS, KEY_VINTAGE_ID + " = ?", new String[] { Long.toString(cursor.getLong(0)) }, "(" + KEY_ID + " < 0), " + KEY_ID)) {
                    tags.add(tagJson);
                }
                // The tags go back into the field putVintage stripped.
                vintageJson.add("tags", tags);
                vintages.add(vintageJson);
            }
        } finally {
            cursor.close();
        }
        // Also put back for a wine with no stored vintage, as an empty array.
        wineJson.add("vintages", vintages);

        // One Gson pass builds the wine, its vintages and their tags from the rebuilt tree.
        Wine wine = gson.fromJson(wineJson, Wine.class);
        // The stored JSON holds no back links, so each vintage and tag gets its parent set here.
        for (Vintage vintage : wine.getVintages()) {
            vintage.setWine(wine);
            for (Tag tag : vintage.getTags()) {
                tag.setVintage(vintage);
            }
        }
        return wine;
    }

    /**
     * The wines whose ids the query gives, skipping ids with no stored wine.
     */
    private ArrayList<Wine> readWines(String sql, String... args) {
        ArrayList<Wine> wines = new ArrayList<>();
        for (long wineId : queryLongs(sql, args)) {
            Wine wine = readWine(wineId);
            if (wine != null) {
                wines.add(wine);
            }
        }
        return wines;
    }

    /**
     * Returns the first tag with this id across all vintages, or null when none matches.
     */
    private Tag findTag(Wine wine, long tagId) {
        for (Vintage vintage : wine.getVintages()) {
            for (Tag tag : vintage.getTags()) {
                if (tag.getId() == tagId) {
                    return tag;
                }
            }
        }
        return null;
    }

    private ArrayList<Collection.Version.Group.Ordering> readOrderings(String selection, String[] args) {
        ArrayList<Collection.Version.Group.Ordering> orderings = new ArrayList<>();
        for (JsonObject json : orderingRows(selection, args)) {
            orderings.add(gson.fromJson(json, Collection.Version.Group.Ordering.class));
        }
        return orderings;
    }

    /**
     * Ordering JSON with the group id of its row.
     */
    private ArrayList<JsonObject> orderingRows(String selection, String[] args) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        // Equal sort orders fall back to id, so the order is the same on every read.
        Cursor cursor = db().query(TABLE_ORDERINGS, new String[] { KEY_GROUP_ID, KEY_JSON }, selection, args, null, null, KEY_SORT_ORDER + ", " + KEY_ID);
        try {
            while (cursor.moveToNext()) {
                JsonObject json = parse(cursor.getString(1));
                // addProperty replaces any group id already in the JSON, so the row's group is the
                // one read back, even where updateOrderingTable(long, ...) filed the ordering
                // under a group other than its own.
                json.addProperty(KEY_GROUP_ID, cursor.getLong(0));
                rows.add(json);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    /**
     * Group JSON with the version id of its row and, when asked, its orderings.
     */
    private ArrayList<JsonObject> groupRows(String selection, String[] args, boolean withOrderings) {
        ArrayList<JsonObject> rows = new ArrayList<>();
        Cursor cursor = db().query(TABLE_GROUPS, new String[] { KEY_ID, KEY_VERSION_ID, KEY_JSON }, selection, args, null, null, KEY_SORT_ORDER + ", " + KEY_ID);
        try {
            while (cursor.moveToNext()) {
                JsonObject json = parse(cursor.getString(2));
                // The version id comes from the row, so a group read on its own still knows its
                // version.
                json.addProperty(KEY_VERSION_ID, cursor.getLong(1));
                if (withOrderings) {
                    JsonArray orderings = new JsonArray();
                    // A nested query per group, run while the group cursor stays open.
                    for (JsonObject ordering : orderingRows(KEY_GROUP_ID + " = ?", new String[] { Long.toString(cursor.getLong(0)) })) {
                        orderings.add(ordering);
                    }
                    json.add("orderings", orderings);
                }
                rows.add(json);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }

    private Collection.Version.Group readGroup(long groupId) {
        ArrayList<JsonObject> rows = groupRows(KEY_ID + " = ?", new String[] { Long.toString(groupId) }, true);
        return rows.size() > 0 ? gson.fromJson(rows.get(0), Collection.Version.Group.class) : null;
    }

    /**
     * The collection JSON with its versions and their groups (with their orderings, when asked);
     * null when the collection is not stored.
     */
    private JsonObject collectionTree(long collectionId, boolean withOrderings) {
        ArrayList<JsonObject> collectionRows = queryJson(TABLE_COLLECTIONS, KEY_ID + " = ?", new String[] { Long.toString(collectionId) }, null);
        if (collectionRows.size() == 0) {
            return null;
        }

        JsonObject collectionJson = collectionRows.get(0);
        JsonArray versions = new JsonArray();
        Cursor cursor = db().query(TABLE_VERSIONS, new String[] { KEY_ID, KEY_JSON }, KEY_COLLECTION_ID + " = ?", new String[] { Long.toString(collectionId) },
                null, null, KEY_POSITION);
        try {
            while (cursor.moveToNext()) {
                JsonObject versionJson = parse(cursor.getString(1));
                JsonArray groups = new JsonArray();
                for (JsonObject group : groupRows(KEY_VERSION_ID + " = ?", new String[] { Long.toString(cursor.getLong(0)) }, withOrderings)) {
                    groups.add(group);
                }
                versionJson.add("groups", groups);
                versions.add(versionJson);
            }
        } finally {
            cursor.close();
        }
        collectionJson.add("versions", versions);

        return collectionJson;
    }

    /**
     * The collection with the user's ties to it; withEntries also links each ordering to the
     * collection tag inside its wine. An ordering whose tag or wine is not stored cannot be shown
     * and is left out.
     */
    private Collection readCollection(long collectionId, boolean withEntries) {
        // withEntries also decides whether groups come with orderings, so a read without entries
        // has none.
        JsonObject json = collectionTree(collectionId, withEntries);
        if (json == null) {
            return null;
        }

        Collection collection = gson.fromJson(json, Collection.class);

        // The ties are added from their table, since the Gson filter keeps them out of the
        // collection JSON.
        for (UserCollection userCollection : readUserCollections(KEY_COLLECTION_ID + " = ?", new String[] { Long.toString(collectionId) }, false)) {
            collection.addUserCollection(userCollection);
        }

        if (withEntries) {
            for (Collection.Version version : collection.getVersions()) {
                for (Collection.Version.Group group : version.getGroups()) {
                    // An iterator, so entries can be removed while walking the list.
                    Iterator<Collection.Version.Group.Ordering> orderings = group.getOrderings().iterator();
                    while (orderings.hasNext()) {
                        Collection.Version.Group.Ordering ordering = orderings.next();
                        // 0 when the tag is not stored, and then no wine is found.
                        long wineId = queryLong("SELECT " + KEY_WINE_ID + " FROM " + TABLE_TAGS + " WHERE " + KEY_ID + " = ?", ordering.getCollectionVintageTagId());
                        // A wine of its own for each entry, as lists set the entry's group on it.
                        Wine wine = readWine(wineId);
                        Tag tag = wine != null ? findTag(wine, ordering.getCollectionVintageTagId()) : null;
                        if (tag == null) {
                            // Removed from the returned collection only; the stored ordering row
                            // stays.
                            orderings.remove();
                            continue;
                        }
                        ordering.setTag(tag);
                        tag.setOrdering(ordering);
                    }
                }
            }
        }

        return collection;
    }

    /**
     * withCollection puts the stored collection (without entries) in each tie, in place of the
     * copy the tie was stored with, together with the user's ties to it.
     */
    private ArrayList<UserCollection> readUserCollections(String selection, String[] args, boolean withCollection) {
        ArrayList<UserCollection> userCollections = new ArrayList<>();

        // Ascending ids put ties made on the device, with negative ids, before server ones.
        Cursor cursor = db().query(TABLE_USER_COLLECTIONS, new String[] { KEY_COLLECTION_ID, KEY_JSON }, selection, args, null, null, KEY_ID);
        try {
            while (cursor.moveToNext()) {
                JsonObject json = parse(cursor.getString(1));
                if (withCollection) {
                    // Without orderings; when the collection is not stored, the tie keeps the copy
                    // it was stored with.
                    JsonObject collectionJson = collectionTree(cursor.getLong(0), false);
                    if (collectionJson != null) {
                        json.add("collection", collectionJson);
                    }
                }
                userCollections.add(gson.fromJson(json, UserCollection.class));
            }
        } finally {
            cursor.close();
        }

        // Done after the cursor is closed; the nested reads pass false, so this never goes deeper
        // than one level.
        if (withCollection) {
            for (UserCollection userCollection : userCollections) {
                if (userCollection.getCollection() != null) {
                    // Every tie of the collection is added, this one included as a separate
                    // object.
                    for (UserCollection tie : readUserCollections(KEY_COLLECTION_ID + " = ?", new String[] { Long.toString(userCollection.getCollection_id()) }, false)) {
                        userCollection.getCollection().addUserCollection(tie);
                    }
                }
            }
        }

        return userCollections;
    }

    private ArrayList<Channel> readChannels(String selection, String[] args) {
        ArrayList<Channel> channels = new ArrayList<>();
        for (JsonObject json : queryJson(TABLE_CHANNELS, selection, args, null)) {
            Channel channel = gson.fromJson(json, Channel.class);
            // A nested synchronized call on the same object; the lock is re-entrant, so it does
            // not block.
            ArrayList<Collection> collections = getChannelCollections(channel.getId());
            if (collections.size() > 0) {
                // Skipped for a channel without stored collections, which then gets no collections
                // added.
                channel.addCollections(Collection.addHeadersToCollections(Collection.sortCollectionsByDate(collections)));
            }
            channels.add(channel);
        }
        return channels;
    }
    //endregion
}
