/*
 * Sticky section header for a collection group in a FlexibleAdapter list. Its text is taken from
 * the group's name, and headers are compared by that text. Binding shows a fallback label for
 * blank text and changes the action button by the adapter's variation. Clicks on the action button
 * report action 0, while clicks on the pencil or the title report action 1. It also parcels itself
 * after the superclass state.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import base.BaseAdapter;
import base.BaseRecyclerViewHeader;

import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.Serializable;
import java.util.List;

import tools.WRTools;
import tools.WineRingApp;

public class GroupHeader extends BaseRecyclerViewHeader implements IFilterable, Parcelable {

    private Collection.Version.Group group;
    private String text;
    /**
     * Both public constructors set this to true. It is passed to the view holder and kept across
     * parceling.
     */
    private boolean isSticky;

    //region Getters / Setters
    public Collection.Version.Group getGroup() {
        return group;
    }

    @Override
    public String getText() {
        return text;
    }
    //endregion

    public GroupHeader() {
        this.isSticky = true;
    }

    public GroupHeader(Collection.Version.Group group) {
        this.group = group;
        // The group must be non-null. Its name is copied once, so a later rename of the group does
        // not change this header.
        this.text = group.getName();
        this.isSticky = true;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        GroupHeader that = (GroupHeader) object;

        return text != null ? text.equals(that.text) : that.text == null;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (text != null ? text.hashCode() : 0);
        return result;
    }

    //region Required abstract stuff

    @Override
    public boolean filter(Serializable constraint) {
        return false;
    }

    @Override
    public int getLayoutRes() {
        return R.layout.row_group_header;
    }

    @Override
    public HeaderViewHolder createViewHolder(final View view, final FlexibleAdapter adapter) {
        return new HeaderViewHolder(view, adapter, isSticky);
    }

    @SuppressWarnings ( { "WeakerAccess", "unchecked" } )
    @Override
    public void bindViewHolder(final FlexibleAdapter adapterPassed, final BaseRecyclerViewHeader.HeaderViewHolder headerViewHolderPassed, final int position, final List payloads) {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) headerViewHolderPassed;
        // Null or blank text shows the "empty" string resource, the same fallback getBubbleText
        // uses.
        if (WRTools.isNullOrWhitespace(this.getText())) {
            headerViewHolder.headerText.setText(WineRingApp.getAppContext().getString(R.string.empty));
        } else {
            headerViewHolder.headerText.setText(this.getText());
        }

        // Variation 4 hides both the action button and the pencil. Variation 2 gives the action
        // button a move icon, and every other variation gets a plus icon.
        if (adapter.getVariation() == 4) {
            headerViewHolder.buttonOne.setVisibility(View.GONE);
            headerViewHolder.pencil.setVisibility(View.GONE);
        } else {
            if (adapter.getVariation() == 2) {
                headerViewHolder.buttonOne.setImageResource(R.drawable.ic_move_colored);
            } else {
                headerViewHolder.buttonOne.setImageResource(R.drawable.ic_plus_nocircle_colored);
            }
        }
    }
    //endregion

    //region Bubble Text
    @Override
    public String getBubbleText() {
        if (WRTools.isNullOrWhitespace(text)) {
            return WineRingApp.getAppContext().getString(R.string.empty);
        } else {
            return text;
        }
    }
    //endregion

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Superclass state goes first because the Parcel constructor calls super(in) before
        // reading group, text and the sticky byte in this same order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.group, flags);
        dest.writeString(this.text);
        dest.writeByte(this.isSticky ? (byte) 1 : (byte) 0);
    }

    protected GroupHeader(Parcel in) {
        super(in);
        this.group = in.readParcelable(Collection.Version.Group.class.getClassLoader());
        this.text = in.readString();
        this.isSticky = in.readByte() != 0;
    }

    public static final Creator<GroupHeader> CREATOR = new Creator<GroupHeader>() {
        @Override
        public GroupHeader createFromParcel(Parcel source) {
            return new GroupHeader(source);
        }

        @Override
        public GroupHeader[] newArray(int size) {
            return new GroupHeader[size];
        }
    };

    static class HeaderViewHolder extends BaseRecyclerViewHeader.HeaderViewHolder {

        public ImageView buttonOne;
        public ImageView pencil;

        public HeaderViewHolder(final View view, final FlexibleAdapter adapterPassed, final boolean stickyHeader) {
            super(view, adapterPassed, stickyHeader);

            buttonOne = (ImageView) view.findViewById(R.id.buttonOne);
            pencil = (ImageView) view.findViewById(R.id.pencil);

            // The action button sends code 0. The pencil and the header text both send code 1, so
            // tapping the title does the same as tapping the pencil.
            buttonOne.setOnClickListener(v -> {
                ((BaseAdapter)adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 0, getFlexibleAdapterPosition());
            });

            pencil.setOnClickListener(v -> {
                ((BaseAdapter)adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 1, getFlexibleAdapterPosition());
            });

            headerText.setOnClickListener(v -> {
                ((BaseAdapter)adapterPassed).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapterPassed, 1, getFlexibleAdapterPosition());
            });
        }
    }
}
