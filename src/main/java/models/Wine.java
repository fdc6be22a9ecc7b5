/*
 * Models a wine as the app's central record: vintages hang off the wine and tags off the vintages,
 * and nearly every query (rating, wishlist, skip, collection entry, journal date, dirtiness) walks
 * that two-level tree. Collection screens give each listed copy a WineGroup, positions and a
 * collection, which getCollectionId, getCollectionTag, getBadge and getImage read before falling
 * back to the vintages. Journal lists pass through sortItems, whose isShown applies a
 * WineSortType's color, journal-type and channel filters before its comparator sorts. As a list
 * row, bindViewHolder reads the adapter's passed object and variation to choose the layout, and
 * ViewHolder forwards taps to the adapter's supplementary listener by action code.
 */
package models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import journal.JournalType;
import journal.Journalable;
import journal.WineSortType;

import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

/**
 * A wine with its vintages (which hold the user's tags) and label images. In a collection list a
 * copy of the wine also carries its group and ordering (the WineGroup), its positions and the
 * collection. A wine made on the device gets a negative id until it is uploaded. A list row, also
 * posted on the EventBus when it changes. Equality and hash use the id; after an upload the old
 * local id still counts as equal (setOldIdForEqualityPurposes).
 */
public class Wine extends BaseRecyclerViewItem implements Parcelable, IFilterable, Journalable {
    private long id;
    private String name;
    private String brand;
    private String geography;
    private String grape;
    private String type;
    /**
     * Price class; 0 or less shows no price, and getPriceFull maps 1 to the first entry of the
     * price range array.
     */
    private int num_dollar_signs;
    private boolean is_being_identified;
    private Media primary_image;
    /**
     * addImage keeps primary_image pointing at one of these same objects, which setBackImage
     * relies on when it compares by reference.
     */
    private ArrayList<Media> images;
    private ArrayList<Vintage> vintages;

    // context of a copy shown in a list; not JSON
    private transient WineGroup wineGroup;
    private transient Collection collection;
    /**
     * Filled by whoever lays out the collection list; getBadge shows it for the "smalln" method.
     */
    private transient int positionInGroup;
    /**
     * getBadge shows it for the "bign" method; nothing else here reads it.
     */
    private transient int totalPosition;
    /**
     * Drawn as the batch check box state and reset by clearTransients.
     */
    private transient boolean checked;
    /**
     * An earlier id of this wine, 0 for none; equals treats a wine that has this id as the same
     * wine.
     */
    private transient long oldIdForEqualityPurposes;

    /**
     * Static and starting at 0, so the first local id of a run comes straight from the clock and
     * later ones only go down.
     */
    private static long lastLocalId;

    // adapter variations of the collection details list (CollectionDetailsFragment)
    private static final int VARIATION_COLLAPSED = 2;
    private static final int VARIATION_EXPANDED = 3;
    private static final int VARIATION_BATCH = 4;

    /**
     * A new local id, negative and lower than any handed out before, so records made on the device
     * never clash with server ids (which are positive) or with one another.
     */
    static synchronized long newLocalId() {
        // Example: at clock 1000 the id is -1000; a second call in the same millisecond gets -1000
        // again, which is not below -1000, so it becomes -1001. synchronized keeps two threads
        // from taking the same value.
        long localId = -System.currentTimeMillis();
        if (localId >= lastLocalId) {
            localId = lastLocalId - 1;
        }
        lastLocalId = localId;
        return localId;
    }

    public Wine() {
    }

    public Wine(long id) {
        this.id = id;
    }

    /**
     * Copies the wine's own data but not its vintages, which the caller adds, nor its list
     * context.
     */
    public Wine(Wine wine) {
        this.id = wine.id;
        this.name = wine.name;
        this.brand = wine.brand;
        this.geography = wine.geography;
        this.grape = wine.grape;
        this.type = wine.type;
        this.num_dollar_signs = wine.num_dollar_signs;
        this.is_being_identified = wine.is_being_identified;
        this.primary_image = wine.primary_image;
        // The list is copied so adding images to the copy leaves the source's list alone, but the
        // Media objects and primary_image are shared with the source.
        this.images = wine.images != null ? new ArrayList<>(wine.images) : null;
        this.oldIdForEqualityPurposes = wine.oldIdForEqualityPurposes;
    }

    /**
     * A stand-in row, with id 0 and no name, for an entry of a group that is still loading.
     */
    public Wine(Collection.Version.Group group, Collection.Version.Group.Ordering ordering) {
        // No id, name or vintages; bindViewHolder hides the vintage line because name is null.
        this.wineGroup = new WineGroup(group, ordering);
    }

    /**
     * A wine entered by hand on the device. Either label file may be null.
     */
    public Wine(String name, String brand, String geography, String grape, String type, File front, File back) {
        this.id = newLocalId();
        this.name = name;
        this.brand = brand;
        this.geography = geography;
        this.grape = grape;
        this.type = type;
        // The front photo goes in first and becomes primary; the back photo becomes primary only
        // when there is no front photo.
        if (front != null) {
            addImage(new Media(front.getAbsolutePath()), "front");
        }
        if (back != null) {
            addImage(new Media(back.getAbsolutePath()), "back");
        }
    }

