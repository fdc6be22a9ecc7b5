/*
 * Holds a channel or collection type as read from a Parcel or from data; the only declared
 * constructor takes a Parcel. Equality and hash use the id, while sortTraits orders by name
 * through WRTools.alphaSortIgnoreThe. So two traits can sort apart yet be equal, or sort together
 * yet differ. The restriction flag travels through the Parcel as a single byte.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import tools.WRTools;

/**
 * A channel or collection type (ecommerce, retailer, winery, restaurant, my cellar, event ...).
 * Some may only be given by RingIT staff. Identity is the id.
 */
public class Trait implements Parcelable {

    private long id;
    private String name;
    private boolean restrict_to_ringit;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public boolean isRestrictToRingIT() {
        return restrict_to_ringit;
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Trait trait = (Trait) o;

        return id == trait.id;
    }

    @Override
    public int hashCode() {
        // Long.hashCode mixing, consistent with equals since both read only the id.
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    public static ArrayList<Trait> sortTraits(ArrayList<Trait> traits) {
        Collections.sort(traits, new TraitComparator());
        return traits;
    }

    public static class TraitComparator implements Comparator<Trait> {
        @Override
        public int compare(Trait trait1, Trait trait2) {
            // Null entries go last; then by name, blank names last.
            if (trait1 == null && trait2 == null) { return 0; }
            else if (trait1 == null) { return 1; }
            else if (trait2 == null) { return -1; }
            else {
                // Compares the raw name fields, so a null name reaches alphaSortIgnoreThe
                // unchanged.
                return WRTools.alphaSortIgnoreThe(trait1.name, trait2.name);
            }
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        // The boolean goes in as one byte, 1 or 0, and the constructor treats any non-zero byte as
        // true.
        dest.writeByte(this.restrict_to_ringit ? (byte) 1 : (byte) 0);
    }

    protected Trait(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.restrict_to_ringit = in.readByte() != 0;
    }

    public static final Parcelable.Creator<Trait> CREATOR = new Parcelable.Creator<Trait>() {
        @Override
        public Trait createFromParcel(Parcel source) {
            return new Trait(source);
        }

        @Override
        public Trait[] newArray(int size) {
            return new Trait[size];
        }
    };
}
