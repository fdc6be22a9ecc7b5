/*
 * Loads channels through ChannelsTools on a pool thread and sends them to the main thread through
 * a Handler; a GET_CHANNELS_SUCCESS message hands the list to view.swapData and stops the
 * repeating work that getChannels started. Loading runs from the constructor, from
 * pull-to-refresh, from an EventBus ChannelsTools event and from direct calls. A separate EventBus
 * subscriber forwards saved collections to the view.
 */
package channels;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import models.Channel;
import models.EditUserCollectionDone;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*****************************************************************
 Presenter that loads the channels for the channels list.
 *****************************************************************/
public class ChannelsPresenter extends BasePresenter<ChannelsMvpView> {
    //  Message codes.
    private static final int GET_CHANNELS_SUCCESS = 100;

    public ChannelsPresenter(String repeatingWorkKey, ChannelsMvpView view) {
        super(repeatingWorkKey, view);

        this.repeatingWorkKey = repeatingWorkKey;
        // Bound to the main looper so swapData and stopRepeatingWork run on the UI thread.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // Only what 100 is handled here; the error messages with what 0 and 1 reach only
                // the base handler.
                switch (msg.what) {
                    case GET_CHANNELS_SUCCESS:
                        // msg.obj is the ArrayList<Channel> built in getChannels, passed on
                        // through a raw cast.
                        view.swapData((ArrayList) msg.obj);
                        stopRepeatingWork();
                        break;
                }
            }
        };

        //  Get the channel list.
        view.showProgressIndicator();
        // First load uses cached-or-normal mode, pulledToRefresh false.
        getChannels(false);
    }

    public void getChannels(boolean pulledToRefresh) {
        // Started before the task is queued and stopped only by the success message, so a failed
        // load leaves it running.
        startRepeatingWork();
        //  Launch a new Thread to do this work.
        threadPoolExecutor.execute(() -> {
            try {
                //  In background, get the list of channels.
                ArrayList<Channel> channels = ChannelsTools.getInstance().getChannels(pulledToRefresh);

                //  Make sure we need to proceed.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                //  Post results.
                handler.obtainMessage(GET_CHANNELS_SUCCESS, channels).sendToTarget();
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // A WRException sends what 0 carrying its message text, while IO or
                    // interruption failures send what 1 with no object.
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void pulledToRefresh() {
        super.pulledToRefresh();

        // Passes true so ChannelsTools knows this load came from a pull-to-refresh.
        getChannels(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void channelsRefreshed(ChannelsTools channelsTools) {
        getChannels(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserCollection(EditUserCollectionDone editUserCollectionDonejson) {
        // Only a user collection whose relationship type is saved, in any letter case, and whose
        // code was entered is reported to the view.
        if (editUserCollectionDonejson.getUserCollection().getRelationship_type().equalsIgnoreCase("saved") && editUserCollectionDonejson.isCodeEntered()) {
            view.collectionSaved(editUserCollectionDonejson.getUserCollection().getCollection());
        }
    }
}
