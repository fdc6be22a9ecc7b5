/*
 * Models a selling place that formats, filters and parcels itself for lists. Address text is built
 * by joinNotBlank, which getCityState, getFormattedAddress and filter all share, so blank parts
 * never leave stray separators. Where-to-buy rows link back through the transient container, and
 * getLookupContainers pairs each sold lookup with the row its own container points at. Parcelling
 * keeps the scalar fields and lookups but drops collections and container, so a venue read from a
 * parcel answers an empty getCollections and a null getContainer.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;

import tools.WRTools;

/**
 * A place (shop, restaurant, cellar) of a channel. It arrives in a channel's venues, in the nearby
 * venues with their collections, and in where-to-buy results, either holding the lookups it sells
 * (venue_results) or inside a lookup (lookup_results). Identity is the id.
 */
public class Venue implements Parcelable {

    /**
     * Sole key of equals and hashCode.
     */
    private long id;
    private String display_name;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String zip_code;
    private String phone;
    private String notes;
    private String shipping_cost_note;
    private String shipping_speed_note;
    private boolean has_shipping;
    private boolean has_pickup;
    private boolean has_local_delivery;
    // Negative when the distance is not known.
    private double distance_in_miles = -1;
    private ArrayList<Lookup> lookups;
    private ArrayList<Collection> collections;

    // The where-to-buy result row this venue belongs to; set after parsing, never JSON.
    private transient WTBContainer container;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getDisplayName() {
        return display_name;
    }

    /**
     * Whole miles, rounded; -1 when unknown.
     */
    public int getDistanceInMiles() {
        // Math.round rounds halves up: 2.5 miles shows as 3 and 0.4 as 0, so a venue under half a
        // mile reads 0, not -1.
        return distance_in_miles < 0 ? -1 : (int) Math.round(distance_in_miles);
    }

    /**
     * "City, ST", or whichever of the two is known.
     */
    public String getCityState() {
        return joinNotBlank(", ", city, state);
    }

    /**
     * The street lines, then city, state and zip. On one line the parts are joined with ", ",
     * otherwise each address line goes on its own line.
     */
    public String getFormattedAddress(boolean singleLine) {
        // Example: address1 "1 Main St", no address2, city "Napa", state "CA", zip "94559" give "1
        // Main St, Napa, CA 94559" on one line and "1 Main St\nNapa, CA 94559" otherwise; city,
        // state and zip always stay on one line.
        String cityStateZip = joinNotBlank(" ", getCityState(), zip_code);
        return joinNotBlank(singleLine ? ", " : "\n", address1, address2, cityStateZip);
    }

    public String getPhone() {
        return phone;
    }

    public String getNotes() {
        return notes;
    }

    public String getShippingCostNote() {
        return shipping_cost_note;
    }

    public String getShippingSpeedNote() {
        return shipping_speed_note;
    }

    public boolean hasShipping() {
        return has_shipping;
    }

    public boolean hasPickup() {
        return has_pickup;
    }

    public boolean hasLocalDelivery() {
        return has_local_delivery;
    }

    public ArrayList<Lookup> getLookups() {
        // Created on first read so callers can add to it or loop over it without a null check; the
        // list returned is the field itself.
        if (lookups == null) lookups = new ArrayList<>();
        return lookups;
    }

    /**
     * A new list of rows, one per lookup, each tied to the lookup's result row.
     */
    public ArrayList<WTBContainer.WTBLookup> getLookupContainers() {
        // A fresh list on each call, so adding or removing rows never changes the venue's lookups.
        ArrayList<WTBContainer.WTBLookup> lookupContainers = new ArrayList<>();
        for (Lookup lookup : getLookups()) {
            lookupContainers.add(new WTBContainer.WTBLookup(lookup.getContainer(), lookup));
        }
        return lookupContainers;
    }

    public ArrayList<Collection> getCollections() {
        if (collections == null) collections = new ArrayList<>();
        return collections;
    }

    public WTBContainer getContainer() {
        return container;
    }

    public void setContainer(WTBContainer container) {
        this.container = container;
    }
    //endregion

