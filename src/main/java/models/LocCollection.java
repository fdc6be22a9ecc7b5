/*
 * A list row that wraps a Collection for a FlexibleAdapter, with static helpers to prepare a list
 * before display. sortLocCollections puts personal-cellar collections ahead of the rest.
 * addHeadersToLocCollections then walks the list and gives each item the section header for its
 * group. bindViewHolder shows the collection's name and venue, and the Parcelable members pass the
 * base item state followed by the collection.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import base.BaseAdapter;
import base.BaseRecyclerViewHeader;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;

import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

public class LocCollection extends BaseRecyclerViewItem implements Parcelable {

    @Getter
    private Collection collection;

    public LocCollection(Collection collection) {
        this.collection = collection;
    }

    public static ArrayList<LocCollection> sortLocCollections(ArrayList<LocCollection> locCollections) {
        Collections.sort(locCollections, new LocCollectionComparator());

        return locCollections;
    }

    /**
     * Assigns headers in list order, keeping the current header instance while consecutive items
     * produce an equal one. For [cellar, cellar, nearby], the two cellar items share one header
     * object and the nearby item gets a new one. The list should be sorted first so each group is
     * contiguous.
     */
    public static ArrayList<LocCollection> addHeadersToLocCollections(ArrayList<LocCollection> locCollections) {

        BaseRecyclerViewHeader header = new BaseRecyclerViewHeader();
        for (LocCollection locCollection : locCollections) {

            String headerTitle;
            int headerIconId;

            if (locCollection.getCollection().isMyCellar()) {
                headerTitle = WineRingApp.getAppContext().getString(R.string.personal_collections);
                headerIconId = R.drawable.ic_book_bottle_black;
            } else {
                headerTitle = WineRingApp.getAppContext().getString(R.string.nearby_locations);
                headerIconId = R.drawable.ic_location_nocircle_black;
            }

            BaseRecyclerViewHeader tempHeader = new BaseRecyclerViewHeader(headerIconId, headerTitle);
            if (!header.equals(tempHeader)) {
                header = tempHeader;
            }

            locCollection.setHeader(header);
        }

        return locCollections;
    }

    /**
     * Compares by wrapped collection and accepts either a Collection or another LocCollection, so
     * a list can be searched with a bare Collection.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (o instanceof Collection) {
            Collection tempCollection = (Collection) o;
            return tempCollection.equals(collection);
        } else if (o instanceof LocCollection) {
            LocCollection tempLocCollection = (LocCollection) o;
            return tempLocCollection.collection.equals(collection);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only the wrapped collection; a null collection hashes to 0.
        return collection != null ? collection.hashCode() : 0;
    }

    public static class LocCollectionComparator implements Comparator<LocCollection> {

        public int compare(LocCollection l1, LocCollection l2) {
            if (l1 == null && l2 == null) return 0;
            // Nulls sort after every non-null item.
            if (l1 == null) return 1;
            if (l2 == null) return -1;

            // personal collections come first; within a group, order by lbs order, then by name
            if ((l1.getCollection().isMyCellar() && l2.getCollection().isMyCellar()) || (!l1.getCollection().isMyCellar() && !l2.getCollection().isMyCellar())) {
                // Within the same group, a lower lbs order comes first, e.g. 1 before 2, and equal
                // orders fall back to a case-insensitive name comparison.
                if (l1.getCollection().getLbsOrder() == l2.getCollection().getLbsOrder()) {
                    return l1.getCollection().getName().compareToIgnoreCase(l2.getCollection().getName());
                } else {
                    return Integer.valueOf(l1.getCollection().getLbsOrder()).compareTo(l2.getCollection().getLbsOrder());
                }
            } else {
                // Reached only when exactly one of the pair is a personal cellar; that one sorts
                // first.
                if (l1.getCollection().isMyCellar()) {
                    return -1;
                } else {
                    return 1;
                }
            }

        }

    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_location;
    }

    @Override
    public BaseRecyclerViewItem.ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, BaseRecyclerViewItem.ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        holder.titleTextView.setText(collection.getName());

        // Subtitle text and visibility are handed to WRTools.showOrHideTextView with the venue
        // name.
        WRTools.showOrHideTextView(collection.getVenueName(), holder.subtitleTextView);

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The base item's state is written before the collection, the same order the parcel
        // constructor reads them.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.collection, flags);
    }

    protected LocCollection(Parcel in) {
        super(in);
        this.collection = in.readParcelable(Collection.class.getClassLoader());
    }

    public static final Creator<LocCollection> CREATOR = new Creator<LocCollection>() {
        @Override
        public LocCollection createFromParcel(Parcel source) {
            return new LocCollection(source);
        }

        @Override
        public LocCollection[] newArray(int size) {
            return new LocCollection[size];
        }
    };

    static class ViewHolder extends BaseRecyclerViewItem.ItemViewHolder {

        public WRTextView titleTextView;
        public WRTextView subtitleTextView;

        public ViewHolder(View view, FlexibleAdapter adapter) {

            super(view, adapter);

            titleTextView = (WRTextView) view.findViewById(R.id.title);
            subtitleTextView = (WRTextView) view.findViewById(R.id.subtitle);

        }

    }

}
