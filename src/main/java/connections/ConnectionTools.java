/*
 * Keeps a local database copy of the user's connections in step with the server and answers
 * connection queries from that copy. getConnections either fetches synchronously under a
 * one-permit semaphore or, once a first fetch has succeeded, returns the stored rows at once and
 * at most every five days refreshes them on a background thread, posting this object on EventBus
 * when done. getConnectionFromDB splits stored rows into followers, following and mutual lists.
 * Search, contact lookup, follow and unfollow call the API directly, and follow and unfollow also
 * patch the database and post the changed Connection on EventBus.
 */
package connections;

import android.util.Log;

import api.APISingleton;
import api.WRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import models.Connection;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class ConnectionTools {
    /**
     * Lazily created shared instance; clearData drops it so the next getInstance builds a fresh
     * one with a new semaphore.
     */
    private static ConnectionTools connectionTools;
    /**
     * One permit guards each fetch-then-read sequence, so two fetches never replace the connection
     * table at the same time.
     */
    private Semaphore connectionToolsSemaphore = new Semaphore(1);

    public static ConnectionTools getInstance() {

        if (connectionTools == null) {

            connectionTools = new ConnectionTools();
        }

        return connectionTools;
    }

    /**
     * Releases the permit in case a fetch still holds it, then forgets the instance; any caller
     * still holding the old reference keeps using the old semaphore.
     */
    public void clearData() {
        connectionToolsSemaphore.release();
        connectionTools = null;
    }

    /**
     * Primes the database with a first fetch, or a stale check, and discards the returned list.
     */
    public void getConnectionsInitial() throws WRException, IOException, InterruptedException, NullPointerException {
        getConnections(ConnectionType.MUTUAL, false);
    }

    /**
     * With force false and a prior successful fetch, it returns stored rows at once and schedules
     * a background refresh only when five days have passed since lastGrabbedConnections; otherwise
     * it blocks on the semaphore and the network. The result is always read from the database, so
     * in the background case it holds the rows from before the refresh.
     */
    public ArrayList<Connection> getConnections(ConnectionType connectionType, boolean force) throws WRException, IOException, InterruptedException, NullPointerException {
        if (!force && WRTools.getSharedPreferences().getBoolean("hasCalledConnections", false)) {
            if (WRTools.has5DaysPassed(WRTools.getSharedPreferences().getLong("lastGrabbedConnections", 0L))) {
                // Stamped before the thread starts, so further calls inside the window see a fresh
                // time and do not start a second refresh.
                WRTools.getSharedPreferences().edit().putLong("lastGrabbedConnections", System.currentTimeMillis()).apply();
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Paired with stopRepeatingWork in finally, so the work marker is
                            // cleared on failure too.
                            WRTools.startRepeatingWork("connections");

                            // Held as in the blocking path, since a failed fetch releases it.
                            connectionToolsSemaphore.acquire();
                            getConnectionsFromAPI();
                            getConnectionsFromDB();
                            connectionToolsSemaphore.release();

                            // Posting this instance lets subscribers such as
                            // ConnectionsPresenter.connectionsRefreshed reload the new rows; it is
                            // skipped when the fetch throws.
                            EventBus.getDefault().post(ConnectionTools.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            WRTools.stopRepeatingWork("connections");
                        }
                    }
                });
            }
        } else {
            // If getConnectionsFromAPI throws, it has already released this permit, so the release
            // below is skipped rather than done twice.
            connectionToolsSemaphore.acquire();
            getConnectionsFromAPI();
            getConnectionsFromDB();
            connectionToolsSemaphore.release();
        }

        return getConnectionFromDB(connectionType);
    }

    public ArrayList<Connection> getConnectionsFromDB() {
        DBHelper.getInstance().openDatabase();
        // Rows come back with the types they were stored with; no follower/following merge is
        // applied here.
        ArrayList<Connection> connectionsFromDB = Connection.sortConnections(DBHelper.getInstance().getConnections());
        DBHelper.getInstance().closeDatabase();

        return connectionsFromDB;
    }

    /**
     * Merges stored rows by user: when a FOLLOWERS row and a FOLLOWING row are equal under
     * Connection.equals, both are retyped MUTUAL and the later one goes into the mutual list. For
     * rows [A follower, A following, B following], followers is [A], following is [A, B] and
     * mutual is [A], with both A rows now MUTUAL. Rows stored as MUTUAL or NONE land in no list.
     */
    public ArrayList<Connection> getConnectionFromDB(ConnectionType connectionType) {
        ArrayList<Connection> connectionsFromDB = getConnectionsFromDB();

        ArrayList<Connection> mutualConnections = new ArrayList<>();
        ArrayList<Connection> connectionsFollowers = new ArrayList<>();
        ArrayList<Connection> connectionsFollowing = new ArrayList<>();

        for (Connection connection : connectionsFromDB) {

            // Followers
            if (connection.getConnectionType() == ConnectionType.FOLLOWERS) {

                connectionsFollowers.add(connection);

                // indexOf only sees rows already visited, so the pair is matched when its second
                // row arrives, whichever type comes first.
                int indexOfFollower = connectionsFollowing.indexOf(connection);
                if (indexOfFollower != -1) {
                    connectionsFollowing.get(indexOfFollower).setConnectionType(ConnectionType.MUTUAL);
                    connection.setConnectionType(ConnectionType.MUTUAL);
                    mutualConnections.add(connection);
                }

                // Following
            } else if (connection.getConnectionType() == ConnectionType.FOLLOWING) {

                connectionsFollowing.add(connection);

                int indexOfFollowing = connectionsFollowers.indexOf(connection);
                if (indexOfFollowing != -1) {
                    connectionsFollowers.get(indexOfFollowing).setConnectionType(ConnectionType.MUTUAL);

                    connection.setConnectionType(ConnectionType.MUTUAL);
                    mutualConnections.add(connection);
                }
            }
        }

        // Any type other than FOLLOWERS or FOLLOWING, including NONE, gets the mutual list.
        if (connectionType == ConnectionType.FOLLOWERS) {
            return connectionsFollowers;
        } else if (connectionType == ConnectionType.FOLLOWING) {

            try {
                // Only the FOLLOWING request reports an analytics event, carrying the number of
                // followed users.
                JSONObject bus = new JSONObject();
                bus.put("analyticsType", "analyticsPeople");
                bus.put("connection_count", connectionsFollowing.size());

                EventBus.getDefault().post(bus);
            } catch (JSONException e) {
                Log.e(getClass().getSimpleName(), e.toString());
            }

            return connectionsFollowing;
        } else {
            return mutualConnections;
        }
    }

    /**
     * Replaces the whole connections table with the server's list and sets hasCalledConnections,
     * which switches getConnections to its cached path. Callers must hold the semaphore, because a
     * WRException or IOException releases the permit before being rethrown.
     */
    public void getConnectionsFromAPI() throws WRException, IOException, NullPointerException {
        // Stamped before the request, so a failed fetch also restarts the five-day wait.
        WRTools.getSharedPreferences().edit().putLong("lastGrabbedConnections", System.currentTimeMillis()).apply();
        try {
            Response<ArrayList<Connection>> connectionsResponse = APISingleton.getService().
                    getConnections(WRTools.getUserId())
                    .execute();

            if (connectionsResponse.isSuccessful()) {
                saveConnectionsToDB(connectionsResponse.body());

                WRTools.getSharedPreferences().edit().putBoolean("hasCalledConnections", true).apply();
            } else {
                throw new WRException(connectionsResponse.errorBody());
            }
        } catch (WRException | IOException wre) {
            // Releases the permit the caller took; both callers in getConnections hold it.
            connectionToolsSemaphore.release();
            throw wre;
        }
    }

    public ArrayList<Connection> searchConnections(String search) throws WRException, IOException {
        Response<ArrayList<Connection>> connectionsResponse = APISingleton.getService()
                .searchConnections(WRTools.getUserId(), search)
                .execute();

        if (connectionsResponse.isSuccessful()) {
            return combineDuplicatesFromSearch(connectionsResponse.body());
        } else {
            throw new WRException(connectionsResponse.errorBody());
        }
    }

    /**
     * Keeps one entry per user id, preferring a duplicate that isFollowing. A kept entry stays in
     * its first place unless replaced, and a replacement moves to the end: [A not followed, B, A
     * followed] gives [B, A followed]. Time grows quadratically with the number of results.
     */
    private ArrayList<Connection> combineDuplicatesFromSearch(ArrayList<Connection> resultsFromSearch) {
        ArrayList<Connection> acceptedConnections = new ArrayList<>();

        for (Connection connection : resultsFromSearch) {
            boolean contains = false;

            for (Connection iteratorAccepted : acceptedConnections) {
                if (iteratorAccepted.getUserId() == connection.getUserId()) {
                    contains = true;

                    // Have to make sure the connection is set to following, if it's followed
                    if (connection.isFollowing()) {
                        // The list is changed while being iterated, which works only because the
                        // loop breaks right after.
                        acceptedConnections.remove(iteratorAccepted);
                        acceptedConnections.add(connection);
                    }
                    break;
                }
            }

            if (!contains) {
                acceptedConnections.add(connection);
            }
        }

        return acceptedConnections;
    }

    /**
     * Looks up emails in requests of at most 100, so 250 emails make calls of 100, 100 and 50, and
     * an empty list still makes one call. The caller's list loses every sent email and ends
     * holding the last chunk; one failed chunk throws and drops the results gathered so far.
     */
    public ArrayList<Connection> checkIfContactsAreUsers(ArrayList<String> emails) throws WRException, IOException {
        ArrayList<Connection> checkedConnections = new ArrayList<>();

        // Create the chunks
        ArrayList<ArrayList<String>> emailsList = new ArrayList<>();
        while (emails.size() > 100) {
            ArrayList<String> subList = new ArrayList<>(emails.subList(0, 100));
            emailsList.add(subList);
            // removeAll drops every equal string, so a repeat of an already sent email further
            // down the list is not sent again.
            emails.removeAll(subList);
        }

        emailsList.add(emails);

        for (ArrayList<String> emailList : emailsList) {
            Response<ArrayList<Connection>> connectionResponse = APISingleton.getService().
                    searchConnections(WRTools.getUserId(), emailList).execute();

            if (connectionResponse.isSuccessful()) {
                checkedConnections.addAll(connectionResponse.body());
            } else {
                throw new WRException(connectionResponse.errorBody());
            }
        }

        return combineDuplicatesFromSearch(checkedConnections);
    }

    /**
     * Clears the table before inserting, so the stored set becomes exactly the given list.
     */
    public void saveConnectionsToDB(ArrayList<Connection> connections) {
        DBHelper.getInstance().openDatabase();
        DBHelper.getInstance().clearConnectionTable();
        for (Connection connection : connections) {
            DBHelper.getInstance().updateConnectionTable(connection);
        }
        DBHelper.getInstance().closeDatabase();
    }

    public void saveConnectionToDB(Connection connection) {
        DBHelper.getInstance().openDatabase();
        DBHelper.getInstance().updateConnectionTable(connection);
        DBHelper.getInstance().closeDatabase();
    }

    public void deleteConnectionFromDB(Connection connection) {
        DBHelper.getInstance().openDatabase();
        DBHelper.getInstance().deleteConnection(connection);
        DBHelper.getInstance().closeDatabase();
    }

    /**
     * Stores and posts the Connection the server returns rather than the one passed in; the post
     * makes Connection subscribers reload.
     */
    public void followConnection(Connection connection) throws WRException, IOException, InterruptedException {
        Response<Connection> connectionResponse = APISingleton.getService().followConnection(WRTools.getUserId(), connection).execute();

        if (connectionResponse.isSuccessful()) {

            Connection connectionFollowed = connectionResponse.body();

            // Add connection to local DB
            saveConnectionToDB(connectionFollowed);

            EventBus.getDefault().post(connectionFollowed);

        } else {
            throw new WRException(connectionResponse.errorBody());
        }
    }

    public void unfollowConnection(Connection connection) throws WRException, IOException, InterruptedException {
        Response<ResponseBody> connectionResponse = APISingleton.getService().unfollowConnection(WRTools.getUserId(), connection.getUserId()).execute();

        if (connectionResponse.isSuccessful()) {
            // A mutual user becomes a follower only and anyone else becomes NONE; this changes the
            // caller's object, which is then posted.
            connection.setConnectionType(connection.getConnectionType() == ConnectionType.MUTUAL ? ConnectionType.FOLLOWERS : ConnectionType.NONE);

            // Delete the user's following row from local DB; a mutual entry may be the follower row
            for (Connection row : getConnectionsFromDB())
                if (row.equals(connection) && row.getConnectionType() == ConnectionType.FOLLOWING)
                    deleteConnectionFromDB(row);

            EventBus.getDefault().post(connection);
        } else {
            throw new WRException(connectionResponse.errorBody());
        }
    }
}
