/*
 * Entry screen that records the screen size, decides whether a forced update blocks the app, and
 * handles first install or upgrade by comparing the installed versionCode with the saved one. A
 * forced update or a fresh install starts a new task and returns at once. Otherwise, after 400 ms,
 * a signed-in user gets the InitialLoad job enqueued and is sent to the initial activity, and
 * anyone else is sent to FirstActivity.
 */
package intro;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;

import androidx.core.app.JobIntentService;

import base.BaseActivity;

import com.winering.wine.R;

import tools.Constants;
import tools.DBHelper;
import tools.WRTools;
import tools.WineRingFront;

public class SplashActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is locked on every API level except O, where the orientation is left unset.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        WRTools.getSharedPreferences().edit().putInt("screenWidth", outMetrics.widthPixels).apply();
        // subtract 48dp from the usable height
        WRTools.getSharedPreferences().edit().putInt("screenHeight", outMetrics.heightPixels - WRTools.convertDpToPixel(48)).apply();

        try {
            int versionCode = WineRingFront.getAppContext().getPackageManager().getPackageInfo(WineRingFront.getAppContext().getPackageName(), 0).versionCode;
            int versionCodeSaved = WRTools.getSharedPreferences().getInt("versionCode", 0);

            // if an update is NOT needed then turn off the boolean
            int shouldUpdate = WRTools.getSharedPreferences().getInt("shouldUpdateVersion", 0);
            if (WRTools.getSharedPreferences().getBoolean("shouldUpdate", false)) {
                // With a required version of 30, an installed code of 31 or 30 clears the flag,
                // while 29 opens ShouldUpdateActivity.
                if (versionCode >= shouldUpdate) {
                    WRTools.getSharedPreferences().edit().putBoolean("shouldUpdate", false).apply();
                } else {
                    // if an update is needed, then go to the activity which notifies the user
                    Intent i = new Intent(this, ShouldUpdateActivity.class);
                    // The update screen ends the routing here: nothing below may replace it.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    return;
                }
            }

            // Saved code 0 means no code was ever stored, which is treated as a fresh install. A
            // saved code lower than the installed one is an upgrade, and an equal code skips this
            // block.
            if (versionCodeSaved < versionCode) {
                // set button bar preferences back to default
                WRTools.getSharedPreferences().edit().putBoolean("buttonBarStyle", false).commit();

                // upgrade or fresh install?
                if (versionCodeSaved == 0) {
                    // A fresh install wipes data and opens FirstActivity, returning before the
                    // delayed login check so that check never runs.
                    WRTools.clearAllData();

                    Intent intent = new Intent(getContext(), FirstActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);

                    WRTools.getSharedPreferences().edit().putInt("versionCode", versionCode).apply(); // Update the saved version code.
                    return;
                } else {
                    WRTools.getSharedPreferences().edit().putInt("versionCode", versionCode).apply(); // Update the saved version code.
                    // After an upgrade the flow falls through to the delayed routing below.
                    DBHelper.getInstance().makeSureWeUpgradeDB();
                }
            }

        } catch (PackageManager.NameNotFoundException e) { }

        // check whether the user is logged in after a short delay
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (WRTools.isUserLoggedIn()) {
                    Intent intent = new Intent(SplashActivity.this, InitialLoad.class);
                    // The job id is 125, and this intent is what InitialLoad.onHandleWork
                    // receives.
                    JobIntentService.enqueueWork(WineRingFront.getAppContext(), InitialLoad.class, 125, intent);

                    Constants.goToInitialActivity(SplashActivity.this);
                } else {
                    Intent intent = new Intent(SplashActivity.this, FirstActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                }
            }
        }, 400);
    }

    @Override
    public void setContentView() {
        super.setContentView();

        setContentView(R.layout.activity_splash);
    }
}
