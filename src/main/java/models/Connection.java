/*
 * Models one relationship between the current user and another user as a list row, showing the
 * other user's avatar, name, optional location and a follow or following button. It is built
 * either from a bare User or from an id, a user id, a type string and a JSON user.
 * getConnectionType turns the type string into a ConnectionType the first time it is needed and
 * caches it, and both isFollowing and bindViewHolder rely on that value. Equality and hashing use
 * only user_id. The filter and the comparator both work on the display name taken from the wrapped
 * user.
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

import connections.ConnectionType;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFilterable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import recs.creategroup.CreateGroupActivity;

import tools.WRTools;
import tools.WineRingApp;

import views.WRTextView;

public class Connection extends BaseRecyclerViewItem implements Parcelable, IFilterable {

    /**
     * id is the record id of the connection itself, and user_id is the id of the other user. The
     * User constructor sets id to -1.
     */
    private long id, user_id;
    private String type;
    private User user;

    /**
     * Stays null until getConnectionType resolves it from type or setConnectionType assigns it. A
     * parcel carries null through as -1.
     */
    private ConnectionType connectionType;

    //region Getters / Setters
    public long getId() {
        return id;
    }

    public long getUserId() {
        return user_id;
    }

    public String getType() {
        return type;
    }

    public void setConnectionType(ConnectionType connectionType) {
        this.connectionType = connectionType;
    }

    public User getUser() {
        return user;
    }

    /**
     * The display getters all delegate to user, so they throw a NullPointerException when no user
     * was set or parsed.
     */
    public String getAvatar() {
        return user.getAvatar();
    }

    public String getDisplayName() {
        return user.getDisplayName();
    }

    public String getLocation() {
        return user.getLocation();
    }

    /**
     * Returns true for every type except FOLLOWERS and NONE, so FOLLOWING and MUTUAL both count as
     * following.
     */
    public boolean isFollowing() {
        return (getConnectionType() != ConnectionType.FOLLOWERS && getConnectionType() != ConnectionType.NONE);
    }

    /**
     * Matches type against each enum's string without regard to case, in order FOLLOWERS,
     * FOLLOWING, MUTUAL, and falls back to NONE for any other string. The result is cached, so
     * later calls skip the matching. A null type throws here while the cache is empty.
     */
    public ConnectionType getConnectionType() {
        if (connectionType == null) {
            if (type.equalsIgnoreCase(ConnectionType.FOLLOWERS.getType())) {
                connectionType = ConnectionType.FOLLOWERS;
            }
            else if (type.equalsIgnoreCase(ConnectionType.FOLLOWING.getType())) {
                connectionType = ConnectionType.FOLLOWING;
            } else if (type.equalsIgnoreCase(ConnectionType.MUTUAL.getType())) {
                connectionType = ConnectionType.MUTUAL;
            } else {
                connectionType = ConnectionType.NONE;
            }
        }

        return connectionType;
    }
    //endregion

    public Connection(User user) {
        // Only the user is known here, so id is set to -1 and the type string is "none".
        this.id = -1;
        this.user_id = user.getId();
        this.user = user;
        this.type = "none";
    }

    public Connection(long id, long user_id, String type, String userString) {
        this.id = id;
        this.user_id = user_id;
        this.type = type;
        // The user is parsed from its JSON text with WRTools, not passed in as an object.
        this.user = (User) WRTools.convertJsonToObject(userString, User.class);
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null) {
            return false;
        }

        if (other instanceof Connection) {
            Connection connection = (Connection) other;
            if (this.user_id != connection.user_id) {
                return false;
            }
            return true;
        } else if (other instanceof User) {
            User user = (User) other;
            if (this.user_id != user.getId()) {
                return false;
            }
            return true;
        } else if (other instanceof RecConnection) {
            return ((RecConnection) other).getConnection().equals(this);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit user_id into an int by XORing its high and low halves, which agrees
        // with equals comparing user_id. For example, user_id 5 hashes to 5.
        return (int) (user_id ^ (user_id >>> 32));
    }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(this.id);
        out.writeLong(this.user_id);
        out.writeString(this.type);
        out.writeParcelable(this.user, flags);
        out.writeInt(this.connectionType == null ? -1 : this.connectionType.ordinal());
    }

    protected Connection(Parcel in) {
        this.id = in.readLong();
        this.user_id = in.readLong();
        this.type = in.readString();
        this.user = in.readParcelable(User.class.getClassLoader());
        int tmpConnectionType = in.readInt();
        // Writing -1 restores a null type, which getConnectionType will derive again later. An
        // ordinal only maps back correctly when the enum declaration order is the same on both
        // sides.
        this.connectionType = tmpConnectionType == -1 ? null : ConnectionType.values()[tmpConnectionType];
    }

    public static final Parcelable.Creator<Connection> CREATOR = new Parcelable.Creator<Connection>() {
        @Override
        public Connection createFromParcel(Parcel source) {
            return new Connection(source);
        }

        @Override
        public Connection[] newArray(int size) {
            return new Connection[size];
        }
    };

    @Override
    public boolean filter(Serializable constraint) {
        String text = (String) constraint;
        String[] keywords = text.toLowerCase().split("\\s+");
        for (String filter : keywords) {
            if (this.getDisplayName() == null || !this.getDisplayName().toLowerCase().contains(filter)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts the given list in place and returns that same list.
     */
    public static ArrayList<Connection> sortConnections(ArrayList<Connection> connections) {
        Collections.sort(connections, new ConnectionComparator());
        return connections;
    }

    public static class ConnectionComparator implements Comparator<Connection>{

        @Override
        public int compare(Connection o1, Connection o2) {
            if (o1 == null && o2 == null) { return 0; }
            else if (o1 == null) { return 1; }
            else if (o2 == null) { return -1; }
            else {
                return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
            }
        }
    }

    //region BaseItem required abstract stuff
    @Override
    public int getLayoutRes() {
        return R.layout.row_connection;
    }

    @Override
    public BaseRecyclerViewItem.ItemViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new ViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapterPassed, BaseRecyclerViewItem.ItemViewHolder holderPassed, int position, List payloads) {
        BaseAdapter adapter = (BaseAdapter) adapterPassed;
        ViewHolder holder = (ViewHolder) holderPassed;

        // The avatar is drawn square at 40dp, converted to pixels.
        int avatar_size = WRTools.convertDpToPixel(40.0F);
        WRTools.showAvatarImage(holder.avatarImageView, this.getAvatar(), this.getDisplayName(), avatar_size, avatar_size);

        holder.nameTextView.setText(this.getDisplayName());

        // Location shows only when it is not blank and is not exactly two characters long. For
        // example, "FR" is hidden and "Paris" is shown. The text is set in both cases.
        if (!WRTools.isNullOrWhitespace(this.getLocation()) && this.getLocation().length() != 2) {
            holder.locationTextView.setVisibility(View.VISIBLE);
        } else {
            holder.locationTextView.setVisibility(View.GONE);
        }

        holder.locationTextView.setText(this.getLocation());

        if (this.isFollowing()) { // Connection Type is neither Followers nor None
            holder.followButton.setVisibility(View.GONE);
            holder.followingButton.setVisibility(View.VISIBLE);
            holder.followingButton.setSelected(true);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
            holder.followingButton.setVisibility(View.GONE);
        }

        // On the group creation screen, both buttons are hidden whatever the earlier branch chose.
        // The current user's own row shows the "me" string instead of their name.
        if (holder.itemView.getContext() instanceof CreateGroupActivity) {
            holder.followButton.setVisibility(View.GONE);
            holder.followingButton.setVisibility(View.GONE);

            if (this.getUserId() == WRTools.getUserId()) {
                holder.nameTextView.setText(WineRingApp.getAppContext().getString(R.string.me));
            }
        }
    }
    //endregion

    static class ViewHolder extends BaseRecyclerViewItem.ItemViewHolder {

        public SimpleDraweeView avatarImageView;
        public ImageView followingButton, followButton;
        public WRTextView nameTextView;
        public WRTextView locationTextView;

        public ViewHolder(final View view, final FlexibleAdapter adapter) {
            super(view, adapter);

            avatarImageView = (SimpleDraweeView) view.findViewById(R.id.connections_cell_avatar_imageview);
            followingButton = (ImageView) view.findViewById(R.id.connections_cell_following_button);
            followButton = (ImageView) view.findViewById(R.id.connections_cell_follow_button);
            nameTextView = (WRTextView) view.findViewById(R.id.connections_cell_name_textview);
            locationTextView = (WRTextView) view.findViewById(R.id.connections_cell_location_textview);

            // Follow and following taps both report supplementary action 0 with the row's adapter
            // position, so the listener must tell them apart from the item's state.
            followButton.setOnClickListener(v -> {
                ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition());
            });

            followingButton.setOnClickListener(v -> {
                ((BaseAdapter)adapter).getSupplementaryOnItemClickListener().onSupplementaryItemClick(adapter, 0, getFlexibleAdapterPosition());
            });

            // Looks up the item at the holder's current position and opens its avatar in a dialog.
            // The view's context must be a FragmentActivity for the cast to succeed.
            avatarImageView.setOnClickListener(v -> {
                Connection connection = (Connection) adapter.getItem(getFlexibleAdapterPosition());
                WRTools.showImageDialog(connection.getAvatar(), ((FragmentActivity)(v.getContext())).getSupportFragmentManager());
            });
        }

    }
}
