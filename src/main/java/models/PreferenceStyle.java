/*
 * Wraps a Style together with the user's rating, conflict and refine flags and two ordering
 * values, and serves it as a FlexibleAdapter row. The static sort helpers order a list in place,
 * and the header helpers then attach a group header to every item, keyed by wine type or by rating
 * type. Equal headers are merged into one object only when adjacent, so they give one group per
 * key only on a list already sorted by that key. Equality and hashing use only the Style id, while
 * filtering matches words against the name and keywords. Binding picks which row icons appear from
 * the host activity's class and the adapter's variation.
 */
package models;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import base.BaseAdapter;
import base.BaseRecyclerViewHeader;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import home.HomeActivity;
import home.TabActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import recs.stylefood.RecStyleFragment;
import recs.stylefood.StyleFoodActivity;

import tools.WineRingApp;

import views.WRTextView;

public class PreferenceStyle extends BaseRecyclerViewItem implements Parcelable, IFilterable {
    private boolean refine;
    private boolean conflict;
    private int order_recommend;
    private int order_profile;
    private String created_at;
    private String updated_at;
    private Style style;
    private int rating;
    private String keywords;

    /**
     * The id, name, type, sentence and foods go into a new Style, so getId, getName and
     * getWineType all read through it; created_at and updated_at stay null on this path.
     */
    public PreferenceStyle(long id, boolean refine, boolean conflict, int order_recommend, int order_profile, String keywords, String styleName, String sentence, String type, int rating, String foods) {
        this.refine = refine;
        this.conflict = conflict;
        this.order_recommend = order_recommend;
        this.order_profile = order_profile;
        this.keywords = keywords;
        style = new Style(id, styleName, type, sentence, foods);
        this.rating = rating;
    }

    /**
     * Copies only the fields declared in this class; the Style is the very object getStyle
     * returns, so the copy and the source share it.
     */
    public PreferenceStyle(PreferenceStyle pStyle) {
        this.refine = pStyle.isRefine();
        this.conflict = pStyle.isConflict();
        this.order_recommend = pStyle.getOrderRecommend();
        this.order_profile = pStyle.getOrderProfile();
        this.created_at = pStyle.getCreatedAt();
        this.updated_at = pStyle.getUpdatedAt();
        this.style = pStyle.getStyle();
        this.rating = pStyle.getRating();
        this.keywords = pStyle.getKeywords();
    }

    public int getRating() {
        return rating;
    }

    /**
     * Ratings 1 to 4 map to DISLIKE, SOSO, LIKE and LOVE; any other value, such as 0, gives NONE.
     */
    public RatingType getRatingType() {
        return RatingType.getRatingTypeBasedOffRatingValue(rating);
    }

    public String getKeywords() {
        return keywords;
    }

    public int getOrderProfile() {
        return order_profile;
    }

    public WineType getWineType() {
        return WineType.getWineTypeFromString(style.getType());
    }

    public long getId() {
        return style.getId();
    }

    public String getName() {
        return style.getName();
    }

    public boolean isRefine() {
        return refine;
    }

    public boolean isConflict() {
        return conflict;
    }

    public int getOrderRecommend() {
        return order_recommend;
    }

    public String getCreatedAt() {
        return created_at;
    }

    public String getUpdatedAt() {
        return updated_at;
    }

    public Style getStyle() {
        return style;
    }

    /**
     * Leaves every field at its default, including a null style, so getId, getName and getWineType
     * would throw on an object built this way.
     */
    public PreferenceStyle() {}

    /**
     * Each item gets a header built from its wine type name with icon 0 when wineTypeMatters is
     * set, or from its rating type's icon and label otherwise. The running header is replaced only
     * when the new one is not equal, so adjacent items with equal headers share one instance; on a
     * list sorted by rating, LOVE, LOVE, LIKE yields two header objects. The list is changed in
     * place and returned.
     */
    public static ArrayList<PreferenceStyle> addHeadersToPreferenceStyles(ArrayList<PreferenceStyle> prefStyles, boolean wineTypeMatters) {
        BaseRecyclerViewHeader curBaseHeader = new BaseRecyclerViewHeader();

        for (PreferenceStyle prefStyle : prefStyles) {
            BaseRecyclerViewHeader baseHeader = null;
            if (wineTypeMatters) {
                baseHeader = new BaseRecyclerViewHeader(0, prefStyle.getWineType().getDisplayName());
            } else {
                baseHeader = new BaseRecyclerViewHeader(prefStyle.getRatingType().getDrawable(), prefStyle.getRatingType().getHeader());
            }
            if (!curBaseHeader.equals(baseHeader)) {
                curBaseHeader = baseHeader;
            }

            prefStyle.setHeader(curBaseHeader);
        }

        return prefStyles;
    }

