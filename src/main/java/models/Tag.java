/*
 * Models one user action on a vintage and renders it as a timeline row. Tags arrive from JSON or a
 * Parcel, or are built on the device through the constructors and static factories. These stamp
 * the creation time and pick the target collection id from shared preferences. Collection entries
 * keep their sizes as prefixed parameters, which getOrderedWineSizes and getBottleToRemove decode
 * per WineSize in enum order. bindViewHolder reads the adapter's passed object to choose the
 * title, icon, vintage highlight and date line, and the ViewHolder forwards taps on its options
 * button to the adapter's supplementary listener.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

/**
 * What a user did with a vintage: a "rating" (value "1".."4"), a "wishlist" or "skip" mark, or a
 * "collection" entry (a place in a cellar or collection, with its size, price, quantity and bin
 * details as key/value parameters). A tag made on the device gets a negative id until it is
 * uploaded. Shown as a row of the wine detail's timeline. Equality and hash use only the id.
 */
public class Tag extends BaseRecyclerViewItem implements Parcelable {
    private long id;
    private String type;
    private String value;
    private String comment;
    private String location;
    private int year;
    private long collection_id;
    /**
     * The collection the user was viewing when tagging, 0 when none; distinct from collection_id,
     * which is the collection the tag itself belongs to.
     */
    private long tagged_in_collection_id;
    private long vintage_id;
    private long wine_id;
    private String badge;
    /**
     * API timestamp string, converted to a Date on every getCreatedAtDate call, so sorting parses
     * it again for each comparison.
     */
    private String created_at;
    private ArrayList<Parameter> parameters;
    private ArrayList<Sharing> sharing;

    // links to the vintage and the collection ordering; not JSON, and not parcelled (cycles)
    private transient Vintage vintage;
    private transient Collection.Version.Group.Ordering ordering;

    public Tag() {
    }

    public Tag(String type) {
        this.type = type;
    }

    /**
     * A new tag made on the device (for example a wine added to a collection), with a local
     * (negative) id.
     */
    public Tag(String type, int year, long collectionId) {
        // Taken from Wine.newLocalId; the negative value is what isOnlyLocal and isDirty test.
        this.id = Wine.newLocalId();
        this.type = type;
        this.year = year;
        this.collection_id = collectionId;
        // Stamped with the current device time, so a freshly made tag sorts first under
        // TagComparator.
        this.created_at = WRTools.convertDateToAPITimeStamp(new Date());
    }

    /**
     * A rating made on the device, kept locally until the dirty upload sends it. It goes into the
     * user's ratings collection and records the collection it was rated in (0 for none), like
     * WRTools.createNewRatingTag.
     */
    public static Tag newRatingTag(long wineId, int year, String value, String location, String comment, long collectionId) {
        // The ratings collection id comes from shared preferences and defaults to 0 when not
        // stored. vintage_id is left 0, so bindViewHolder does not highlight this row until a
        // vintage id is set.
        Tag tag = new Tag("rating", year, WRTools.getSharedPreferences().getLong("ratings_id", 0));
        tag.wine_id = wineId;
        tag.value = value;
        tag.location = location;
        tag.comment = comment;
        tag.tagged_in_collection_id = collectionId;
        return tag;
    }

    /**
     * A skip, sent to the server at once, so it carries no local id.
     */
    public static Tag newSkippedTag(long wineId, long vintageId, int year, long collectionId) {
        // The one-argument constructor leaves id at 0, so isDirty is false. Every tag built this
        // way has id 0 and therefore equals every other one under equals.
        Tag tag = new Tag("skip");
        tag.wine_id = wineId;
        tag.vintage_id = vintageId;
        tag.year = year;
        // Skips go into the collection whose id is stored under "skips_id", or 0 when that key is
        // absent.
        tag.collection_id = WRTools.getSharedPreferences().getLong("skips_id", 0);
        tag.tagged_in_collection_id = collectionId;
        tag.created_at = WRTools.convertDateToAPITimeStamp(new Date());
        return tag;
    }

