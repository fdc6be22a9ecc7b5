/*
 * Carries a user's profile, counters and flags between JSON, screens and Parcels. Plain getters
 * and setters expose most fields. The avatar is the one indirection: the setAvatar overloads wrap
 * it on write and getAvatar unwraps it on read. claim_code and password have setters but no
 * getters, so nothing here reads them outside parcelling. Parcelling covers every field, the
 * nested Avatar included, and a User rebuilt from a Parcel equals the one written because equality
 * reads only the id.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The signed-in user or a user met through a connection or a group style. The avatar arrives as a
 * small object (id and path) and is handed out as its path. Identity is the id, so a User also
 * equals a Connection for the same user.
 */
public class User implements Parcelable {

    private long id;
    private String display_name;
    /**
     * Kept as an object rather than a string so the image id set by setAvatar(Media) survives
     * alongside the path.
     */
    private Avatar avatar;
    private String first_name;
    private String last_name;
    private String country;
    private String gender;
    private String email;
    private String zip_code;
    private String location;
    private int birth_year;
    private int account_level;
    private boolean subscribed;
    private boolean is_team_ringit;
    private boolean has_where_to_buy;
    private boolean locked;
    // Only sent: the claim code and a new password travel in the updateUser body.
    private String claim_code;
    private String password;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getDisplayName() {
        return display_name;
    }

    public void setDisplayName(String display_name) {
        this.display_name = display_name;
    }

    /**
     * The avatar's path, or null when the user has none.
     */
    public String getAvatar() {
        return avatar != null ? avatar.getPath() : null;
    }

    public void setAvatar(String path) {
        // The id is set to 0 because only a path is known here; setAvatar(Media) is the overload
        // that keeps a real image id.
        this.avatar = new Avatar(0, path);
    }

    /**
     * Takes an uploaded image; its id and path become the avatar sent with the next updateUser.
     */
    public void setAvatar(Media media) {
        // media must be non-null; its id and path go into a new Avatar that replaces any earlier
        // one.
        this.avatar = new Avatar(media.getId(), media.getPath());
    }

    public String getFirstName() {
        return first_name;
    }

    public void setFirst(String first_name) {
        this.first_name = first_name;
    }

    public String getLastName() {
        return last_name;
    }

    public void setLast(String last_name) {
        this.last_name = last_name;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getZipCode() {
        return zip_code;
    }

    public void setZipCode(String zip_code) {
        this.zip_code = zip_code;
    }

    public String getLocation() {
        return location;
    }

    public int getBirthYear() {
        return birth_year;
    }

    public void setBirthyear(int birth_year) {
        this.birth_year = birth_year;
    }

    public int getAccountLevel() {
        return account_level;
    }

    public void setAccountLevel(int account_level) {
        this.account_level = account_level;
    }

    public boolean isSubscribed() {
        return subscribed;
    }

    public void setSubscribed(boolean subscribed) {
        this.subscribed = subscribed;
    }

    public boolean isTeamRingIT() {
        return is_team_ringit;
    }

    public void setIsTeamRingIT(boolean is_team_ringit) {
        this.is_team_ringit = is_team_ringit;
    }

    public boolean isHas_where_to_buy() {
        return has_where_to_buy;
    }

    public void setHas_where_to_buy(boolean has_where_to_buy) {
        this.has_where_to_buy = has_where_to_buy;
    }

    /**
     * There is no setter, so this value comes only from deserialization or a Parcel.
     */
    public boolean isLocked() {
        return locked;
    }

    public void setClaimCode(String claim_code) {
        this.claim_code = claim_code;
    }

    public void setPassword(String password) {
        this.password = password;
    }
    //endregion

    public User() {}

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        // A Connection stands for its user, so it compares by user id.
        if (o instanceof Connection) {
            // Checked before the class test below, which would otherwise reject a Connection.
            // Example: a User with id 7 equals a Connection whose getUserId returns 7.
            return id == ((Connection) o).getUserId();
        }

        // An exact class match is required, so a subclass of User never equals a User even with
        // the same id.
        if (getClass() != o.getClass()) return false;

        User user = (User) o;

        return id == user.id;
    }

    @Override
    public int hashCode() {
        // Example: id 7 hashes to 7. For ids below 2^32 the high half is zero and the low bits
        // pass through; for larger ids the high half is folded in.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The field order here must match the Parcel constructor exactly.
        dest.writeLong(this.id);
        dest.writeString(this.display_name);
        // writeParcelable records the Avatar's class name before its fields and writes a null
        // marker for a null avatar, so users without an avatar parcel without error.
        dest.writeParcelable(this.avatar, flags);
        dest.writeString(this.first_name);
        dest.writeString(this.last_name);
        dest.writeString(this.country);
        dest.writeString(this.gender);
        dest.writeString(this.email);
        dest.writeString(this.zip_code);
        dest.writeString(this.location);
        dest.writeInt(this.birth_year);
        dest.writeInt(this.account_level);
        // Each boolean becomes one byte, and the constructor reads the same four bytes back in
        // this order, subscribed first and locked last.
        dest.writeByte(this.subscribed ? (byte) 1 : (byte) 0);
        dest.writeByte(this.is_team_ringit ? (byte) 1 : (byte) 0);
        dest.writeByte(this.has_where_to_buy ? (byte) 1 : (byte) 0);
        dest.writeByte(this.locked ? (byte) 1 : (byte) 0);
        dest.writeString(this.claim_code);
        dest.writeString(this.password);
    }

    protected User(Parcel in) {
        this.id = in.readLong();
        this.display_name = in.readString();
        // Passing Avatar's class loader lets readParcelable find Avatar.CREATOR; it returns null
        // when a null avatar was written.
        this.avatar = in.readParcelable(Avatar.class.getClassLoader());
        this.first_name = in.readString();
        this.last_name = in.readString();
        this.country = in.readString();
        this.gender = in.readString();
        this.email = in.readString();
        this.zip_code = in.readString();
        this.location = in.readString();
        this.birth_year = in.readInt();
        this.account_level = in.readInt();
        this.subscribed = in.readByte() != 0;
        this.is_team_ringit = in.readByte() != 0;
        this.has_where_to_buy = in.readByte() != 0;
        this.locked = in.readByte() != 0;
        this.claim_code = in.readString();
        this.password = in.readString();
    }

    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel source) {
            return new User(source);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    /**
     * The JSON shape of a user's avatar: the id of the uploaded image and its path.
     */
    public static class Avatar implements Parcelable {

        private long id;
        private String path;

        /**
         * Public so the setAvatar overloads can build one; setAvatar(String) passes an id of 0.
         */
        public Avatar(long id, String path) {
            this.id = id;
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        @Override
        public int describeContents() { return 0; }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The id is written before the path, and the Parcel constructor below reads them back
            // in the same order.
            dest.writeLong(this.id);
            dest.writeString(this.path);
        }

        protected Avatar(Parcel in) {
            this.id = in.readLong();
            this.path = in.readString();
        }

        public static final Parcelable.Creator<Avatar> CREATOR = new Parcelable.Creator<Avatar>() {
            @Override
            public Avatar createFromParcel(Parcel source) {
                return new Avatar(source);
            }

            @Override
            public Avatar[] newArray(int size) {
                return new Avatar[size];
            }
        };
    }

    /**
     * A user's list, as getLists and getUserList answer it. No screen reads one yet, so it carries
     * no fields.
     */
    public static class List {
    }
}
