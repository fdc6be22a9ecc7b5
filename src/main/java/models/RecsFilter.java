/*
 * A removable filter chip in a recommendations list. key names the filter, and filterObject holds
 * its value, which may be a String, a Collection, a Food or a list of PreferenceStyle. getName
 * turns that value into a label. bindViewHolder adds a price prefix for the two price keys. The
 * chip's cancel button reports code 0 and the row position to the adapter's supplementary
 * listener. Equality and the hash depend only on the key, so a list treats two filters with the
 * same key as the same filter even when their values differ.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.List;

import tools.WineRingApp;

import views.WRRemovableRL;

public class RecsFilter extends BaseRecyclerViewItem implements Parcelable
{
    private String key;
    private Object filterObject;

    public RecsFilter(String key, Object filterObject)
    {
        this.filterObject = filterObject;
        this.key = key;
    }

    public Object getFilterObject()
    {
        return filterObject;
    }

    public String getKey() {
        return key;
    }

    public void setFilterObject(Object filterObject)
    {
        this.filterObject = filterObject;
    }

    /**
     * A list of size 1 gives its single PreferenceStyle's name. Any other size, including an empty
     * list, gives the multiple-styles string. A Collection or a Food gives its own name. Any other
     * value is cast to String.
     */
    public String getName()
    {
        if(filterObject instanceof ArrayList)
        {
            if(((ArrayList) filterObject).size() == 1)
                return ((PreferenceStyle)((ArrayList) filterObject).get(0)).getName();
            else
                return WineRingApp.getAppContext().getString(R.string.multiple_styles);
        }
        else if(filterObject instanceof Collection)
            return ((Collection)filterObject).getName();
        else if(filterObject instanceof Food)
            return ((Food)filterObject).getName();
        else
            return (String)filterObject;

    }

    /**
     * Keys are compared ignoring case, and filterObject is ignored. So ("Price_Min", "10") equals
     * ("price_min", "20").
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RecsFilter that = (RecsFilter) o;

        return key.equalsIgnoreCase(that.key);

    }

    /**
     * With the seed 17, the result is 31 * 17 + key.hashCode(), which is 527 + key.hashCode().
     */
    @Override
    public int hashCode() {
        int result =  17;
        result = 31 * result + key.hashCode();
        return result;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_rec_filter;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {

        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        // Keys are matched ignoring case. For example, price_min with value "20" shows "> $20",
        // and price_max with "50" shows "< $50".
        if(key.equalsIgnoreCase("price_min"))
            holder.removableRL.setText("> $"+getName());
        else if(key.equalsIgnoreCase("price_max"))
            holder.removableRL.setText("< $"+getName());
        else
            holder.removableRL.setText(getName());
    }

    static class ViewHolder extends ItemViewHolder {
        public WRRemovableRL removableRL;
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);

            removableRL = (WRRemovableRL) view.findViewById(R.id.removableRL);
            // Code 0 marks a removal. The position is read at click time, so it stays correct
            // after other chips are removed.
            removableRL.cancelButton.setOnClickListener((V)->((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
        }
    }

    public static final Parcelable.Creator<RecsFilter> CREATOR = new Parcelable.Creator<RecsFilter>()
    {
        public RecsFilter createFromParcel(Parcel source)
        {
            return new RecsFilter(source);
        }

        public RecsFilter[] newArray(int size)
        {
            return new RecsFilter[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        super.writeToParcel(dest, flags);
        // filterObject (a String, Collection, Food or list of PreferenceStyle) goes as a value.
        dest.writeString(this.key);
        dest.writeValue(this.filterObject);
    }

    /**
     * The reads must follow writeToParcel: base state, then key, then the value. The class loader
     * passed to readValue is used to restore the value's type.
     */
    protected RecsFilter(Parcel in)
    {
        super(in);
        this.key = in.readString();
        this.filterObject = in.readValue(RecsFilter.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
