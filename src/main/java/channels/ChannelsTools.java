/*
 * Keeps channels, their traits and their collections in the local database, fetching them from the
 * remote API when needed and always answering callers from the database. getTraits decides when to
 * fetch. It fetches at once if channels were never loaded or a refresh is forced. It fetches in a
 * background thread, then posts an EventBus event, when WRTools.has5DaysPassed accepts the stored
 * timestamp. Otherwise it does not fetch. The API and collection-update methods share one
 * single-permit semaphore, and shared preferences keep the fetch flags and timestamps between
 * runs.
 */
package channels;

import api.APISingleton;
import api.WRException;

import base.BaseRecyclerViewHeader;

import com.ringit.wineringsdk.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.concurrent.Semaphore;

import models.Channel;
import models.Collection;
import models.Trait;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Response;

import tools.DBHelper;
import tools.WRTools;

public class ChannelsTools {

    /**
     * Created lazily on first getInstance; clearData sets it back to null so the next call builds
     * a fresh instance with a new semaphore.
     */
    private static ChannelsTools channelsTools;

    /**
     * One permit: updateChannelCollection, getChannelFromAPI, getChannelCollectionsFromAPI and
     * getChannelsFromAPI acquire it and release it in finally, so their bodies never run at the
     * same time.
     */
    private Semaphore channelsToolsSemaphore = new Semaphore(1);

    public static ChannelsTools getInstance() {
        if(channelsTools == null) {
            channelsTools = new ChannelsTools();
        }
        return channelsTools;
    }

    public void clearData() {
        channelsToolsSemaphore.release();
        channelsTools = null;
    }

    public void getChannelsInitial() throws WRException, IOException, InterruptedException, NullPointerException {

        // Runs the same freshness check as getTraits and discards the returned traits.
        getTraits(false);

    }

    public ArrayList<Channel> getChannels(boolean forceReload) throws WRException, IOException, InterruptedException{

        // May block on a network fetch; if getTraits instead starts a background refresh, the list
        // read below is the older stored data.
        getTraits(forceReload);

        return getChannelsFromDB();
    }

    public ArrayList<Channel> getChannelsFromDB() {

        DBHelper.getInstance().openDatabase();
        // The database is opened only around this read, and the result is ordered by
        // Channel.sortChannels.
        ArrayList<Channel> channels = Channel.sortChannels(DBHelper.getInstance().getChannels());
        DBHelper.getInstance().closeDatabase();

        return channels;
    }

    public ArrayList<Trait> getTraitsFromDB() {

        ArrayList<Channel> channels = getChannelsFromDB();
        // The set keeps one copy of a trait that several channels share, using Trait equality,
        // before the list is sorted.
        HashSet<Trait> traitsSet = new HashSet<>();

        for(Channel channel : channels) {
            traitsSet.addAll(channel.getTraits());
        }

        ArrayList<Trait> sortedTraits = new ArrayList<>(traitsSet);
        sortedTraits = Trait.sortTraits(sortedTraits);

        return sortedTraits;
    }

    public void updateChannelCollection(Channel channel, Collection collection) throws InterruptedException {

        channelsToolsSemaphore.acquire();

        try {

            ArrayList<Collection> channelCollections = channel.getCollections();
            // indexOf matches by Collection equality, so the argument need not be the stored
            // instance; with no match the channel is left unchanged.
            int idx = channelCollections.indexOf(collection);

            if(idx != -1) {

                channelCollections.get(idx).updateWith(collection);

                Date startDate = WRTools.convertAPITimeStampToDate(collection.getStartDate());
                // The header is rebuilt because the start date may have changed; the
                // month-and-year label uses the collection's own timezone.
                channelCollections.get(idx).setHeader(new BaseRecyclerViewHeader(R.drawable.ic_calendar_nocircle_black, WRTools.getMonthAndYear(startDate, collection.getTimezone())));
            }
        }

        finally {
            channelsToolsSemaphore.release();
        }
    }

    public Channel getChannelFromAPI(long channelId) throws WRException, IOException, NullPointerException, InterruptedException {

        channelsToolsSemaphore.acquire();

        try {

            Response<Channel> response = APISingleton.getService().getChannel(channelId).execute();

            if (!response.isSuccessful()) {
                // A failed reply becomes a WRException carrying the error body, and the database
                // is not touched.
                throw new WRException(response.errorBody());
            }

            DBHelper.getInstance().openDatabase();
            DBHelper.getInstance().updateChannelTable(response.body());
            DBHelper.getInstance().closeDatabase();

            return response.body();
        }

        catch(NullPointerException ne) {
            throw ne;
        }

        catch (WRException we) {
            throw we;
        }

        catch(IOException e) {
            throw e;
        }

        finally {
            channelsToolsSemaphore.release();
        }
    }

