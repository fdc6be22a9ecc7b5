/*
 * Loads wine types on a background executor and hands them to the view through a handler bound to
 * the main looper. The constructor shows progress and starts a first fetch with background refresh
 * turned on. A success message stops the repeating work and passes the list on; any other message
 * passes null. When a PreferencesTools event arrives, it fetches again without starting repeating
 * work.
 */
package preferences;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import java.io.IOException;
import java.util.ArrayList;

import models.WineType;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PreferencesPresenter extends BasePresenter<PreferencesMvpView>
{
    /**
     * The error paths send codes 0 and 1, so the handler treats any code other than this one as a
     * failure.
     */
    private static final int GET_WINE_TYPES_SUCCESS = 100;

    public PreferencesPresenter(String repeatingWorkKey, PreferencesMvpView view)
    {
        super(repeatingWorkKey, view);

        handler = new BaseHandler(Looper.getMainLooper(), view)
        {
            @Override
            public void handleMessage(Message msg)
            {
                super.handleMessage(msg);

                if (msg.what == GET_WINE_TYPES_SUCCESS)
                {
                    // Repeating work stops only after a success, so on failure it keeps running.
                    stopRepeatingWork();

                    view.getWineTypesSuccess((ArrayList<WineType>) msg.obj);
                }
                else
                {
                    // Error text that may be attached to the message is ignored; the view only
                    // learns that the fetch failed.
                    view.getWineTypesSuccess(null);
                }
            }
        };

        // Start fetching preferences

        view.showProgressIndicator();

        getWineTypes(true);
    }

    // Preferences

    public void getWineTypes(boolean refreshInBackground)
    {
        // The refresh-event path passes false, so it fetches once and does not start repeating
        // work again.
        if (refreshInBackground)
        {
            startRepeatingWork();
        }

        threadPoolExecutor.execute(() ->
        {
            try
            {
                ArrayList<WineType> wineTypes = PreferencesTools.getInstance().getWineTypes(refreshInBackground);

                // The result is dropped if the pool has shut down or the task was interrupted.
                // Thread.interrupted also clears the interrupt flag.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                handler.obtainMessage(GET_WINE_TYPES_SUCCESS, wineTypes).sendToTarget();
            }
            catch (WRException e)
            {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                // Code 0 carries the exception's message in obj.
                handler.sendMessage(handler.obtainMessage(0, e.getMessage()));
                e.printStackTrace();
            }
            catch (IOException | InterruptedException e)
            {
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) return;

                // Code 1 is used for I/O failures and interruption, and carries no payload.
                handler.sendMessage(handler.obtainMessage(1));
                e.printStackTrace();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void preferencesRefreshed(PreferencesTools preferencesTools)
    {
        getWineTypes(false);
    }

}