    /**
     * Behaves like addHeadersToPreferenceStyles with wineTypeMatters set: headers carry the wine
     * type name and icon 0, and consecutive items of the same type share one header object.
     */
    public static ArrayList<PreferenceStyle> addHeadersToRefineStyles(ArrayList<PreferenceStyle> prefStyles) {
        BaseRecyclerViewHeader curBaseHeader = new BaseRecyclerViewHeader();

        for (PreferenceStyle pStyle : prefStyles) {
            BaseRecyclerViewHeader baseHeader = new BaseRecyclerViewHeader(0, pStyle.getWineType().getDisplayName());

            if(!curBaseHeader.equals(baseHeader)) {
                curBaseHeader = baseHeader;
            }
            pStyle.setHeader(curBaseHeader);
        }

        return prefStyles;
    }

    /**
     * Sorts in place with non-conflicting items first, then ascending order_recommend, then name
     * ignoring case; rating and wine type play no part.
     */
    public static ArrayList<PreferenceStyle> sortRecommendableStyles(ArrayList<PreferenceStyle> prefStyles) {
        Collections.sort(prefStyles, new PreferenceStyleComparator(false, false, true));
        return prefStyles;
    }

    /**
     * Sorts in place by rating type in enum order, then ascending order_profile, then name; with
     * ratings 3 and 4, the rating-4 LOVE item comes before the rating-3 LIKE item.
     */
    public static ArrayList<PreferenceStyle> sortPreferenceStyles(ArrayList<PreferenceStyle> prefStyles) {
        Collections.sort(prefStyles, new PreferenceStyleComparator(true, false, false));
        return prefStyles;
    }

    /**
     * Sorts in place by ascending wine type order, then ascending order_profile, then name, the
     * same key addHeadersToRefineStyles groups by.
     */
    public static ArrayList<PreferenceStyle> sortRefineStyles(ArrayList<PreferenceStyle> prefStyles) {
        Collections.sort(prefStyles, new PreferenceStyleComparator(false, true, false));
        return prefStyles;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PreferenceStyle that = (PreferenceStyle) o;

        // Two items are equal whenever their Styles share an id, whatever their ratings or flags,
        // so a re-rated copy equals the original.
        return getId() == that.getId();

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int the same way Long.hashCode does, keeping it consistent
        // with equals; id 5 hashes to 5.
        return (int) (getId() ^ (getId() >>> 32));
    }

    @Override
    public boolean filter(Serializable constraint) {
        // The constraint must be a String; it is lowercased and split on whitespace, and every
        // word must occur in the lowercased name or keywords. For "bold red", a style named "Bold
        // Reds" passes, while one named "Bold White" with null keywords fails on "red".
        for (String item : ((String) constraint).toLowerCase().split("\\s+")) {
            if (   (getName()     == null || !getName().toLowerCase().contains(item))
                && (getKeywords() == null || !getKeywords().toLowerCase().contains(item))) {
                return false;
            }
        }
        return true;
    }

    /**
     * An unrated style (NONE) is neither unappealing nor appealing, so both this and isAppealing
     * return false for it.
     */
    public boolean isUnappealing() {
        // Meaning rating is SOSO or DISLIKE
        return getRatingType() == RatingType.DISLIKE || getRatingType() == RatingType.SOSO ? true : false;
    }

    public boolean isAppealing() {
        // Meaning rating is LOVE or LIKE
        return getRatingType() == RatingType.LOVE || getRatingType() == RatingType.LIKE ? true : false;
    }

    /**
     * Three flags choose the keys: rating type wins over wine type when both are set, and
     * orderRecommend picks order_recommend, with the conflict check, or else order_profile as the
     * next key; name ignoring case breaks any tie left.
     */
    public static class PreferenceStyleComparator implements Comparator<PreferenceStyle> {
        private boolean ratingMatters;
        private boolean wineTypeMatters;
        private boolean orderRecommend;

        public PreferenceStyleComparator(boolean ratingMatters, boolean wineTypeMatters, boolean orderRecommend) {
            this.ratingMatters = ratingMatters;
            this.wineTypeMatters = wineTypeMatters;
            this.orderRecommend = orderRecommend;
        }

        @Override
        public int compare(PreferenceStyle p1, PreferenceStyle p2) {
            // Null items sort after every non-null item, and two nulls compare equal.
            if (p1 == null && p2 == null) {
                return 0;
            }
            if (p1 == null) {
                return 1;
            }
            if (p2 == null) {
                return -1;
            }

            if (ratingMatters) {
                if (p1.getRatingType() != p2.getRatingType()) {
                    // Enum compareTo follows declaration order, so LOVE comes before LIKE, SOSO,
                    // DISLIKE and NONE.
                    return p1.getRatingType().compareTo(p2.getRatingType());
                }
            } else if (wineTypeMatters) {
                if (p1.getWineType() != p2.getWineType()) {
                    // Lower getOrder values come first; boxing to Integer only supplies compareTo.
                    return ((Integer) p1.getWineType().getOrder()).compareTo(p2.getWineType().getOrder());
                }
            }

            if (orderRecommend) {
                // Conflicting items go after non-conflicting ones; when both conflict, the
                // remaining keys decide.
                if (p1.isConflict() != p2.isConflict()) {
                    return p1.isConflict() ? 1 : -1;
                }
                if (p1.getOrderRecommend() != p2.getOrderRecommend()) {
                    return ((Integer) p1.getOrderRecommend()).compareTo(p2.getOrderRecommend());
                }
            } else if (p1.getOrderProfile() != p2.getOrderProfile()) {
                // Reached only when orderRecommend is off, so conflict plays no part in this
                // ordering.
                return ((Integer) p1.getOrderProfile()).compareTo(p2.getOrderProfile());
            }

            // Final tie-break; both names must be non-null here, since compareToIgnoreCase throws
            // on null.
            return p1.getName().compareToIgnoreCase(p2.getName());
        }
    }

