/*
 * Drives the first screen's sign-up, login and password-reset flows, doing the blocking network
 * calls on the inherited threadPoolExecutor and sending the outcome to the view through a
 * main-looper handler. Sign-up opens an anonymous session and then creates the user, while login
 * opens a session from the credentials and then fetches the user. Both then save the user, send
 * the last stored location, refresh the user collections and post a success code. Failures post
 * what 0 with the error text as obj, or what 1 with no payload. A message is posted only while the
 * thread is not interrupted and the executor is still running.
 */
package intro;

import android.os.Looper;
import android.os.Message;
import android.util.Log;

import api.APISingleton;
import api.WRException;

import base.BasePresenter;

import com.google.gson.JsonObject;
import com.ringit.wineringsdk.R;

import java.io.IOException;

import models.Session;
import models.User;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

import tools.UserCollectionsTools;
import tools.WRTools;
import tools.WineRingApp;

public class FirstPresenter extends BasePresenter<FirstMvpView> {

    /**
     * The success codes are distinct from 0 and 1, which the workers post for server errors and
     * I/O failures.
     */
    private static final int LOGIN_SUCCESS = 100;
    private static final int RESET_SUCCESS = 101;
    private static final int SIGNUP_SUCCESS = 102;

    public FirstPresenter(String childKey, FirstMvpView view) {
        super(childKey, view);
        // Built on the main looper, so every view callback below runs on the UI thread even though
        // the messages are sent from executor threads.
        handler = new BaseHandler(Looper.getMainLooper(), view) {
            @Override
            public void handleMessage(Message msg) {
                // The base handler sees every message first, including the 0 and 1 error codes,
                // which this subclass does not match.
                super.handleMessage(msg);

                if (msg.what == LOGIN_SUCCESS) {
                    view.loginComplete();
                } else if (msg.what == RESET_SUCCESS) {
                    view.resetSuccess();
                } else if (msg.what == SIGNUP_SUCCESS) {
                    view.signupComplete();
                }
            }
        };
    }

    /**
     * Email is checked before password, so a blank email stops here and shows one snackbar without
     * reaching the password check. The code is optional and is only passed on for sign-up.
     */
    public void validateFields(boolean isSignup, String email, String password, String code) {
        if (WRTools.isNullOrWhitespace(email)) {
            view.showSnackBar(view.getContext().getString(R.string.email_error), true);
            view.addFieldErrorBox(email);
            return;
        }

        if (WRTools.isNullOrWhitespace(password)) {
            view.showSnackBar(view.getContext().getString(R.string.password_error), true);
            view.addFieldErrorBox(password);
            return;
        }

        if (isSignup) {
            signUp(email, password, code);
        } else {
            login(email, password);
        }
    }

