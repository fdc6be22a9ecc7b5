/*
 * Names the journal lists, pairing each with a localized title and a key that prefixes its entries
 * in shared preferences. Those entries hold a collection id and a last-fetch time, both read as 0
 * when unset. Two static lookups turn tag types or preference keys back into constants.
 */
package journal;

import com.ringit.wineringsdk.R;

import tools.WRTools;
import tools.WineRingApp;

public enum JournalType {
    /**
     * Titles come from string resources when the enum first initializes, so the app context must
     * already be set by then.
     */
    RATING(WineRingApp.getAppContext().getString(R.string.rated_wines), "ratings"),
    WISHLIST(WineRingApp.getAppContext().getString(R.string.wishlist), "wishlist"),
    COLLECTIONS(WineRingApp.getAppContext().getString(R.string.collections), "collections"),
    FEED(WineRingApp.getAppContext().getString(R.string.feed), "feed"),
    PURCHASES(WineRingApp.getAppContext().getString(R.string.collections), "purchases");

    private String title;
    private String sharedPrefsKey;

    JournalType(String title, String sharedPrefsKey) {
        this.title = title;
        this.sharedPrefsKey = sharedPrefsKey;
    }

    /**
     * Reads "<key>_id", for example "wishlist_id".
     */
    public long getCollectionId() {
        return WRTools.getSharedPreferences().getLong(sharedPrefsKey + "_id", 0);
    }

    public long getLastGrabbedMillis() {
        return WRTools.getSharedPreferences().getLong(sharedPrefsKey + "LastGrabbed", 0);
    }

    public String getSharedPrefsKey() {
        return sharedPrefsKey;
    }

    /**
     * apply() saves in the background. getLastGrabbedMillis reads the same "<key>LastGrabbed"
     * entry, for example "ratingsLastGrabbed".
     */
    public void setLastGrabbedMillis() {
        long now = System.currentTimeMillis();

        WRTools.getSharedPreferences().edit()
                .putLong(sharedPrefsKey + "LastGrabbed", now)
                .apply();
    }

    public String getTitle() {
        return title;
    }

    /**
     * Every constant returns the same last-used sort.
     */
    public WineSortType getWineSortType() {
        return WineSortType.getLastWineSortType();
    }

    /**
     * Tag types use singular "rating", unlike the key "ratings". Null or other input gives null.
     */
    public static JournalType getJournalTypeBasedOffTagType(String type) {
        if(type != null) {
            switch (type) {
                case "wishlist":
                    return JournalType.WISHLIST;
                case "rating":
                    return JournalType.RATING;
            }
        }

        return null;
    }

    /**
     * Reverses getSharedPrefsKey for all five constants. Null or unknown keys give null.
     */
    public static JournalType getJournalTypeBasedOffSharedPrefsKey(String key) {
        if(key != null) {
            switch (key) {
                case "wishlist":
                    return JournalType.WISHLIST;
                case "ratings":
                    return JournalType.RATING;
                case "collections":
                    return JournalType.COLLECTIONS;
                case "feed":
                    return JournalType.FEED;
                case "purchases":
                    return JournalType.PURCHASES;
            }
        }

        return null;
    }
}