    /**
     * A wishlist mark, sent to the server at once, so it carries no local id.
     */
    public static Tag newWishlistTag(long wineId, long vintageId, int year, long collectionId) {
        Tag tag = new Tag("wishlist");
        tag.wine_id = wineId;
        tag.vintage_id = vintageId;
        tag.year = year;
        // Same pattern as skips, using the "wishlist_id" preference.
        tag.collection_id = WRTools.getSharedPreferences().getLong("wishlist_id", 0);
        tag.tagged_in_collection_id = collectionId;
        tag.created_at = WRTools.convertDateToAPITimeStamp(new Date());
        return tag;
    }

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public long getCollectionId() {
        return collection_id;
    }

    public long getTaggedInCollectionId() {
        return tagged_in_collection_id;
    }

    public long getVintageId() {
        return vintage_id;
    }

    public void setVintageId(long vintage_id) {
        this.vintage_id = vintage_id;
    }

    public void setWineId(long wine_id) {
        this.wine_id = wine_id;
    }

    public String getBadge() {
        return badge;
    }

    public void setBadge(String badge) {
        this.badge = badge;
    }

    public Vintage getVintage() {
        return vintage;
    }

    public void setVintage(Vintage vintage) {
        this.vintage = vintage;
    }

    public Collection.Version.Group.Ordering getOrdering() {
        return ordering;
    }

    public void setOrdering(Collection.Version.Group.Ordering ordering) {
        this.ordering = ordering;
    }

    public ArrayList<Parameter> getParameters() {
        // May return null: unlike getSharing, no empty list is substituted here, so callers must
        // check.
        return parameters;
    }

    public void setParameters(ArrayList<Parameter> parameters) {
        this.parameters = parameters;
    }

    public ArrayList<Sharing> getSharing() {
        // Created lazily so callers can iterate or add without a null check; additions go into the
        // tag's own list.
        if (sharing == null) sharing = new ArrayList<>();
        return sharing;
    }

    /**
     * null when the tag has no creation time.
     */
    public Date getCreatedAtDate() {
        return created_at == null ? null : WRTools.convertAPITimeStampToDate(created_at);
    }
    //endregion

    public boolean isRating() {
        return "rating".equals(type);
    }

    public boolean isCollection() {
        return "collection".equals(type);
    }

    public boolean isWishlist() {
        return "wishlist".equals(type);
    }

    public boolean isSkip() {
        return "skip".equals(type);
    }

    /**
     * Made on the device and not uploaded yet.
     */
    public boolean isOnlyLocal() {
        return id < 0;
    }

    /**
     * Not on the server yet, so deleting it only removes the local record.
     */
    public boolean isDirty() {
        return id < 0;
    }

    public RatingType getRatingType() {
        // Passes value as it is, including null for tags that are not ratings.
        return RatingType.getRatingTypeBasedOffTagValue(value);
    }

    /**
     * The value of the parameter with this key, or null.
     */
    private String getParameter(String key) {
        // A linear scan returns the first match, so with duplicate keys the earlier parameter
        // wins. A parameter with a null key never matches, because equals is called on the
        // argument.
        if (parameters != null) {
            for (Parameter parameter : parameters) {
                if (key.equals(parameter.getKey())) {
                    return parameter.getValue();
                }
            }
        }
        return null;
    }

    /**
     * The sizes of a collection entry, smallest serving first, that have a value the collection
     * shows (price, quantity or bin). At most one per WineSize, so at most six.
     */
    public ArrayList<WineSizePrice> getOrderedWineSizes(Collection collection) {
        ArrayList<WineSizePrice> wineSizes = new ArrayList<>();
        // Iterating in WineSize declaration order is what makes the result smallest first;
        // reordering the enum changes both this list and the bottle that getBottleToRemove picks.
        for (WineSize wineSize : WineSize.values()) {
            // Each key is a prefix plus the size code: for BOTTLE these are price_bottle,
            // count_bottle and bin_bottle. A missing key yields null.
            String price = getParameter("price_" + wineSize.getCode());
            String quantity = getParameter("count_" + wineSize.getCode());
            String bin = getParameter("bin_" + wineSize.getCode());
            // A size is kept when any one displayed field has text. Example: a collection showing
            // price only, with price_glass "8" and count_bottle "3", yields just GLASS, because
            // quantity is not displayed. The collection argument must be non-null.
            if ((collection.isDisplayPrice() && !WRTools.isNullOrWhitespace(price))
                    || (collection.isDisplayQuantity() && !WRTools.isNullOrWhitespace(quantity))
                    || (collection.isDisplayBin() && !WRTools.isNullOrWhitespace(bin))) {
                // All three raw values are stored even when some are not displayed, so
                // getBottleToRemove can still see the quantity of a size kept only for its price.
                wineSizes.add(new WineSizePrice(wineSize, price, quantity, bin));
            }
        }
        return wineSizes;
    }

