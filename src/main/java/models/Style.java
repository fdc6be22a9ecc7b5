/*
 * Builds a Style in one of two ways: from a database row, parsing the foods JSON in the
 * constructor, or from a Parcel, reading fields in the exact order writeToParcel wrote them.
 * getFoods never returns null; it swaps in an empty list when parsing or parcelling left none.
 * Equality and hash depend on the id alone, so two styles with different names but the same id are
 * interchangeable in sets and maps.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

import tools.WRTools;

/**
 * A wine style: its name, wine type, the sentence that describes it and the foods it goes with.
 * Identity is the id.
 */
public class Style implements Parcelable {

    private long id;
    private String name;
    private String type;
    private String sentence;
    private ArrayList<Food> foods;

    /**
     * For database rows: the foods arrive as a JSON array string and are parsed here.
     */
    public Style(long id, String name, String type, String sentence, String foods) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.sentence = sentence;
        // The anonymous TypeToken subclass keeps the generic element type Food at run time, so the
        // JSON array parses into Food objects rather than untyped maps.
        this.foods = WRTools.convertJsonToObject(foods, new TypeToken<ArrayList<Food>>(){}.getType());
    }

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getDescription() {
        return sentence;
    }

    public ArrayList<Food> getFoods() {
        if (foods == null) foods = new ArrayList<>();
        return foods;
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Style style = (Style) o;

        return id == style.id;
    }

    @Override
    public int hashCode() {
        // Same mixing as Long.hashCode: the high 32 bits are folded into the low ones, so ids that
        // differ only above bit 31 still hash apart.
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.type);
        dest.writeString(this.sentence);
        dest.writeTypedList(this.foods);
    }

    protected Style(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.type = in.readString();
        this.sentence = in.readString();
        this.foods = in.createTypedArrayList(Food.CREATOR);
    }

    public static final Parcelable.Creator<Style> CREATOR = new Parcelable.Creator<Style>() {
        @Override
        public Style createFromParcel(Parcel source) {
            return new Style(source);
        }

        @Override
        public Style[] newArray(int size) {
            return new Style[size];
        }
    };
}
