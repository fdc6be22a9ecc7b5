/*
 * Wraps a single Wine so it can be shown as a row in a FlexibleAdapter list built from the
 * row_wine layout. createViewHolder looks up the row's views once, and bindViewHolder fills them
 * from the wine each time a holder is reused. A tap on the row area is passed to the adapter's
 * supplementary click listener with code 3 and the row's current position. For parcelling, the
 * base item state is written first and then the wine, and the protected constructor reads them
 * back in that same order. equals matches against either another RecWine or a bare Wine, using the
 * id and the most recent vintage.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import tools.WRTools;

import views.WRTextView;

public class RecWine extends BaseRecyclerViewItem implements Parcelable
{
    private Wine wine;
    public RecWine(Wine wine)
    {
        this.wine = wine;
    }

    public Wine getWine()
    {
        return wine;
    }

    @Override
    public int getLayoutRes()
    {
        return R.layout.row_wine;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter)
    {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads)
    {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        // The image value is stored as the view's tag before loading, so the view records which
        // image it was asked to show. showImage is given a placeholder and a 70 by 90 dp box
        // converted to pixels.
        holder.wineImageView.setTag(wine.getImage(false));
        WRTools.showImage(holder.wineImageView, wine.getImage(false), R.drawable.default_label_placeholder, WRTools.convertDpToPixel(70), WRTools.convertDpToPixel(90));

        holder.grapeTextView.setText(wine.getGrape());
        holder.nameTextView.setText(wine.getName());
        holder.regionTextView.setText(wine.getRegion());
        // Whether the price row is shown is left to WRTools, which gets the raw price and the
        // view.
        WRTools.showOrHideTextView(wine.getPrice(), holder.priceView);

        // lock drag in swipe layout
        holder.swipeRevealLayout.setLockDrag(true);

        // Both branches set visibility because holders are recycled. Without the GONE branch, a
        // row reused from a rated wine would keep that wine's badge. GONE also frees the badge's
        // space instead of leaving a gap.
        if(wine.getRatingType() == RatingType.NONE)
            holder.badgeImageView.setVisibility(View.GONE);
        else
        {
            holder.badgeImageView.setVisibility(View.VISIBLE);
            holder.badgeImageView.setImageResource(wine.getRatingType().getDrawableFilled());
        }

        // The top block is hidden on every bind, whatever the wine.
        holder.topLL.setVisibility(View.GONE);
    }

    static class ViewHolder extends ItemViewHolder
    {
        public SwipeRevealLayout swipeRevealLayout;
        public SimpleDraweeView wineImageView;
        public WRTextView regionTextView;
        public WRTextView grapeTextView;
        public WRTextView nameTextView;
        public WRTextView vintageTextView;


        public WRTextView priceView;
        public RelativeLayout wineRL;
        public ImageView badgeImageView;
        public LinearLayout topLL;

        public ViewHolder(View view, FlexibleAdapter adapter)
        {
            super(view, adapter);
            swipeRevealLayout = (SwipeRevealLayout) view.findViewById(R.id.swipeRevealLayout);
            wineImageView = (SimpleDraweeView) view.findViewById(R.id.wine_image);

            priceView = (WRTextView) view.findViewById(R.id.price_view);
            regionTextView = (WRTextView) view.findViewById(R.id.region);
            grapeTextView = (WRTextView) view.findViewById(R.id.grape);
            nameTextView = (WRTextView) view.findViewById(R.id.name);
            vintageTextView = (WRTextView) view.findViewById(R.id.vintage_textview);

            badgeImageView = (ImageView) view.findViewById(R.id.badge);

            topLL = (LinearLayout) view.findViewById(R.id.topLL);

            // wine clicked
            wineRL = (RelativeLayout) view.findViewById(R.id.wineRL);
            // The position is read when the click happens, not when the holder is built, so it
            // stays correct after rows are moved or reused. Code 3 tells the listener that this
            // click came from a wine row.
            wineRL.setOnClickListener(V ->
            {
                ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 3, getFlexibleAdapterPosition());
            });
        }
    }


    /**
     * Android's Parcelable requires this static CREATOR to rebuild RecWine instances and arrays
     * from a Parcel.
     */
    public static final Parcelable.Creator<RecWine> CREATOR = new Parcelable.Creator<RecWine>() {
        public RecWine createFromParcel(Parcel source) {
            return new RecWine(source);
        }

        public RecWine[] newArray(int size) {
            return new RecWine[size];
        }
    };
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.wine, flags);
    }
    /**
     * The reads must follow writeToParcel's order: first the base state through super, then the
     * wine.
     */
    protected RecWine(Parcel in) {
        super(in);
        this.wine = (Wine) in.readParcelable(Wine.class.getClassLoader());
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Any object other than a RecWine or a Wine, including null, gives false. Example: two entries
     * with id 7 are equal only if their most recent vintages are also equal; the same id with
     * different latest vintages gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        Wine wineToCheck = null;

        if(o instanceof RecWine)
            wineToCheck = ((RecWine) o).getWine();
        else if (o instanceof Wine)
            wineToCheck = (Wine) o;
        else
            return false;

        // We treat IDs as well as vintages
        if(this.wine.getId() != wineToCheck.getId())
            return false;

        if(this.wine.getMostRecentVintage().equals(wineToCheck.getMostRecentVintage()))
            return true;

        return false;
    }
}
