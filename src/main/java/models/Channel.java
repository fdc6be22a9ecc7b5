/*
 * Models one channel as a row in a FlexibleAdapter list, with its venues, collections, traits,
 * images and display defaults. A channel can be built from JSON-string fields, rebuilt from a
 * Parcel, or made with the no-argument constructor. The nearest venue is worked out lazily and
 * cached in a transient field; addVenue and removeVenue clear that cache. That distance drives
 * both the ChannelComparator sort order and the distance label in bindViewHolder. filter applies a
 * ChannelFilter in two steps: first a trait-type check, then a check that every search word
 * matches the name or a collection.
 */
package models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.RelativeLayout;

import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.reflect.TypeToken;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tools.WRTools;

import views.WRTextView;

/**
 * Parcelable lets a channel travel in Intents and Bundles; IFilterable lets the adapter run
 * filter() with a ChannelFilter constraint.
 */
public class Channel extends BaseRecyclerViewItem implements Parcelable, IFilterable {
    private long id;
    private String name;
    private int order;
    private ArrayList<Collection> collections;
    private ArrayList<Trait> traits;
    private boolean published;
    private ArrayList<Media> images;
    private String created_at;
    private String updated_at;
    private Media primary_image;
    private ArrayList<Trait> available_collection_traits;
    private String default_timezone;
    private String default_currency;
    private String default_badge_method;
    private boolean default_display_price;
    private boolean default_display_quantity;
    private boolean default_display_bin;
    private boolean has_download_csv;
    private boolean has_download_xlsx;
    private boolean has_download_pdf;
    private ArrayList<Venue> venues;
    private int max_number_of_venues;

    // cached field
    private transient Venue closestVenue;

    /**
     * The traits, available_collection_traits and venues arguments are JSON arrays, decoded
     * through a Gson TypeToken into typed lists. The image string becomes the single entry in
     * images and the primary image. The collections, published, created_at and updated_at fields
     * keep their defaults.
     */
    public Channel(long id, String name, int order, String image, String traits, String available_collection_traits, String default_timezone, String default_currency, String default_badge_method, boolean default_display_price, boolean default_display_quantity, boolean default_display_bin, boolean has_download_csv, boolean has_download_xlsx, boolean has_download_pdf, String venues, int max_number_of_venues) {
        this.id = id;
        this.name = name;
        this.order = order;
        this.traits = WRTools.convertJsonToObject(traits, new TypeToken<ArrayList<Trait>>(){}.getType());
        this.available_collection_traits = WRTools.convertJsonToObject(available_collection_traits, new TypeToken<ArrayList<Trait>>(){}.getType());
        this.default_timezone = default_timezone;
        this.default_currency = default_currency;
        this.default_badge_method = default_badge_method;
        this.default_display_price = default_display_price;
        this.default_display_quantity = default_display_quantity;
        this.default_display_bin = default_display_bin;
        this.has_download_pdf = has_download_pdf;
        this.has_download_xlsx = has_download_xlsx;
        this.has_download_csv = has_download_csv;
        this.venues = WRTools.convertJsonToObject(venues, new TypeToken<ArrayList<Venue>>(){}.getType());
        this.max_number_of_venues = max_number_of_venues;
        addImage(image);
    }

    /**
     * Accepts a Media, a String path, a Uri or a File; any other type is ignored. The images list
     * is created even when image is null, so getImages is non-null after any call. Each added
     * image replaces primary_image, while earlier images stay in the list.
     */
    public void addImage(Object image) {
        if (this.images == null) {
            this.images = new ArrayList<>();
        }
        if (image != null) {
            Media media = null;
            if (image instanceof Media) {
                media = (Media) image;
            } else if (image instanceof String) {
                media = new Media((String) image);
            } else if (image instanceof Uri) {
                media = new Media(image.toString());
            } else if (image instanceof File) {
                media = new Media((((File) image).getAbsolutePath()));
            }
            // add the image and it becomes the primary image
            if (media != null) {
                this.images.add(media);
                this.primary_image = media;
            }
        }
    }

