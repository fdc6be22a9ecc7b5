/*
 * Validates a new password pair and, when it is valid, stores it on the current user and uploads
 * the user on a pool thread. A validation failure goes straight to the view as a snackbar plus a
 * marked field. Upload outcomes come back to the main thread through a handler. Success finishes
 * the screen, and failure sends an error message code.
 */
package settings.changepassword;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import settings.SettingsTools;

import tools.Statics;
import tools.WRTools;
import tools.WineRingApp;

public class ChangePasswordPresenter extends BasePresenter<ChangePasswordMvpView>
{
    public ChangePasswordPresenter(String repeatingWorkKey, ChangePasswordMvpView changePasswordMvpView)
    {
        super(repeatingWorkKey, changePasswordMvpView);
        // The handler uses the main looper so results posted from the worker thread reach the view
        // on the UI thread; handleMessage adds nothing to the base behaviour.
        handler = new BaseHandler(Looper.getMainLooper(), changePasswordMvpView)
        {
            @Override
            public void handleMessage(Message message)
            {
                super.handleMessage(message);
            }
        };
    }

    public void updatePassword(String password, String repeat)
    {
        // Emptiness is checked before matching, so a blank pair reports the empty-password error
        // rather than a mismatch.
        if (WRTools.isNullOrWhitespace(password))
        {
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.password_error), true);
            view.addFieldErrorBox(password);
        }
        else if (!password.equals(repeat))
        {
            // For example, "abc" and "abd" land here, and the repeat text is passed so the confirm
            // field is marked.
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.passwords_no_match), true);
            view.addFieldErrorBox(repeat);
        }
        else
        {
            WRTools.getUser().setPassword(password);
            updateUser();
        }
    }

    public void updateUser()
    {
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {
                SettingsTools.getInstance().updateUser();
                EventBus.getDefault().post(WineRingApp.getAppContext().getString(R.string.change_password_success));
                // Thread.interrupted clears the interrupt flag as it tests it. The view is touched
                // only when the task was not interrupted and the pool is still running.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                    handler.post(() -> view.finish());
            } catch (WRException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                {
                    // The server's error message travels as the message object with API_ERROR,
                    // while an IOException below sends GENERAL_ERROR with no payload.
                    handler.sendMessage(handler.obtainMessage(Statics.API_ERROR, e.getMessage()));
                    e.printStackTrace();
                }
            } catch (IOException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                {
                    handler.sendMessage(handler.obtainMessage(Statics.GENERAL_ERROR));
                    e.printStackTrace();
                }
            }
        });

    }
}
