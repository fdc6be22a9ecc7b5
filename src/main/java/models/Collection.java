/*
 * Holds a collection as received from the API, passes it between screens as a Parcelable, and
 * draws it as a row in a FlexibleAdapter list. Its wines are arranged as Version, then Group, then
 * Ordering. deleteOrdering and updateOrdering apply local edits to the groups' lists and keep each
 * group's count in step with them. updateWith pours a fresh copy into this object so existing
 * references see new data. The static sorters and addHeadersToCollections prepare lists for
 * display, and addHeadersToCollections expects a list already sorted by date. The Parcel
 * constructor must read fields in exactly the order writeToParcel writes them.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import base.BaseAdapter;
import base.BaseRecyclerViewHeader;
import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import journal.Journalable;

import tools.WRTools;

import views.WRTextView;

/**
 * A cellar, wine list or event of a channel: its display settings, its versions of groups of
 * ordered wine entries, and the current user's ties to it (saved, "mycellar"). A list row with a
 * bookmark button. Equality and hash use only the id.
 */
public class Collection extends BaseRecyclerViewItem implements Parcelable, IFilterable, Journalable {
    /**
     * The only field used by equals and hashCode, so two copies with the same id are the same
     * collection in lists and sets.
     */
    private long id;
    private String name;
    private String description;
    private String code;
    private long channel_id;
    /**
     * Searched by filter alongside the name, description and venue name.
     */
    private String channel_name;
    private String currency;
    private String badge_method;
    private int order;
    private int lbs_order;
    private int wine_count;
    /**
     * Time zone used to turn start_date into the row's date and into its month header.
     */
    private String timezone;
    /**
     * API timestamp string, parsed on demand. When it is null the row shows no date and the date
     * sort puts the collection last.
     */
    private String start_date;
    /**
     * Parsed by getSaveDate into the date the journal files the collection under.
     */
    private String created_at;
    private boolean is_blind;
    private boolean is_inventory;
    private boolean auto_save;
    private boolean has_predict_order;
    private boolean display_price;
    private boolean display_quantity;
    private boolean display_bin;
    private boolean display_group_headings;
    private boolean published;
    /**
     * Only its path is used, as the row image.
     */
    private Media primary_image;
    /**
     * May be null. getVersions replaces null with an empty list; getFirstVersion does not.
     */
    private ArrayList<Version> versions;
    /**
     * The current user's ties to the collection. A relationship type of "mycellar" or "saved"
     * drives isMyCellar and isSaved.
     */
    private ArrayList<UserCollection> user_collections;
    /**
     * Supplies the venue name shown on the row and searched by filter.
     */
    private Venue venue;

    // set while the list is sorted or filtered away from the collection's own group order
    private transient boolean customSort;

    /**
     * Leaves every field at its default until filled in.
     */
    public Collection() {
    }

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCode() {
        return code;
    }

    public long getChannelId() {
        return channel_id;
    }

    /**
     * The channel the collection's wines are filtered by in the jumpstart merchant filter: its
     * own channel.
     */
    public long getSortChannelId() {
        return channel_id;
    }

    public String getChannelName() {
        return channel_name;
    }

    public String getCurrency() {
        return currency;
    }

    public String getBadgeMethod() {
        return badge_method;
    }

    public int getOrder() {
        return order;
    }

    public int getLbsOrder() {
        return lbs_order;
    }

