/*
 * Models a user's link to one collection so it can pass between Android components: the ids and
 * relationship type travel through a Parcel, while equals and hashCode reduce the record to its id
 * alone.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A user's tie to a collection ("mycellar", "saved" ...), as the user-collections endpoints answer
 * it, with the collection embedded. Identity is the id.
 */
public class UserCollection implements Parcelable {

    /**
     * Sole key of equals and hashCode, so two records with the same id match even if their type or
     * collection differ.
     */
    private long id;
    private long user_id;
    private long collection_id;
    private String relationship_type;
    /**
     * Set only by parsing; the parcel constructor never fills it.
     */
    private Collection collection;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public long getCollection_id() {
        return collection_id;
    }

    public String getRelationship_type() {
        return relationship_type;
    }

    public Collection getCollection() {
        return collection;
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserCollection that = (UserCollection) o;

        return id == that.id;
    }

    @Override
    public int hashCode() {
        // Folds the high 32 bits into the low ones, the same formula Long.hashCode uses, so equal
        // ids always give equal hashes.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() { return 0; }

    /**
     * The embedded collection is not parcelled: a collection keeps its own user collections, and
     * writing both sides would never end. It is null after a parcel round trip.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the reads in the parcel constructor exactly, because the
        // fields are read back by position, not by name.
        dest.writeLong(this.id);
        dest.writeLong(this.user_id);
        dest.writeLong(this.collection_id);
        dest.writeString(this.relationship_type);
    }

    protected UserCollection(Parcel in) {
        this.id = in.readLong();
        this.user_id = in.readLong();
        this.collection_id = in.readLong();
        this.relationship_type = in.readString();
    }

    public static final Parcelable.Creator<UserCollection> CREATOR = new Parcelable.Creator<UserCollection>() {
        @Override
        public UserCollection createFromParcel(Parcel source) {
            return new UserCollection(source);
        }

        @Override
        public UserCollection[] newArray(int size) {
            return new UserCollection[size];
        }
    };
}
