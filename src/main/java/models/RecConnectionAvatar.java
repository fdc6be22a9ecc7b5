/*
 * Shows one connection as a small avatar cell, or, when the connection is null, an add cell with a
 * padded plus icon. Equality and hashing follow the wrapped connection, with two null-connection
 * cells counting as equal, and parceling writes base state before the connection.
 */
package models;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import base.BaseRecyclerViewItem;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ringit.wineringsdk.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

import tools.WRTools;

public class RecConnectionAvatar extends BaseRecyclerViewItem implements Parcelable {
    private Connection connection;

    public RecConnectionAvatar(Connection connection) {
        this.connection = connection;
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

        else if (o instanceof RecConnectionAvatar) {
            RecConnectionAvatar cellConnection = (RecConnectionAvatar) o;

            // A null connection marks the "add" item
            return cellConnection.connection != null ? cellConnection.connection.equals(connection) : connection == null;
        }

        return false;
    }

    @Override
    public int hashCode() {
        // A null connection gives 0, so every add cell hashes alike, consistent with equals.
        return connection != null ? connection.hashCode() : 0;
    }

    // region IFlexible
    @Override
    public int getLayoutRes() {
        return R.layout.row_rec_connection_avatar;
    }

    @Override
    public ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, ItemViewHolder holderPassed, int position, List payloads) {
        ViewHolder holder = (ViewHolder) holderPassed;

        int avatarSize = WRTools.convertDpToPixel(45);
        int addPlusPadding = WRTools.convertDpToPixel(12);
        // The add cell shows the plus icon inset by 12 dp on each side; a real connection resets
        // padding to 0 because a recycled view may still carry the add cell's padding.
        if (connection == null) {
            holder.avatarImageView.setImageResource(R.drawable.ic_plus_nocircle_colored);
            holder.avatarImageView.setPadding(addPlusPadding, addPlusPadding, addPlusPadding, addPlusPadding);
        }
        else {
            WRTools.showAvatarImage(holder.avatarImageView, connection.getAvatar(), connection.getDisplayName(), avatarSize, avatarSize);
            holder.avatarImageView.setPadding(0, 0, 0, 0);
        }
    }

    static class ViewHolder extends ItemViewHolder {
        public SimpleDraweeView avatarImageView;

        public ViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            avatarImageView = view.findViewById(R.id.connections_cell_avatar_imageview);
        }
    }
    // endregion

    // region Parcelable
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base state goes first and the connection second, matching the read order in the Parcel
        // constructor; a null connection is written as null, so an add cell survives parceling.
        super.writeToParcel(dest, flags);

        dest.writeParcelable(connection, flags);
    }

    protected RecConnectionAvatar(Parcel in) {
        super(in);

        connection = in.readParcelable(Connection.class.getClassLoader());
    }

    public static final Creator<RecConnectionAvatar> CREATOR = new Creator<RecConnectionAvatar>() {
        @Override
        public RecConnectionAvatar createFromParcel(Parcel source) {
            return new RecConnectionAvatar(source);
        }

        @Override
        public RecConnectionAvatar[] newArray(int size) {
            return new RecConnectionAvatar[size];
        }
    };
    // endregion

    @Override
    public int describeContents() {
        return 0;
    }
}
