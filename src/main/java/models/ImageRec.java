/*
 * A list row that pairs a Wine with a numeric score and a wine id, shown in a FlexibleAdapter
 * list. The adapter gets the row layout from getLayoutRes and builds a ViewHolder through
 * createViewHolder. bindViewHolder then fills that holder from the wrapped Wine, and the checked
 * flag and the adapter's variation decide which overlays appear. filter runs a multi-word text
 * search over the wine's fields, sortImageRecs orders lists by score, and the Parcelable members
 * carry id, score and wine between components.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

import tools.WRTools;

import views.WRTextView;

public class ImageRec extends BaseRecyclerViewItem implements Parcelable, IFilterable {

    /**
     * Sort key for ImageRecComparator; it is set only by the parcel constructor here.
     */
    @Getter
    private double score;
    @Getter
    @Setter
    private Wine wine;
    /**
     * Identity key for equals and hashCode; within this class it is assigned only when rebuilding
     * from a parcel.
     */
    private long wine_id;

    /**
     * Transient for Java serialization and also left out of writeToParcel, so a rebuilt item
     * always starts unchecked.
     */
    @Setter
    private transient boolean isChecked;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ImageRec imageRec = (ImageRec) o;

        // Equality rests on wine_id alone, so score and the wine object never take part; hashCode
        // must stay in step with this.
        return !(wine_id != imageRec.wine_id);

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its halves, e.g. id 2^32+5 gives (2^32+5)^1 =
        // 2^32+4, which casts to 4.
        return (int) (wine_id ^ (wine_id >>> 32));
    }

    public ImageRec() {
    }

    public boolean isChecked() {
        return isChecked;
    }

    /**
     * Sorts the given list in place and returns that same list, lowest score first.
     */
    public static ArrayList<ImageRec> sortImageRecs(ArrayList<ImageRec> imageRecs) {
        Collections.sort(imageRecs, new ImageRecComparator());

        return imageRecs;
    }

    public static class ImageRecComparator implements Comparator<ImageRec> {

        public int compare(ImageRec left, ImageRec right) {
            // Nulls sort after every non-null item, and two nulls count as equal.
            if (left == null && right == null) return 0;
            if (left == null) return 1;
            if (right == null) return -1;

            // Ascending order, so a score of 0.4 comes before 0.9.
            return Double.compare(left.getScore(), right.getScore());
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order id, score, wine must match the read order in the parcel constructor, or
        // the fields come back swapped.
        dest.writeLong(this.wine_id);
        dest.writeDouble(this.score);
        dest.writeParcelable(this.wine, flags);
    }

    protected ImageRec(Parcel in) {
        this.wine_id = in.readLong();
        this.score = in.readDouble();
        this.wine = in.readParcelable(Wine.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageRec> CREATOR = new Parcelable.Creator<ImageRec>() {
        @Override
        public ImageRec createFromParcel(Parcel source) {
            return new ImageRec(source);
        }

        @Override
        public ImageRec[] newArray(int size) {
            return new ImageRec[size];
        }
    };

    @Override
    public int getLayoutRes() {
        return R.layout.row_image_rec_wine;
    }

    @Override
    public BaseRecyclerViewItem.ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, BaseRecyclerViewItem.ItemViewHolder holderPassed, int position, List payloads) {

        // The cast holds because createViewHolder builds this ViewHolder type; variation needs the
        // adapter to be a BaseAdapter.
        ViewHolder holder = (ViewHolder) holderPassed;

        int variation = ((BaseAdapter) adapterPassed).getVariation();

        WRTools.showOrHideTextView(getWine().getGrape(), holder.grapeTextView);
        WRTools.showOrHideTextView(getWine().getName(), holder.nameTextView);
        WRTools.showOrHideTextView(getWine().getRegion(), holder.regionTextView);


        // With no rating the badge is removed from layout; otherwise it shows the rating type's
        // filled drawable.
        if (getWine().getRatingType() == RatingType.NONE) {
            holder.badgeImageView.setVisibility(View.GONE);
        } else {
            holder.badgeImageView.setVisibility(View.VISIBLE);
            holder.badgeImageView.setImageResource(getWine().getRatingType().getDrawableFilled());
        }


        // A checked row shows the match overlay and never the brands button.
        if (isChecked == true) {
            holder.matchRL.setVisibility(View.VISIBLE);
            holder.brandsButton.setVisibility(View.GONE);

        } else {
            holder.matchRL.setVisibility(View.GONE);
            // The brands button appears only on unchecked rows, when variation is not 1 and the
            // wine is not being identified.
            if (variation == 1 || getWine().isBeingIdentified()) {
                holder.brandsButton.setVisibility(View.GONE);
            } else {
                holder.brandsButton.setVisibility(View.VISIBLE);

            }
            holder.wineRL.setBackgroundResource(R.drawable.background_card);

        }

        // The tag on the image view records the same image value that is handed to showImage on
        // the next line.
        holder.wineImageView.setTag(wine.getImage(false));
        WRTools.showImage(holder.wineImageView, getWine().getImage(false), R.drawable.default_label_placeholder, WRTools.convertDpToPixel(94.0F), WRTools.convertDpToPixel(125.0F));

        WRTools.showOrHideTextView(getWine().getPrice(), holder.priceView);

    }

    @Override
    public boolean filter(Serializable constraint) {
        // The constraint must be a String. It is lowercased and split on runs of whitespace, so
        // "Red  Napa" becomes the tokens "red" and "napa".
        String query = (String) constraint;
        query = query.toLowerCase();
        String[] queries = query.split("\\s+");

        // Each token must match at least one field, and the first token that matches none makes
        // the item fail.
        for (String str : queries) {
            if (getWine().getName() != null && getWine().getName().toLowerCase().contains(str))
                continue;
            if (getWine().getRegion() != null && getWine().getRegion().toLowerCase().contains(str))
                continue;
            if (getWine().getBrand() != null && getWine().getBrand().toLowerCase().contains(str))
                continue;
            if (getWine().getGrape() != null && getWine().getGrape().toLowerCase().contains(str))
                continue;
            if (getWine().getType() != null && getWine().getType().toLowerCase().contains(str))
                continue;
            // A type stored as "rosé" also matches the unaccented token "rose".
            if (getWine().getType() != null && getWine().getType().equalsIgnoreCase("ros\u00e9") && str.equalsIgnoreCase("rose"))
                continue;
            if (getWine().getWineGroup() != null && getWine().getWineGroup().getGroup().getName().toLowerCase().contains(str))
                continue;
            // Rating tags are checked last: any tag whose comment or location contains the token
            // accepts it. Without a tag list the token fails.
            if (getWine().getRatingsTags() != null) {

                boolean toAcceptItem = false;

                for (Tag tag : getWine().getRatingsTags()) {

                    if (tag.getComment() != null && tag.getComment().toLowerCase().contains(str)) {
                        toAcceptItem = true;
                        break;
                    }

                    if (tag.getLocation() != null && tag.getLocation().toLowerCase().contains(str)) {
                        toAcceptItem = true;
                        break;
                    }

                }


                if (toAcceptItem) {
                    continue;
                } else {
                    return false;
                }


            } else {
                return false;
            }


        }

        // Reached only when every token matched. An empty query yields the single token "", which
        // any non-null searched field contains.
        return true;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    static class ViewHolder extends BaseRecyclerViewItem.ItemViewHolder {

        public SimpleDraweeView wineImageView;
        public WRTextView priceView;
        public WRTextView regionTextView;
        public WRTextView grapeTextView;
        public WRTextView nameTextView;
        public ImageView badgeImageView;
        public RelativeLayout matchRL;
        public RelativeLayout wineRL;
        public WRTextView brandsButton;

        public ViewHolder(View view, FlexibleAdapter adapter) {

            super(view, adapter);
            wineImageView = (SimpleDraweeView) view.findViewById(R.id.wine_image);
            priceView = (WRTextView) view.findViewById(R.id.price_view);
            regionTextView = (WRTextView) view.findViewById(R.id.region);
            grapeTextView = (WRTextView) view.findViewById(R.id.grape);
            nameTextView = (WRTextView) view.findViewById(R.id.name);
            badgeImageView = (ImageView) view.findViewById(R.id.badge);
            matchRL = (RelativeLayout) view.findViewById(R.id.matchRL);
            brandsButton = (WRTextView) view.findViewById(R.id.brandsButton);
            wineRL = (RelativeLayout) view.findViewById(R.id.wineRL);

            // A click is forwarded to the adapter's supplementary listener with 0 and the row's
            // current adapter position.
            brandsButton.setOnClickListener(view1 -> {
                ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition());
            });

        }

    }


}