    public Venue() {}

    private static String joinNotBlank(String separator, String... parts) {
        StringBuilder joined = new StringBuilder();
        for (String part : parts) {
            // Null and whitespace-only parts are skipped and kept parts trimmed; the separator
            // goes only between two kept parts, so " Napa " with a null state gives "Napa" and
            // all-blank parts give "".
            if (!WRTools.isNullOrWhitespace(part)) {
                if (joined.length() > 0) joined.append(separator);
                joined.append(part.trim());
            }
        }
        return joined.toString();
    }

    public boolean filter(Serializable constraint) {
        // The one-argument form also searches the lookups sold here.
        return filter(constraint, true);
    }

    /**
     * Every word of the constraint must occur, ignoring case, in the name, city, state or address,
     * or (with filterLookups) in one of the lookups this venue sells.
     */
    public boolean filter(Serializable constraint, boolean filterLookups) {
        String text = (String) constraint;
        // The venue's own text is lowercased and built once per call, then each term is checked
        // against it with a plain substring test.
        String searchable = (joinNotBlank(" ", display_name, getFormattedAddress(true))).toLowerCase();
        // An empty constraint splits into one empty term, which every string contains, so it
        // matches every venue; "napa cab" passes a venue in Napa if "cab" occurs in its text or in
        // one of its lookups.
        for (String filter : text.toLowerCase().split("\\s+")) {
            if (searchable.contains(filter)) {
                continue;
            }
            boolean lookupMatches = false;
            if (filterLookups) {
                for (Lookup lookup : getLookups()) {
                    // Stops at the first lookup that accepts the term; a term found nowhere
                    // rejects the venue at once without checking later terms.
                    if (lookup.filter(filter, false)) {
                        lookupMatches = true;
                        break;
                    }
                }
            }
            if (!lookupMatches) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Venue venue = (Venue) o;

        return id == venue.id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * The collections are not parcelled: a collection keeps the venue it was found at, and
     * writing both sides would never end. The container is not parcelled either.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order must mirror the parcel constructor field for field; the three flags go as bytes 1
        // or 0 and read back as true for any nonzero byte.
        dest.writeLong(this.id);
        dest.writeString(this.display_name);
        dest.writeString(this.address1);
        dest.writeString(this.address2);
        dest.writeString(this.city);
        dest.writeString(this.state);
        dest.writeString(this.zip_code);
        dest.writeString(this.phone);
        dest.writeString(this.notes);
        dest.writeString(this.shipping_cost_note);
        dest.writeString(this.shipping_speed_note);
        dest.writeByte(this.has_shipping ? (byte) 1 : (byte) 0);
        dest.writeByte(this.has_pickup ? (byte) 1 : (byte) 0);
        dest.writeByte(this.has_local_delivery ? (byte) 1 : (byte) 0);
        dest.writeDouble(this.distance_in_miles);
        // Lookups go through their own writeToParcel and are rebuilt through Lookup.CREATOR; a
        // null list reads back as null, which getLookups then replaces with an empty list.
        dest.writeTypedList(this.lookups);
    }

    protected Venue(Parcel in) {
        this.id = in.readLong();
        this.display_name = in.readString();
        this.address1 = in.readString();
        this.address2 = in.readString();
        this.city = in.readString();
        this.state = in.readString();
        this.zip_code = in.readString();
        this.phone = in.readString();
        this.notes = in.readString();
        this.shipping_cost_note = in.readString();
        this.shipping_speed_note = in.readString();
        this.has_shipping = in.readByte() != 0;
        this.has_pickup = in.readByte() != 0;
        this.has_local_delivery = in.readByte() != 0;
        this.distance_in_miles = in.readDouble();
        this.lookups = in.createTypedArrayList(Lookup.CREATOR);
    }

    public static final Parcelable.Creator<Venue> CREATOR = new Parcelable.Creator<Venue>() {
        @Override
        public Venue createFromParcel(Parcel source) {
            return new Venue(source);
        }

        @Override
        public Venue[] newArray(int size) {
            return new Venue[size];
        }
    };
}
