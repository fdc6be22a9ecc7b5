/*
 * Background job run once a signed-in session starts. It first runs a static initialLoadFront
 * method looked up by reflection, falling back to WRTools.initialLoad when that class or method is
 * absent or the call fails. It then hands two refresh tasks to WRTools.runNewThread, one
 * refreshing the user and one refreshing the remote config. Each task is gated by its own stored
 * timestamp and five-day check, and each logs and drops its own failures.
 */
package intro;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.JobIntentService;

import api.APISingleton;
import api.WRException;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import models.Config;
import models.User;

import retrofit2.Response;

import tools.WRCustomization;
import tools.WRTools;

public class InitialLoad extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        try {
            Class<?> cls = Class.forName("tools.WRCustomizationFront");
            Method method = cls.getMethod("initialLoadFront");
            // The null receiver works only for a static method. Any exception thrown inside it
            // arrives as InvocationTargetException, which also triggers the fallback, so
            // initialLoad runs whenever the front hook does not finish normally.
            method.invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException exception) {
            WRTools.initialLoad();
        }

        initialUserLoad();
        initialConfigLoad();
    }

    private void initialConfigLoad() {
        WRTools.runNewThread(new Runnable() {
            @Override
            public void run() {
                // A timestamp that was never stored reads as 0 and is passed to has5DaysPassed
                // like any other value.
                if (WRTools.has5DaysPassed(WRTools.getSharedPreferences().getLong("lastGrabbedConfig", 0))) { // check to see that 5 days has gone by
                    try {

                        String versionName = "";

                        try {
                            // Holds the numeric versionCode as decimal text, so 57 becomes "57".
                            // If the package lookup fails it stays empty and is still sent.
                            versionName = Integer.toString(getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionCode);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.e(getClass().getSimpleName(), "Could not get version name.");
                        }

                        Response<Config> config = APISingleton.getService().getConfig(versionName, WRCustomization.clientInterface).execute(); // force our thread to wait here
                        if (!config.isSuccessful()) {
                            throw new WRException(config.errorBody());
                        } else {
                            // remember when the config was fetched
                            WRTools.getSharedPreferences().edit().putLong("lastGrabbedConfig", System.currentTimeMillis()).apply();

                            // store if should update is turned on
                            WRTools.getSharedPreferences().edit().putBoolean("shouldUpdate",config.body().isShouldUpdate()).apply();

                            // store values associated with the force update message
                            WRTools.getSharedPreferences().edit().putString("shouldUpdateMessage", config.body().getUpdateMessage()).apply();
                            // The URL and the message text are read later by ShouldUpdateActivity,
                            // and shouldUpdateVersion is compared by SplashActivity against the
                            // installed versionCode.
                            WRTools.getSharedPreferences().edit().putString("shouldUpdateURL", config.body().getUpdateURL()).apply();
                            WRTools.getSharedPreferences().edit().putInt("shouldUpdateVersion", config.body().getUpdateVersion()).apply();

                            for (Config.Message message : config.body().getMessages()) {
                                // Each config message is stored under its id as decimal text, so
                                // id 12 is stored under key "12".
                                WRTools.getSharedPreferences().edit().putString(Long.toString(message.getId()), message.getDescription()).apply();
                            }
                        }
                        // protect from who knows what
                    } catch (WRException | IOException | NullPointerException e) {
                        Log.e(getClass().getSimpleName(), "Initial config load failed.", e);
                    }
                }
            }
        });
    }

    public void initialUserLoad() {
        // run in another thread
        WRTools.runNewThread(new Runnable() {
            @Override
            public void run() {
                // check to see that 5 days has gone by
                if (WRTools.has5DaysPassed(WRTools.getSharedPreferences().getLong("lastGrabbedUser", 0))) {
                    try {
                        // Refreshes the signed-in user. The lastGrabbedUser timestamp it checks is
                        // written by FirstPresenter.signUp, not here, so a successful refresh does
                        // not move the five-day window.
                        Response<User> user = APISingleton.getService(false).getUser(WRTools.getUserId()).execute(); // force our thread to wait here
                        if (!user.isSuccessful()) {
                            throw new WRException(user.errorBody());
                        } else {
                            WRTools.saveUser(user.body());
                        }

                        // protect from who knows what
                    } catch (WRException | IOException | NullPointerException e) {
                        Log.e(getClass().getSimpleName(), "User refresh failed.", e);
                    }
                }
            }
        });
    }
}
