/*
 * Presents a Connection as a draggable, swipeable and selectable list row showing avatar, name and
 * location, with a drag handle, a delete icon and an avatar that opens larger when tapped.
 * Equality follows the wrapped connection, so a row can be matched against a Connection, a User or
 * another row. Parceling writes the base item state first and the connection after, and the Parcel
 * constructor reads in that same order.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;

import base.BaseAdapter;
import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

public class RecConnection extends BaseRecyclerViewItem implements Parcelable {
    private Connection connection;

    /**
     * The base class's draggable, selectable and enabled flags are set here; swiping is turned on
     * only when the row is bound.
     */
    public RecConnection(Connection connection) {
        this.connection = connection;
        mDraggable = true;
        mSelectable = true;
        mEnabled = true;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;

        if (o instanceof Connection) {
            Connection c = (Connection) o;

            return c.equals(connection);
        }

        else if (o instanceof User) {
            User u = (User) o;

            return u.equals(connection);
        }

        else if (o instanceof RecConnection) {
            RecConnection cellConnection = (RecConnection) o;

            return cellConnection.connection.equals(connection);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the connection's hash, or 0 when there is none, in line with equals being keyed on
        // the connection.
        return connection != null ? connection.hashCode() : 0;
    }

    // region IFlexible
    @Override
    public int getLayoutRes() {
        return R.layout.row_rec_connection;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        ViewHolder holder = (ViewHolder) holderPassed;

        int avatarSize = WRTools.convertDpToPixel(60);
        WRTools.showAvatarImage(holder.avatarImageView, connection.getAvatar(), connection.getDisplayName(), avatarSize, avatarSize);
        holder.nameTextView.setText(connection.getDisplayName());
        // The location line is hidden when it is blank or exactly two characters long; its text is
        // set either way.
        if (WRTools.isNullOrWhitespace(connection.getLocation()) || connection.getLocation().length() == 2) {
            holder.locationTextView.setVisibility(View.GONE);
        }
        else {
            holder.locationTextView.setVisibility(View.VISIBLE);
        }
        holder.locationTextView.setText(connection.getLocation());
        // When the connection's user id equals the one WRTools returns, the display name set above
        // is replaced by the localized "me" string.
        if (connection.getUserId() == WRTools.getUserId()) {
            holder.nameTextView.setText(WineRingApp.getAppContext().getString(R.string.me));
        }

        setSwipeable(true);
        setDraggable(true);
    }

    static class ViewHolder extends ItemViewHolder {
        public ImageView handleView;
        public SimpleDraweeView avatarImageView;
        public WRTextView nameTextView;
        public WRTextView locationTextView;
        public ImageView deleteButton;

        /**
         * Delete reports supplementary click 0 at the row's current position; the avatar tap looks
         * the item up at the current position and opens its avatar in a dialog, which needs the
         * view's context to be a FragmentActivity for its fragment manager.
         */
        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            handleView = view.findViewById(R.id.get_recs_list_icon_move);
            avatarImageView = view.findViewById(R.id.connections_cell_avatar_imageview);
            nameTextView = view.findViewById(R.id.connections_cell_name_textview);
            locationTextView = view.findViewById(R.id.connections_cell_location_textview);
            deleteButton = view.findViewById(R.id.get_recs_list_delete);

            setDragHandleView(handleView);
            deleteButton.setOnClickListener(v -> ((BaseAdapter) adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition()));
            avatarImageView.setOnClickListener(v ->
                    WRTools.showImageDialog(((RecConnection) adapter.getItem(getFlexibleAdapterPosition()))
                            .getConnection().getAvatar(), ((FragmentActivity) v.getContext()).getSupportFragmentManager()));
        }
    }
    // endregion

    // region Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base item state must be written before the connection because the Parcel constructor
        // reads in the same order.
        super.writeToParcel(dest, flags);

        dest.writeParcelable(connection, flags);
    }

    protected RecConnection(Parcel in) {
        super(in);

        connection = in.readParcelable(Connection.class.getClassLoader());
    }

    public static final Creator<RecConnection> CREATOR = new Creator<RecConnection>() {
        @Override
        public RecConnection createFromParcel(Parcel source) {
            return new RecConnection(source);
        }

        @Override
        public RecConnection[] newArray(int size) {
            return new RecConnection[size];
        }
    };
    // endregion

    @Override
    public int describeContents() {
        return 0;
    }

}
