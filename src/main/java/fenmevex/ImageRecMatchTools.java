/*
 * Holds the shared state of an image-recognition session: the ordered list of captured image files
 * and, keyed by each File, its media, recognition results, tag, matched and detail wines,
 * ordering, name and free-form info. Two process-wide instances exist, one for manage mode and one
 * for the other, both obtained through getInstance. Adding or removing a file and clearing the
 * data post an empty ImageRec on EventBus as a change signal. Getters hand out the live lists and
 * maps, so changes made through them post no event.
 */
package fenmevex;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Semaphore;

import models.Collection;
import models.ImageRec;
import models.Media;
import models.Tag;
import models.Wine;

import org.greenrobot.eventbus.EventBus;

public class ImageRecMatchTools {

    private static ImageRecMatchTools imageRecMatchTools;
    private static ImageRecMatchTools managerImageRecMatchTools;

    private String location;
    private boolean success;
    private ArrayList<File> files = new ArrayList<>();
    private HashMap<File, Media> imagesMap = new HashMap<>();
    private HashMap<File, ArrayList<ImageRec>> resultsMap = new HashMap<>();
    private HashMap<File, Collection.Version.Group.Ordering> orderingMap = new HashMap<>();
    private HashMap<File, Wine> detailsWineMap = new HashMap<>();
    private HashMap<File, Tag> tagMap = new HashMap<>();
    private HashMap<File, Wine> matchesMap = new HashMap<>();
    private HashMap<File, String> nameMap = new HashMap<>();
    private HashMap<File, HashMap<String, String>> infoMap = new HashMap<>();
    /**
     * Starts with one permit, and clearData releases it. A Semaphore does not cap permits at its
     * initial count, so a release without a matching acquire leaves more than one.
     */
    private Semaphore matchToolsSemaphore = new Semaphore(1);

    private boolean multiMode;
    private boolean manage;

    public ImageRecMatchTools(boolean success, boolean manage) {
        this.success = success;
        this.manage = manage;
    }

    /**
     * Each instance is created lazily on first request. Because of the else-if, a call with manage
     * true after the manager instance exists also creates the regular instance if it is still
     * missing. Both start with success false.
     */
    public static ImageRecMatchTools getInstance(boolean manage) {
        if (manage && managerImageRecMatchTools == null) {
            managerImageRecMatchTools = new ImageRecMatchTools(false, true);
        } else if (imageRecMatchTools == null) {
            imageRecMatchTools = new ImageRecMatchTools(false, false);
        }

        if (manage) {
            return managerImageRecMatchTools;
        } else {
            return imageRecMatchTools;
        }
    }

    public boolean isManage() {
        return manage;
    }

    /**
     * In multi mode the captured data is kept across calls; otherwise everything is cleared while
     * multiMode stays as set.
     */
    public void clearIfNotMulti() {
        if (!isMultiMode()) {
            clearData(false);
        }
    }

    /**
     * Empties location, the file list and every per-file map. multiMode is reset only when asked,
     * and success and manage are left untouched.
     */
    public void clearData(boolean clearMultiMode) {
        location = null;
        files.clear();
        imagesMap.clear();
        resultsMap.clear();
        tagMap.clear();
        matchesMap.clear();
        detailsWineMap.clear();
        orderingMap.clear();
        nameMap.clear();
        infoMap.clear();
        if (clearMultiMode) {
            this.multiMode = false;
        }
        EventBus.getDefault().post(new ImageRec());
        matchToolsSemaphore.release();
    }

    public Semaphore getMatchToolsSemaphore() {
        return matchToolsSemaphore;
    }

    /**
     * Removes only the newest file from the list, and its entries in the per-file maps remain.
     * When the list is empty it does nothing and posts nothing.
     */
    public void removeLast() {
        if (getFiles().size() > 0) {
            getFiles().remove(getFiles().size() - 1);
            EventBus.getDefault().post(new ImageRec());
        }
    }

    public boolean isSuccess() {
        return success;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setMultiMode(boolean multiMode) {
        this.multiMode = multiMode;
    }

    public boolean isMultiMode() {
        return multiMode;
    }

    public ArrayList<File> getFiles() {
        return files;
    }

    public HashMap<File, String> getNameMap() {
        return nameMap;
    }

    public void addFile(File file) {
        files.add(file);
        EventBus.getDefault().post(new ImageRec());
    }

    public HashMap<File, Media> getImagesMap() {
        return imagesMap;
    }

    public HashMap<File, ArrayList<ImageRec>> getResultsMap() {
        return resultsMap;
    }

    public HashMap<File, Tag> getTagMap() {
        return tagMap;
    }

    public HashMap<File, Wine> getMatchesMap() {
        return matchesMap;
    }

    public HashMap<File, HashMap<String, String>> getInfoMap() {
        return infoMap;
    }

    /**
     * Creates the inner map for a file on first use; a repeated key overwrites its earlier value.
     */
    public void updateInfoMap(File file, String key, String value) {
        HashMap<String, String> keyValueMap = getInfoMap().get(file);
        if (keyValueMap == null) {
            keyValueMap = new HashMap<>();
            getInfoMap().put(file, keyValueMap);
        }

        keyValueMap.put(key, value);
    }

    public HashMap<File, Wine> getDetailsWineMap() {
        return detailsWineMap;
    }

    public HashMap<File, Collection.Version.Group.Ordering> getOrderingMap() {
        return orderingMap;
    }
}
