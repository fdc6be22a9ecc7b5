/*
 * Loads the user's cellar collections on a background pool thread and delivers them to the view on
 * the main thread. The constructor installs a main-looper handler and immediately starts loading,
 * so creating the presenter is enough to trigger a load. The worker fetches the user's collection
 * entries, looks up each full Collection in the local database, and posts the list as a
 * GET_COLLECTIONS_COMPLETE message. Failures are posted under message codes 0 and 1 for the base
 * handler.
 */
package reusable.addtocellar;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import models.Collection;
import models.UserCollection;

import tools.DBHelper;
import tools.UserCollectionsTools;

public class AddToCellarPresenter extends BasePresenter<AddToCellarMvpView> {

    private static final int GET_COLLECTIONS_COMPLETE = 100;

    public AddToCellarPresenter(String repeatingWorkKey, AddToCellarMvpView v) {
        super(repeatingWorkKey, v);

        // Running on the main looper lets handleMessage touch views that the worker thread must
        // not.
        handler = new BaseHandler(Looper.getMainLooper(), v) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case GET_COLLECTIONS_COMPLETE:
                        v.loadCollectionsDone((ArrayList<Collection>) msg.obj);
                        break;
                }
            }
        };

        getCollections();
    }

    public void getCollections() {
        threadPoolExecutor.execute(() -> {
            try {
                ArrayList<UserCollection> userCollections = UserCollectionsTools.getInstance().getUserCollections(false, "mycellar");

                ArrayList<Collection> collections = new ArrayList<>();
                // The database is opened once around the whole loop instead of per lookup, and
                // closed after it.
                DBHelper.getInstance().openDatabase();
                for (UserCollection userCollection : userCollections) {
                    collections.add(DBHelper.getInstance().getCollection(userCollection.getCollection_id()));
                }
                DBHelper.getInstance().closeDatabase();

                // If the work was interrupted or the pool shut down, the result is dropped so no
                // view is updated after cancellation.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                handler.obtainMessage(GET_COLLECTIONS_COMPLETE, collections).sendToTarget();
            } catch (WRException wre) {
                // Code 0 carries the API error's message; code 1 below carries nothing, for I/O
                // failures and interruption.
                handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                wre.printStackTrace();
            } catch (IOException | InterruptedException ioe) {
                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            }
        });
    }
}