    /**
     * The first shown size with at least one bottle left, or null when none has a count above 0.
     */
    public WineSizePrice getBottleToRemove(Collection collection) {
        for (WineSizePrice wineSizePrice : getOrderedWineSizes(collection)) {
            String quantity = wineSizePrice.getQuantity();
            // Only plain digit strings count: "2" passes, while "", "-1", "2.5" or " 3" fail the
            // regex and that size is skipped. The first passing size in smallest-first order wins,
            // so a half bottle is removed before a bottle.
            if (quantity != null && quantity.matches("\\d+") && Integer.parseInt(quantity) > 0) {
                return wineSizePrice;
            }
        }
        return null;
    }

    /**
     * Sorts in place, newest first, tags without a date last, and returns the same list.
     */
    public static ArrayList<Tag> sortTags(ArrayList<Tag> tags) {
        // Collections.sort is stable, so tags with equal dates, or with no date, keep their input
        // order.
        Collections.sort(tags, new TagComparator());
        return tags;
    }

    public static class TagComparator implements Comparator<Tag> {

        @Override
        public int compare(Tag tag1, Tag tag2) {
            // Null tags sort after everything else, so a list containing nulls still sorts without
            // throwing.
            if (tag1 == null && tag2 == null) {
                return 0;
            }
            if (tag1 == null) {
                return 1;
            }
            if (tag2 == null) {
                return -1;
            }
            Date date1 = tag1.getCreatedAtDate();
            Date date2 = tag2.getCreatedAtDate();
            if (date1 == null && date2 == null) {
                return 0;
            }
            if (date1 == null) {
                return 1;
            }
            if (date2 == null) {
                return -1;
            }
            // The arguments are reversed for descending order: comparing a later date with an
            // earlier one gives a negative result, so the later tag comes first.
            return date2.compareTo(date1);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag = (Tag) o;

        // Only the id is compared, so a local copy with a negative id and its uploaded copy
        // differ, while a tag edited in place still equals its earlier state.
        return id == tag.id;
    }