    /**
     * A wine submitted from a label photo; the image may be null.
     */
    public Wine(String name, Media image) {
        this.id = newLocalId();
        this.name = name;
        // addImage(Object) ignores a null image but still creates the empty images list.
        addImage(image);
    }

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getRegion() {
        return geography;
    }

    public void setRegion(String region) {
        this.geography = region;
    }

    public String getGrape() {
        return grape;
    }

    public void setGrape(String grape) {
        this.grape = grape;
    }

    /**
     * "red", "white", "rosé", "sparkling" or "fortified" (see WineType).
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isBeingIdentified() {
        return is_being_identified;
    }

    public Media getPrimaryImage() {
        return primary_image;
    }

    public ArrayList<Vintage> getVintages() {
        if (vintages == null) vintages = new ArrayList<>();
        return vintages;
    }

    public WineGroup getWineGroup() {
        return wineGroup;
    }

    public void setWineGroup(WineGroup wineGroup) {
        this.wineGroup = wineGroup;
    }

    public Collection getCollection() {
        return collection;
    }

    public void setCollection(Collection collection) {
        this.collection = collection;
    }

    /**
     * 1-based place of the row under its header.
     */
    public int getPositionInGroup() {
        return positionInGroup;
    }

    public void setPositionInGroup(int positionInGroup) {
        this.positionInGroup = positionInGroup;
    }

