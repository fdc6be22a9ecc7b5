/*
 * Loads feed messages by fetching them from the web service, storing each one in the local
 * database, and reading them back sorted from that database. A one-permit semaphore lets only one
 * API fetch run at a time. A shared-preference flag, set after a successful fetch, lets
 * getFeedInitial skip the network on later calls. Callers share one lazily created instance.
 */
package journal;

import api.APISingleton;
import api.WRException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Semaphore;

import models.FeedMessage;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class FeedTools {

    private static FeedTools feedTools;
    private Semaphore feedToolsSemaphore = new Semaphore(1);

    public static FeedTools getInstance() {
        if (feedTools == null)
            feedTools = new FeedTools();

        return feedTools;
    }

    /**
     * Returns a permit to the semaphore and drops the shared instance, so the next getInstance
     * call builds a new one.
     */
    public void clearData() {
        feedToolsSemaphore.release();
        feedTools = null;
    }

    public void getFeedInitial() throws WRException, IOException, InterruptedException, NullPointerException {
        boolean hasCalledFeed = WRTools.getSharedPreferences().getBoolean("hasCalledFeed", false);
        // Calls the API only while the flag is still false, as on a first run; otherwise it reads
        // the database alone.
        getFeedMessages(!hasCalledFeed);
    }

    public ArrayList<FeedMessage> getFeedMessages(boolean callApi) throws WRException, IOException, InterruptedException {
        if (callApi)
            getFeedFromAPI();
        return getFeedFromDB();
    }

    public ArrayList<FeedMessage> getFeedFromDB() {
        DBHelper.getInstance().openDatabase();
        ArrayList<FeedMessage> feedMessages = FeedMessage.sortMessages(DBHelper.getInstance().getFeedMessages());
        DBHelper.getInstance().closeDatabase();
        return feedMessages;
    }

    public void getFeedFromAPI() throws WRException, IOException, NullPointerException, InterruptedException {
        // Blocks until no other fetch holds the permit; the finally block gives it back on success
        // or failure.
        feedToolsSemaphore.acquire();

        try
        {
            Response<ArrayList<FeedMessage>> response = APISingleton.getService().getFeedMessages(WRTools.getUserId()).execute();

            if(!response.isSuccessful())
                throw new WRException(response.errorBody());

            ArrayList<FeedMessage> feedMessages = response.body();

            DBHelper.getInstance().openDatabase();

            for (FeedMessage feedMessage : feedMessages)
                DBHelper.getInstance().updateFeedMessageTable(feedMessage);

            DBHelper.getInstance().closeDatabase();

            // Set only after every message is stored, so a failed request leaves the flag false
            // and the next getFeedInitial tries the API again.
            WRTools.getSharedPreferences().edit().putBoolean("hasCalledFeed", true).commit();
        }

        catch (WRException | IOException wre)
        {
            throw wre;
        }

        finally
        {
            feedToolsSemaphore.release();
        }
    }
}