    public int getWineCount() {
        return wine_count;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getStartDate() {
        return start_date;
    }

    /**
     * The date the collection is filed under in the journal: when it was created.
     */
    public Date getSaveDate() {
        // Parsed on each call from the stored string; nothing is cached.
        return WRTools.convertAPITimeStampToDate(created_at);
    }

    public boolean isBlind() {
        return is_blind;
    }

    public boolean isInventory() {
        return is_inventory;
    }

    /**
     * Rating a wine in this collection also saves the collection to the user's saved lists.
     */
    public boolean shouldAutoSave() {
        return auto_save;
    }

    public boolean isHasPredictOrder() {
        return has_predict_order;
    }

    public boolean isDisplayPrice() {
        return display_price;
    }

    public boolean isDisplayQuantity() {
        return display_quantity;
    }

    public boolean isDisplayBin() {
        return display_bin;
    }

    public boolean isDisplayGroupHeadings() {
        return display_group_headings;
    }

    public boolean isPublished() {
        return published;
    }

    public boolean isCustomSort() {
        return customSort;
    }

    public void setCustomSort(boolean customSort) {
        this.customSort = customSort;
    }

    /**
     * Path of the primary image, or null.
     */
    public String getImage() {
        // A null result reaches WRTools.showImage in bindViewHolder when there is no primary
        // image.
        return primary_image != null ? primary_image.getPath() : null;
    }

    public ArrayList<Version> getVersions() {
        // The empty list is stored on the object, so items a caller adds to the returned list stay
        // with the collection.
        if (versions == null) versions = new ArrayList<>();
        return versions;
    }

    /**
     * The version the app shows and edits, or null when the collection has none.
     */
    public Version getFirstVersion() {
        // Does not create the list; null for both a missing and an empty version list.
        return versions != null && versions.size() > 0 ? versions.get(0) : null;
    }

    public ArrayList<UserCollection> getUserCollections() {
        // Same lazy empty list as getVersions, so add and remove always have a list to work on.
        if (user_collections == null) user_collections = new ArrayList<>();
        return user_collections;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public String getVenueName() {
        // Null when no venue is set; filter and the row both check for that.
        return venue != null ? venue.getDisplayName() : null;
    }
    //endregion

    /**
     * The user's "mycellar" tie to this collection, or null when it is not one of their cellars.
     */
    public UserCollection getMyCellarUserCollection() {
        // Returns the first tie of type "mycellar". The constant is the receiver of equals, so a
        // null relationship type simply does not match.
        for (UserCollection userCollection : getUserCollections()) {
            if ("mycellar".equals(userCollection.getRelationship_type())) {
                return userCollection;
            }
        }
        return null;
    }

    public boolean isMyCellar() {
        // Also decides whether the row hides its bookmark.
        return getMyCellarUserCollection() != null;
    }

    /**
     * In the user's saved lists.
     */
    public boolean isSaved() {
        // Any single "saved" tie is enough.
        for (UserCollection userCollection : getUserCollections()) {
            if ("saved".equals(userCollection.getRelationship_type())) {
                return true;
            }
        }
        return false;
    }

    public void addUserCollection(UserCollection userCollection) {
        // contains relies on UserCollection's equals, so a tie already in the list is not added
        // twice.
        if (!getUserCollections().contains(userCollection)) {
            getUserCollections().add(userCollection);
        }
    }

    public void removeUserCollection(UserCollection userCollection) {
        // Removes the first equal tie; an absent tie leaves the list unchanged.
        getUserCollections().remove(userCollection);
    }

    /**
     * Replaces the tie with the same id, or adds it.
     */
    public void editUserCollection(UserCollection userCollection) {
        // Matching is by UserCollection's equals, the same test editUserCollection's doc ties to
        // the id.
        int index = getUserCollections().indexOf(userCollection);
        if (index == -1) {
            getUserCollections().add(userCollection);
        } else {
            getUserCollections().set(index, userCollection);
        }
    }

    /**
     * Takes the ordering out of whichever group holds it.
     */
    public void deleteOrdering(Version.Group.Ordering ordering) {
        // Every version and group is searched because the ordering's group id is not trusted here.
        for (Version version : getVersions()) {
            for (Version.Group group : version.getGroups()) {
                // The count drops only when something was actually removed, so orderings_count
                // follows local deletions.
                if (group.getOrderings().remove(ordering)) {
                    group.orderings_count--;
                }
            }
        }
    }

    /**
     * Puts the changed ordering in the group its group id names, taking it out of any other
     * group, and keeps each group sorted by order.
     */
    public void updateOrdering(Version.Group.Ordering ordering) {
        // Handles both a move and an in-place edit. For example, an ordering moved from group 5 to
        // group 9 is found in group 5 and removed there, its count dropping by one. Group 9 does
        // not hold it yet, so it is added there, its count rises by one, and the group is
        // re-sorted. If the group id matches no group, the ordering is only removed wherever it
        // was.
        for (Version version : getVersions()) {
            for (Version.Group group : version.getGroups()) {
                // indexOf matches by Ordering id, so a changed copy of an existing entry is found.
                int index = group.getOrderings().indexOf(ordering);
                if (group.getId() == ordering.getGroupId()) {
                    if (index == -1) {
                        group.getOrderings().add(ordering);
                        group.orderings_count++;
                    } else {
                        group.getOrderings().set(index, ordering);
                    }
                    // Re-sorts by order, then id, so an entry whose order changed moves to its new
                    // place.
                    Version.Group.Ordering.sortOrders(group.getOrderings());
                } else if (index != -1) {
                    group.getOrderings().remove(index);
                    group.orderings_count--;
                }
            }
        }
    }

    /**
     * Copies every field of a newer copy of this collection into this object, so holders of this
     * object see the new state.
     */
    public void updateWith(Collection collection) {
        // Assigns references, so the versions and user_collections lists become shared with the
        // other object, and later changes through either are seen by both. State held by the
        // superclass is not copied.
        this.id = collection.id;
        this.name = collection.name;
        this.description = collection.description;
        this.code = collection.code;
        this.channel_id = collection.channel_id;
        this.channel_name = collection.channel_name;
        this.currency = collection.currency;
        this.badge_method = collection.badge_method;
        this.order = collection.order;
        this.lbs_order = collection.lbs_order;
        this.wine_count = collection.wine_count;
        this.timezone = collection.timezone;
        this.start_date = collection.start_date;
        this.created_at = collection.created_at;
        this.is_blind = collection.is_blind;
        this.is_inventory = collection.is_inventory;
        this.auto_save = collection.auto_save;
        this.has_predict_order = collection.has_predict_order;
        this.display_price = collection.display_price;
        this.display_quantity = collection.display_quantity;
        this.display_bin = collection.display_bin;
        this.display_group_headings = collection.display_group_headings;
        this.published = collection.published;
        this.primary_image = collection.primary_image;
        this.versions = collection.versions;
        this.user_collections = collection.user_collections;
        this.venue = collection.venue;
        this.customSort = collection.customSort;
    }

    public static ArrayList<Collection> sortCollectionsByName(ArrayList<Collection> collections) {
        // Sorts in place and returns the same list object.
        Collections.sort(collections, new CollectionNameComparator());
        return collections;
    }

    public static ArrayList<Collection> sortCollectionsByDate(ArrayList<Collection> collections) {
        // Sorts in place, newest start date first.
        Collections.sort(collections, new CollectionDateComparator());
        return collections;
    }

    /**
     * Expects a list sorted by date. Each collection gets a month header for its start date in
     * its own timezone; consecutive collections of the same month share one header instance.
     */
    public static ArrayList<Collection> addHeadersToCollections(ArrayList<Collection> collections) {
        // Starts from an empty header; a new one replaces it only when the month header differs.
        // For example, two collections in one month and one in the next get two header objects,
        // with the first two sharing one.
        BaseRecyclerViewHeader header = new BaseRecyclerViewHeader();
        for (Collection collection : collections) {
            Date startDate = WRTools.convertAPITimeStampToDate(collection.getStartDate());
            // The month is formatted in each collection's own timezone, so the same instant can
            // fall under different months for collections in different zones.
            BaseRecyclerViewHeader tempHeader = new BaseRecyclerViewHeader(R.drawable.ic_calendar_nocircle_black, WRTools.getMonthAndYear(startDate, collection.getTimezone()));
            // Relies on BaseRecyclerViewHeader's equals to decide whether the month changed.
            if (!header.equals(tempHeader)) {
                header = tempHeader;
            }
            collection.setHeader(header);
        }
        return collections;
    }

    /**
     * Null collections last, then by name ignoring a leading "The", blank names last.
     */
    public static class CollectionNameComparator implements Comparator<Collection> {

        @Override
        public int compare(Collection collection1, Collection collection2) {
            if (collection1 == null && collection2 == null) {
                return 0;
            }
            if (collection1 == null) {
                return 1;
            }
            if (collection2 == null) {
                return -1;
            }
            // Null collections have already been handled, so only the names are compared.
            return WRTools.alphaSortIgnoreThe(collection1.getName(), collection2.getName());
        }
    }

    /**
     * Null collections last, then newest start date first, collections without a start date last.
     */
    public static class CollectionDateComparator implements Comparator<Collection> {

        @Override
        public int compare(Collection collection1, Collection collection2) {
            if (collection1 == null && collection2 == null) {
                return 0;
            }
            if (collection1 == null) {
                return 1;
            }
            if (collection2 == null) {
                return -1;
            }
            // Collections without a start date sort after all dated ones and tie with each other.
            if (collection1.getStartDate() == null && collection2.getStartDate() == null) {
                return 0;
            }
            if (collection1.getStartDate() == null) {
                return 1;
            }
            if (collection2.getStartDate() == null) {
                return -1;
            }
            // The arguments are swapped so the newest date comes first. If A starts later than B,
            // compare(A, B) is negative and A is listed first.
            return WRTools.convertAPITimeStampToDate(collection2.getStartDate()).compareTo(WRTools.convertAPITimeStampToDate(collection1.getStartDate()));
        }
    }

    /**
     * Every whitespace-separated term must be found in the name, description, venue name or
     * channel name, ignoring case.
     */
    @Override
    public boolean filter(Serializable constraint) {
        // The constraint must be a String, or the cast throws ClassCastException. It is
        // lower-cased with the device's default locale.
        String query = ((String) constraint).toLowerCase();
        // Terms may match different fields; "merlot napa" passes if "merlot" is in the name and
        // "napa" in the venue name. Leading whitespace yields an empty first term, which matches
        // any non-null field.
        for (String term : query.split("\\s+")) {
            if (name != null && name.toLowerCase().contains(term))
                continue;
            if (description != null && description.toLowerCase().contains(term))
                continue;
            if (getVenueName() != null && getVenueName().toLowerCase().contains(term))
                continue;
            if (channel_name != null && channel_name.toLowerCase().contains(term))
                continue;
            // A single term found in none of the four fields rejects the collection.
            return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a Collection.
        if (o == null || getClass() != o.getClass()) return false;

        Collection collection = (Collection) o;

        return id == collection.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int, the same way Long.hashCode does, so it stays consistent
        // with equals.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * One arrangement of the collection's wines into groups.
     */
    public static class Version implements Parcelable {
        /**
         * Sole identity for the version's equals and hashCode.
         */
        private long id;
        /**
         * May be null, for example after parceling a null list; getGroups replaces null with an
         * empty list.
         */
        private ArrayList<Group> groups;

        public long getId() {
            return id;
        }

        public ArrayList<Group> getGroups() {
            // The empty list is kept on the version, so groups added to the returned list stay
            // there.
            if (groups == null) groups = new ArrayList<>();
            return groups;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Version version = (Version) o;

            // Versions are equal when their ids match, whatever groups they hold.
            return id == version.id;
        }

        @Override
        public int hashCode() {
            // Same long-to-int fold as Collection.hashCode, consistent with equals.
            return (int) (id ^ (id >>> 32));
        }

        /**
         * Rebuilds versions through the protected Parcel constructor.
         */
        public static final Parcelable.Creator<Version> CREATOR = new Parcelable.Creator<Version>() {
            public Version createFromParcel(Parcel source) {
                return new Version(source);
            }

            public Version[] newArray(int size) {
                return new Version[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the id, then the groups; the constructor reads them back in that order.
            dest.writeLong(id);
            dest.writeTypedList(groups);
        }

        protected Version(Parcel in) {
            id = in.readLong();
            // The groups are rebuilt through Group.CREATOR; a null list written out comes back as
            // null.
            groups = in.createTypedArrayList(Group.CREATOR);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so 0 is returned.
            return 0;
        }

        /**
         * A named group of a version ("Reds", "Cellar 1" ...). orderings_count is the server's
         * count; the orderings themselves are loaded page by page. Equality and hash use only the
         * id, so groups serve as map keys.
         */
        public static class Group implements Parcelable {
            /**
             * Sole identity for equals and hashCode, and the value updateOrdering matches against
             * an ordering's group id.
             */
            private long id;
            private String name;
            /**
             * Position of the group among its version's groups, used by GroupComparator.
             */
            private int order;
            /**
             * Starts as the server's count and is adjusted by Collection.deleteOrdering and
             * updateOrdering. It can differ from the size of the loaded orderings list.
             */
            private int orderings_count;
            private long version_id;
            /**
             * May be null; getOrderings replaces null with an empty list.
             */
            private ArrayList<Ordering> orderings;

            /**
             * Leaves every field at its default.
             */
            public Group() {
            }

            public long getId() {
                return id;
            }

            public void setId(long id) {
                this.id = id;
            }

            public String getName() {
                return name;
            }

            public void setName(String name) {
                this.name = name;
            }

            public int getOrder() {
                return order;
            }

            public int getOrderingsCount() {
                return orderings_count;
            }

            public long getVersionId() {
                return version_id;
            }

            public ArrayList<Ordering> getOrderings() {
                // The empty list is stored on the group, so additions made by Collection are kept.
                if (orderings == null) orderings = new ArrayList<>();
                return orderings;
            }

            /**
             * One past the highest order in the group, so a new entry goes last; 1 for an empty
             * group.
             */
            public int getOrderForNewEntry() {
                // Starts at 0, so negative orders are ignored. For example, orders 3, 7 and 5 give
                // 8, and an empty group gives 1.
                int highestOrder = 0;
                for (Ordering ordering : getOrderings()) {
                    if (ordering.getOrder() > highestOrder) {
                        highestOrder = ordering.getOrder();
                    }
                }
                return highestOrder + 1;
            }

            public static ArrayList<Group> sortGroups(ArrayList<Group> groups) {
                // Sorts in place and returns the same list.
                Collections.sort(groups, new GroupComparator());
                return groups;
            }

            /**
             * Null groups last, then by order.
             */
            public static class GroupComparator implements Comparator<Group> {

                @Override
                public int compare(Group group1, Group group2) {
                    if (group1 == null && group2 == null) {
                        return 0;
                    }
                    if (group1 == null) {
                        return 1;
                    }
                    if (group2 == null) {
                        return -1;
                    }
                    // Groups with equal order keep their existing relative order, since
                    // Collections.sort is stable.
                    return Integer.compare(group1.getOrder(), group2.getOrder());
                }
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                Group group = (Group) o;

                // Groups are equal when their ids match, whatever name or orderings they hold.
                return id == group.id;
            }

            @Override
            public int hashCode() {
                // Same fold as the other hashCodes here, consistent with equals.
                return (int) (id ^ (id >>> 32));
            }

            /**
             * Rebuilds groups through the protected Parcel constructor.
             */
            public static final Parcelable.Creator<Group> CREATOR = new Parcelable.Creator<Group>() {
                public Group createFromParcel(Parcel source) {
                    return new Group(source);
                }

                public Group[] newArray(int size) {
                    return new Group[size];
                }
            };

            @Override
            public void writeToParcel(Parcel dest, int flags) {
                // The order written here is id, name, order, count, version id, then orderings;
                // the Parcel constructor must read in that same order.
                dest.writeLong(id);
                dest.writeString(name);
                dest.writeInt(order);
                dest.writeInt(orderings_count);
                dest.writeLong(version_id);
                dest.writeTypedList(orderings);
            }

            protected Group(Parcel in) {
                id = in.readLong();
                name = in.readString();
                order = in.readInt();
                orderings_count = in.readInt();
                version_id = in.readLong();
                // Each ordering is rebuilt through Ordering.CREATOR, which also restores its tag's
                // link back to it.
                orderings = in.createTypedArrayList(Ordering.CREATOR);
            }

            @Override
            public int describeContents() {
                // No file descriptors are written, so 0 is returned.
                return 0;
            }

            /**
             * The place of one wine entry (a collection tag, by its id) in a group. An ordering
             * made on the device gets a negative id until it is uploaded. Equality and hash use
             * only the id.
             */
            public static class Ordering implements Parcelable {
                /**
                 * Negative for an entry made on the device; its identity in equals, hashCode and
                 * list lookups.
                 */
                private long id;
                /**
                 * Position within the group; ties are broken by id.
                 */
                private int order;
                /**
                 * Decides which group updateOrdering places this entry in.
                 */
                private long group_id;
                /**
                 * Id of the collection tag this entry places, kept even when the tag object itself
                 * is not loaded.
                 */
                private long collection_vintage_tag_id;

                // the collection tag this ordering places; not JSON
                private transient Tag tag;

                /**
                 * Leaves every field at its default.
                 */
                public Ordering() {
                }

                /**
                 * Group id and tag id stay 0 until they are set.
                 */
                public Ordering(long id, int order) {
                    this.id = id;
                    this.order = order;
                }

                /**
                 * A new entry made on the device for this tag, with a local (negative) id.
                 */
                public Ordering(Tag tag, long groupId, int order) {
                    this.id = Wine.newLocalId();
                    this.tag = tag;
                    // The tag's id is copied as well as the object, so the link to the tag
                    // survives even where only the id is kept.
                    this.collection_vintage_tag_id = tag.getId();
                    this.group_id = groupId;
                    this.order = order;
                }

                public long getId() {
                    return id;
                }

                public int getOrder() {
                    return order;
                }

                public long getGroupId() {
                    return group_id;
                }

                public void setGroupId(long group_id) {
                    // Changing the group id and then passing the ordering to
                    // Collection.updateOrdering moves it to that group.
                    this.group_id = group_id;
                }

                public long getCollectionVintageTagId() {
                    return collection_vintage_tag_id;
                }

                public void setCollectionVintageTagId(long collection_vintage_tag_id) {
                    // Changes only the stored id; the tag object is left as it is.
                    this.collection_vintage_tag_id = collection_vintage_tag_id;
                }

                public Tag getTag() {
                    return tag;
                }

                public void setTag(Tag tag) {
                    this.tag = tag;
                }

                public static ArrayList<Ordering> sortOrders(ArrayList<Ordering> orderings) {
                    // Sorts in place and returns the same list.
                    Collections.sort(orderings, new OrderingComparator());
                    return orderings;
                }

                /**
                 * Null orderings last, then by order, then by id.
                 */
                public static class OrderingComparator implements Comparator<Ordering> {

                    @Override
                    public int compare(Ordering ordering1, Ordering ordering2) {
                        if (ordering1 == null && ordering2 == null) {
                            return 0;
                        }
                        if (ordering1 == null) {
                            return 1;
                        }
                        if (ordering2 == null) {
                            return -1;
                        }
                        // Ties on order are broken by id, so the sort is deterministic. At order
                        // 2, ids -5 and 40 put the local entry -5 first.
                        if (ordering1.getOrder() == ordering2.getOrder()) {
                            return Long.compare(ordering1.getId(), ordering2.getId());
                        }
                        return Integer.compare(ordering1.getOrder(), ordering2.getOrder());
                    }
                }

                @Override
                public boolean equals(Object o) {
                    if (this == o) return true;
                    if (o == null || getClass() != o.getClass()) return false;

                    Ordering ordering = (Ordering) o;

                    // Orderings are equal when their ids match, which lets a changed copy replace
                    // the old entry in a group.
                    return id == ordering.id;
                }

                @Override
                public int hashCode() {
                    // Same fold as the other hashCodes here, consistent with equals.
                    return (int) (id ^ (id >>> 32));
                }

                /**
                 * Rebuilds orderings through the protected Parcel constructor, which also relinks
                 * the tag.
                 */
                public static final Parcelable.Creator<Ordering> CREATOR = new Parcelable.Creator<Ordering>() {
                    public Ordering createFromParcel(Parcel source) {
                        return new Ordering(source);
                    }

                    public Ordering[] newArray(int size) {
                        return new Ordering[size];
                    }
                };

                /**
                 * The tag goes along (a tag does not parcel its ordering back) and points at this
                 * ordering again after reading.
                 */
                @Override
                public void writeToParcel(Parcel dest, int flags) {
                    // The field order here must match the Parcel constructor; the tag comes last
                    // and may be null.
                    dest.writeLong(id);
                    dest.writeInt(order);
                    dest.writeLong(group_id);
                    dest.writeLong(collection_vintage_tag_id);
                    dest.writeParcelable(tag, flags);
                }

                protected Ordering(Parcel in) {
                    id = in.readLong();
                    order = in.readInt();
                    group_id = in.readLong();
                    collection_vintage_tag_id = in.readLong();
                    // Read with Tag's class loader; null when no tag was written.
                    tag = in.readParcelable(Tag.class.getClassLoader());
                    if (tag != null) {
                        tag.setOrdering(this);
                    }
                }

                @Override
                public int describeContents() {
                    return 0;
                }
            }
        }
    }

    // *********************** parcelable methods ***************************************
    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        // Rebuilds collections through the protected Parcel constructor.
        public Collection createFromParcel(final Parcel source) {
            return new Collection(source);
        }

        public Collection[] newArray(final int size) {
            return new Collection[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The superclass writes its own state first and the Parcel constructor reads it back with
        // super(in) before any of these fields.
        super.writeToParcel(dest, flags);
        // Written in the same order the Parcel constructor reads, directly after the superclass
        // state.
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(description);
        dest.writeString(code);
        dest.writeLong(channel_id);
        dest.writeString(channel_name);
        dest.writeString(currency);
        dest.writeString(badge_method);
        dest.writeInt(order);
        dest.writeInt(lbs_order);
        dest.writeInt(wine_count);
        dest.writeString(timezone);
        dest.writeString(start_date);
        dest.writeString(created_at);
        // Each flag is written as a byte of 1 or 0.
        dest.writeByte(is_blind ? (byte) 1 : (byte) 0);
        dest.writeByte(is_inventory ? (byte) 1 : (byte) 0);
        dest.writeByte(auto_save ? (byte) 1 : (byte) 0);
        dest.writeByte(has_predict_order ? (byte) 1 : (byte) 0);
        dest.writeByte(display_price ? (byte) 1 : (byte) 0);
        dest.writeByte(display_quantity ? (byte) 1 : (byte) 0);
        dest.writeByte(display_bin ? (byte) 1 : (byte) 0);
        dest.writeByte(display_group_headings ? (byte) 1 : (byte) 0);
        dest.writeByte(published ? (byte) 1 : (byte) 0);
        dest.writeParcelable(primary_image, flags);
        dest.writeTypedList(versions);
        // UserCollection and Venue do not parcel their collections, so this does not recurse.
        dest.writeTypedList(user_collections);
        dest.writeParcelable(venue, flags);
        // customSort is skipped by JSON but still parceled, so a sorted or filtered state survives
        // being handed to another screen.
        dest.writeByte(customSort ? (byte) 1 : (byte) 0);
    }

    protected Collection(final Parcel in) {
        // The superclass reads its own state first, matching the order writeToParcel wrote it.
        super(in);
        id = in.readLong();
        name = in.readString();
        description = in.readString();
        code = in.readString();
        channel_id = in.readLong();
        channel_name = in.readString();
        currency = in.readString();
        badge_method = in.readString();
        order = in.readInt();
        lbs_order = in.readInt();
        wine_count = in.readInt();
        timezone = in.readString();
        start_date = in.readString();
        created_at = in.readString();
        // Any non-zero byte reads as true.
        is_blind = in.readByte() != 0;
        is_inventory = in.readByte() != 0;
        auto_save = in.readByte() != 0;
        has_predict_order = in.readByte() != 0;
        display_price = in.readByte() != 0;
        display_quantity = in.readByte() != 0;
        display_bin = in.readByte() != 0;
        display_group_headings = in.readByte() != 0;
        published = in.readByte() != 0;
        // Nested parcelables are read with their own class loaders, so they are not loaded through
        // the framework loader.
        primary_image = in.readParcelable(Media.class.getClassLoader());
        versions = in.createTypedArrayList(Version.CREATOR);
        // The lists come back as null when null lists were written.
        user_collections = in.createTypedArrayList(UserCollection.CREATOR);
        venue = in.readParcelable(Venue.class.getClassLoader());
        // Read last, matching the last byte written.
        customSort = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so 0 is returned.
        return 0;
    }

    // Viewholder method
    @Override
    public int getLayoutRes() {
        // The row layout whose views ViewHolder looks up.
        return R.layout.row_collection;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Always this class's own ViewHolder, which bindViewHolder then casts to.
        return new ViewHolder(view, adapter);
    }

    /**
     * The bookmark shows whether the collection is in the saved lists; the user's own cellars
     * have none.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        // The cast holds because createViewHolder always builds this ViewHolder for this item.
        ViewHolder holder = (ViewHolder) holderPassed;

        // The image spans the screen width less 20dp and is 130dp tall.
        WRTools.showImage(holder.imageView, getImage(), WRTools.getScreenWidth() - WRTools.convertDpToPixel(20), WRTools.convertDpToPixel(130));
        holder.displayName.setText(name);
        WRTools.showOrHideTextView(getVenueName(), holder.venueName);
        // The date is shown in the collection's own timezone; with no start date the text view is
        // hidden.
        WRTools.showOrHideTextView(start_date != null ? WRTools.getMonthYearDay(WRTools.convertAPITimeStampToDate(start_date), timezone) : null, holder.date);

        // Both branches set the bookmark's visibility, so a recycled row never keeps the previous
        // item's state.
        if (isMyCellar()) {
            holder.bookmark.setVisibility(View.GONE);
        } else {
            holder.bookmark.setVisibility(View.VISIBLE);
            holder.bookmark.setImageResource(isSaved() ? R.drawable.ic_toolbar_bookmark_nocircle_filled : R.drawable.ic_toolbar_bookmark_nocircle_colored);
        }
    }

    /**
     * Holds the row's views, looked up once per row.
     */
    static class ViewHolder extends ItemViewHolder {

        public SimpleDraweeView imageView;
        public WRTextView displayName;
        public WRTextView venueName;
        public WRTextView date;
        public ImageView bookmark;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // The layout must contain these ids with these view types, or the casts fail.
            imageView = (SimpleDraweeView) view.findViewById(R.id.image);
            displayName = (WRTextView) view.findViewById(R.id.displayName);
            venueName = (WRTextView) view.findViewById(R.id.venueName);
            date = (WRTextView) view.findViewById(R.id.date);
            // The bookmark listener set next casts the adapter to BaseAdapter, so this row works
            // only inside a BaseAdapter.
            bookmark = (ImageView) view.findViewById(R.id.bookmark);

            // The bookmark reports supplementary action 0 with the position at click time.
            bookmark.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
        }
    }
}
