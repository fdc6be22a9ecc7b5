/*
 * Runs searches, contact imports and follow changes on the inherited thread pool and hands the
 * results back on the main thread. Each worker task reports through a main-looper handler, using
 * the three success codes below or codes 0 and 1 for errors. Every message passes through
 * BaseHandler.handleMessage before the success cases update the view. A one-permit semaphore lets
 * only one follow or unfollow run at a time. Connection objects arriving from the EventBus are
 * forwarded to the view as single-row refreshes.
 */
package connections.addconnection;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;

import api.WRException;

import base.BasePresenter;
import base.BaseRecyclerViewItem;

import com.ringit.wineringsdk.R;

import connections.ConnectionTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import models.Connection;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.WineRingApp;

public class AddConnectionPresenter extends BasePresenter<AddConnectionMvpView> {

    // Message "What" statics
    private static final int GET_CONNECTIONS_SUCCESS = 100;
    /**
     * These codes start at 100, apart from the 0 and 1 used for error messages.
     */
    private static final int FOLLOW_CONNECTION_SUCCESS = 101;
    private static final int UNFOLLOW_CONNECTION_SUCCESS = 102;

    /**
     * One permit. toggleFollow takes it without blocking, and the worker task returns it in
     * finally whether the call succeeded or failed.
     */
    private Semaphore connectionActionSemaphore;


    public AddConnectionPresenter(String repeatingWorkKey, AddConnectionMvpView view) {
        super(repeatingWorkKey, view);
        connectionActionSemaphore = new Semaphore(1);

        // Bound to the main looper, so handleMessage can touch the view even when a worker thread
        // sends the message.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if (msg.what == GET_CONNECTIONS_SUCCESS) {
                    view.swapData((ArrayList<BaseRecyclerViewItem>) msg.obj);
                    // Ends the repeating work that importContacts starts; search results take this
                    // same path.
                    AddConnectionPresenter.this.stopRepeatingWork();
                } else if (msg.what == FOLLOW_CONNECTION_SUCCESS) {
                    Connection connection = (Connection) msg.obj;
                    // For example, the connections_add_success text, then a space, then the
                    // display name.
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_add_success) + " " + connection.getDisplayName(), false);

                } else if (msg.what == UNFOLLOW_CONNECTION_SUCCESS) {
                    Connection connection = (Connection) msg.obj;
                    view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_remove_success) + " " + connection.getDisplayName(), false);
                }
            }
        };
    }

    public void searchConnections(final String queryString) {

        // Progress is shown on the calling thread before the background task starts.
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {

                ArrayList<Connection> response = ConnectionTools.getInstance().searchConnections(queryString);
                handler.obtainMessage(GET_CONNECTIONS_SUCCESS, response).sendToTarget();
            } catch (WRException e) {
                // Errors are reported only if the worker was not interrupted and the pool is still
                // running. Thread.interrupted() also clears the interrupt flag.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // 0: system error message
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // 1: network error message
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }

    public void toggleFollow(Connection connection) {
        // tryAcquire does not wait, so a tap made while another follow change is running is
        // dropped, not queued.
        boolean acquired = connectionActionSemaphore.tryAcquire();
        if(acquired) {
            // The direction comes from the connection's current state: a followed connection is
            // unfollowed, otherwise it is followed.
            if (connection.isFollowing()) {
                unfollowConnection(connection);
            } else {
                followConnection(connection);
            }
        }
    }

    public void followConnection(Connection connection) {
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_adding), false);
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {

                ConnectionTools.getInstance().followConnection(connection);
                // The success snackbar is sent only if the task was not interrupted and the pool
                // is still running.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                    handler.obtainMessage(FOLLOW_CONNECTION_SUCCESS, connection).sendToTarget();
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            } finally {
                // Releasing here frees the permit taken in toggleFollow on every outcome,
                // including errors.
                connectionActionSemaphore.release();
            }
        });
    }

    /**
     * Mirrors followConnection with the removing and remove_success strings and the
     * UNFOLLOW_CONNECTION_SUCCESS code.
     */
    public void unfollowConnection(Connection connection){
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.connections_removing), false);
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {

                ConnectionTools.getInstance().unfollowConnection(connection);
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                    handler.obtainMessage(UNFOLLOW_CONNECTION_SUCCESS, connection).sendToTarget();
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            } finally {
                connectionActionSemaphore.release();
            }
        });
    }

    public void importContacts() {
        // Paired with the stopRepeatingWork call made when the results message is handled.
        startRepeatingWork();
        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            ArrayList<String> emails = new ArrayList<>();
            ContentResolver cr = view.getContext().getContentResolver();
            // The whole import runs on one worker thread: one query for all contacts, then one
            // email query per contact, then the user lookup.
            Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
                    null, null, null);
            // A null cursor leaves the list empty, and the empty list is still sent to the user
            // lookup.
            if (cur != null) {
                while (cur.moveToNext()) {
                    String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                    emails.addAll(getEmails(id));
                }
                cur.close();
            }
            checkIfContactsAreUsers(emails);
        });
    }

    /**
     * Collects every email address of one contact, binding the id as a selection argument. The
     * list is empty, never null, when nothing matches or the query returns null.
     */
    public ArrayList<String> getEmails(String id) {
        Cursor cursor = view.getContext().getContentResolver()
                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,
                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", new String[]{id}, null);
        ArrayList<String> emails = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                emails.add(cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA)));
            }
            cursor.close();
        }

        return emails;
    }

    /**
     * Runs on the calling thread, here the import worker. Matches are sent with the same code as a
     * search, so the view handles both alike.
     */
    public void checkIfContactsAreUsers(ArrayList<String> emailAddresses) {
        try {

            ArrayList<Connection> response = ConnectionTools.getInstance().checkIfContactsAreUsers(emailAddresses);
            handler.obtainMessage(GET_CONNECTIONS_SUCCESS, response).sendToTarget();
        } catch (WRException e) {
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }
        } catch (IOException e) {
            if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        }
    }

    /**
     * Called on the main thread for each Connection posted on the EventBus while this presenter is
     * registered, and refreshes that one row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateConnection(Connection connection) {
        view.swapConnection(connection);
    }

}
