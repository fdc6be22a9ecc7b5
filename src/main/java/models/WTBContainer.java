/*
 * Wraps either a wine lookup or a venue as one row of a FlexibleAdapter list, and binds that row
 * plus a nested list of the other side: the venues of a lookup, or the lookups of a venue.
 * bindViewHolder picks the branch by whether a lookup is set. setLookup and setVenue each call the
 * other once with setFirst false, so the first nested entry fills the main row. setupRecyclerView
 * then loads a fresh inner adapter with the whole list, shown or hidden by the expanded flag.
 * WTBLookup and WTBVenue are the inner rows, and the comparators order rows by price, distance and
 * name. Every holder reports clicks as an action code (0, 1 or 2) plus the adapter position to the
 * parent BaseAdapter's supplementary listener.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import tools.WRTools;
import tools.WineRingApp;

import views.RecyclerViewLineDivider;
import views.WRButton;
import views.WRTextView;

/**
 * Container for Lookups or Venues - Can be used interchangeably
 */
public class WTBContainer  extends BaseRecyclerViewItem implements Parcelable, IFilterable {

    /**
     * Only one of lookup and venue is expected to be set. equals, hashCode, filter and
     * bindViewHolder each test lookup first and fall back to venue, so a container holding a
     * lookup is treated as a lookup row even if venue is also set.
     */
    private Lookup lookup;
    private Venue venue;
    /**
     * Whether the nested list is open. It is read only in setupRecyclerView, so a change shows on
     * the next bind. It is not written to the Parcel, so a container rebuilt from a Parcel starts
     * with it false.
     */
    private boolean expanded;

    @Override
    public boolean equals(Object o){
        if (this == o) return true;
        // getClass is used rather than instanceof, so only exact WTBContainer instances can be
        // equal.
        if (o == null || getClass() != o.getClass()) return false;

        WTBContainer wtbContainer = (WTBContainer) o;

        // Identity is the wrapped lookup's id, or else the venue's id, the same choice hashCode
        // makes, so equal containers get equal hash codes.
        if (getLookup()!=null)
            return getLookup().getId() == wtbContainer.getLookup().getId();

        return getVenue().getId() == wtbContainer.getVenue().getId();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setLookup(Lookup lookup) {
        this.lookup = lookup;
    }

    public void setVenue(Venue venue) {
        this.venue = venue;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public Lookup getLookup() {
        return lookup;
    }

    public Venue getVenue() {
        return venue;
    }

    @Override
    public int hashCode() {
        long id;
        // Folds the 64-bit id into an int by XOR-ing its upper half into its lower half, as
        // Long.hashCode does. For example, id 0x100000005 XOR 0x1 gives 0x100000004, which casts
        // to the int 4.
        if (getLookup()!=null) id = getLookup().getId() ^ (getLookup().getId() >>> 32);
        else id = getVenue().getId() ^ (getVenue().getId() >>> 32);
        return (int) id;
    }

    /**
     * Two blank prices (null or whitespace) count as equal, and one blank against one present
     * counts as different. Otherwise the raw strings are compared ignoring case, so "10" and
     * "10.00" are not the same price here.
     */
    private static boolean samePrice(String p1, String p2) {
        if (WRTools.isNullOrWhitespace(p1) || WRTools.isNullOrWhitespace(p2))
            return WRTools.isNullOrWhitespace(p1) && WRTools.isNullOrWhitespace(p2);
        return p1.equalsIgnoreCase(p2);
    }

    /**
     * Returns -1 when only p2 is blank, 1 when only p1 is blank, and 0 when both or neither are.
     * The comparators call it before they look at their ascending flag.
     */
    private static int missingPriceOrder(String p1, String p2) {
        // Missing prices sort to the end in either direction.
        return Boolean.compare(WRTools.isNullOrWhitespace(p1), WRTools.isNullOrWhitespace(p2));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Lookup is written before venue, and the Parcel constructor reads them back in the same
        // order, so the two must change together.
        dest.writeParcelable(this.lookup, flags);
        dest.writeParcelable(this.venue, flags);
    }

    public WTBContainer() {
    }

    protected WTBContainer(Parcel in) {
        // Read order matches writeToParcel. Each nested Parcelable is rebuilt with its own class
        // loader.
        this.lookup = in.readParcelable(Lookup.class.getClassLoader());
        this.venue = in.readParcelable(Venue.class.getClassLoader());
    }

    /**
     * Factory the platform uses to rebuild single containers and arrays of them from a Parcel.
     */
    public static final Creator<WTBContainer> CREATOR = new Creator<WTBContainer>() {
        @Override
        public WTBContainer createFromParcel(Parcel source) {
            return new WTBContainer(source);
        }

        @Override
        public WTBContainer[] newArray(int size) {
            return new WTBContainer[size];
        }
    };

    /**
     * Data structure of each item in the Adapter.
     * Each item has its own view properties, defined by the layout resource "getLayoutRes"
     * and its logic, defined in the custom ViewHolder class "ViewHolder" returned by "createViewHolder".
     * @return the layout resource for the item view
     */
    @LayoutRes
    @Override
    public int getLayoutRes() {
        return R.layout.row_wtb;
    }

    /**
     * Create a new ViewHolder object instantiate passing a View inflated from
     * the LayoutResource "getLayoutRes". This method is called only by "onCreateViewHolder" method
     * of the Adapter when a new ViewHolder is required.
     * @param view the inflate view for this holder
     * @return an instance of subclass of FlexibleViewHolder used by "onCreateViewHolder" method.
     */
    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        // Pairs with getLayoutRes: the view passed in is inflated from row_wtb, whose ids the
        // ViewHolder constructor looks up.
        return new ViewHolder(view, adapter);
    }


    /**
     * This method is a vehicle for change payload in the Adapter when user scrolls on the list.
     * Used in: FlexibleAdapter.onBindViewHolder(ViewHolder holder, int position, List payloads),
     * you must implement the parameters you need.
     * @param adapterPassed this default parameter is always needed.
     * @param position the position of the item.
     */
    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        // The holder comes from createViewHolder, which builds this class's ViewHolder.
        ViewHolder holder = (ViewHolder)holderPassed;

        // setFirst true makes the row show the first nested entry and build the nested list. The
        // called method calls back with false, which stops any deeper nesting.
        if (getLookup()!=null){
            setLookup(adapterPassed,holder,getLookup(),true);
        } else {
            setVenue(adapterPassed,holder,getVenue(),true);
        }

    }

