package journal;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import java.io.IOException;
import java.util.ArrayList;

import models.Collection;
import models.EditCollectionDone;
import models.EditUserCollectionDone;
import models.UserCollection;
import models.Wine;
import models.WineResults;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.UserCollectionsTools;
import tools.WRTools;
import tools.WineRingApp;

/**
 * Loads the journal on a pool thread and sends the results to the view through a main-looper
 * handler.
 */
public class JournalPresenter extends BasePresenter<JournalMvpView> {

    //region Fields - Threading
    private static final int GET_WINES_SUCCESS = 100;
    private static final int SAVEDLISTS_REMOVE_SUCCESS = 101;
    //endregion

    //region Fields - Data
    public static WineResults wineResults;
    //endregion

    //region Fields - Status
    private WineSortType wineSortType;
    //endregion

    //region Constructors
    public JournalPresenter(String repeatingWorkKey, JournalMvpView journalMvpView) {
        super(repeatingWorkKey, journalMvpView);

        // Starts with the rating type's sort, matching the fragment, which is always RATING.
        wineSortType = JournalType.RATING.getWineSortType();

        handler = new BasePresenter.BaseHandler(Looper.getMainLooper(), journalMvpView) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Codes other than these two, such as 0 and 1 from the error paths, are left to
                // the base handler.
                if (msg.what == GET_WINES_SUCCESS) {
                    // Stops the refresh indicator work before the new data is shown.
                    stopRepeatingWork();
                    journalMvpView.swapData(((WineResults) msg.obj));
                } else if (msg.what == SAVEDLISTS_REMOVE_SUCCESS) {
                    journalMvpView.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_remove_success), false);
                }
            }
        };

        journalMvpView.showProgressIndicator();
        // The first load reads local data only; getWines(false) passes false to JournalTools and
        // FeedTools.
        getWines(true);
    }
    //endregion

    //region Getters
    public WineSortType getWineSortType() {
        return wineSortType;
    }
    //endregion

    //region Methods - API

    public void getWinesFromAPI() {
        startRepeatingWork();

        threadPoolExecutor.execute(() -> {
            try {
                // Each step checks for interruption or shutdown so a cancelled load never posts to
                // the handler.
                ArrayList<Journalable> journalables = new ArrayList<>(JournalTools.getInstance().getWines(true));

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                // We also need to get the collections for the saved lists
                ArrayList<UserCollection> userCollections = UserCollectionsTools.getInstance().getUserCollections(false, "saved");
                ArrayList<Collection> collections = new ArrayList<>();

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                for (UserCollection collection : userCollections)
                    collections.add(collection.getCollection());

                // Saved collections are added after the wines, and feed messages after them;
                // WineResults sorts and filters the whole set.
                journalables.addAll(collections);

                // Also need the feed messages, except in the SKS build
                if(!Boolean.parseBoolean(WRTools.getSharedPreferences().getBoolean("isSKS", false) + "")) {
                    journalables.addAll(FeedTools.getInstance().getFeedMessages(true));
                }

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                // Kept in a static field so the fragment can pass the filtered wines to
                // WinesActivity.
                wineResults = new WineResults((ArrayList) journalables, getWineSortType());

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(GET_WINES_SUCCESS, wineResults));
            } catch (WRException e) {
                // Error paths also stay silent after cancellation; code 0 carries the message and
                // code 1 carries none.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
    //endregion

    //region Methods
    public void getWines(boolean isRefreshing) {
        // Only user-started loads run the repeating work; event-driven reloads update the list
        // quietly.
        if (isRefreshing)
            startRepeatingWork();

        threadPoolExecutor.execute(() -> {
            try {
                ArrayList<Journalable> journalables = new ArrayList<>(JournalTools.getInstance().getWines(false));

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                // We also need to get the collections for the saved lists
                ArrayList<UserCollection> userCollections = UserCollectionsTools.getInstance().getUserCollections(false, "saved");
                ArrayList<Collection> collections = new ArrayList<>();

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                for (UserCollection collection : userCollections)
                    collections.add(collection.getCollection());

                journalables.addAll(collections);

                // Also need the feed messages, except in the SKS build
                if(!Boolean.parseBoolean(WRTools.getSharedPreferences().getBoolean("isSKS", false) + "")) {
                    journalables.addAll(FeedTools.getInstance().getFeedMessages(false));
                }

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                wineResults = new WineResults((ArrayList) journalables, getWineSortType());

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.obtainMessage(GET_WINES_SUCCESS, wineResults).sendToTarget();
            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    /**
     * The removing notice is shown at once; success shows a second one, after which the
     * saved-lists refresh event reloads the list.
     */
    public void removeCollectionFromSavedLists(Collection collection) {
        view.showSnackBar(WineRingApp.getAppContext().getString(R.string.saved_lists_removing), false);

        threadPoolExecutor.execute(() -> {
            try {
                UserCollectionsTools.getInstance().removeCollectionFromSaved(collection);

                // Cancel out if interrupted or the executor was shut down
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.obtainMessage(SAVEDLISTS_REMOVE_SUCCESS).sendToTarget();
            } catch (WRException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            } catch (IOException | InterruptedException e) {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown())
                    return;

                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }
    //endregion

    //region Handlers
    @Override
    public void pulledToRefresh() {
        // Pull to refresh is the only path that fetches from the API.
        getWinesFromAPI();
    }
    //endregion

    //region Interface implementations
    public void filterAndSort(WineSortType wineSortType) {
        // Set before the reload so the new WineResults uses this sort.
        this.wineSortType = wineSortType;
        view.showProgressIndicator();
        getWines(true);
    }
    //endregion

    //region Event bus
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateWine(Wine updatedWine) {
        getWines(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void journalRefreshed(JournalTools journalTools) {
        getWines(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editCollectionDone(EditCollectionDone collection) {
        getWines(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void editUserCollectionDone(EditUserCollectionDone collection) {
        getWines(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void savedListsRefreshed(UserCollectionsTools userCollectionsTools) {
        getWines(false);
    }
    //endregion
}