    // region Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly, because Parcel reads are
        // positional; each boolean travels as one byte.
        dest.writeByte(this.refine ? (byte) 1 : (byte) 0);
        dest.writeByte(this.conflict ? (byte) 1 : (byte) 0);
        dest.writeInt(this.order_recommend);
        dest.writeInt(this.order_profile);
        dest.writeString(this.created_at);
        dest.writeString(this.updated_at);
        dest.writeParcelable(this.style, flags);
        dest.writeInt(this.rating);
        dest.writeString(this.keywords);
    }

    protected PreferenceStyle(Parcel in) {
        this.refine = in.readByte() != 0;
        this.conflict = in.readByte() != 0;
        this.order_recommend = in.readInt();
        this.order_profile = in.readInt();
        this.created_at = in.readString();
        this.updated_at = in.readString();
        // The Style is read with its own class loader so the nested Parcelable can be rebuilt.
        this.style = in.readParcelable(Style.class.getClassLoader());
        this.rating = in.readInt();
        this.keywords = in.readString();
    }

    public static final Creator<PreferenceStyle> CREATOR = new Creator<PreferenceStyle>() {
        @Override
        public PreferenceStyle createFromParcel(Parcel source) {
            return new PreferenceStyle(source);
        }

        @Override
        public PreferenceStyle[] newArray(int size) {
            return new PreferenceStyle[size];
        }
    };
    // endregion

    // region IFlexible
    @Override
    public int getLayoutRes() {
        return R.layout.row_style;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter flexibleAdapter, ItemViewHolder itemViewHolder, int i, List list) {
        // The casts assume the row is shown by a BaseAdapter and bound to the ViewHolder from
        // createViewHolder.
        BaseAdapter adapter = (BaseAdapter) flexibleAdapter;
        ViewHolder holder = (ViewHolder) itemViewHolder;

        holder.titleTextView.setText(getName());

        // Which icons show depends on the host activity's class, and each branch sets its icons'
        // visibility both ways because a recycled holder keeps whatever an earlier item left.
        if (holder.itemView.getContext() instanceof HomeActivity ||
            holder.itemView.getContext() instanceof TabActivity) {

            // Unappealing styles are shown greyed out
            if (isUnappealing()) {
                holder.titleTextView.setTextColor(Color.GRAY);
            }
            else {
                // The normal colour has to be restored here because a recycled row may still be
                // grey from an unappealing item.
                holder.titleTextView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.text));
            }

            holder.infoButton.setVisibility(View.GONE);

            if (isConflict()) {
                holder.conflictButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.conflictButton.setVisibility(View.GONE);
            }

            if (isRefine()) {
                holder.experienceButton.setVisibility(View.VISIBLE);
            }
            else {
                holder.experienceButton.setVisibility(View.GONE);
            }
        }
        else if (holder.itemView.getContext() instanceof StyleFoodActivity) {
            // In the top variation the row offers move and delete; otherwise it offers only the
            // info icon, matching the listener ViewHolder attaches.
            if (adapter.getVariation() == RecStyleFragment.VARIATION_TOP) {
                holder.moveButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.infoButton.setVisibility(View.GONE);
            }
            else {
                holder.moveButton.setVisibility(View.GONE);
                holder.deleteButton.setVisibility(View.GONE);
                holder.infoButton.setVisibility(View.VISIBLE);
            }
            holder.experienceButton.setVisibility(View.GONE);
            holder.conflictButton.setVisibility(View.GONE);
        }

        else {
            holder.infoButton.setVisibility(View.GONE);
            holder.experienceButton.setVisibility(View.GONE);
            holder.conflictButton.setVisibility(View.GONE);
        }
    }

    static class ViewHolder extends ItemViewHolder {
        public WRTextView titleTextView;
        public ImageView infoButton;
        public ImageView conflictButton;
        public ImageView experienceButton;
        public ImageView deleteButton;
        public ImageView moveButton;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            titleTextView = view.findViewById(R.id.title);
            infoButton = view.findViewById(R.id.info_button);
            conflictButton = view.findViewById(R.id.conflict_button);
            experienceButton = view.findViewById(R.id.experience_button);
            deleteButton = view.findViewById(R.id.delete_button);
            moveButton = view.findViewById(R.id.move_button);

            // The listener is chosen once, from the adapter variation at holder creation: delete
            // in the top variation, info otherwise. Both report supplementary click 0 with the
            // position read at click time, so a row that has moved reports where it is now.
            if (((BaseAdapter) adapter).getVariation() == RecStyleFragment.VARIATION_TOP) {
                deleteButton.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
            }
            else {
                infoButton.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
            }
        }
    }
    // endregion

    @Override
    public int describeContents() {
        return 0;
    }
}
