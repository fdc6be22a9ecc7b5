/*
 * Validates an email and subscription change, writes it to the cached user and runs the server
 * update on the thread pool. Results come back on a main-thread handler: finish on success, a
 * what-0 message with the error text, or a what-1 message on an I/O failure. On either failure the
 * cached user is reset from the saved shared preferences.
 */
package settings.changeemail;

import android.os.Looper;
import android.os.Message;

import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

import settings.SettingsTools;

import tools.WRTools;
import tools.WineRingApp;

public class ChangeEmailPresenter extends BasePresenter<ChangeEmailMvpView> {

    public ChangeEmailPresenter(String repeatingWorkKey, ChangeEmailMvpView view) {
        super(repeatingWorkKey, view);
        // The override only delegates, so every message, including codes 0 and 1 sent below, gets
        // the base handling.
        handler = new BaseHandler(Looper.getMainLooper(), view){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
            }
        };
    }

    public void updateEmail(String email, boolean emailUpdate) {
        if (WRTools.isNullOrWhitespace(email)){
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.email_error), true);
            view.addFieldErrorBox(email);
            return;
        }
        if (!email.equalsIgnoreCase(WRTools.getUser().getEmail()) || emailUpdate != WRTools.getUser().isSubscribed()){
            // The cached user is changed before the request; a failed request puts its saved
            // values back, so the next save is compared with what the server holds.
            WRTools.getUser().setEmail(email);
            WRTools.getUser().setSubscribed(emailUpdate);
            updateUser();
        } else {
            view.finish();
        }
    }

    public void updateUser(){
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {
                SettingsTools.getInstance().updateUser();
                EventBus.getDefault().post(WineRingApp.getAppContext().getString(R.string.change_email_success));
                // Thread.interrupted also clears the flag; finish is skipped if the task was
                // interrupted or the pool shut down, though the success event above is already
                // posted.
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown())
                    handler.post(() -> view.finish());
            } catch (WRException wre) {
                // The restore uses defaults of an empty email and subscribed true when the
                // preferences hold no value.
                WRTools.getUser().setEmail(WRTools.getSharedPreferences().getString("email", ""));
                WRTools.getUser().setSubscribed(WRTools.getSharedPreferences().getBoolean("subscribed", true));
                if(!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                    wre.printStackTrace();
                }
            } catch (IOException ioe){
                WRTools.getUser().setEmail(WRTools.getSharedPreferences().getString("email", ""));
                WRTools.getUser().setSubscribed(WRTools.getSharedPreferences().getBoolean("subscribed", true));
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            }
        });
    }
}