    @Override
    public int hashCode() {
        // Example: local id -1 folds to 0xFFFFFFFF00000000, whose low 32 bits give hash 0. This
        // stays consistent with equals because both read only the id.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * A key/value detail of a tag ("price_bottle", "count_magnum", "image_id" ...).
     */
    public static class Parameter implements Parcelable {
        private String key;
        private String value;

        public Parameter(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }

        /**
         * Pairs with writeToParcel: the key is written before the value, and the Parcel
         * constructor reads them back in that order.
         */
        public static final Parcelable.Creator<Parameter> CREATOR = new Parcelable.Creator<Parameter>() {
            public Parameter createFromParcel(Parcel source) {
                return new Parameter(source);
            }

            public Parameter[] newArray(int size) {
                return new Parameter[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(key);
            dest.writeString(value);
        }

        protected Parameter(Parcel in) {
            key = in.readString();
            value = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * A public link to a rating, to share it.
     */
    public static class Sharing implements Parcelable {
        /**
         * The only declared constructor reads from a Parcel, and there is no setter for url.
         */
        private String url;

        public String getUrl() {
            return url;
        }

        public static final Parcelable.Creator<Sharing> CREATOR = new Parcelable.Creator<Sharing>() {
            public Sharing createFromParcel(Parcel source) {
                return new Sharing(source);
            }

            public Sharing[] newArray(int size) {
                return new Sharing[size];
            }
        };

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
        }

        protected Sharing(Parcel in) {
            url = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Serving sizes, smallest first. The code names the "price_", "count_" and "bin_" parameters
     * of a collection tag; the pours (taste, glass, carafe) only carry a price.
     */
    public enum WineSize {
        TASTE("taste", R.drawable.ic_size_taste),
        GLASS("glass", R.drawable.ic_size_glass),
        CARAFE("carafe", R.drawable.ic_size_carafe),
        HALF_BOTTLE("half_bottle", R.drawable.ic_size_half_bottle),
        BOTTLE("bottle", R.drawable.ic_size_bottle),
        MAGNUM("magnum", R.drawable.ic_size_magnum);

        private String code;
        private int drawable;

        WineSize(String code, int drawable) {
            this.code = code;
            this.drawable = drawable;
        }

        public String getCode() {
            return code;
        }

        public int getDrawable() {
            return drawable;
        }
    }

    /**
     * One size of a collection entry with its price, quantity and bin, each possibly null.
     */
    public static class WineSizePrice {
        private WineSize wineSize;
        private String price;
        private String quantity;
        private String bin;

        public WineSizePrice(WineSize wineSize, String price, String quantity, String bin) {
            this.wineSize = wineSize;
            this.price = price;
            this.quantity = quantity;
            this.bin = bin;
        }

        public WineSize getWineSize() {
            return wineSize;
        }

        public String getBin() {
            return bin;
        }

        public String getQuantity() {
            return quantity;
        }

        /**
         * The price with the collection's currency symbol, or "" without a price.
         */
        public String getPrice(Collection collection) {
            // A blank price yields "" rather than a lone currency symbol. Otherwise the symbol is
            // prefixed with no space, so a price of "12" becomes the symbol followed directly by
            // 12.
            if (WRTools.isNullOrWhitespace(price)) {
                return "";
            }
            return WRTools.getSymbolForCurrencyCode(collection.getCurrency()) + price;
        }

        public int getDrawable() {
            return wineSize.getDrawable();
        }

        // Column labels; the abbreviated form is the first letter.
        public String getB(boolean abbreviated) {
            // The full labels are read from app resources through the application context, so they
            // follow the device locale.
            return abbreviated ? "B" : WineRingApp.getAppContext().getString(R.string.size_bin_label);
        }

        public String getQ(boolean abbreviated) {
            return abbreviated ? "Q" : WineRingApp.getAppContext().getString(R.string.size_quantity_label);
        }

        public String getP(boolean abbreviated) {
            return abbreviated ? "P" : WineRingApp.getAppContext().getString(R.string.size_price_label);
        }
    }

    // *********************** parcelable methods ***************************************
    public static final Parcelable.Creator<Tag> CREATOR = new Parcelable.Creator<Tag>() {
        public Tag createFromParcel(Parcel source) {
            return new Tag(source);
        }

        public Tag[] newArray(int size) {
            return new Tag[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base item's state is written first, and the Parcel constructor calls super(in) first
        // for the same reason. Every field after it must be read in the order written here.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(type);
        dest.writeString(value);
        dest.writeString(comment);
        dest.writeString(location);
        dest.writeInt(year);
        dest.writeLong(collection_id);
        dest.writeLong(tagged_in_collection_id);
        dest.writeLong(vintage_id);
        dest.writeLong(wine_id);
        dest.writeString(badge);
        dest.writeString(created_at);
        // writeTypedList writes a marker for a null list, so a null parameters list comes back as
        // null, not as an empty list.
        dest.writeTypedList(parameters);
        dest.writeTypedList(sharing);
    }

    protected Tag(Parcel in) {
        super(in);
        id = in.readLong();
        type = in.readString();
        value = in.readString();
        comment = in.readString();
        location = in.readString();
        year = in.readInt();
        collection_id = in.readLong();
        tagged_in_collection_id = in.readLong();
        vintage_id = in.readLong();
        wine_id = in.readLong();
        badge = in.readString();
        created_at = in.readString();
        parameters = in.createTypedArrayList(Parameter.CREATOR);
        // vintage and ordering are not restored, so a tag read from a Parcel has both null until
        // they are set again.
        sharing = in.createTypedArrayList(Sharing.CREATOR);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Viewholder method
    @Override
    public int getLayoutRes() {
        // The row layout FlexibleAdapter inflates for this item; the view ids looked up in
        // ViewHolder must exist in it.
        return R.layout.row_tag;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    /**
     * The adapter's passed object is a PassedToRatingList: tags of its vintage are highlighted,
     * and in a blind collection the vintage is not shown.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        // Any other passed object, or none, leaves passed and collection null: there is no
        // highlight, and the vintage is always shown.
        PassedToRatingList passed = adapter.getPassedObject() instanceof PassedToRatingList ? (PassedToRatingList) adapter.getPassedObject() : null;
        Collection collection = passed != null ? passed.getCollection() : null;

        if (isRating()) {
            holder.iconImageView.setImageResource(getRatingType().getDrawableFilled());
            holder.titleTextView.setText(getRatingType().getHeader());
        } else if (isCollection()) {
            holder.iconImageView.setImageResource(R.drawable.ic_book_bottle_black);
            // A collection entry's title is its location, the place in the cellar or collection.
            holder.titleTextView.setText(location);
        } else if (isWishlist()) {
            holder.iconImageView.setImageResource(R.drawable.ic_bottle_nocircle_black);
            holder.titleTextView.setText(WineRingApp.getAppContext().getString(R.string.wishlist));
        } else {
            holder.iconImageView.setImageResource(R.drawable.ic_bottle_nocircle_black);
            // Any type other than rating, collection, wishlist or skip shows its raw type string
            // as the title, with the bottle icon.
            holder.titleTextView.setText(isSkip() ? WineRingApp.getAppContext().getString(R.string.skips) : type);
        }

        // Both branches set visibility, and the shown branch sets the colour, because RecyclerView
        // reuses holders. Leaving out VISIBLE or the colour would carry over the state of a
        // previously bound row.
        if (collection != null && collection.isBlind()) {
            holder.vintageTextView.setVisibility(View.GONE);
        } else {
            holder.vintageTextView.setVisibility(View.VISIBLE);
            // The attached vintage's year takes precedence over the tag's own year field.
            holder.vintageTextView.setText(WRTools.getVintageStringFromInt(vintage != null ? vintage.getYear() : year));
            // Example: a list passed vintage id 42 colours rows whose vintage_id is 42 with the
            // selected colour. A passed id of 0 never highlights, even for tags whose vintage_id
            // is also 0.
            boolean shownVintage = passed != null && passed.getVintageId() != 0 && passed.getVintageId() == vintage_id;
            holder.vintageTextView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), shownVintage ? R.color.selected : R.color.text));
        }

        Date date = getCreatedAtDate();
        String dateText = date != null ? WRTools.getMonthYearDay(date, null) : null;
        // a rating's location goes after its date; a collection entry already shows it as title
        if (!isCollection() && !WRTools.isNullOrWhitespace(location)) {
            // No date gives the location alone; when both exist they are joined by a spaced middle
            // dot.
            dateText = WRTools.isNullOrWhitespace(dateText) ? location : dateText + " \u00b7 " + location;
        }
        WRTools.showOrHideTextView(dateText, holder.dateTextView);
        WRTools.showOrHideTextView(comment, holder.commentTextView);
    }

    static class ViewHolder extends ItemViewHolder {

        public ImageView iconImageView;
        public WRTextView titleTextView;
        public WRTextView vintageTextView;
        public WRTextView dateTextView;
        public WRTextView commentTextView;
        public ImageView optionsImageView;

        /**
         * Looks up every child view once per holder; each cast must match the view type in
         * row_tag.
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            iconImageView = (ImageView) view.findViewById(R.id.icon);
            titleTextView = (WRTextView) view.findViewById(R.id.title);
            vintageTextView = (WRTextView) view.findViewById(R.id.vintage_textview);
            dateTextView = (WRTextView) view.findViewById(R.id.date);
            commentTextView = (WRTextView) view.findViewById(R.id.comment);
            optionsImageView = (ImageView) view.findViewById(R.id.options);

            // The options button reports supplementary action 0 with the position at click time.
            optionsImageView.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
        }
    }
}