    public void setTotalPosition(int totalPosition) {
        this.totalPosition = totalPosition;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void setOldIdForEqualityPurposes(long oldIdForEqualityPurposes) {
        this.oldIdForEqualityPurposes = oldIdForEqualityPurposes;
    }
    //endregion

    public Collection.Version.Group getGroup() {
        // Both accessors answer null outside a collection list, where wineGroup is unset.
        return wineGroup != null ? wineGroup.getGroup() : null;
    }

    public Collection.Version.Group.Ordering getOrdering() {
        return wineGroup != null ? wineGroup.getOrdering() : null;
    }

    /**
     * The collection this wine is looked at in: the one set on it, else the one of its group's
     * entry; 0 outside a collection.
     */
    public long getCollectionId() {
        if (collection != null) {
            return collection.getId();
        }
        if (getOrdering() != null && getOrdering().getTag() != null) {
            return getOrdering().getTag().getCollectionId();
        }
        return 0;
    }

    /**
     * Resets the list state that must not outlive the current screen: the batch check mark and the
     * old id kept for matching after an upload.
     */
    public void clearTransients() {
        // Positions, group and collection are left as they are.
        checked = false;
        oldIdForEqualityPurposes = 0;
    }

    /**
     * Made on the device and not uploaded yet.
     */
    public boolean isOnlyLocal() {
        return id < 0;
    }

    /**
     * The wine itself is not on the server yet, so it has to be created before its vintage and
     * tags.
     */
    public boolean isOnlyWineDirty() {
        return id < 0;
    }

    /**
     * The wine, one of its vintages or tags, or its collection entry still waits for the upload.
     */
    public boolean isWineDirtyOrChildren() {
        // A local wine is dirty at once; otherwise a local vintage, a dirty tag or a local
        // collection entry (negative ordering id) each count. Example: a server wine with vintage
        // 55 whose only tag is dirty returns true.
        if (id < 0) {
            return true;
        }
        for (Vintage vintage : getVintages()) {
            if (vintage.getId() < 0) {
                return true;
            }
            for (Tag tag : vintage.getTags()) {
                if (tag.isDirty()) {
                    return true;
                }
            }
        }
        return getOrdering() != null && getOrdering().getId() < 0;
    }

    //region Images
    /**
     * Accepts a Media, String path, Uri or File; any other type, or null, adds nothing. A back
     * image never replaces the primary image; any other image becomes the primary one.
     */
    public void addImage(Object image) {
        // The list is created even when nothing ends up added, so images is non-null after any
        // call.
        if (images == null) {
            images = new ArrayList<>();
        }
        if (image != null) {
            Media media = null;
            if (image instanceof Media) {
                media = (Media) image;
            } else if (image instanceof String) {
                media = new Media((String) image);
            } else if (image instanceof Uri) {
                // A Uri keeps its string form as the path.
                media = new Media(image.toString());
            } else if (image instanceof File) {
                media = new Media(((File) image).getAbsolutePath());
            }
            if (media != null) {
                images.add(media);
                // Example: adding back then front makes front primary; front then back keeps
                // front; a lone back image becomes primary.
                if (primary_image == null || !"back".equals(media.getPosition())) {
                    primary_image = media;
                }
            }
        }
    }

    /**
     * Adds the image with its label position ("front" or "back"); null adds nothing.
     */
    public void addImage(Media image, String position) {
        if (image != null) {
            // Overwrites any position the Media already had.
            image.setPosition(position);
            addImage(image);
        }
    }

    /**
     * Adds a label photo file at this place of the image list.
     */
    public void addImage(int index, File file, String position) {
        // file must not be null and index must lie between 0 and the list size, as
        // ArrayList.add(int, E) requires.
        if (images == null) {
            images = new ArrayList<>();
        }
        Media media = new Media(file.getAbsolutePath());
        media.setPosition(position);
        images.add(index, media);
        if (primary_image == null || !"back".equals(position)) {
            primary_image = media;
        }
    }

    /**
     * The first image in the back position, or null.
     */
    public Media getBackImage() {
        if (images != null) {
            for (Media media : images) {
                if ("back".equals(media.getPosition())) {
                    return media;
                }
            }
        }
        return null;
    }

    /**
     * Replaces every back image by this one; null just removes them.
     */
    public void setBackImage(Media backImage) {
        if (images != null) {
            // Walks backwards so removing an item never shifts one not yet looked at.
            for (int i = images.size() - 1; i >= 0; i--) {
                if ("back".equals(images.get(i).getPosition())) {
                    // remove(i) returns the removed Media and the test is by reference, so only
                    // the very object held as primary clears it.
                    if (images.remove(i) == primary_image) {
                        primary_image = null;
                    }
                }
            }
            // Example: images [front, back] with front primary stay front-primary; images [back]
            // alone empty the list and leave primary null, and the new back image then becomes
            // primary in addImage.
            if (primary_image == null && !images.isEmpty()) {
                primary_image = images.get(0);
            }
        }
        if (backImage != null) {
            addImage(backImage, "back");
        }
    }

    /**
     * Path of the label to show. Inside a collection it is the image of the entry's own vintage
     * when that vintage has one; otherwise the wine's primary image. null when there is none.
     */
    public String getImage(boolean inCollection) {
        if (inCollection) {
            Tag collectionTag = getCollectionTag();
            // A collection entry whose vintage has no image of its own falls back to the wine's
            // label.
            if (collectionTag != null && collectionTag.getVintage() != null && collectionTag.getVintage().getImage() != null) {
                return collectionTag.getVintage().getImage().getPath();
            }
        }
        return primary_image != null ? primary_image.getPath() : null;
    }
    //endregion

    //region Price
    /**
     * "$" repeated numDollarSigns times; "" for none.
     */
    public static String getPriceFromSigns(int numDollarSigns) {
        StringBuilder price = new StringBuilder();
        // Zero or negative counts give "".
        for (int i = 0; i < numDollarSigns; i++) {
            price.append("$");
        }
        return price.toString();
    }

    /**
     * The price class as dollar signs, "$" to "$$$$$".
     */
    public String getPrice() {
        return getPriceFromSigns(num_dollar_signs);
    }

    /**
     * The price class with its range, for example "$$ (US$15 – 30)"; "" for none.
     */
    public String getPriceFull() {
        // The range array is read from the app resources on every call.
        String[] ranges = WineRingApp.getAppContext().getResources().getStringArray(R.array.price_ranges);
        if (num_dollar_signs <= 0) {
            return "";
        }
        // Example: with four ranges, 2 signs give "$$ (" plus ranges[1] plus ")", while 6 signs
        // give just "$$$$$$".
        if (num_dollar_signs > ranges.length) {
            return getPrice();
        }
        return getPrice() + " (" + ranges[num_dollar_signs - 1] + ")";
    }

    public int getPriceIcon() {
        // The same icon for every wine, whatever its price class.
        return R.drawable.ic_price_nocircle_black;
    }
    //endregion

    //region Vintages
    /**
     * The vintage holding the newest tag; without dated tags, the last vintage of the list. null
     * without vintages.
     */
    public Vintage getMostRecentVintage() {
        Vintage mostRecentVintage = null;
        Date mostRecentDate = null;
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                Date date = tag.getCreatedAtDate();
                // Not-before means a tie goes to the later tag: two tags with one date in vintages
                // 2014 then 2016 pick 2016.
                if (date != null && (mostRecentDate == null || !date.before(mostRecentDate))) {
                    mostRecentDate = date;
                    mostRecentVintage = vintage;
                }
            }
        }
        // Reached only when no tag anywhere has a date; the list's last vintage stands in.
        if (mostRecentVintage == null && getVintages().size() > 0) {
            mostRecentVintage = getVintages().get(getVintages().size() - 1);
        }
        return mostRecentVintage;
    }

    /**
     * Linear search; local negative ids are matched the same way as server ids.
     */
    public Vintage getVintageWithId(long vintageId) {
        for (Vintage vintage : getVintages()) {
            if (vintage.getId() == vintageId) {
                return vintage;
            }
        }
        return null;
    }

    /**
     * Returns the first vintage of that year in list order; 0 finds the non-vintage one and -1 the
     * unchosen one.
     */
    public Vintage getVintageWithYear(int year) {
        for (Vintage vintage : getVintages()) {
            if (vintage.getYear() == year) {
                return vintage;
            }
        }
        return null;
    }

    /**
     * A vintage the wine already holds (same id) takes over the tags of the new one instead of
     * being added twice.
     */
    public void addVintage(Vintage vintage) {
        Vintage existingVintage = getVintageWithId(vintage.getId());
        if (existingVintage == null) {
            getVintages().add(vintage);
        } else if (existingVintage != vintage) {
            existingVintage.addTags(vintage.getTags());
        }
    }

    /**
     * Vintages of another copy of this wine. A local one (negative id) of a year this wine already
     * holds is that year's vintage: it gives it its tags and is not added again.
     */
    public void addVintages(ArrayList<Vintage> vintages) {
        // Iterates a copy, so passing this wine's own vintage list cannot break the loop when
        // addVintage appends to it.
        for (Vintage vintage : new ArrayList<>(vintages)) {
            // Server vintages (id 0 or more) skip the year match and go straight to the id match
            // of addVintage. Example: a local 2015 vintage merged into a wine holding server
            // vintage 2015 hands its tags to that vintage.
            Vintage sameYear = vintage.getId() < 0 ? getVintageWithYear(vintage.getYear()) : null;
            if (sameYear == null) {
                addVintage(vintage);
            } else if (sameYear != vintage) {
                sameYear.addTags(vintage.getTags());
            }
        }
    }
    //endregion

    //region Tags
    /**
     * The collection entry of this wine: the tag of its group's ordering, else the first
     * collection tag of its vintages. null when there is none.
     */
    public Tag getCollectionTag() {
        // The entry set by the collection list wins, so a wine listed in one collection answers
        // that entry even when its vintages carry entries of other collections.
        if (getOrdering() != null && getOrdering().getTag() != null) {
            return getOrdering().getTag();
        }
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                if (tag.isCollection()) {
                    return tag;
                }
            }
        }
        return null;
    }

    public ArrayList<Tag> getRatingsTags() {
        ArrayList<Tag> ratings = new ArrayList<>();
        // In vintage order, then tag order within each vintage; a new list on each call.
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                if (tag.isRating()) {
                    ratings.add(tag);
                }
            }
        }
        return ratings;
    }

    /**
     * The newest rating over all vintages, or null.
     */
    public Tag getMostRecentRating() {
        Tag mostRecentRating = null;
        for (Tag tag : getRatingsTags()) {
            // A fresh comparator per comparison; ties go to the later tag because a result of 0
            // also replaces the pick. Which tag counts as newest rests on Tag.TagComparator
            // ordering it first.
            if (mostRecentRating == null || new Tag.TagComparator().compare(tag, mostRecentRating) <= 0) {
                mostRecentRating = tag;
            }
        }
        return mostRecentRating;
    }

    public Tag getWishlistTag() {
        // First match in vintage then tag order; later wishlist tags are never looked at.
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                if (tag.isWishlist()) {
                    return tag;
                }
            }
        }
        return null;
    }

    public Tag getSkippedTag() {
        // Read by isShown, where a skipped wine needs WISHLIST in jumpstart.
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                if (tag.isSkip()) {
                    return tag;
                }
            }
        }
        return null;
    }

    public boolean isOnWishlist() {
        return getWishlistTag() != null;
    }

    public boolean hasBeenRated() {
        return getMostRecentRating() != null;
    }

    /**
     * The rating of the newest rating tag; NONE when unrated.
     */
    public RatingType getRatingType() {
        Tag rating = getMostRecentRating();
        return rating != null ? rating.getRatingType() : RatingType.NONE;
    }

    /**
     * What the wine's detail lists: every tag of every vintage, except collection entries of
     * collections that are not among the user's own cellars.
     */
    public ArrayList<Tag> getTimelineTags(ArrayList<Long> myCellarCollectionIds) {
        ArrayList<Tag> timelineTags = new ArrayList<>();
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                // Example: with ids [7], a collection tag of collection 7 and every non-collection
                // tag are kept, while a collection tag of collection 9 is dropped. The id list
                // must not be null.
                if (!tag.isCollection() || myCellarCollectionIds.contains(tag.getCollectionId())) {
                    timelineTags.add(tag);
                }
            }
        }
        return timelineTags;
    }

    /**
     * The date of the newest tag, the wine's place in the journal; the epoch without tags.
     */
    public Date getMostRecentJournalEntry() {
        Date mostRecentDate = null;
        for (Vintage vintage : getVintages()) {
            for (Tag tag : vintage.getTags()) {
                Date date = tag.getCreatedAtDate();
                // Strictly after, so ties keep the first date seen; only the date is returned, so
                // that does not change the result. No dated tags give new Date(0).
                if (date != null && (mostRecentDate == null || date.after(mostRecentDate))) {
                    mostRecentDate = date;
                }
            }
        }
        return mostRecentDate != null ? mostRecentDate : new Date(0);
    }

    /**
     * Puts the tag in this wine's vintage with the tag's vintage id, replacing the copy with the
     * same id and taking it out of any other vintage. A vintage the wine lacks is added with it.
     */
    public void updateTag(Tag tag) {
        // The vintage object on the tag wins over its stored vintage id when both exist.
        long vintageId = tag.getVintage() != null ? tag.getVintage().getId() : tag.getVintageId();
        for (Vintage vintage : getVintages()) {
            if (vintage.getId() != vintageId) {
                // Removes in place from each vintage's own list, unlike removeTag, which swaps in
                // a copy; this is what moves a tag whose year changed.
                vintage.getTags().remove(tag);
            }
        }
        Vintage vintage = getVintageWithId(vintageId);
        // A tag pointing at a vintage this wine lacks brings that vintage in; a tag with only an
        // unknown vintage id is removed everywhere and added nowhere.
        if (vintage == null && tag.getVintage() != null) {
            vintage = tag.getVintage();
            getVintages().add(vintage);
        }
        if (vintage != null) {
            vintage.addTag(tag);
            // Re-links the tag to the wine's own vintage object, which may differ from the one the
            // tag came with.
            tag.setVintage(vintage);
        }
    }

    public void removeTag(Tag tag) {
        for (Vintage vintage : getVintages()) {
            // Applied to every vintage, so the tag goes from whichever year held it.
            vintage.removeTag(tag);
        }
    }

    /**
     * The wine's label in a collection, by the collection's badge method: its own badge
     * ("badge"), its number in its group ("smalln") or in the whole list ("bign"); null for
     * "none".
     */
    public String getBadge(Collection collection) {
        String badgeMethod = collection.getBadgeMethod();
        // The method compares ignoring case, so "SmallN" works too; a null or unknown method gives
        // null.
        if ("badge".equalsIgnoreCase(badgeMethod)) {
            return getCollectionTag() != null ? getCollectionTag().getBadge() : null;
        } else if ("smalln".equalsIgnoreCase(badgeMethod)) {
            return Integer.toString(positionInGroup);
        } else if ("bign".equalsIgnoreCase(badgeMethod)) {
            return Integer.toString(totalPosition);
        }
        return null;
    }
    //endregion

    //region Sorting
    /**
     * Keeps the items the sort type's filters let through, then sorts them with its comparator,
     * into a new list:
     * - colors (wine types) apply unless null or all five;
     * - journal types: saved collections need COLLECTIONS, feed messages FEED, and a wine needs
     *   RATING and a rating, WISHLIST and a wishlist mark, or PURCHASES and a collection entry;
     *   null lets everything through;
     * - in jumpstart (jumpstartType set) a rated wine needs RATING and a skipped one WISHLIST (shown
     *   as "skips"), and a channel id other than 0 keeps the wines of that channel's collections.
     */
    public static ArrayList<BaseRecyclerViewItem> sortItems(ArrayList<BaseRecyclerViewItem> items, WineSortType wineSortType, JumpstartType jumpstartType) {
        ArrayList<BaseRecyclerViewItem> sortedItems = new ArrayList<>();
        for (BaseRecyclerViewItem item : items) {
            if (isShown(item, wineSortType, jumpstartType)) {
                sortedItems.add(item);
            }
        }
        // Collections.sort is stable, so items the comparator ranks equal keep their order from
        // items.
        Collections.sort(sortedItems, wineSortType.getComparator());
        return sortedItems;
    }

    private static boolean isShown(BaseRecyclerViewItem item, WineSortType wineSortType, JumpstartType jumpstartType) {
        HashSet<JournalType> journalTypes = wineSortType.getJournalTypes();
        // Saved collections and feed items never go through the color or jumpstart filters.
        if (item instanceof Collection) {
            return journalTypes == null || journalTypes.contains(JournalType.COLLECTIONS);
        }
        if (!(item instanceof Wine)) {
            // Any item that is neither a Collection nor a Wine counts as a feed message.
            return journalTypes == null || journalTypes.contains(JournalType.FEED);
        }
        Wine wine = (Wine) item;
        HashSet<String> colors = wineSortType.getColors();
        // Five colors count as no filter. Example: colors {red, white} keep a wine of type "Red"
        // and drop one of type "rosé" or with no type.
        if (colors != null && colors.size() != 5 && (wine.getType() == null || !colors.contains(wine.getType().toLowerCase()))) {
            return false;
        }
        if (jumpstartType != null) {
            // A wine with no collection is dropped whenever a channel is chosen.
            if (wineSortType.getChannelId() != 0 && (wine.getCollection() == null || wine.getCollection().getSortChannelId() != wineSortType.getChannelId())) {
                return false;
            }
            if (journalTypes != null) {
                if (wine.hasBeenRated() && !journalTypes.contains(JournalType.RATING)) {
                    return false;
                }
                if (wine.getSkippedTag() != null && !journalTypes.contains(JournalType.WISHLIST)) {
                    return false;
                }
            }
            // Jumpstart ends here, so once the channel test passes, unrated and unskipped wines
            // always pass and PURCHASES plays no part.
            return true;
        }
        if (journalTypes == null) {
            return true;
        }
        // A wine needs only one selected type it satisfies: with RATING and WISHLIST chosen, a
        // rated wine not on the wishlist is kept.
        return (journalTypes.contains(JournalType.RATING) && wine.hasBeenRated())
                || (journalTypes.contains(JournalType.WISHLIST) && wine.isOnWishlist())
                || (journalTypes.contains(JournalType.PURCHASES) && wine.getCollectionTag() != null);
    }

    /**
     * Sorts in place by name and returns nothing; the list passed is the result.
     */
    public static void sortWines(ArrayList<Wine> wines) {
        Collections.sort(wines, new WineComparator());
    }

    /**
     * Null wines last, then by name ignoring a leading "The", blank names last.
     */
    public static class WineComparator implements Comparator<Wine> {

        @Override
        public int compare(Wine wine1, Wine wine2) {
            if (wine1 == null && wine2 == null) {
                return 0;
            }
            if (wine1 == null) {
                return 1;
            }
            if (wine2 == null) {
                return -1;
            }
            return WRTools.alphaSortIgnoreThe(wine1.getName(), wine2.getName());
        }
    }
    //endregion

    /**
     * Every whitespace-separated term must match some field of the wine: name, region, brand,
     * grape, type ("rose" also matches "rosé"), group name, or a rating's comment or location.
     */
    @Override
    public boolean filter(Serializable constraint) {
        // Only String constraints work; the query is lowercased once here and each term tested
        // with plain substring checks.
        String query = ((String) constraint).toLowerCase();
        for (String term : query.split("\\s+")) {
            if (name != null && name.toLowerCase().contains(term))
                continue;
            if (geography != null && geography.toLowerCase().contains(term))
                continue;
            if (brand != null && brand.toLowerCase().contains(term))
                continue;
            if (grape != null && grape.toLowerCase().contains(term))
                continue;
            if (type != null && type.toLowerCase().contains(term))
                continue;
            // Covers a query typed without the accent: "rose" does not occur in "rosé", so the
            // check above misses it; type "Rosé" with term "rose" passes here.
            if (type != null && type.equalsIgnoreCase("ros\u00e9") && term.equalsIgnoreCase("rose"))
                continue;
            // The group name only counts for a copy listed in a collection.
            if (getGroup() != null && getGroup().getName() != null && getGroup().getName().toLowerCase().contains(term))
                continue;
            boolean ratingMatches = false;
            for (Tag tag : getRatingsTags()) {
                if ((tag.getComment() != null && tag.getComment().toLowerCase().contains(term))
                        || (tag.getLocation() != null && tag.getLocation().toLowerCase().contains(term))) {
                    ratingMatches = true;
                    break;
                }
            }
            // One term found nowhere rejects the wine at once.
            if (!ratingMatches) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Wine wine = (Wine) o;

        // Example: after upload, a wine with new id 42 and old id -1000 equals a still-local copy
        // with id -1000, whichever side the call starts from.
        return id == wine.id
                || (oldIdForEqualityPurposes != 0 && oldIdForEqualityPurposes == wine.id)
                || (wine.oldIdForEqualityPurposes != 0 && wine.oldIdForEqualityPurposes == id);
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * The group and ordering a wine is listed under in a collection.
     */
    public static class WineGroup implements Parcelable {
        /**
         * Either may be null; the wine's getGroup and getOrdering pass them on.
         */
        private Collection.Version.Group group;
        private Collection.Version.Group.Ordering ordering;

        public WineGroup(Collection.Version.Group group, Collection.Version.Group.Ordering ordering) {
            this.group = group;
            this.ordering = ordering;
        }

        public Collection.Version.Group getGroup() {
            return group;
        }

        public Collection.Version.Group.Ordering getOrdering() {
            return ordering;
        }

        public static final Parcelable.Creator<WineGroup> CREATOR = new Parcelable.Creator<WineGroup>() {
            public WineGroup createFromParcel(Parcel source) {
                return new WineGroup(source);
            }

            public WineGroup[] newArray(int size) {
                return new WineGroup[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Group and ordering are read back, in this order, with their own class loaders.
            dest.writeParcelable(group, flags);
            dest.writeParcelable(ordering, flags);
        }

        protected WineGroup(Parcel in) {
            group = in.readParcelable(Collection.Version.Group.class.getClassLoader());
            ordering = in.readParcelable(Collection.Version.Group.Ordering.class.getClassLoader());
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    // *********************** parcelable methods ***************************************
    public static final Parcelable.Creator<Wine> CREATOR = new Parcelable.Creator<Wine>() {
        public Wine createFromParcel(final Parcel source) {
            return new Wine(source);
        }

        public Wine[] newArray(final int size) {
            return new Wine[size];
        }
    };

    /**
     * The collection is not parcelled; the group entry and positions are.
     */
    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The base row's state goes first and super(in) reads it first, so both sides stay
        // aligned.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(brand);
        dest.writeString(geography);
        dest.writeString(grape);
        dest.writeString(type);
        dest.writeInt(num_dollar_signs);
        dest.writeByte(is_being_identified ? (byte) 1 : (byte) 0);
        dest.writeParcelable(primary_image, flags);
        dest.writeTypedList(images);
        // Each vintage writes its images and tags through Vintage.writeToParcel.
        dest.writeTypedList(vintages);
        dest.writeParcelable(wineGroup, flags);
        dest.writeInt(positionInGroup);
        dest.writeInt(totalPosition);
        dest.writeByte(checked ? (byte) 1 : (byte) 0);
        // The old id travels so a parcelled copy still matches its pre-upload twin.
        dest.writeLong(oldIdForEqualityPurposes);
    }

    protected Wine(final Parcel in) {
        super(in);
        id = in.readLong();
        name = in.readString();
        brand = in.readString();
        geography = in.readString();
        grape = in.readString();
        type = in.readString();
        num_dollar_signs = in.readInt();
        is_being_identified = in.readByte() != 0;
        primary_image = in.readParcelable(Media.class.getClassLoader());
        images = in.createTypedArrayList(Media.CREATOR);
        vintages = in.createTypedArrayList(Vintage.CREATOR);
        if (vintages != null) {
            for (Vintage vintage : vintages) {
                // Vintages drop their wine back reference when parcelled, so it is restored here.
                vintage.setWine(this);
            }
        }
        // wineGroup can come back null; getGroup and getOrdering then answer null.
        wineGroup = in.readParcelable(WineGroup.class.getClassLoader());
        positionInGroup = in.readInt();
        totalPosition = in.readInt();
        checked = in.readByte() != 0;
        oldIdForEqualityPurposes = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Viewholder method
    @Override
    public int getLayoutRes() {
        return R.layout.row_wine;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * When the adapter's passed object is a Collection, the row is an entry of that collection:
     * the top line shows its badge, and the collection details variations add the manage
     * controls (drag handle, options, swipe to remove a bottle or delete), the batch check box,
     * or hide the row while the groups are collapsed. A blind collection hides what identifies
     * the wine. Id -1 is the row of an empty group.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        // Any passed object other than a Collection, or none, draws a plain row with the top line
        // hidden.
        Collection inCollection = adapter.getPassedObject() instanceof Collection ? (Collection) adapter.getPassedObject() : null;
        // Variation only matters inside a collection; elsewhere 0 gives the plain row.
        int variation = inCollection != null ? adapter.getVariation() : 0;
        boolean blind = inCollection != null && inCollection.isBlind();

        // collapsed groups show only their headers
        ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
        if (variation == VARIATION_COLLAPSED) {
            holder.itemView.setVisibility(View.GONE);
            // Height 0 as well as GONE so the hidden row takes no space; the other branch restores
            // both because holders are reused for other rows.
            params.height = 0;
        } else {
            holder.itemView.setVisibility(View.VISIBLE);
            params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
        }
        holder.itemView.setLayoutParams(params);

        // The empty-group row hides every wine field and locks swiping, then returns before the
        // badge, check box and swipe binding.
        if (id == -1) {
            holder.topLL.setVisibility(View.GONE);
            holder.wineImageView.setVisibility(View.GONE);
            holder.badgeImageView.setVisibility(View.GONE);
            holder.nameTextView.setText(WineRingApp.getAppContext().getString(R.string.empty));
            holder.grapeTextView.setVisibility(View.GONE);
            holder.regionTextView.setVisibility(View.GONE);
            holder.priceView.setVisibility(View.GONE);
            holder.vintageTextView.setVisibility(View.GONE);
            holder.swipeRevealLayout.setLockDrag(true);
            setDraggable(false);
            return;
        }

        holder.wineImageView.setVisibility(View.VISIBLE);
        if (blind) {
            // Cleared so no label path stays on a view that shows the blind placeholder.
            holder.wineImageView.setTag(null);
            WRTools.showImage(holder.wineImageView, null, R.drawable.default_label_blind, WRTools.convertDpToPixel(70), WRTools.convertDpToPixel(90));
            holder.nameTextView.setText(WineRingApp.getAppContext().getString(R.string.blind) + " " + WineRingApp.getAppContext().getString(R.string.wine));
            holder.grapeTextView.setVisibility(View.GONE);
            holder.regionTextView.setVisibility(View.GONE);
            holder.priceView.setVisibility(View.GONE);
            holder.vintageTextView.setVisibility(View.GONE);
            holder.badgeImageView.setVisibility(View.GONE);
        } else {
            // The view is tagged with the image it was asked to show, as RecWine does.
            holder.wineImageView.setTag(getImage(inCollection != null));
            WRTools.showImage(holder.wineImageView, getImage(inCollection != null), R.drawable.default_label_placeholder, WRTools.convertDpToPixel(70), WRTools.convertDpToPixel(90));
            WRTools.showOrHideTextView(name, holder.nameTextView);
            WRTools.showOrHideTextView(grape, holder.grapeTextView);
            WRTools.showOrHideTextView(geography, holder.regionTextView);
            WRTools.showOrHideTextView(getPrice(), holder.priceView);

            // In a collection the entry's own vintage is shown; a row still loading has no name
            // and shows no vintage either.
            Tag collectionTag = inCollection != null ? getCollectionTag() : null;
            // Outside a collection, or for an entry without its own vintage, the vintage with the
            // newest tag is shown.
            Vintage vintage = collectionTag != null && collectionTag.getVintage() != null ? collectionTag.getVintage() : getMostRecentVintage();
            WRTools.showOrHideTextView(vintage != null && name != null ? vintage.getYearString(false, false) : null, holder.vintageTextView);

            // A rated wine shows its newest rating's filled icon; unrated hides it so a reused
            // holder shows no stale badge.
            if (getRatingType() == RatingType.NONE) {
                holder.badgeImageView.setVisibility(View.GONE);
            } else {
                holder.badgeImageView.setVisibility(View.VISIBLE);
                holder.badgeImageView.setImageResource(getRatingType().getDrawableFilled());
            }
        }

        // Managing and batch never apply together, since one variation value selects either.
        boolean manage = variation == VARIATION_EXPANDED;
        boolean batch = variation == VARIATION_BATCH;

        if (inCollection == null) {
            holder.topLL.setVisibility(View.GONE);
        } else {
            holder.topLL.setVisibility(View.VISIBLE);
            // getBadge is null for the "none" method or an entry without a badge, which hides the
            // position text.
            WRTools.showOrHideTextView(getBadge(inCollection), holder.positionTextView);
            holder.moveImageView.setVisibility(manage ? View.VISIBLE : View.GONE);
            holder.overflowImageView.setVisibility(manage ? View.VISIBLE : View.GONE);
            holder.checkBox.setVisibility(batch ? View.VISIBLE : View.GONE);
            // Set even while the box is hidden, so entering batch mode shows the state the wine
            // already had.
            holder.checkBox.setChecked(checked);
        }

        // Swiping reveals "remove a bottle" and "delete" while managing.
        holder.swipeRevealLayout.setLockDrag(!manage);
        if (manage) {
            // The swipe state is keyed by the entry's ordering id, or by the wine id when there is
            // no ordering.
            adapter.getViewBinderHelper().bind(holder.swipeRevealLayout, Long.toString(getOrdering() != null ? getOrdering().getId() : id));
            Tag collectionTag = getCollectionTag();
            // The remove-a-bottle action shows only when the entry's tag names a bottle to remove
            // from this collection.
            holder.removeBottleTextView.setVisibility(collectionTag != null && collectionTag.getBottleToRemove(inCollection) != null ? View.VISIBLE : View.GONE);
        } else {
            // Closing without animation resets a row reused from a swiped-open one.
            holder.swipeRevealLayout.close(false);
        }
        // Dragging is allowed only while managing.
        setDraggable(manage);
    }

    static class ViewHolder extends ItemViewHolder {
        public SwipeRevealLayout swipeRevealLayout;
        public WRTextView removeBottleTextView;
        public WRTextView deleteTextView;
        public LinearLayout topLL;
        public ImageView moveImageView;
        public CheckBox checkBox;
        public WRTextView positionTextView;
        public ImageView overflowImageView;
        public RelativeLayout wineRL;
        public SimpleDraweeView wineImageView;
        public WRTextView nameTextView;
        public WRTextView grapeTextView;
        public WRTextView regionTextView;
        public WRTextView priceView;
        public WRTextView vintageTextView;
        public ImageView badgeImageView;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.swipeRevealLayout);
            removeBottleTextView = (WRTextView) view.findViewById(R.id.removeBottle);
            deleteTextView = (WRTextView) view.findViewById(R.id.delete);
            topLL = (LinearLayout) view.findViewById(R.id.topLL);
            moveImageView = (ImageView) view.findViewById(R.id.move);
            checkBox = (CheckBox) view.findViewById(R.id.check);
            positionTextView = (WRTextView) view.findViewById(R.id.position);
            overflowImageView = (ImageView) view.findViewById(R.id.overflow);
            wineRL = (RelativeLayout) view.findViewById(R.id.wineRL);
            wineImageView = (SimpleDraweeView) view.findViewById(R.id.wine_image);
            nameTextView = (WRTextView) view.findViewById(R.id.name);
            grapeTextView = (WRTextView) view.findViewById(R.id.grape);
            regionTextView = (WRTextView) view.findViewById(R.id.region);
            priceView = (WRTextView) view.findViewById(R.id.price_view);
            vintageTextView = (WRTextView) view.findViewById(R.id.vintage_textview);
            badgeImageView = (ImageView) view.findViewById(R.id.badge);

            // The move icon is the drag handle, shown only while managing.
            setDragHandleView(moveImageView);

            // Supplementary actions, with the position read at click time: 0 options, 1 remove a
            // bottle, 2 delete, 3 the wine tapped.
            overflowImageView.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
            // The swipe closes with animation before the action is passed on; each listener calls
            // getFlexibleAdapterPosition when clicked, so a row moved by drag reports where it is
            // now.
            removeBottleTextView.setOnClickListener(v -> {
                swipeRevealLayout.close(true);
                ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 1, getFlexibleAdapterPosition());
            });
            deleteTextView.setOnClickListener(v -> {
                swipeRevealLayout.close(true);
                ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 2, getFlexibleAdapterPosition());
            });
            wineRL.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 3, getFlexibleAdapterPosition()));
        }
    }
}
