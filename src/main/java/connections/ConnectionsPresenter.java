/*
 * Loads connections of one ConnectionType on a worker pool through ConnectionTools and hands the
 * results to a main-looper handler that passes them to the view. Follow and unfollow share a
 * one-permit semaphore, so a tap while one is still running is dropped. A pull to refresh forces a
 * network fetch and then posts a Connection on EventBus. That event, the follow and unfollow posts
 * from ConnectionTools, and its post after a background refresh each reach a subscriber here that
 * calls getConnections again to reread the database.
 */
package connections;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import models.Connection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.WRTools;
import tools.WineRingApp;

public class ConnectionsPresenter extends BasePresenter<ConnectionsMvpView> {

    /**
     * Custom message codes start at 100, apart from the 0 with an error text and the 1 without
     * payload sent on failures below, which are left to the base handler.
     */
    private static final int GET_CONNECTIONS_SUCCESS = 100;
    private static final int FOLLOW_CONNECTION_SUCCESS = 101;
    private static final int UNFOLLOW_CONNECTION_SUCCESS = 102;

    private ConnectionType connectionType;
    private Semaphore connectionActionSemaphore;

    public ConnectionsPresenter(String repeatingWorkKey, ConnectionType connectionType, final ConnectionsMvpView view) {
        super(repeatingWorkKey, view);
        this.connectionType = connectionType;

        connectionActionSemaphore = new Semaphore(1);

        // Bound to the main looper, so view calls made from here run on the UI thread; the base
        // handling runs first for every message.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if (msg.what == GET_CONNECTIONS_SUCCESS) {
                    // Ends the repeating work that getConnections started.
                    ConnectionsPresenter.this.stopRepeatingWork();
                    view.swapConnections((ArrayList<Connection>) msg.obj);
                } else if (msg.what == FOLLOW_CONNECTION_SUCCESS) {
                    Connection connection = (Connection) msg.obj;
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_add_success) + " " + connection.getDisplayName(), false);
                } else if (msg.what == UNFOLLOW_CONNECTION_SUCCESS) {
                    Connection connection = (Connection) msg.obj;
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_remove_success) + " " + connection.getDisplayName(), false);
                }
            }
        };

        // Loading starts in the constructor, so the view must accept calls by the time the
        // presenter is built.
        view.showProgressIndicator();
        getConnections();
    }

    public void getConnections() {
        startRepeatingWork();
        threadPoolExecutor.execute(() -> {

            try {
                final ArrayList<Connection> connections = ConnectionTools.getInstance().getConnections(connectionType, false);

                // Thread.interrupted also clears the flag; an interrupted task or a shut-down pool
                // posts nothing, so a cancelled load sends no message.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage(GET_CONNECTIONS_SUCCESS, connections).sendToTarget();
            } catch (final WRException wre) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                wre.printStackTrace();
            } catch (IOException | InterruptedException ioe) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            }
        });
    }

    /**
     * tryAcquire does not wait, so if a follow or unfollow is in flight the call is ignored. Which
     * action runs depends on isFollowing at the time of the call.
     */
    public void toggleFollow(final Connection connection) {
        if (connectionActionSemaphore.tryAcquire()) {
            if (connection.isFollowing()) {
                unfollowConnection(connection);
            } else {
                followConnection(connection);
            }
        }
    }

    public void followConnection(final Connection connection) {
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_adding), false);
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {

            try {
                ConnectionTools.getInstance().followConnection(connection);

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // Sends the passed-in connection, which the handler uses only for its display
                // name.
                handler.obtainMessage(FOLLOW_CONNECTION_SUCCESS, connection).sendToTarget();
            } catch (final WRException wre) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                wre.printStackTrace();
            } catch (IOException | InterruptedException ioe) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            } finally {
                // Released in finally, so the permit returns on success, on failure and on the
                // early returns alike.
                connectionActionSemaphore.release();
            }
        });
    }

    public void unfollowConnection(final Connection connection) {
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_removing), false);
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {

            try {
                ConnectionTools.getInstance().unfollowConnection(connection);

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // By now ConnectionTools has changed this object's type to FOLLOWERS or NONE.
                handler.obtainMessage(UNFOLLOW_CONNECTION_SUCCESS, connection).sendToTarget();
            } catch (final WRException wre) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                wre.printStackTrace();
            } catch (IOException | InterruptedException ioe) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            } finally {
                connectionActionSemaphore.release();
            }
        });
    }

    @Override
    public void pulledToRefresh() {
        super.pulledToRefresh();
        getConnectionsFromAPI();
    }

    public void getConnectionsFromAPI() {
        threadPoolExecutor.execute(() -> {

            try {
                // force true always takes the blocking network path; the type only picks the
                // returned list, which is discarded here.
                ConnectionTools.getInstance().getConnections(ConnectionType.MUTUAL, true);

                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                // Posting a Connection for the current user makes subscribers of Connection
                // events, such as updateConnection, reload from the database.
                EventBus.getDefault().post(new Connection(WRTools.getUser()));
            } catch (final WRException wre) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                wre.printStackTrace();
            } catch (IOException | InterruptedException ioe) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateConnection(Connection connection) {
        getConnections();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void connectionsRefreshed(ConnectionTools connectionTools) {
        getConnections();
    }
}