    /**
     * Delegates filtering to the wrapped Lookup or Venue.
     */
    @Override
    public boolean filter(Serializable serializable) {
        if (getLookup()!=null){
            return getLookup().filter(serializable);
        } else {
            return getVenue().filter(serializable);
        }
    }

    /**
     * Binds a venue into the shared row. With setFirst true (venue containers), it first shows the
     * venue's first lookup through setLookup with false, which also shows "starting at" beside a
     * price and hides the format. It then chooses between the nested lookup list and a single "buy
     * here" button. With setFirst false (called from setLookup), only the venue fields below are
     * set.
     */
    public void setVenue(FlexibleAdapter adapter, ViewHolder holder, Venue venue, boolean setFirst){
        if (setFirst){
            ArrayList<WTBLookup> listWTB = venue.getLookupContainers();

            // Reads index 0, so a venue bound with setFirst true needs at least one lookup
            // container.
            setLookup(adapter,holder,listWTB.get(0).getLookup(),false);

            if (listWTB.size()>1) {
                setupRecyclerView(adapter,holder,new ArrayList<BaseRecyclerViewItem>(listWTB));
                // Runs after setLookup has shown or hidden the vintage, so a row with several
                // lookups ends with vintage hidden. Swapping the order would let setLookup show it
                // again.
                holder.vintage.setVisibility(View.GONE);
            } else {
                // With one lookup there is nothing to expand, so the button reads "buy here" and
                // the inner list is set to GONE. It is set explicitly so a recycled holder does
                // not keep a previous row's list visible.
                holder.options.setText(WineRingApp.getAppContext().getText(R.string.buy_here));
                holder.recyclerView.setVisibility(View.GONE);
            }

        }

        // In a lookup row with several venues, setLookup overwrites this name and the location
        // below after this call returns.
        holder.venueName.setText(venue.getDisplayName());

        // Distances below 51 show in miles: 12 gives "12 mi", while 51 and above show the city and
        // state instead.
        if (venue.getDistanceInMiles()<51){
            holder.location.setText(Integer.toString(venue.getDistanceInMiles()) + " mi");
        } else {
            holder.location.setText(venue.getCityState());
        }

        // The phone icon shows only when the venue has a non-blank phone. Tapping it sends action
        // 1.
        holder.phone.setVisibility(WRTools.isNullOrWhitespace(venue.getPhone()) ? View.GONE : View.VISIBLE);

        WRTools.showOrHideTextView(venue.getNotes(),holder.notes);

        WRTools.showOrHideTextView(venue.getShippingCostNote(),holder.cost);

        WRTools.showOrHideTextView(venue.getShippingSpeedNote(),holder.speed);

        // Each fulfilment icon is set both visible and gone across binds, so a recycled row never
        // keeps another venue's icons.
        holder.shipping.setVisibility(venue.hasShipping()?View.VISIBLE:View.GONE);
        holder.pickup.setVisibility(venue.hasPickup() ? View.VISIBLE : View.GONE);
        holder.delivery.setVisibility(venue.hasLocalDelivery() ? View.VISIBLE : View.GONE);

    }