    /**
     * The list is created on first use, so a channel built without collections can still take
     * them.
     */
    public void addCollection(Collection collection) {
        if (collections == null) {
            collections = new ArrayList<>();
        }
        collections.add(collection);
    }

    /**
     * Adds every element of the argument in order; passing null throws inside addAll.
     */
    public void addCollections(ArrayList<Collection> collections) {
        if (this.collections == null) {
            this.collections = new ArrayList<>();
        }
        this.collections.addAll(collections);
    }

    /**
     * Replaces a null list with an empty live list, so callers and addVenue can always add to the
     * result.
     */
    public ArrayList<Venue> getVenues() {
        if (venues == null) venues = new ArrayList<>();
        return venues;
    }

    /**
     * Team users get the internal list itself, so changes to it show up in the channel. Everyone
     * else gets a new list without the traits restricted to that team.
     */
    public ArrayList<Trait> getAvailableCollectionTraits() {
        if (WRTools.getUser().isTeamRingIT()) {
            return this.available_collection_traits;
        }
        // remove any restricted traits
        ArrayList<Trait> traits = new ArrayList<>();
        for (Trait trait : this.available_collection_traits) {
            if (!trait.isRestrictToRingIT()) {
                traits.add(trait);
            }
        }
        return traits;
    }

    /**
     * Cached after the first call; addVenue and removeVenue clear the cache so the next call
     * recomputes it. With no venues it returns null, and since null is cached the scan
     * repeats on each call.
     */
    public Venue getClosestVenue() {
        if (closestVenue == null) {
            int closestDistance = -1;
            Venue foundVenue = null;
            // The -1 start value is never compared against, because the first venue is taken while
            // foundVenue is null. The strict < keeps the earlier venue on a tie. For distances 12,
            // 5, 5 the second venue wins with 5.
            for (Venue venue : getVenues()) {
                int venueDistance = venue.getDistanceInMiles();
                if (foundVenue == null || venueDistance < closestDistance) {
                    foundVenue = venue;
                    closestDistance = venueDistance;
                }
            }
            closestVenue = foundVenue;
        }
        return closestVenue;
    }

    public boolean isDefaultDisplayBin() {
        return default_display_bin;
    }

    public boolean isDefaultDisplayPrice() {
        return default_display_price;
    }

    public int getMaxNumberOfVenues() {
        return max_number_of_venues;
    }

    public boolean isDefaultDisplayQuantity() {
        return default_display_quantity;
    }

    public boolean isHasDownloadCSV() {
        return has_download_csv;
    }

    public boolean isHasDownloadPDF() {
        return has_download_pdf;
    }

    public boolean isHasDownloadXLSX() {
        return has_download_xlsx;
    }

    public String getDefaultBadgeMethod() {
        return default_badge_method;
    }

    public String getDefaultCurrency() {
        return default_currency;
    }

    public String getDefaultTimezone() {
        return default_timezone;
    }

    public void addVenue(Venue venue) {
        getVenues().add(venue);
        // Clears the cache so the next getClosestVenue call sees the new venue.
        closestVenue = null;
    }

    public void removeVenue(Venue venue) {
        getVenues().remove(venue);
        // Removal uses Venue.equals; the cache is cleared even if nothing was removed.
        closestVenue = null;
    }

    /**
     * Returns -1 when there is no venue; bindViewHolder treats any negative value as "hide the
     * distance".
     */
    public int getDistanceInMiles() {
        return (getClosestVenue() != null) ? getClosestVenue().getDistanceInMiles() : -1;
    }

    public long getId() {
        return id;
    }

    public String getImage() {
        return primary_image != null ? primary_image.getPath() : null;
    }

    public Media getPrimaryImage() {
        return primary_image;
    }

    public String getName() {
        return this.name;
    }

    public ArrayList<Trait> getTraits() {
        return traits;
    }

    public ArrayList<Collection> getCollections() {
        if (collections == null) collections = new ArrayList<>();
        return collections;
    }

    public int getOrder() {
        return order;
    }

