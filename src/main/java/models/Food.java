/*
 * Models a food as a parcelable list row that shows only its name. Search matches against the name
 * or the keyword string. Equality and hashing use only the id. A static helper sorts foods by name
 * through the nested comparator. The parcel methods write and read the six fields in matching
 * order.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import views.WRTextView;

public class Food extends BaseRecyclerViewItem implements Parcelable, IFilterable {

    private long id;
    private String name;
    private String description;
    private String created_at;
    private String updated_at;
    /**
     * Free text searched together with name by filter, and not shown in the row.
     */
    private String keywords;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
    //endregion

    public Food() {}

    @Override
    public boolean filter(Serializable constraint) {
        String text = (String) constraint;
        String[] keywords = text.toLowerCase().split("\\s+");
        for (String filter : keywords) {
            if ((this.getName() == null || !this.getName().toLowerCase().contains(filter)) && (this.getKeywords() == null || !this.getKeywords().toLowerCase().contains(filter))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Food food = (Food) o;

        return id == food.id;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    /**
     * Sorts in place and returns the same list, so the list must be non-null.
     */
    public static ArrayList<Food> sortFoods(ArrayList<Food> foods) {
        Collections.sort(foods, new FoodComparator());
        return foods;
    }

    public static class FoodComparator implements Comparator<Food> {
        @Override
        public int compare(Food firstFood, Food secondFood) {
            if (firstFood == null && secondFood == null) { return 0; }
            else if (firstFood == null) { return 1; }
            else if (secondFood == null) { return -1; }
            else {
                return firstFood.getName().compareToIgnoreCase(secondFood.getName());
            }
        }
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.id);
        dest.writeString(this.name);
        dest.writeString(this.description);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeString(this.keywords);
    }

    protected Food(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.description = in.readString();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        this.keywords = in.readString();
    }

    public static final Parcelable.Creator<Food> CREATOR = new Parcelable.Creator<Food>() {
        @Override
        public Food createFromParcel(Parcel source) {
            return new Food(source);
        }

        @Override
        public Food[] newArray(int size) {
            return new Food[size];
        }
    };

    //region BaseItem required abstract stuff
    @Override
    public int getLayoutRes() {
        return R.layout.row_food;
    }

    @Override
    public BaseRecyclerViewItem.ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, BaseRecyclerViewItem.ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        // Only the name is bound; the description and timestamps are not shown.
        holder.titleTextView.setText(this.getName());
    }
    //endregion

    static class ViewHolder extends BaseRecyclerViewItem.ItemViewHolder {

        public WRTextView titleTextView;

        public ViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);

            titleTextView = (WRTextView) view.findViewById(R.id.title);
        }

    }
}