    /**
     * Binds a lookup into the shared row and mirrors setVenue. With setFirst true (lookup
     * containers), it fills the venue fields from the first venue. It then either builds the
     * nested venue list and puts the channel name and a "multiple locations" label in place of the
     * name and location, or shows "buy here". With setFirst false (called from setVenue), it only
     * sets price, starting-at, format and vintage.
     */
    public void setLookup(FlexibleAdapter adapter, ViewHolder holder, Lookup lookup, boolean setFirst){

        // The tag gates the location click (action 2). It is reset to true on every bind and set
        // false only when the row stands for several venues, so those rows do not fire it.
        holder.location.setTag(true);

        // Inflate accordingly and add further venues to the recycler view
        if (setFirst){
            // Reads index 0 below, so a lookup bound with setFirst true needs at least one venue
            // container.
            ArrayList<WTBVenue> venueList = lookup.getVenueContainers();

            // This runs before the multi-venue overrides below, so the channel name and "multiple
            // locations" replace the first venue's name and distance, not the other way round.
            setVenue(adapter, holder, venueList.get(0).getVenue(), false);

            if (venueList.size()>1) {
                setupRecyclerView(adapter,holder,new ArrayList<BaseRecyclerViewItem>(venueList));

                holder.venueName.setText(lookup.getChannel_name());
                holder.location.setText(WineRingApp.getAppContext().getString(R.string.multiple_locations));
                holder.location.setTag(false);
            } else {
                holder.options.setText(WineRingApp.getAppContext().getText(R.string.buy_here));
                holder.recyclerView.setVisibility(View.GONE);
            }

        }

        // A blank price hides both the price and the "starting at" label.
        if (WRTools.isNullOrWhitespace(lookup.getBottle_price())) {
            holder.price.setVisibility(View.GONE);
            holder.startingAt.setVisibility(View.GONE);
        } else {
            // If second entry, must be starting from
            holder.startingAt.setVisibility(setFirst?View.GONE:View.VISIBLE);

            holder.price.setVisibility(View.VISIBLE);
            // The text is the symbol for the currency code followed by the raw price string. For
            // example, "$" and "19.99" give "$19.99"; the price is not reformatted.
            String currencyType = WRTools.getSymbolForCurrencyCode(lookup.getPrice_currency());
            String bottlePrice = lookup.getBottle_price();
            holder.price.setText(currencyType + bottlePrice);
        }

        // The format appears only on a top-level lookup bind (setFirst true). When setLookup is
        // reached from setVenue, the format is hidden.
        if (lookup.getFormat_ml()!=0 && setFirst){
            holder.format.setVisibility(View.VISIBLE);
            // Values above 999 ml switch to litres: 1500 becomes 1.5, passed to formatFloat, with
            // "L" added. 750 stays 750 with "ml".
            if (lookup.getFormat_ml()>999) {
                double liter = lookup.getFormat_ml()/1000.0;
                holder.format.setText(WRTools.formatFloat(liter) + "L");
            } else {
                holder.format.setText(WRTools.formatFloat(lookup.getFormat_ml()) + "ml");
            }
        } else {
            holder.format.setVisibility(View.GONE);
        }

        WRTools.showOrHideTextView(WRTools.getVintageStringFromInt(lookup.getVintage_year()),holder.vintage);

    }

