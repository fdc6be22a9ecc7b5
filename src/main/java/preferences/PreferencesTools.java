/*
 * Caches the user's taste-profile styles in three layers: a list in memory, a database table and a
 * fetch from the remote API. getStyles decides on each call whether to fetch on the caller's
 * thread, start a background fetch, or only read. It then filters a copy of the memory list by
 * wine type and sorts it. Fetches go through getStylesFromAPI, which holds a one-permit semaphore
 * around the request and hands the result to saveStylesToDB, which rewrites both the table and the
 * memory list. Two shared-preference keys, "hasCalledPreferences" and "lastGrabbedStyles", record
 * whether a fetch has ever succeeded and when the last one started.
 */
package preferences;

import api.APISingleton;
import api.WRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Semaphore;

import models.PreferenceStyle;
import models.Profile;
import models.WineType;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

/**
 * Process-wide holder of the user's taste profile: the styles, each with the rating the user's
 * wines give it. Kept in memory and in the database; the semaphore serialises the API fetches.
 */
public class PreferencesTools {

    /**
     * Created lazily by getInstance and set back to null by clearData, so the next getInstance
     * builds a new instance whose memory list starts empty.
     */
    private static PreferencesTools preferencesTools;
    /**
     * Holds one permit, so only one getStylesFromAPI request runs at a time; a second caller
     * blocks in acquire until the first releases it.
     */
    private Semaphore preferencesToolsSemaphore = new Semaphore(1);

    // Every stored style of every wine type; null until first read.
    private ArrayList<PreferenceStyle> preferenceStyles;

    public static PreferencesTools getInstance() {
        if (preferencesTools == null) {
            preferencesTools = new PreferencesTools();
        }
        return preferencesTools;
    }

    /**
     * Drops the shared instance, and with it the styles held in memory.
     */
    public void clearData() {
        preferencesToolsSemaphore.release();
        preferencesTools = null;
    }

    /**
     * Discards the result; it only fills the cache, fetching on this thread when no fetch has yet
     * succeeded.
     */
    public void getPreferencesInitial() throws WRException, IOException, InterruptedException {
        getStyles(WineType.ALL, false, false);
    }

    /**
     * The wine types the user has styles for, in wine type order.
     */
    public ArrayList<WineType> getWineTypes(boolean refreshInBackground) throws WRException, IOException, InterruptedException {

        ArrayList<WineType> wineTypes = new ArrayList<>();

        for (PreferenceStyle preferenceStyle : getStyles(WineType.ALL, false, refreshInBackground)) {
            WineType wineType = preferenceStyle.getWineType();
            // Skips styles with no wine type and keeps each type once, so a type with ten styles
            // adds a single entry.
            if (wineType != null && !wineTypes.contains(wineType)) {
                wineTypes.add(wineType);
            }
        }

        Collections.sort(wineTypes, new Comparator<WineType>() {
            @Override
            public int compare(WineType w1, WineType w2) {
                // Sorts ascending by getOrder, so a type with order 1 comes before one with order
                // 2.
                return ((Integer) w1.getOrder()).compareTo(w2.getOrder());
            }
        });

        return wineTypes;
    }

    /**
     * The styles of one wine type (every style for ALL), sorted so that headers can be added:
     * by wine type for ALL, else by rating. A forced reload or a first call fetches on this thread.
     * Otherwise the stored styles are returned, and they are refreshed in the background when
     * asked to, or when they are older than five days ("lastGrabbedStyles" is set to 0 when a
     * rating changes); subscribers are then told to reload.
     */
    public ArrayList<PreferenceStyle> getStyles(WineType wineType, boolean forceReload, boolean refreshInBackground) throws WRException, IOException, InterruptedException {

        // "hasCalledPreferences" is set only after a successful fetch, so after a failed first
        // fetch the next call fetches on the caller's thread again.
        if (forceReload || !WRTools.getSharedPreferences().getBoolean("hasCalledPreferences", false)) {
            getStylesFromAPI();
        }

        else if (refreshInBackground || WRTools.has5DaysPassed(WRTools.getSharedPreferences().getLong("lastGrabbedStyles", 0))) {

            // Written before the thread starts, so calls in the meantime do not start a second
            // refresh.
            WRTools.getSharedPreferences().edit().putLong("lastGrabbedStyles", System.currentTimeMillis()).apply();

            WRTools.runNewThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        WRTools.startRepeatingWork("preferences");
                        getStylesFromAPI();
                        // Reached only when the fetch succeeds; on failure the exception is just
                        // printed and subscribers are not told.
                        EventBus.getDefault().post(PreferencesTools.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // In finally, so the "preferences" work is stopped whether the fetch
                        // succeeds or throws.
                        WRTools.stopRepeatingWork("preferences");
                    }
                }
            });
        }

        ArrayList<PreferenceStyle> styles = new ArrayList<>();
        // Read after any foreground fetch, so a forced reload returns the new styles, while a
        // background fetch still running leaves the old ones here.
        for (PreferenceStyle preferenceStyle : getStylesFromDB()) {
            if (wineType == WineType.ALL || preferenceStyle.getWineType() == wineType) {
                // Copies, so headers set by one screen do not show up in another.
                styles.add(new PreferenceStyle(preferenceStyle));
            }
        }

        if (wineType == WineType.ALL) {
            return PreferenceStyle.sortRefineStyles(styles);
        } else {
            return PreferenceStyle.sortPreferenceStyles(styles);
        }
    }

    /**
     * The styles held in memory, read from the database on first use.
     */
    public synchronized ArrayList<PreferenceStyle> getStylesFromDB() {
        // Returns the shared list itself, not a copy, so callers that change entries must copy
        // them first, as getStyles does.
        if (preferenceStyles == null) {
            DBHelper.getInstance().openDatabase();
            preferenceStyles = DBHelper.getInstance().getPreferenceStyles();
            DBHelper.getInstance().closeDatabase();
        }
        return preferenceStyles;
    }

    public void getStylesFromAPI() throws WRException, IOException, InterruptedException {

        // Stamped before the request, so a fetch that then fails still counts as recent for the
        // five-day check.
        WRTools.getSharedPreferences().edit().putLong("lastGrabbedStyles", System.currentTimeMillis()).apply();

        preferencesToolsSemaphore.acquire();

        try {
            Response<Profile> response = APISingleton.getService().getPreferences(WRTools.getUserId()).execute();

            if (!response.isSuccessful()) {
                // Throws before anything is saved, so on an error response the stored styles and
                // "hasCalledPreferences" stay as they were.
                throw new WRException(response.errorBody());
            }

            saveStylesToDB(response.body().getPreferenceStyles());

            WRTools.getSharedPreferences().edit().putBoolean("hasCalledPreferences", true).apply();
        }

        finally {
            preferencesToolsSemaphore.release();
        }
    }

    /**
     * Replaces the stored styles, in the database and in memory.
     */
    public synchronized void saveStylesToDB(ArrayList<PreferenceStyle> styles) {
        DBHelper.getInstance().openDatabase();
        // Clears the table first, so afterwards it holds exactly the given styles; an empty list
        // leaves it empty.
        DBHelper.getInstance().clearPreferenceStyleTable();
        for (PreferenceStyle preferenceStyle : styles) {
            DBHelper.getInstance().updatePreferenceStyleTable(preferenceStyle);
        }
        DBHelper.getInstance().closeDatabase();

        // A new list, so later adds or removals on the caller's list do not change the memory
        // cache.
        preferenceStyles = new ArrayList<>(styles);
    }
}
