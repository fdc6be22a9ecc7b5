/*
 * Four relationship kinds, each with a display title read from string resources, a short type key
 * and a tab position. Titles are resolved once, when the enum is first used, so the app context
 * must exist by then.
 */
package connections;

import com.ringit.wineringsdk.R;

import tools.WineRingApp;

public enum ConnectionType {
    MUTUAL(WineRingApp.getAppContext().getString(R.string.mutual), "", 0),
    FOLLOWERS(WineRingApp.getAppContext().getString(R.string.followers), "follower", 1),
    FOLLOWING(WineRingApp.getAppContext().getString(R.string.following), "following", 2),
    NONE(WineRingApp.getAppContext().getString(R.string.none), "none", 3);

    private String title;
    private String type;
    private int position;

    ConnectionType(String title, String type, int position) {
        this.title = title;
        this.type = type;
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Maps 0 to MUTUAL, 1 to FOLLOWERS and every other value to FOLLOWING, so NONE, whose position
     * is 3, is never returned.
     */
    public static ConnectionType getConnectionTypeBasedOffTabPosition(int position) {
        if (position == 0) {
            return ConnectionType.MUTUAL;
        } else if (position == 1) {
            return ConnectionType.FOLLOWERS;
        } else {
            return ConnectionType.FOLLOWING;
        }
    }
}