    public boolean isPublished() {
        return published;
    }

    public ArrayList<Media> getImages() {
        return images;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    /**
     * Sorts the given list in place and returns the same instance, so callers can chain the call
     * or ignore the result.
     */
    public static ArrayList<Channel> sortChannels(ArrayList<Channel> channels) {
        Collections.sort(channels, new ChannelComparator());
        return channels;
    }

    /**
     * Orders null channels last, then channels without a venue after those with one. Channels with
     * venues go nearest first, and equal distances fall back to a name sort that ignores a leading
     * "The". For example, A at 3 mi and B at 3 mi sort by name, while C with no venue comes after
     * both.
     */
    public static class ChannelComparator implements Comparator<Channel> {

       @Override
       public int compare(Channel channel1, Channel channel2) {
           // Two nulls are equal, which keeps the comparison consistent for sort.
           if ((channel1 == null && channel2 == null)) {
               return 0;
           }
           if (channel1 == null) {
               return 1;
           }
           if (channel2 == null) {
               return -1;
           }
           // objects are not null
           if (channel1.getClosestVenue() == null && channel2.getClosestVenue() == null) {
               // When neither channel has a venue, the name order alone decides.
               return WRTools.alphaSortIgnoreThe(channel1.getName(), channel2.getName());
           }
           if (channel1.getClosestVenue() == null) {
               return 1;
           }
           if (channel2.getClosestVenue() == null) {
               return -1;
           }

           // venues are not null
           if (channel1.getClosestVenue().getDistanceInMiles() == channel2.getClosestVenue().getDistanceInMiles()) {
               return WRTools.alphaSortIgnoreThe(channel1.getName(), channel2.getName());
           }
           // Integer.compare avoids the overflow that subtracting two distances could cause.
           return Integer.compare(channel1.getClosestVenue().getDistanceInMiles(),channel2.getClosestVenue().getDistanceInMiles());
       }
   }

    // Channel search: by text and by type (trait ids)
    //          - ecommerce (1000)
    //          - retailers (3)
    //          - wineries (85)
    //          - restaurants (4)
    //          - my cellars (1001)
    //          - events (84)
    @Override
    public boolean filter(Serializable constraint) {
        // The constraint must be a ChannelFilter, or the cast throws ClassCastException. A channel
        // passes the type check when any one of its traits matches any enabled type flag. With
        // every flag off, no channel passes.
        ChannelFilter channelFilter = (ChannelFilter) constraint;
        // type matches?
        boolean typeMatches = false;
        for (Trait trait : this.traits) {
            if ((channelFilter.isEcommerce() && trait.getId() == 1000)
                    || (channelFilter.isRetailers() && trait.getId() == 3)
                    || (channelFilter.isWineries() && trait.getId() == 85)
                    || (channelFilter.isRestaurants() && trait.getId() == 4)
                    || (channelFilter.isMycellar() && trait.getId() == 1001)
                    || (channelFilter.isEvents() && trait.getId() == 84)
            ) {
                typeMatches = true;
                break;
            }
        }
        // The type check runs first, so text matching is never tried for channels of an unselected
        // type.
        if (!typeMatches) {
            return false;
        }
        // Every search term must match: "this AND that AND else"
        for (String searchText : channelFilter.getSearchtext().toLowerCase().split("\\s+")) {

            // Search words are lowercased and split on runs of whitespace. The name test is a
            // case-insensitive substring match, so "vine" matches "Vineyard".
            if (this.getName() != null && this.getName().toLowerCase().contains(searchText)) {
                //  1 gotcha found, go to next searchText
                continue;
            }

            // Only when the name misses is each collection asked, through Collection.filter, with
            // the lowercased word. The first matching collection is enough.
            if (this.collections != null && this.collections.size() > 0) {
                //  find out if there is a collection matching this term
                boolean collectionMatches = false;
                for (Collection collection : this.collections) {
                    if (collection.filter(searchText)) {
                        collectionMatches = true;
                        break;
                    }
                }
                if (collectionMatches) {
                    continue;
                }
            }

            // if we get this far, the searchText didn't match the channel name or any collection
            return false;
        }

        // made it through the checks
        return true;
    }

    /**
     * Serializable so it can be passed as the FlexibleAdapter filter constraint. It holds the raw
     * search text plus one flag per channel type.
     */
    public static class ChannelFilter implements Serializable {
        private String searchtext;
        private boolean ecommerce;
        private boolean retailers;
        private boolean wineries;
        private boolean restaurants;
        private boolean mycellar;
        private boolean events;

        public ChannelFilter(String searchtext, boolean ecommerce, boolean retailers, boolean wineries, boolean restaurants, boolean mycellar, boolean events) {
            this.searchtext = searchtext;
            this.ecommerce = ecommerce;
            this.retailers = retailers;
            this.wineries = wineries;
            this.restaurants = restaurants;
            this.mycellar = mycellar;
            this.events = events;
        }

        /**
         * Two filters are equal only when all six flags and the search text match; null search
         * texts are equal to each other.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ChannelFilter that = (ChannelFilter) o;

            if (ecommerce != that.ecommerce) return false;
            if (retailers != that.retailers) return false;
            if (wineries != that.wineries) return false;
            if (restaurants != that.restaurants) return false;
            if (mycellar != that.mycellar) return false;
            if (events != that.events) return false;
            return searchtext != null ? searchtext.equals(that.searchtext) : that.searchtext == null;
        }

        @Override
        public int hashCode() {
            // Uses the usual 31-multiplier hash over the same fields as equals, keeping the two
            // consistent.
            int result = searchtext != null ? searchtext.hashCode() : 0;
            result = 31 * result + (ecommerce ? 1 : 0);
            result = 31 * result + (retailers ? 1 : 0);
            result = 31 * result + (wineries ? 1 : 0);
            result = 31 * result + (restaurants ? 1 : 0);
            result = 31 * result + (mycellar ? 1 : 0);
            result = 31 * result + (events ? 1 : 0);
            return result;
        }

        public String getSearchtext() {
            return searchtext;
        }

        public void setSearchtext(String searchtext) {
            this.searchtext = searchtext;
        }

        public boolean isEcommerce() {
            return ecommerce;
        }

        public void setEcommerce(boolean ecommerce) {
            this.ecommerce = ecommerce;
        }

        public boolean isRetailers() {
            return retailers;
        }

        public void setRetailers(boolean retailers) {
            this.retailers = retailers;
        }

        public boolean isWineries() {
            return wineries;
        }

        public void setWineries(boolean wineries) {
            this.wineries = wineries;
        }

        public boolean isRestaurants() {
            return restaurants;
        }

        public void setRestaurants(boolean restaurants) {
            this.restaurants = restaurants;
        }

        public boolean isMycellar() {
            return mycellar;
        }

        public void setMycellar(boolean mycellar) {
            this.mycellar = mycellar;
        }

        public boolean isEvents() {
            return events;
        }

        public void setEvents(boolean events) {
            this.events = events;
        }
    }

    /**
     * Leaves every field at its default. Lists stay null until an add method or a lazy getter
     * (getVenues, getCollections) creates them, and getTraits and getImages can return null.
     */
    public Channel() {
    }

    /**
     * Identity is the id alone, so two channels with the same id are equal even if their names or
     * venues differ.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Channel channel = (Channel) o;

        return id == channel.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits, like Long.hashCode. For example, id 4294967297 gives
        // 4294967297 ^ 1 = 4294967296, which casts to 0.
        return (int) (id ^ (id >>> 32));
    }

    // *********************** parcelable methods ***************************************
    public static final Parcelable.Creator<Channel> CREATOR = new Parcelable.Creator<Channel>() {
        // Delegates to the protected Parcel constructor, which reads fields back in the order
        // writeToParcel wrote them.
        public Channel createFromParcel(final Parcel source) {
            return new Channel(source);
        }

        public Channel[] newArray(final int size) {
            return new Channel[size];
        }
    };

    @Override
    public void writeToParcel(final Parcel dest, int flags) {
        // The superclass state goes first, and the Parcel constructor calls super(in) first to
        // match. Any field added here must be read at the same position there.
        super.writeToParcel(dest, flags);
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeInt(order);
        dest.writeTypedList(collections);
        dest.writeTypedList(traits);
        // Booleans travel as one byte each (1 or 0) and are read back as "not zero".
        dest.writeByte(published ? (byte) 1 : (byte) 0);
        dest.writeTypedList(images);
        dest.writeString(created_at);
        dest.writeString(updated_at);
        dest.writeParcelable(primary_image, flags);
        dest.writeTypedList(available_collection_traits);
        dest.writeString(default_timezone);
        dest.writeString(default_currency);
        dest.writeString(default_badge_method);
        dest.writeByte(default_display_price ? (byte) 1 : (byte) 0);
        dest.writeByte(default_display_quantity ? (byte) 1 : (byte) 0);
        dest.writeByte(default_display_bin ? (byte) 1 : (byte) 0);
        dest.writeByte(has_download_csv ? (byte) 1 : (byte) 0);
        dest.writeByte(has_download_xlsx ? (byte) 1 : (byte) 0);
        dest.writeByte(has_download_pdf ? (byte) 1 : (byte) 0);
        dest.writeTypedList(venues);
        dest.writeInt(max_number_of_venues);
    }

    /**
     * closestVenue is not parcelled and is recomputed on first use. Typed lists that were null
     * when written come back null.
     */
    protected Channel(final Parcel in) {
        super(in);
        id = in.readLong();
        name = in.readString();
        order = in.readInt();
        collections = in.createTypedArrayList(Collection.CREATOR);
        traits = in.createTypedArrayList(Trait.CREATOR);
        published = in.readByte() != 0;
        images = in.createTypedArrayList(Media.CREATOR);
        created_at = in.readString();
        updated_at = in.readString();
        primary_image = in.readParcelable(Media.class.getClassLoader());
        available_collection_traits = in.createTypedArrayList(Trait.CREATOR);
        default_timezone = in.readString();
        default_currency = in.readString();
        default_badge_method = in.readString();
        default_display_price = in.readByte() != 0;
        default_display_quantity = in.readByte() != 0;
        default_display_bin = in.readByte() != 0;
        has_download_csv = in.readByte() != 0;
        has_download_xlsx = in.readByte() != 0;
        has_download_pdf = in.readByte() != 0;
        venues = in.createTypedArrayList(Venue.CREATOR);
        max_number_of_venues = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    // Viewholder method
    @Override
    public int getLayoutRes() {
        // Each channel row inflates this layout through the adapter.
        return R.layout.row_channel;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        ViewHolder holder = (ViewHolder) holderPassed;
        // The image is sized to the screen width minus 20dp, with a height of 180dp.
        WRTools.showImage(holder.channelImageView, getImage(), WRTools.getScreenWidth() - WRTools.convertDpToPixel(20), WRTools.convertDpToPixel(180));
        holder.displayName.setText(getName());
        // A negative distance means the channel has no venue, so the whole distance block is
        // hidden rather than showing "-1 mi".
        if (this.getDistanceInMiles() < 0) {
            holder.distanceRL.setVisibility(View.GONE);
        } else {
            holder.distanceRL.setVisibility(View.VISIBLE);
            holder.distance.setText(Integer.toString(getDistanceInMiles())+ " mi");
        }
    }

    /**
     * Looks up the row's views once by id, so bindViewHolder can reuse them for every channel
     * shown in that row.
     */
    static class ViewHolder extends ItemViewHolder {

        public SimpleDraweeView channelImageView;
        public WRTextView displayName;
        public RelativeLayout distanceRL;
        public WRTextView distance;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            channelImageView = (SimpleDraweeView) view.findViewById(R.id.image);
            displayName = (WRTextView) view.findViewById(R.id.displayName);
            distance = (WRTextView) view.findViewById(R.id.distance);
            distanceRL = (RelativeLayout) view.findViewById(R.id.distanceRL);
        }

    }

}
