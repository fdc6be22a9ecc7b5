/*
 * Applies a claim code to the user profile. claimCode stores the code on the shared user, saves
 * the user through SettingsTools on a pool thread, and reports the outcome to the view through a
 * main-looper handler. After a successful save it reloads the journal on a separate thread. It
 * also posts an EditUserCollectionDone for every saved list that is absent from the local copy.
 * updateUserCollection receives those events on the main thread and passes each code-entered saved
 * collection to the view.
 */
package settings;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import journal.JournalTools;

import models.EditUserCollectionDone;
import models.UserCollection;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import tools.UserCollectionsTools;
import tools.WRTools;

public class SettingsPresenter extends BasePresenter<SettingsMvpView> {

    /**
     * Message code for an accepted claim code, kept apart from the 0 and 1 codes this class sends
     * for failures.
     */
    private final static int UPDATE_SUCCESS = 100;

    public SettingsPresenter(String repeatingWorkKey, SettingsMvpView mvpView) {
        super(repeatingWorkKey, mvpView);

        handler = new BaseHandler(Looper.getMainLooper(), mvpView) {

            @Override
            public void handleMessage(Message inputMessage) {
                // The base handler sees every message first, including the failure codes 0 and 1;
                // only UPDATE_SUCCESS gets extra handling here.
                super.handleMessage(inputMessage);

                if (inputMessage.what == UPDATE_SUCCESS) {
                    view.claimCodeSuccess();
                }
            }
        };
    }

    public void claimCode(final String claimCode) {
        // The code travels to the server inside the user object, so it must be set before
        // updateUser reads the user.
        WRTools.getUser().setClaimCode(claimCode);

        view.showProgressIndicator();

        threadPoolExecutor.execute(() -> {
            try {
                SettingsTools.getInstance().updateUser();

                // The journal reload runs on its own thread, so success is reported without
                // waiting for it, and before the saved lists the code brought in.
                handler.obtainMessage(UPDATE_SUCCESS).sendToTarget();
                WRTools.runNewThread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            WRTools.startRepeatingWork("journal");

                            // Each list that the accepted code saved is posted as code-entered.
                            ArrayList<UserCollection> saved = UserCollectionsTools.getInstance().getUserCollectionsFromDB("saved");
                            // Example: if the local copy holds ids 3 and 7 and the server now
                            // returns 3, 7 and 9, only the list with id 9 is posted.
                            for (UserCollection userCollection : UserCollectionsTools.getInstance().getUserCollections(true, "saved"))
                                if (saved.stream().noneMatch(old -> old.getCollection_id() == userCollection.getCollection_id()))
                                    EventBus.getDefault().post(new EditUserCollectionDone(userCollection, false, true));

                            JournalTools.getInstance().getWines(true);
                        } catch (WRException | IOException | InterruptedException | NullPointerException e) {
                            Log.e(getClass().getSimpleName(), "Journal load failed.", e);
                        } finally {
                            // Paired with startRepeatingWork above, so the journal key is stopped
                            // even after a failure.
                            WRTools.stopRepeatingWork("journal");
                        }
                    }
                });
            } catch (WRException e) {
                // Failures are reported only while the task is still wanted; Thread.interrupted
                // also clears the interrupt flag.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            } finally {
                // A refused code must not ride along with the user's next save.
                WRTools.getUser().setClaimCode(null);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void updateUserCollection(EditUserCollectionDone editUserCollectionDone) {
        // The relationship type is matched without regard to case.
        if (editUserCollectionDone.getUserCollection().getRelationship_type().equalsIgnoreCase("saved")
                && editUserCollectionDone.isCodeEntered())
            view.collectionSaved(editUserCollectionDone.getUserCollection().getCollection());
    }
}
