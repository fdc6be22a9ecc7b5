/*
 * Holds a group style result as a parcelable value: preference styles, the users and foods
 * involved, and a score string. A static field keeps one most recent instance shared across the
 * process through static accessors. sortPreferenceStylesAndFoods sorts the food and preference
 * style lists in place.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class GroupStyle implements Parcelable {

    /**
     * Static, so one value is shared by every caller in the process and is not part of any
     * instance's parcel.
     */
    private static transient GroupStyle mostRecentGroupStyle;

    private long id, user_id;
    private String created_at, updated_at;
    private ArrayList<PreferenceStyle> preference_styles;
    private ArrayList<User> users;
    private ArrayList<Food> foods;
    private String score;

    //region Getters / Setters
    public static GroupStyle getMostRecentGroupStyle() {
        return mostRecentGroupStyle;
    }

    public static void setMostRecentGroupStyle(GroupStyle mostRecentGroupStyle) {
        GroupStyle.mostRecentGroupStyle = mostRecentGroupStyle;
    }

    public long getId() {
        return id;
    }

    public long getUserId() {
        return user_id;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public ArrayList<PreferenceStyle> getPreferenceStyles() {
        return preference_styles;
    }

    public void setPreference_styles(ArrayList<PreferenceStyle> preference_styles) {
        this.preference_styles = preference_styles;
    }

    public ArrayList<User> getUsers() {
        return users;
    }

    public ArrayList<Food> getFoods() {
        return foods;
    }

    public String getScore() {
        return score;
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeLong(this.user_id);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeTypedList(this.preference_styles);
        dest.writeList(this.users);
        dest.writeTypedList(this.foods);
        dest.writeString(this.score);
    }

    public GroupStyle() {}

    protected GroupStyle(Parcel in) {
        this.id = in.readLong();
        this.user_id = in.readLong();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.preference_styles = in.createTypedArrayList(PreferenceStyle.CREATOR);
        // A new list is created first because readList fills an existing list rather than
        // returning one.
        this.users = new ArrayList<User>();
        in.readList(this.users, User.class.getClassLoader());
        this.foods = in.createTypedArrayList(Food.CREATOR);
        this.score = in.readString();
    }

    public static final Parcelable.Creator<GroupStyle> CREATOR = new Parcelable.Creator<GroupStyle>() {
        @Override
        public GroupStyle createFromParcel(Parcel source) {
            return new GroupStyle(source);
        }

        @Override
        public GroupStyle[] newArray(int size) {
            return new GroupStyle[size];
        }
    };

    /**
     * Foods are sorted by name without regard to case, with nulls last, directly on this object's
     * list. Because the list is sorted directly, foods must be non-null.
     */
    public void sortPreferenceStylesAndFoods() {
        Food.sortFoods(this.foods);
        PreferenceStyle.sortRecommendableStyles(this.preference_styles);
    }
}
