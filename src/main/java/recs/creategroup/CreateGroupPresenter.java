/*
 * Drives the connection load for the group picker: getConnections shows the view's progress
 * indicator, runs the fetch on the executor inherited from BasePresenter and posts either the list
 * or an error code to the handler built in the constructor. The handler then calls the view back
 * on the main thread. A ConnectionTools event on the bus starts the same load again.
 */
package recs.creategroup;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import connections.ConnectionTools;
import connections.ConnectionType;

import java.io.IOException;
import java.util.ArrayList;

import models.Connection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Loads the people the user follows on a pool thread and hands them to the view through a
 * main-looper handler; what 0 carries an error message and what 1 none, both left to BaseHandler.
 */
public class CreateGroupPresenter extends BasePresenter<CreateGroupMvpView> {

    /**
     * Kept apart from the codes 0 and 1, which carry the errors handled by BaseHandler.
     */
    private static final int GET_CONNECTIONS_SUCCESS = 100;

    public CreateGroupPresenter(String repeatingWorkKey, CreateGroupMvpView view) {
        super(repeatingWorkKey, view);

        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                // The base handler runs first, so its own codes are dealt with before this check.
                super.handleMessage(msg);

                if (msg.what == GET_CONNECTIONS_SUCCESS) {
                    // msg.obj is the list posted by getConnections under this code.
                    view.getConnectionsSuccess((ArrayList<Connection>) msg.obj);
                }
            }
        };
    }

    public void getConnections() {
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {
                // A blocking call on the pool thread; FOLLOWING picks the people the user follows.
                ArrayList<Connection> connections = ConnectionTools.getInstance().getConnections(ConnectionType.FOLLOWING, false);

                // After the blocking call nothing is posted once the executor is shut down or this
                // task was interrupted.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.obtainMessage(GET_CONNECTIONS_SUCCESS, connections).sendToTarget();
            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                // A WRException goes out as code 0 with its message.
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                // An I/O failure or interruption goes out as code 1 with no message.
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * A background refresh of the connections has landed; the list is read again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void connectionsRefreshed(ConnectionTools connectionTools) {
        // The event's payload is not used; the list is fetched again through the same path.
        getConnections();
    }
}
