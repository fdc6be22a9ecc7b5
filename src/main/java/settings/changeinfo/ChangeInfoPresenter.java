/*
 * Checks six profile values for blanks, posts two unlock analytics events on the event bus, copies
 * the values onto the cached user and sends the update from the thread pool. Results come back
 * through a main-thread handler: code 100 makes the view call infoChanged, while codes 0 (with the
 * server error text) and 1 (I/O failure) go to the base handling.
 */
package settings.changeinfo;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.WRException;

import base.BasePresenter;

import com.ringit.wineringsdk.R;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import settings.SettingsTools;

import tools.WRTools;
import tools.WineRingApp;

public class ChangeInfoPresenter extends BasePresenter<ChangeInfoMvpView> {

    /**
     * Kept apart from codes 0 and 1, which carry the error cases to the base handler.
     */
    private static final int UPDATE_USER_SUCCESS = 100;

    public ChangeInfoPresenter(String repeatingWorkKey, ChangeInfoMvpView view) {
        super(repeatingWorkKey, view);
        handler = new BaseHandler(Looper.getMainLooper(), view){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                // Checked after super, so the base handling also sees this message first.
                if (msg.what == UPDATE_USER_SUCCESS) {
                    view.infoChanged();
                }
            }
        };
    }

    public void updateUser(boolean unlock, String first, String last, String zip, String country, String birthyear, String gender) {
        // Checks stop at the first blank value, in the order first, last, zip, country, birth
        // year, gender; that blank value itself is sent to addFieldErrorBox, where the view
        // matches it to a field.
        if (WRTools.isNullOrWhitespace(first)) {
            view.addFieldErrorBox(first);
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.please_fill_required_fields), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(last)) {
            view.addFieldErrorBox(last);
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.please_fill_required_fields), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(zip)) {
            view.addFieldErrorBox(zip);
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.please_fill_required_fields), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(country)) {
            view.addFieldErrorBox(country);
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.please_fill_required_fields), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(birthyear)) {
            view.addFieldErrorBox(birthyear);
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.please_fill_required_fields), true);
            return;
        }
        if (WRTools.isNullOrWhitespace(gender)) {
            view.addFieldErrorBox(gender);
            view.showSnackBar(WineRingApp.getAppContext().getString(R.string.please_fill_required_fields), true);
            return;
        }
        // Analytics are posted only once all fields pass and before the request runs, so they are
        // sent even if the update later fails; unlock true gives immediately, false gives later.
        try {
            JSONObject data = new JSONObject();
            data.put("analyticsType", "analyticsPeople");
            data.put("app_unlocked", unlock ? "immediately" : "later");
            EventBus.getDefault().post(data);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        try {
            JSONObject data = new JSONObject();
            data.put("analyticsType", "analytics");
            data.put("event", "app_unlocked");
            data.put("when", unlock ? "immediately" : "later");
            EventBus.getDefault().post(data);
        } catch (JSONException e) {
            Log.e(getClass().getSimpleName(), e.toString());
        }
        // The values go onto the shared cached user before the call, because
        // SettingsTools.updateUser below takes no arguments.
        WRTools.getUser().setFirst(first);
        WRTools.getUser().setLast(last);
        WRTools.getUser().setZipCode(zip);
        WRTools.getUser().setCountry(country);
        WRTools.getUser().setBirthyear(Integer.parseInt(birthyear));
        WRTools.getUser().setGender(gender);
        updateUser();
    }

    public void updateUser(){
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {
                SettingsTools.getInstance().updateUser();
                EventBus.getDefault().post(WineRingApp.getAppContext().getString(R.string.change_user_info_success));
                // The success event on the bus is posted before the code 100 message is sent to
                // the handler.
                handler.sendMessage(handler.obtainMessage(UPDATE_USER_SUCCESS));
            } catch (WRException wre) {
                // Thread.interrupted clears the interrupt flag while checking; a cancelled task or
                // a shut-down pool sends nothing to the view.
                if(!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                    wre.printStackTrace();
                }
            } catch (IOException ioe){
                if(Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }
                // Code 1 carries no text, unlike code 0, which carries the server message.
                handler.sendMessage(handler.obtainMessage(1));
                ioe.printStackTrace();
            }
        });
    }
}