    /**
     * Loads the holder's inner list with the given WTBVenue or WTBLookup rows. Visibility and the
     * options button text follow the expanded flag as read at bind time. A new BaseAdapter is
     * built on every bind and given the outer adapter's supplementary listener, so inner-row
     * clicks reach the same listener as outer-row clicks. The cast needs the outer adapter to be a
     * BaseAdapter.
     */
    public void setupRecyclerView(FlexibleAdapter adapterPassed,ViewHolder holder,ArrayList<BaseRecyclerViewItem> venueList){

        if (expanded){
            holder.recyclerView.setVisibility(View.VISIBLE);
            holder.options.setText(WineRingApp.getAppContext().getString(R.string.collapse));
        } else {
            holder.recyclerView.setVisibility(View.GONE);
            holder.options.setText(WineRingApp.getAppContext().getString(R.string.purchase_options));
        }

        BaseAdapter adapter = new BaseAdapter(((BaseAdapter)adapterPassed).getSupplementaryOnItemClickListener());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(holder.recyclerView.getContext(), LinearLayoutManager.VERTICAL, false);
        // The layout manager and adapter are replaced on every bind, so nothing from a recycled
        // row's earlier inner list carries over.
        holder.recyclerView.setLayoutManager(linearLayoutManager);
        holder.recyclerView.setAdapter(adapter);
        RecyclerView.ItemDecoration divider = new RecyclerViewLineDivider(holder.recyclerView.getContext());
        // Added only once: a recycled RecyclerView keeps the divider it already has.
        if (holder.recyclerView.getItemDecorationCount() == 0)
            holder.recyclerView.addItemDecoration(divider);
        // With nested scrolling off, the inner list does not scroll on its own inside the
        // scrolling outer list.
        holder.recyclerView.setNestedScrollingEnabled(false);

        // Now add to the adapter
        adapter.updateDataSet(venueList);
    }

    /**
     * Provide a reference to the views for each data item.
     * Complex data labels may need more than one view per item, and
     * you provide access to all the views for a data item in a view holder.
     */
    class ViewHolder extends ItemViewHolder {

        public WRTextView venueName;
        public WRTextView startingAt;
        public WRTextView format;
        public WRTextView price;
        public WRTextView vintage;
        public WRTextView location;
        public WRButton options;
        public ImageView phone;
        public ImageView shipping;
        public ImageView delivery;
        public ImageView pickup;
        public WRTextView notes;
        public WRTextView cost;
        public WRTextView speed;
        public RecyclerView recyclerView;


        /**
         * Looks up every view of row_wtb once and wires the three click targets. Each click reads
         * getFlexibleAdapterPosition when it happens, so the reported position follows the row if
         * items move.
         */
        public ViewHolder(View v, FlexibleAdapter adapter) {
            super(v, adapter);
            venueName = (WRTextView) v.findViewById(R.id.venueName);
            startingAt = (WRTextView) v.findViewById(R.id.startingAt);
            format = (WRTextView) v.findViewById(R.id.format);
            price = (WRTextView) v.findViewById(R.id.price);
            location = (WRTextView) v.findViewById(R.id.location);
            options = (WRButton) v.findViewById(R.id.options);
            phone = (ImageView) v.findViewById(R.id.phone);
            shipping = (ImageView) v.findViewById(R.id.shipping);
            delivery = (ImageView) v.findViewById(R.id.delivery);
            pickup = (ImageView) v.findViewById(R.id.pickup);
            recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view);
            notes = (WRTextView) v.findViewById(R.id.notes);
            cost = (WRTextView) v.findViewById(R.id.cost);
            speed = (WRTextView) v.findViewById(R.id.speed);
            vintage = (WRTextView) v.findViewById(R.id.vintage);

            // The options button reports action 0 with this row's position to the outer adapter's
            // supplementary listener.
            options.setOnClickListener(new View.OnClickListener()
               {
                   @Override
                   public void onClick(View v) {
                       ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,0,getFlexibleAdapterPosition());
                   }
               }
            );

