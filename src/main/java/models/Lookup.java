/*
 * Models one parsed where-to-buy offer with its nested venues, lets a list keep or drop it by
 * search text, and carries it through a Parcel. The container back-reference is transient and
 * never parcelled, so after a Parcel round trip it is null until setContainer runs again.
 * getVenues creates an empty list the first time it is called, so filter and getVenueContainers
 * never see a null venue list. Equality rests on the id alone.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One offer of a wine by a channel: price, bottle size, vintage and the page to buy it on, with
 * the venues that sell it (lookup_results) or inside a venue (venue_results). Identity is the id.
 */
public class Lookup implements Parcelable {

    private long id;
    private String bottle_price;
    private String price_currency;
    private int format_ml;
    /**
     * The vintage year is an Integer rather than an int so a missing year can stay null;
     * writeValue and readValue keep that null across a Parcel.
     */
    private Integer vintage_year;
    private long vintage_id;
    private String wine_name;
    private long channel_id;
    private String channel_name;
    private String landing_url;
    private ArrayList<Venue> venues;

    // The where-to-buy result row this lookup belongs to; set after parsing, never JSON.
    private transient WTBContainer container;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getBottle_price() {
        return bottle_price;
    }

    public String getPrice_currency() {
        return price_currency;
    }

    public int getFormat_ml() {
        return format_ml;
    }

    public Integer getVintage_year() {
        return vintage_year;
    }

    public long getVintage_id() {
        return vintage_id;
    }

    public String getWine_name() {
        return wine_name;
    }

    public long getChannel_id() {
        return channel_id;
    }

    public String getChannel_name() {
        return channel_name;
    }

    public String getLanding_url() {
        return landing_url;
    }

    public ArrayList<Venue> getVenues() {
        // The empty list is kept in the field, so after this call writeToParcel writes an empty
        // list rather than null.
        if (venues == null) venues = new ArrayList<>();
        return venues;
    }

    /**
     * A new list of rows, one per venue, each tied to the venue's result row.
     */
    public ArrayList<WTBContainer.WTBVenue> getVenueContainers() {
        ArrayList<WTBContainer.WTBVenue> venueContainers = new ArrayList<>();
        // Each new row takes the venue's own container, not this lookup's container.
        for (Venue venue : getVenues()) {
            venueContainers.add(new WTBContainer.WTBVenue(venue.getContainer(), venue));
        }
        return venueContainers;
    }

    public WTBContainer getContainer() {
        return container;
    }

    public void setContainer(WTBContainer container) {
        this.container = container;
    }
    //endregion

    public boolean filter(Serializable constraint) {
        // By default the search also looks inside the venues.
        return filter(constraint, true);
    }

    /**
     * Every word of the constraint must occur, ignoring case, in the wine or channel name, or
     * (with filterVenues) in one of the venues selling it.
     */
    public boolean filter(Serializable constraint, boolean filterVenues) {
        // A constraint that is not a String fails this cast with ClassCastException, and a null
        // one fails at toLowerCase.
        String text = (String) constraint;
        // Example: "red bordeaux" becomes "red" and "bordeaux". If "red" is found in the wine
        // name, the loop goes on; "bordeaux" must then match the wine name, the channel name or a
        // venue. Leading whitespace gives an empty first word, which contains() finds in any
        // non-null name.
        for (String filter : text.toLowerCase().split("\\s+")) {
            if ((wine_name != null && wine_name.toLowerCase().contains(filter))
                    || (channel_name != null && channel_name.toLowerCase().contains(filter))) {
                continue;
            }
            boolean venueMatches = false;
            if (filterVenues) {
                for (Venue venue : getVenues()) {
                    // One venue that matches is enough for this word, so the scan stops at the
                    // first hit.
                    if (venue.filter(filter, false)) {
                        venueMatches = true;
                        break;
                    }
                }
            }
            if (!venueMatches) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Lookup lookup = (Lookup) o;

        // Two lookups with the same id are equal even if their prices or venues differ.
        return id == lookup.id;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XORing its high and low halves, so id 1 hashes to 1;
        // this agrees with equals, which also reads only the id.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The container is not parcelled.
        dest.writeLong(this.id);
        // The reads in the Parcel constructor follow this exact order.
        dest.writeString(this.bottle_price);
        dest.writeString(this.price_currency);
        dest.writeInt(this.format_ml);
        dest.writeValue(this.vintage_year);
        dest.writeLong(this.vintage_id);
        dest.writeString(this.wine_name);
        dest.writeLong(this.channel_id);
        dest.writeString(this.channel_name);
        dest.writeString(this.landing_url);
        dest.writeTypedList(this.venues);
    }

    protected Lookup(Parcel in) {
        this.id = in.readLong();
        this.bottle_price = in.readString();
        this.price_currency = in.readString();
        this.format_ml = in.readInt();
        this.vintage_year = (Integer) in.readValue(Integer.class.getClassLoader());
        this.vintage_id = in.readLong();
        this.wine_name = in.readString();
        this.channel_id = in.readLong();
        this.channel_name = in.readString();
        this.landing_url = in.readString();
        // If venues was null when written, this reads back null, so the lazy creation in getVenues
        // is still needed after unparcelling.
        this.venues = in.createTypedArrayList(Venue.CREATOR);
    }

    public static final Parcelable.Creator<Lookup> CREATOR = new Parcelable.Creator<Lookup>() {
        @Override
        public Lookup createFromParcel(Parcel source) {
            return new Lookup(source);
        }

        @Override
        public Lookup[] newArray(int size) {
            return new Lookup[size];
        }
    };
}
