/*
 * Holds one place suggestion for a recycler list and carries it through a Parcel. The id and the
 * two texts are fixed when the row is built, and the city and coordinates arrive later through
 * setters. The adapter first asks for the row layout, then builds a ViewHolder once per view, and
 * then calls bind to put the texts on screen. Equality and hashing read only the three constructor
 * fields, so two rows that differ only in city or coordinates still match.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import tools.WRTools;

import views.WRTextView;

/**
 * A list row for one place suggestion: a place (with its Places id) or free text (no id). Once
 * picked, the coordinates and city of the place are filled in and the row is handed back to the
 * caller. Two rows are equal when place id and both texts match.
 */
public class LocationAutoComplete extends BaseRecyclerViewItem implements Parcelable {

    private String place_id;
    private String primary_text;
    private String secondary_text;
    /**
     * The constructor does not set city, latitude or longitude, so until the setters run the city
     * is null and both coordinates are 0.0.
     */
    private String city;
    private double latitude;
    private double longitude;

    public LocationAutoComplete(String place_id, String primary_text, String secondary_text) {
        this.place_id = place_id;
        this.primary_text = primary_text;
        this.secondary_text = secondary_text;
    }

    //region Getters / Setters
    public String getPlaceId() {
        return place_id;
    }

    public String getPrimaryText() {
        return primary_text;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }
    //endregion

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LocationAutoComplete that = (LocationAutoComplete) o;

        // Each field check treats two nulls as equal and a null against a non-null as different,
        // so a row with a null place_id can still equal another such row.
        if (place_id != null ? !place_id.equals(that.place_id) : that.place_id != null) return false;
        if (primary_text != null ? !primary_text.equals(that.primary_text) : that.primary_text != null) return false;
        return secondary_text != null ? secondary_text.equals(that.secondary_text) : that.secondary_text == null;
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals reads, using the usual 31 multiplier, so
        // equal rows always get equal hashes; a null field adds 0.
        int result = place_id != null ? place_id.hashCode() : 0;
        result = 31 * result + (primary_text != null ? primary_text.hashCode() : 0);
        result = 31 * result + (secondary_text != null ? secondary_text.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes its own state first and the Parcel constructor reads it back with
        // super(in) before any of these fields.
        super.writeToParcel(dest, flags);
        // Parcel reads are positional, so this write order must match the reads in the Parcel
        // constructor field for field, including the two doubles at the end.
        dest.writeString(this.place_id);
        dest.writeString(this.primary_text);
        dest.writeString(this.secondary_text);
        dest.writeString(this.city);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
    }

    protected LocationAutoComplete(Parcel in) {
        super(in);
        this.place_id = in.readString();
        this.primary_text = in.readString();
        this.secondary_text = in.readString();
        this.city = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
    }

    public static final Parcelable.Creator<LocationAutoComplete> CREATOR = new Parcelable.Creator<LocationAutoComplete>() {
        @Override
        public LocationAutoComplete createFromParcel(Parcel source) {
            return new LocationAutoComplete(source);
        }

        @Override
        public LocationAutoComplete[] newArray(int size) {
            return new LocationAutoComplete[size];
        }
    };

    //region BaseItem required abstract stuff
    @Override
    public int getLayoutRes() {
        return R.layout.row_location_autocomplete;
    }

    @Override
    public BaseRecyclerViewItem.ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, BaseRecyclerViewItem.ItemViewHolder holderPassed, int position, List payloads) {
        // The cast holds because createViewHolder always builds this class's ViewHolder for the
        // row.
        ViewHolder holder = (ViewHolder) holderPassed;

        holder.primaryTextView.setText(primary_text);
        // The secondary text goes through WRTools.showOrHideTextView instead of a plain setText
        // like the primary text.
        WRTools.showOrHideTextView(secondary_text, holder.secondaryTextView);
    }
    //endregion

    static class ViewHolder extends BaseRecyclerViewItem.ItemViewHolder {

        public WRTextView primaryTextView;
        public WRTextView secondaryTextView;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            // The two views are found once per holder, so later binds reuse them without searching
            // the layout again.
            primaryTextView = (WRTextView) view.findViewById(R.id.title);
            secondaryTextView = (WRTextView) view.findViewById(R.id.subtitle);
        }
    }
}