            // The phone icon reports action 1; setVenue hides it when the venue has no phone.
            phone.setOnClickListener(new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View v) {
                                            ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,1,getFlexibleAdapterPosition());
                                        }
                                    }
            );

            // The location view must sit directly inside a LinearLayout, because that whole parent
            // is the click target.
            LinearLayout locationLayout = (LinearLayout) location.getParent();

            locationLayout.setOnClickListener(new View.OnClickListener() {
                                  @Override
                                  public void onClick(View v) {
                                      // Action 2 fires only when the tag is true. setLookup sets
                                      // it false for rows that stand for several venues, so a tap
                                      // there does nothing.
                                      if ((Boolean) location.getTag()){
                                          ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,2,getFlexibleAdapterPosition());
                                      }
                                  }
                              }
            );

        }
    }

    /**
     * Orders containers of a single kind. Lookups go by price, with distance and then name
     * breaking ties, while venues go by distance alone. Null containers always go last. For
     * example, ascending prices "9" and "12.5" put 9 first, and descending reverses them.
     */
    public static class LookupComparator implements Comparator<WTBContainer> {

        private boolean ascending;

        public LookupComparator(boolean ascending){
            this.ascending = ascending;
        }

        public int compare(WTBContainer c1, WTBContainer c2) {

            // Compare nulls
            if (c1 == null && c2 == null){
                return 0;
            }else if (c1 == null){
                return 1;
            } else if (c2 == null){
                return -1;
            }

            // Compare containers - Always have same type

            // Are lookups?
            if (c1.getLookup()!=null) {

                // Price is same - Sort by distance
                if (samePrice(c1.getLookup().getBottle_price(), c2.getLookup().getBottle_price())){
                    // Distances populated? If yes Sort distance
                    Venue venue1 = c1.getLookup().getVenues().get(0);
                    // Uses each lookup's first venue, so every lookup compared here needs at least
                    // one venue.
                    Venue venue2 = c2.getLookup().getVenues().get(0);

                    // -1 marks an unknown distance. Distance decides only when both first venues
                    // have a known one; otherwise wine names decide through alphaSortIgnoreThe, in
                    // the same order whether ascending or not.
                    if (venue1.getDistanceInMiles()!=-1 && venue2.getDistanceInMiles()!=-1){
                        if (ascending)
                            return Integer.compare(venue1.getDistanceInMiles(),venue2.getDistanceInMiles());
                        //Otherwise reverse
                        return Integer.compare(venue2.getDistanceInMiles(),venue1.getDistanceInMiles());
                    }
                    // Could not sort based on distance, sort alphabetical
                    return WRTools.alphaSortIgnoreThe(c1.getLookup().getWine_name(), c2.getLookup().getWine_name());
                }

                // Reached only when the prices differ. If exactly one price is blank it goes last,
                // so parseFloat below only sees two non-blank strings.
                int missing = missingPriceOrder(c1.getLookup().getBottle_price(), c2.getLookup().getBottle_price());
                if (missing != 0) return missing;

                // Sort ascending or descending
                if (ascending){
                    // Compares numeric values, so "9" sorts before "12.5" even though it sorts
                    // after it as text. Strings with equal values, such as "10" and "10.00",
                    // compare as 0 here with no distance tie-break.
                    return Float.compare(Float.parseFloat(c1.getLookup().getBottle_price()),Float.parseFloat(c2.getLookup().getBottle_price()));
                } else {
                    return Float.compare(Float.parseFloat(c2.getLookup().getBottle_price()),Float.parseFloat(c1.getLookup().getBottle_price()));
                }
            }else {
                // Are venues then?
                if (ascending){
                    // Venue containers compare by distance alone, with no special case for -1, so
                    // ascending order puts a -1 distance ahead of any known distance.
                    return Integer.compare(c1.getVenue().getDistanceInMiles(), c2.getVenue().getDistanceInMiles());
                }
                //Otherwise reverse
                return Integer.compare(c2.getVenue().getDistanceInMiles(), c1.getVenue().getDistanceInMiles());
            }
        }
    }

    /**
     * Inner row for one lookup in a venue's nested list. It keeps a reference to its owning
     * container, but only the lookup is parcelled, so a copy rebuilt from a Parcel has no
     * container.
     */
    public static class WTBLookup extends BaseRecyclerViewItem implements Parcelable, IFilterable {

        private WTBContainer container;
        private Lookup lookup;

        @Override
        public boolean equals(Object o){
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WTBLookup wtbLookup = (WTBLookup) o;

            // Equality and hashCode both use only the lookup id, folded from 64 to 32 bits the
            // same way as in the container.
            return getLookup().getId() == wtbLookup.getLookup().getId();

        }

        public Lookup getLookup() {
            return lookup;
        }

        @Override
        public int hashCode() {
            long id;
            id = getLookup().getId() ^ (getLookup().getId() >>> 32);
            return (int) id;
        }

        /**
         * Sorts the given list in place by ascending price, with distance and name as ties, and
         * returns that same list object.
         */
        public static ArrayList<WTBLookup> sortLookups(ArrayList<WTBLookup> lookups){
            Collections.sort(lookups, new WTBLookup.WTBLookupComparator(true));
            return lookups;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the lookup goes into the Parcel; the constructor below reads just that one
            // value back.
            dest.writeParcelable(this.lookup, flags);
        }

        public WTBLookup() {
        }

        public WTBLookup(WTBContainer model, Lookup lookup){
            this.container = model;
            this.lookup = lookup;
        }

        protected WTBLookup(Parcel in) {
            this.lookup = in.readParcelable(Lookup.class.getClassLoader());
        }

        public static final Creator<WTBLookup> CREATOR = new Creator<WTBLookup>() {
            @Override
            public WTBLookup createFromParcel(Parcel source) {
                return new WTBLookup(source);
            }

            @Override
            public WTBLookup[] newArray(int size) {
                return new WTBLookup[size];
            }
        };

        @LayoutRes
        @Override
        public int getLayoutRes() {
            return R.layout.row_wtb_lookup;
        }

        @Override
        public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new LookupViewHolder(view, adapter);
        }

        /**
         * Delegates filtering to the wrapped Lookup.
         */
        @Override
        public boolean filter(Serializable serializable) {
            return getLookup().filter(serializable);
        }

        public boolean filter(Serializable serializable, boolean filterVenues){
            return getLookup().filter(serializable, filterVenues);
        }

        /**
         * This method is a vehicle for change payload in the Adapter when user scrolls on the list.
         * Used in: FlexibleAdapter.onBindViewHolder(ViewHolder holder, int position, List payloads),
         * you must implement the parameters you need.
         * @param adapterPassed this default parameter is always needed.
         * @param position the position of the item.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
            LookupViewHolder holder = (LookupViewHolder)holderPassed;
            // Binds the lookup held in the field; payloads and position are not used.
            setLookup(holder,lookup);
        }

        /**
         * Unlike the container's setLookup, this shows the format whenever format_ml is nonzero
         * and has no "starting at" label. Each view is set both ways, so a recycled row is fully
         * reset.
         */
        public void setLookup(LookupViewHolder holder, Lookup lookup){

            // Show or hide wine name
            WRTools.showOrHideTextView(lookup.getWine_name(),holder.wineName);

            if (WRTools.isNullOrWhitespace(lookup.getBottle_price())) {
                holder.price.setVisibility(View.GONE);
            } else {
                holder.price.setVisibility(View.VISIBLE);
                String currencyType = WRTools.getSymbolForCurrencyCode(lookup.getPrice_currency());
                String bottlePrice = lookup.getBottle_price();
                // Same as the main row: the currency symbol followed by the raw price string.
                holder.price.setText(currencyType + bottlePrice);
            }

            if (lookup.getFormat_ml()!=0){
                holder.format.setVisibility(View.VISIBLE);
                // Same litre switch: 2000 becomes 2.0 with "L", and 375 stays 375 with "ml".
                if (lookup.getFormat_ml()>999) {
                    double liter = lookup.getFormat_ml()/1000.0;
                    holder.format.setText(WRTools.formatFloat(liter) + "L");
                } else {
                    holder.format.setText(WRTools.formatFloat(lookup.getFormat_ml()) + "ml");
                }
            } else {
                holder.format.setVisibility(View.GONE);
            }

            WRTools.showOrHideTextView(WRTools.getVintageStringFromInt(lookup.getVintage_year()),holder.vintage);

        }

        class LookupViewHolder extends ItemViewHolder {

            public WRTextView wineName;
            public WRTextView format;
            public WRTextView price;
            public WRTextView vintage;
            public WRButton buy;

            /**
             * The buy button reports action 0 to the supplementary listener of the adapter that
             * owns this inner row, which setupRecyclerView copied from the outer adapter.
             */
            public LookupViewHolder(View v, FlexibleAdapter adapter) {
                super(v, adapter);
                wineName = (WRTextView) v.findViewById(R.id.wineName);
                format = (WRTextView) v.findViewById(R.id.format);
                price = (WRTextView) v.findViewById(R.id.price);
                buy = (WRButton) v.findViewById(R.id.buy);
                vintage = (WRTextView) v.findViewById(R.id.vintage);

                buy.setOnClickListener(new View.OnClickListener()
                               {
                                   @Override
                                   public void onClick(View v) {
                                       ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,0,getFlexibleAdapterPosition());
                                   }
                               }
                );

            }
        }

        /**
         * Same rules as the lookup branch of LookupComparator. Equal or both-blank prices fall
         * back to first-venue distance when both are known (not -1), then to wine name. Otherwise
         * blank prices go last and the rest compare as floats in the chosen direction.
         */
        public static class WTBLookupComparator implements Comparator<WTBLookup> {

            private boolean ascending;

            public WTBLookupComparator(boolean ascending){
                this.ascending = ascending;
            }

            public int compare(WTBLookup l1, WTBLookup l2) {

                // Compare nulls
                if (l1 == null && l2 == null){
                    return 0;
                }else if (l1 == null){
                    return 1;
                } else if (l2 == null){
                    return -1;
                }

                // Price is same - Sort by distance
                if (samePrice(l1.getLookup().getBottle_price(), l2.getLookup().getBottle_price())){
                    // Distances populated? If yes Sort distance
                    Venue venue1 = l1.getLookup().getVenues().get(0);
                    // Each lookup compared here needs at least one venue, because index 0 is read.
                    Venue venue2 = l2.getLookup().getVenues().get(0);

                    if (venue1.getDistanceInMiles()!=-1 && venue2.getDistanceInMiles()!=-1){
                        if (ascending) return Integer.compare(venue1.getDistanceInMiles(),venue2.getDistanceInMiles());
                        //Otherwise reverse
                        return Integer.compare(venue2.getDistanceInMiles(),venue1.getDistanceInMiles());
                    }
                    // Could not sort based on distance, sort alphabetical
                    return WRTools.alphaSortIgnoreThe(l1.getLookup().getWine_name(), l2.getLookup().getWine_name());
                }

                // Only two non-blank prices get past this line, so the parseFloat calls below
                // never see a blank string.
                int missing = missingPriceOrder(l1.getLookup().getBottle_price(), l2.getLookup().getBottle_price());
                if (missing != 0) return missing;

                // Sort ascending or descending
                if (ascending){
                    return Float.compare(Float.parseFloat(l1.getLookup().getBottle_price()),Float.parseFloat(l2.getLookup().getBottle_price()));
                } else {
                    return Float.compare(Float.parseFloat(l2.getLookup().getBottle_price()),Float.parseFloat(l1.getLookup().getBottle_price()));
                }
            }
        }
    }

    /**
     * Inner row for one venue in a lookup's nested list, mirroring WTBLookup. Identity is the
     * venue id, only the venue is parcelled, and the container reference is not restored from a
     * Parcel.
     */
    public static class WTBVenue extends BaseRecyclerViewItem implements Parcelable, IFilterable {

        private WTBContainer container;
        private Venue venue;

        @Override
        public boolean equals(Object o){
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            WTBVenue wtbVenue = (WTBVenue) o;

            return getVenue().getId() == wtbVenue.getVenue().getId();

        }

        public Venue getVenue() {
            return venue;
        }

        @Override
        public int hashCode() {
            long id;
            id = getVenue().getId() ^ (getVenue().getId() >>> 32);
            return (int) id;
        }

        /**
         * Sorts the given list in place by ascending distance and returns that same list object.
         */
        public static ArrayList<WTBVenue> sortVenues(ArrayList<WTBVenue> venues){
            Collections.sort(venues, new WTBVenue.WTBVenueComparator(true));
            return venues;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the venue goes into the Parcel; the constructor below reads just that one value
            // back.
            dest.writeParcelable(this.venue, flags);
        }

        public WTBVenue() {
        }

        public WTBVenue(WTBContainer model, Venue venue){
            this.container = model;
            this.venue = venue;
        }

        protected WTBVenue(Parcel in) {
            this.venue = in.readParcelable(Venue.class.getClassLoader());
        }

        public static final Creator<WTBVenue> CREATOR = new Creator<WTBVenue>() {
            @Override
            public WTBVenue createFromParcel(Parcel source) {
                return new WTBVenue(source);
            }

            @Override
            public WTBVenue[] newArray(int size) {
                return new WTBVenue[size];
            }
        };

        @LayoutRes
        @Override
        public int getLayoutRes() {
            return R.layout.row_wtb_venue;
        }

        @Override
        public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            return new VenueViewHolder(view, adapter);
        }

        @Override
        public boolean filter(Serializable serializable) {
            return getVenue().filter(serializable);
        }

        public boolean filter(Serializable serializable, boolean filterLookups){
            return getVenue().filter(serializable, filterLookups);
        }

        /**
         * This method is a vehicle for change payload in the Adapter when user scrolls on the list.
         * Used in: FlexibleAdapter.onBindViewHolder(ViewHolder holder, int position, List payloads),
         * you must implement the parameters you need.
         * @param adapterPassed this default parameter is always needed.
         * @param position the position of the item.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
            VenueViewHolder holder = (VenueViewHolder)holderPassed;
            // Binds the venue held in the field; payloads and position are not used.
            setVenue(holder, getVenue());
        }

        /**
         * Unlike the container row, this shows the phone number as text and the address. It also
         * shows or hides each fulfilment option's whole parent row, not just its icon.
         */
        public void setVenue(VenueViewHolder holder, Venue venue){

            // Set venue name
            holder.venueName.setText(venue.getDisplayName());

            // Same threshold as the main row: 50 gives "50 mi", and 51 shows the city and state.
            if (venue.getDistanceInMiles()<51){
                holder.location.setText(Integer.toString(venue.getDistanceInMiles()) + " mi");
            } else {
                holder.location.setText(venue.getCityState());
            }

            // Show or hide phone text
            WRTools.showOrHideTextView(venue.getPhone(),holder.phoneText);

            // Also show or hide parent if needed
            if (WRTools.isNullOrWhitespace(venue.getPhone())){
                ((LinearLayout)holder.phoneText.getParent()).setVisibility(View.GONE);
            }else{
                ((LinearLayout)holder.phoneText.getParent()).setVisibility(View.VISIBLE);
            }

            // Show or hide address
            WRTools.showOrHideTextView(venue.getFormattedAddress(true), holder.address);

            // Show or hide purchase notes
            WRTools.showOrHideTextView(venue.getNotes(),holder.notes);

            WRTools.showOrHideTextView(venue.getShippingCostNote(),holder.cost);

            WRTools.showOrHideTextView(venue.getShippingSpeedNote(),holder.speed);

            // Show delivery options if available
            ((LinearLayout)holder.shipping.getParent()).setVisibility(venue.hasShipping()?View.VISIBLE:View.GONE);
            ((LinearLayout)holder.pickup.getParent()).setVisibility(venue.hasPickup()?View.VISIBLE:View.GONE);
            ((LinearLayout)holder.delivery.getParent()).setVisibility(venue.hasLocalDelivery()?View.VISIBLE:View.GONE);

        }

        class VenueViewHolder extends ItemViewHolder {

            public WRTextView venueName;
            public WRTextView phoneText;
            public WRTextView location;
            public WRButton buy;
            public ImageView shipping;
            public ImageView delivery;
            public ImageView pickup;
            public WRTextView notes;
            public WRTextView cost;
            public WRTextView speed;
            public WRTextView address;

            /**
             * Wires three click targets: buy sends action 0, the phone row sends 1, and the
             * location row sends 2. Unlike the container's holder, the location click here has no
             * tag check.
             */
            public VenueViewHolder(View v, FlexibleAdapter adapter) {
                super(v, adapter);
                venueName = (WRTextView) v.findViewById(R.id.venueName);
                phoneText = (WRTextView) v.findViewById(R.id.phoneText);
                location = (WRTextView) v.findViewById(R.id.location);
                buy = (WRButton) v.findViewById(R.id.buy);
                shipping = (ImageView) v.findViewById(R.id.shipping);
                delivery = (ImageView) v.findViewById(R.id.delivery);
                pickup = (ImageView) v.findViewById(R.id.pickup);
                notes = (WRTextView) v.findViewById(R.id.notes);
                cost = (WRTextView) v.findViewById(R.id.cost);
                speed = (WRTextView) v.findViewById(R.id.speed);
                address = (WRTextView) v.findViewById(R.id.address);

                // Listeners
                buy.setOnClickListener(new View.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(View v) {
                                               ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,0,getFlexibleAdapterPosition());
                                           }
                                       }
                );

                ((LinearLayout)phoneText.getParent()).setOnClickListener(new View.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(View v) {
                                               ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,1,getFlexibleAdapterPosition());
                                           }
                                       }
                );

                ((LinearLayout)location.getParent()).setOnClickListener(new View.OnClickListener()
                                       {
                                           @Override
                                           public void onClick(View v) {
                                               ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter,2,getFlexibleAdapterPosition());
                                           }
                                       }
                );

            }
        }

        /**
         * Orders venue rows by distance only, with nulls last. -1 gets no special handling, so in
         * ascending order it sorts ahead of any known distance.
         */
        public static class WTBVenueComparator implements Comparator<WTBVenue> {

            private boolean ascending;

            public WTBVenueComparator(boolean ascending){
                this.ascending = ascending;
            }

            /**
             * Returns 0 for two nulls, and 1 or -1 to put a single null after the other row.
             */
            public int compare(WTBVenue v1, WTBVenue v2) {

                // Compare nulls
                if (v1 == null && v2 == null){
                    return 0;
                }else if (v1 == null){
                    return 1;
                } else if (v2 == null){
                    return -1;
                }

                // Sort ascending or descending
                if (ascending){
                    return Integer.compare(v1.getVenue().getDistanceInMiles(),v2.getVenue().getDistanceInMiles());
                } else {
                    return Integer.compare(v2.getVenue().getDistanceInMiles(),v1.getVenue().getDistanceInMiles());
                }
            }
        }
    }
}