    public void signUp(final String email, final String password, final String code) {
        view.showProgressIndicator();

        final JsonObject anonUser = new JsonObject();
        anonUser.addProperty("login_as_anonymous", true);

        threadPoolExecutor.execute(() -> {
            try {
                // Local data is wiped before any request, so a failed sign-up still leaves no
                // earlier session or user behind.
                WRTools.clearAllData();
                // force our thread to wait here
                Response<Session> userResponse = APISingleton.getService(true).getSession(anonUser).execute();
                if (!userResponse.isSuccessful()) {
                    throw new WRException(userResponse.errorBody());
                } else {
                    // The anonymous session is saved before createUser is sent, which is the order
                    // the two calls run in.
                    WRTools.saveSession(userResponse.body());
                }

                final JsonObject userParameters = new JsonObject();
                userParameters.addProperty("email", email);
                userParameters.addProperty("password", password);
                userParameters.addProperty("subscribed", 1);
                // A blank claim code is left out of the request rather than sent empty.
                if (!WRTools.isNullOrWhitespace(code)) {
                    userParameters.addProperty("use_user_claim_code", code);
                }
                // When the isBSH preference is true, the new user also gets a cellar name taken
                // from the default_collection_name string.
                if (WRTools.getSharedPreferences().getBoolean("isBSH", false)) {
                    userParameters.addProperty("cellar_name", WineRingApp.getAppContext().getString(R.string.default_collection_name));
                }

                // force our thread to wait here
                Response<User> user = APISingleton.getService(true).createUser(userParameters).execute();

                if (!user.isSuccessful()) {
                    throw new WRException(user.errorBody());
                } else { // user was created
                    // Records the fetch time that InitialLoad.initialUserLoad reads, so its
                    // five-day user refresh counts from this sign-up.
                    WRTools.getSharedPreferences().edit().putLong("lastGrabbedUser", System.currentTimeMillis()).apply();
                    WRTools.saveUser(user.body());
                    try {
                        // Unset preferences read as 0, and a latitude or longitude of exactly 0 is
                        // treated as no fix. For example, lat 40.7 with lon 0 skips the update,
                        // while lat 40.7 with lon -74.0 sends both along with the stored accuracy.
                        double lastLat = WRTools.getSharedPreferences().getFloat("mostRecentLat", 0);
                        double lastLong = WRTools.getSharedPreferences().getFloat("mostRecentLon", 0);
                        double lastAcc = WRTools.getSharedPreferences().getFloat("mostRecentAcc", 0);

                        if (lastLat != 0 && lastLong != 0) {
                            final JsonObject location = new JsonObject();
                            location.addProperty("latitude", lastLat);
                            location.addProperty("longitude", lastLong);
                            location.addProperty("accuracy", lastAcc);
                            // force our thread to wait here
                            APISingleton.getService().updateLocation(WRTools.getUserId(), location).execute();
                        }
                    } catch (IOException ieo) {
                        // ignore
                    }

                    // Set the new user collection since it has one
                    UserCollectionsTools.getInstance().getUserCollections(true, "N/A");

                    // Thread.interrupted() also clears the interrupt flag. If the task was
                    // interrupted or the executor was shut down, no message is sent and the view
                    // is not called.
                    if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                        handler.sendMessage(handler.obtainMessage(SIGNUP_SUCCESS));
                    }
                }
            } catch (WRException wre) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    // The server error text travels as the message's obj, to be handled by the
                    // base handler.
                    handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                    wre.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as signUp, except that the session comes from the typed credentials and the user
     * is fetched by the user id carried in that session.
     */
    public void login(final String email, final String password) {
        view.showProgressIndicator();

        final JsonObject loginParameters = new JsonObject();
        loginParameters.addProperty("email", email);
        loginParameters.addProperty("password", password);

        threadPoolExecutor.execute(() -> {
            try {
                WRTools.clearAllData();
                Response<Session> userResponse = APISingleton.getService(true).getSession(loginParameters).execute(); // force our thread to wait here
                if (!userResponse.isSuccessful()) {
                    throw new WRException(userResponse.errorBody());
                } else {
                    WRTools.saveSession(userResponse.body());
                }

                // Reads the user id from the session response that was saved just above.
                Response<User> user = APISingleton.getService(true).getUser(userResponse.body().getUserId()).execute(); // force our thread to wait here
                if (!user.isSuccessful()) {
                    throw new WRException(user.errorBody());
                } else { // user was fetched
                    WRTools.saveUser(user.body());
                    // The location push is best effort. An IOException is swallowed and the
                    // response is not checked, so neither can stop the login from completing.
                    try {
                        double lastLat = WRTools.getSharedPreferences().getFloat("mostRecentLat", 0);
                        double lastLong = WRTools.getSharedPreferences().getFloat("mostRecentLon", 0);
                        double lastAcc = WRTools.getSharedPreferences().getFloat("mostRecentAcc", 0);
                        if (lastLat != 0 && lastLong != 0) {
                            final JsonObject location = new JsonObject();
                            location.addProperty("latitude", lastLat);
                            location.addProperty("longitude", lastLong);
                            location.addProperty("accuracy", lastAcc);
                            // force our thread to wait here
                            APISingleton.getService().updateLocation(WRTools.getUserId(), location).execute();
                        }
                    } catch (IOException ieo) {
                        // ignore
                    }

                    // Set the new user collection since it has one
                    UserCollectionsTools.getInstance().getUserCollections(true, "N/A");

                    if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                        handler.sendMessage(handler.obtainMessage(LOGIN_SUCCESS));
                    }
                }
            } catch (WRException wre) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                    wre.printStackTrace();
                }
            } catch (IOException | InterruptedException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The forgot_password analytics event is posted before validation, so it is counted even when
     * the email is blank.
     */
    public void resetPassword(final String email) {

        // create analytics Event
        try {
            final JSONObject analyticsJSON = new JSONObject();
            analyticsJSON.put("analyticsType", "analytics");
            analyticsJSON.put("event", "forgot_password");
            EventBus.getDefault().post(analyticsJSON);
        } catch (JSONException j) {
            Log.e(getClass().getSimpleName(), j.toString());
        }

        // A blank email shows the error and returns before the progress indicator is shown, so
        // there is nothing to dismiss.
        if (WRTools.isNullOrWhitespace(email)) {
            view.showSnackBar(view.getContext().getString(R.string.email_error), true);
            return;
        }
        view.showProgressIndicator();
        threadPoolExecutor.execute(() -> {
            try {
                Response<ResponseBody> response = APISingleton.getService(true).resetPassword(email).execute(); // force our thread to wait here

                // Checked right after the call returns. If the task was cancelled, both the
                // success and the server-error outcome are dropped silently.
                if (Thread.interrupted() || threadPoolExecutor.isShutdown()) {
                    return;
                }

                if (!response.isSuccessful()) {
                    throw new WRException(response.errorBody());
                } else { // reset sent
                    handler.sendMessage(handler.obtainMessage(RESET_SUCCESS));
                }
            } catch (WRException wre) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(0, wre.getMessage()));
                    wre.printStackTrace();
                }
            } catch (IOException e) {
                if (!Thread.interrupted() && !threadPoolExecutor.isShutdown()) {
                    handler.sendMessage(handler.obtainMessage(1));
                    e.printStackTrace();
                }
            }
        });
    }
}