    public void getChannelCollectionsFromAPI(Channel channel) throws WRException, IOException, InterruptedException {

        channelsToolsSemaphore.acquire();

        try {

            Response<ArrayList<Collection>> response = APISingleton.getService().getCollections(channel.getId()).execute();

            if (!response.isSuccessful()) {
                throw new WRException(response.errorBody());
            }

            ArrayList<Collection> collections = response.body();

            DBHelper.getInstance().openDatabase();
            // Clearing first drops collections the server no longer returns; the list given to the
            // channel is read back from the table, not taken from the response.
            DBHelper.getInstance().clearChannelCollections(channel);
            for(Collection collection : collections) {
                DBHelper.getInstance().updateCollectionTable(collection);
            }

            ArrayList<Collection> channelCollections = DBHelper.getInstance().getChannelCollections(channel.getId());
            DBHelper.getInstance().closeDatabase();

            channel.getCollections().clear();
            // The in-memory list is emptied and refilled, sorted by date, with headers inserted
            // between groups.
            channel.addCollections(Collection.addHeadersToCollections(Collection.sortCollectionsByDate(channelCollections)));

            // The flag is keyed per channel, so channel 42 writes "hasCalledChannelCollections42";
            // commit writes synchronously.
            WRTools.getSharedPreferences().edit().putBoolean("hasCalledChannelCollections" + channel.getId(), true).commit();
        }

        finally {
            channelsToolsSemaphore.release();
        }
    }

    //api methods
    public ArrayList<Trait> getTraits(boolean forceRefresh) throws WRException, IOException, InterruptedException, NullPointerException {

        // A first load or a forced refresh fetches on the caller's thread, so the traits returned
        // below already reflect it.
        if(forceRefresh || !WRTools.getSharedPreferences().getBoolean("hasCalledChannels", false)) {
            getChannelsFromAPI();
        }

        else if(WRTools.has5DaysPassed(WRTools.getSharedPreferences().getLong("lastGrabbedChannels", 0)) ) {

            // Stamping the time before starting the thread stops an immediate second call from
            // starting another background refresh.
            WRTools.getSharedPreferences().edit().putLong("lastGrabbedChannels", System.currentTimeMillis()).commit();

            WRTools.runNewThread(new Runnable() {
                @Override
                public void run() {

                    try {

                        WRTools.startRepeatingWork("channels");
                        getChannelsFromAPI();
                        // Listeners get this instance as the event after the new channels are
                        // saved; failures are only printed, and the repeating-work marker is
                        // stopped in every case.
                        EventBus.getDefault().post(ChannelsTools.this);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    finally {
                        WRTools.stopRepeatingWork("channels");
                    }
                }
            });
        }

        return getTraitsFromDB();
    }

    public void getChannelsFromAPI() throws InterruptedException, WRException, IOException, NullPointerException {

        //updates the timestamp
        WRTools.getSharedPreferences().edit().putLong("lastGrabbedChannels", System.currentTimeMillis()).apply();

        // The timestamp has already advanced at this point, even if the request below fails.
        channelsToolsSemaphore.acquire();

        try {

            Response<ArrayList<Channel>> response = APISingleton.getService().getChannels().execute();

            if (!response.isSuccessful()) {
                throw new WRException(response.errorBody());
            }

            saveChannelsToDB(response.body());

            // Set only after the save succeeds, so a failed first load is retried on the next
            // getTraits call.
            WRTools.getSharedPreferences().edit().putBoolean("hasCalledChannels", true).apply();
        }

        finally {
            channelsToolsSemaphore.release();
        }
    }

    //save methods
    public void saveChannelsToDB(ArrayList<Channel> channels) {

        DBHelper.getInstance().openDatabase();
        // The whole table is replaced, so channels missing from the response are removed.
        DBHelper.getInstance().clearChannelTable();
        for(Channel channel : channels) {
            DBHelper.getInstance().updateChannelTable(channel);
        }
        DBHelper.getInstance().closeDatabase();
    }
}
