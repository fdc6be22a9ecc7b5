/*
 * Static helpers shared across the app, built around lazily created singletons kept in public
 * static fields: the preferences handle, a Gson instance, a ten-permit semaphore, the cached User
 * and an image-resizing client. runNewThread starts each background task on its own thread and
 * gates the task body on the semaphore. initialLoad combines it with the start/stop work counters
 * so that showRepeatingWorkSnackBar can tell whether a data type is still loading. The preferences
 * file stores the cached user, session tokens, collection etags and upload timestamps.
 * clearAllData wipes that file, the database and the per-feature tools, but carries a fixed set of
 * device and layout keys over. The remaining methods are independent date, image, barcode,
 * keyboard and snackbar helpers.
 */
package tools;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.JobIntentService;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import api.APISingleton;
import api.WRException;

import channels.ChannelsTools;

import collections.collectiondetails.UpdateWineResults;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.facebook.imagepipeline.request.Postprocessor;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.nventfiy.imagizerandroid.ImagizerAndroidClient;
import com.nventfiy.imagizerandroid.ImagizerAndroidUrl;
import com.ringit.wineringsdk.R;

import connections.ConnectionTools;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Currency;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import journal.FeedTools;
import journal.JournalTools;

import models.Media;
import models.Session;
import models.User;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import preferences.PreferencesTools;

import retrofit2.Response;

import reusable.ImageDialog;

import settings.changeinfo.ChangeInfoActivity;

public class WRTools {

    /**
     * Nulls the five cached singleton fields so the next call to each getter builds a fresh one.
     * The user is then rebuilt from preferences, and the semaphore starts again with ten permits.
     * clearAllData calls this before it reads preferences again.
     */
    public static void clearValues(){

        tenMaxSem = null;
        user = null;
        gson = null;
        sharedPreferences = null;
        imagizerClient = null;

    }

    /**
     * Starts one outer thread, which starts seven loader threads. Each loader brackets its load
     * with startRepeatingWork and stopRepeatingWork under a type key. The journal and feed loads
     * share the "journal" key, and both user-collection loads share "cellar", so those counters
     * reach 2 while both loads run and drop to 0 only after both finish. The outer thread holds a
     * semaphore permit only while it spawns the loaders.
     */
    public static void initialLoad(){

        //load initial data
        WRTools.runNewThread(new Runnable() {
            @Override
            public void run() {
                //load initial journal data
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {

                        // startRepeatingWork is the first statement inside the try, so the stop
                        // call in finally is paired with it even when the loader throws and the
                        // error is only logged.
                        try {
                            startRepeatingWork("journal");
                            (JournalTools.getInstance()).getWinesInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial journal load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("journal");
                        }

                    }
                });

                //load initial preferences data
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            startRepeatingWork("preferences");
                            (PreferencesTools.getInstance()).getPreferencesInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial preferences load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("preferences");
                        }

                    }
                });

                //load initial channels data
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            startRepeatingWork("channels");
                            (ChannelsTools.getInstance()).getChannelsInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial channels load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("channels");
                        }

                    }
                });

                //load initial user collections data
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            startRepeatingWork("cellar");
                            (UserCollectionsTools.getInstance()).getUserCollectionsInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial saved lists load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("cellar");
                        }

                    }
                });

                //load initial connections data
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            startRepeatingWork("connections");
                            (ConnectionTools.getInstance()).getConnectionsInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial connections load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("connections");
                        }

                    }
                });

                //load initial feed data
                WRTools.runNewThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            startRepeatingWork("journal");
                            (FeedTools.getInstance()).getFeedInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial feed load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("journal");
                        }

                    }
                });

                //load user cellar data, at lowest priority
                WRTools.runNewThread(Thread.MIN_PRIORITY, new Runnable() {
                    @Override
                    public void run() {

                        try {
                            startRepeatingWork("cellar");
                            (UserCollectionsTools.getInstance()).getCellarsInitial();
                        } catch (WRException | IOException | InterruptedException | NullPointerException ex) {
                            Log.e(getClass().getSimpleName(), "Initial saved lists load failed.", ex);
                        } finally {
                            WRTools.stopRepeatingWork("cellar");
                        }

                    }
                });

            }
        });

    }

    /**
     * Cached handle to the "WRPREFS" file; mode 0 is the private mode. clearValues nulls it, and
     * getSharedPreferences then fetches it again from the application context.
     */
    public static SharedPreferences sharedPreferences;
    public static SharedPreferences getSharedPreferences() {

        if (sharedPreferences == null) {
            sharedPreferences = WineRingApp.getAppContext().getSharedPreferences("WRPREFS", 0);
        }

        return sharedPreferences;

    }

    /**
     * Shared by every task started through runNewThread. Ten permits let ten task bodies run at
     * once, and later threads wait in acquire until a running task releases its permit.
     */
    public static Semaphore tenMaxSem;
    public static Semaphore getTenMaxSem() {

        if(tenMaxSem == null) {
            tenMaxSem = new Semaphore(10);
        }

        return tenMaxSem;
    }

    /**
     * This map is a plain HashMap reached from several threads started by runNewThread, so start,
     * stop and read calls synchronize on WRTools.class.
     */
    public static HashMap<String, Integer> repeatingWorkDictionary = new HashMap<>();
    /**
     * Raises the in-flight count for a type, starting from zero for a new key. For example, two
     * calls with "cellar" leave the count at 2.
     */
    public static synchronized void startRepeatingWork(String type){

        int count = 0;
        if (repeatingWorkDictionary.containsKey(type)){
            count = repeatingWorkDictionary.get(type);
        }
        repeatingWorkDictionary.put(type, ++count);

    }
    /**
     * Lowers the count without going below zero and returns true when no work of that type is
     * left. A count of 2 becomes 1 and returns false; a count of 1 becomes 0 and returns true. An
     * unknown key leaves the map unchanged and returns true, because worksLeft stays 0.
     */
    public static synchronized boolean stopRepeatingWork(String type){

        int worksLeft = 0;
        if (repeatingWorkDictionary.containsKey(type)){
            worksLeft = repeatingWorkDictionary.get(type);
            if (worksLeft <= 0){
                repeatingWorkDictionary.put(type, 0);
            } else {
                repeatingWorkDictionary.put(type, worksLeft - 1);
            }
        }

        return (worksLeft - 1 <= 0);

    }
    /**
     * Shows an indefinite "refreshing data" snackbar only when a view is given and the type's
     * counter is above zero; otherwise returns null. The count is read once, so the caller owns
     * the returned snackbar and must dismiss it when the work ends.
     */
    public static Snackbar showRepeatingWorkSnackBar(String type, View v) {

        int countWork = 0;
        // The map is read under the same class lock that the synchronized start and stop methods
        // use, so the count is not read while a loader thread is updating it.
        synchronized (WRTools.class) {
            if (repeatingWorkDictionary.containsKey(type)){
                countWork = repeatingWorkDictionary.get(type);
            }
        }

        if (v != null && countWork > 0) {

            final Snackbar snackbar = Snackbar.make(v, WineRingApp.getAppContext().getString(R.string.refreshing_data), Snackbar.LENGTH_INDEFINITE);

            final FrameLayout snackbarView = (FrameLayout) snackbar.getView();
            TextView textView = snackbarView.findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.snackbarBackgroundText));
            textView.setTypeface(Fonts.getInstance().wrFontBold, Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WineRingApp.getAppContext().getResources().getDimension(R.dimen.font_medium));
            textView.setMaxLines(5);

            // Resizes the snackbar's content child into a fixed-size box aligned to the right,
            // instead of the default full-width bar.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) snackbarView.getChildAt(0).getLayoutParams();
            params.gravity = Gravity.RIGHT;
            int widthDP = 164;
            // Converted by convertDpToPixel, so 164 dp by 53 dp becomes 492 by 159 px at 480 dpi.
            int width = convertDpToPixel(widthDP);
            int rightPadding = (int) v.getContext().getResources().getDimension(R.dimen.padding_bottom_right_corner_actions);
            int heightDP = 53;
            int height = convertDpToPixel(heightDP);
            boolean wouldBeButtonBarIcons = getSharedPreferences().getBoolean("buttonBarStyle", false);
            int marginTop = 70;
            // When the "buttonBarStyle" preference is set, 70 dp is added on top of the corner
            // padding, which is 210 px at 480 dpi. The chosen value is applied as the bottom
            // margin.
            int buttonBarRightPadding = rightPadding + convertDpToPixel(marginTop);
            int finalRightPadding = (wouldBeButtonBarIcons) ? buttonBarRightPadding : rightPadding;
            params.setMargins(0, 0, 0, finalRightPadding);
            params.width = width;
            params.height = height;
            snackbarView.getChildAt(0).setLayoutParams(params);

            // The rounded drawable sits on the child while the outer frame is made transparent, so
            // only the rounded box is visible.
            snackbarView.getChildAt(0).setBackgroundResource(R.drawable.background_snackbar_transparent_rounded);
            snackbarView.setBackgroundColor(Color.TRANSPARENT);

            snackbar.show();

            // After 100 ms, clears clickable, focusable and touch listeners on the frame and its
            // direct children, so the indicator is not meant to react to touches.
            snackbarView.postDelayed(new Runnable() {
                @Override
                public void run() {

                    snackbarView.setClickable(false);
                    snackbarView.setFocusable(false);
                    snackbarView.setOnTouchListener(null);

                    for (int i = 0; i < snackbarView.getChildCount(); i++){
                        snackbarView.getChildAt(i).setClickable(false);
                        snackbarView.getChildAt(i).setFocusable(false);
                        snackbarView.getChildAt(i).setOnTouchListener(null);
                    }

                }
            }, 100);

            return snackbar;

        } else {
            return null;
        }

    }

    /**
     * Same as the two-argument form at normal priority.
     */
    public static Thread runNewThread(Runnable runnable){
        return runNewThread(Thread.NORM_PRIORITY, runnable);
    }

    /**
     * The thread starts at once and acquires its permit inside itself, so the caller never blocks
     * even when ten tasks are already running. The Thread is returned so the caller can join or
     * interrupt it.
     */
    public static Thread runNewThread(int priority, Runnable runnable){

        Thread t = new Thread() {
            @Override
            public void run() {

                try {
                    WRTools.getTenMaxSem().acquire();
                } catch (InterruptedException e) {
                    //do nothing
                }

                // The permit goes back even when the task throws.
                try {
                    runnable.run();
                } finally {
                    WRTools.getTenMaxSem().release();
                }
            }
        };

        // Priority must be set before start to apply from the first instruction; the
        // lowest-priority cellar load in initialLoad relies on this overload.
        t.setPriority(priority);
        t.start();

        return t;
    }

    /**
     * With no focused view, a new unattached View stands in so there is still a view to read a
     * window token from.
     */
    public static void hideKeyboard(final Activity activity){
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v == null) {
            v = new View(activity);
        }
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Uses the application context's input method manager to request the soft keyboard for the
     * given field.
     */
    public static void showKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager) WineRingApp.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public static Gson gson;
    /**
     * One Gson instance is reused by convertJsonToObject; clearValues drops it and the next call
     * creates a new one.
     */
    public static Gson getGson(){

        if (gson == null){
            gson = new Gson();
        }

        return gson;

    }

    /**
     * The result is an unchecked cast to whatever T the caller expects. Malformed JSON and type
     * mismatches raise JsonParseException or a subclass, which turns into null, so callers must
     * handle null.
     */
    public static <T> T convertJsonToObject(String jsonObject, Type type){

        try {
            return (T) getGson().fromJson(jsonObject, type);
        } catch (JsonParseException ex){
            return null;
        }

    }

    /**
     * Formats in the device's default time zone and locale; the Z field writes a numeric offset
     * such as +0100. The pattern matches convertAPITimeStampToDate, so a formatted value parses
     * back.
     */
    public static String convertDateToAPITimeStamp(Date date) {

        //from android to api
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String dateFormatted = formatter.format(date);

        return dateFormatted;

    }

    /**
     * The home screen class is found by name at runtime; when it is not present, the stack trace
     * is printed and no navigation happens. The two flags replace the whole task, so Back does not
     * return to earlier screens.
     */
    public static void goToInitial(Context context) {

        try {
            Intent intent = new Intent(context, Class.forName("home.HomeActivityFront"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (ClassNotFoundException ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Maps localized menu labels to API codes, comparing without regard to case. Any label that is
     * not one of the three known ones, including a custom badge name, becomes "badge".
     * getDisplayBadgeMethod performs the reverse mapping.
     */
    public static String getAPIBadgeMethod(String badgeMethod) {

        if (badgeMethod.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.none))) {
            return "none";
        } else if (badgeMethod.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.grouped_numbering))) {
            return "smalln";
        } else if (badgeMethod.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.overall_numbering))) {
            return "bign";
        } else {
            return "badge";
        }

    }

    /**
     * Enqueues the dirty-wine upload at most once per five days, and only while a network is
     * connected. The stored default of 0 makes the first check pass.
     */
    public static void checkAndRunDirtyWineUpload() {

        if (isNetworkAvailable()) {

            //compare to see if it has been 5 days since vintages have been uploaded
            //check it
            if (has5DaysPassed(getSharedPreferences().getLong("lastUploadedDirty",0))) {
                //save work
                getSharedPreferences().edit().putLong("lastUploadedDirty", System.currentTimeMillis()).apply();

                //if so, run this on background thread
                Intent workIntent = new Intent(WineRingApp.getAppContext(), UploadDirtyWines.class);
                // enqueueWork expects the same job id each time for a given service class; the
                // manager upload uses a separate id for its own service.
                JobIntentService.enqueueWork(WineRingApp.getAppContext(), UploadDirtyWines.class, 123, workIntent);

            }

        }

    }

    /**
     * Posts on the default EventBus; subscribers for UpdateWineResults receive the collection id
     * and decide whether to refresh.
     */
    public static void postUpdateToCollection(long collectionID){
        EventBus.getDefault().post(new UpdateWineResults(collectionID));
    }

    /**
     * Measures the view with the given width as an upper bound and an unbounded height, so the
     * result is the height of the wrapped text at that width. The view's measured size is
     * overwritten as a side effect.
     */
    public static int getTextViewHeight(TextView textView, int width) {

        WindowManager wm = (WindowManager)
                textView.getContext().getSystemService(Context.WINDOW_SERVICE);

        textView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        return textView.getMeasuredHeight();

    }

    /**
     * True only when "hasLoaded<id>" is set for the collection and the response's
     * "collection_etag" header is already among the etags saved for it. A missing header gives
     * null, which is not in the saved set.
     */
    public static boolean hasBeenLoaded(Response response, long collectionID) {

        if (getSharedPreferences().getBoolean("hasLoaded" + collectionID, false)) {
            return (getSharedPreferences().getStringSet("collection_etags_" + collectionID, new HashSet<String>()).contains(response.headers().get("collection_etag")));
        }

        return false;

    }

    //saves it
    public static void saveCollectionEtag(Response response, long collectionID){
        // A blank or missing header is skipped. The set returned by getStringSet must not be
        // modified in place, so a copy is extended and written back. commit writes synchronously,
        // so hasBeenLoaded sees the etag as soon as this returns.
        if (!isNullOrWhitespace(response.headers().get("collection_etag"))) {
            Set<String> savedEtags = new HashSet<String>(getSharedPreferences().getStringSet("collection_etags_" + collectionID, new HashSet<String>()));
            savedEtags.add(response.headers().get("collection_etag"));
            getSharedPreferences().edit().putStringSet("collection_etags_" + collectionID, savedEtags).commit();
        }
    }

    /**
     * Location.distanceTo gives meters, which are divided by 1609.344 meters per mile and rounded.
     * For example, 16093.44 m gives 10 and 2400 m gives 1.
     */
    public static int calculateDistanceInMiles(double lat1, double lon1, double lat2, double lon2){

        // Create a new Location object and set the latitude and longitude
        Location startLocation = new Location("");
        startLocation.setLatitude(lat1);
        startLocation.setLongitude(lon1);

        Location endLocation = new Location("");
        endLocation.setLatitude(lat2);
        endLocation.setLongitude(lon2);

        // Get the distance between two Locations object. The distanceTo() method returns meters.
        double distanceMeter = startLocation.distanceTo(endLocation);

        return (int) Math.round(distanceMeter / 1609.344);

    }

    /**
     * Renders 12-hour time with AM/PM in the named zone, or in the device zone when the name is
     * null. Any formatting failure is logged and null is returned.
     */
    public static String getTime(Date timezoneFormattedDate, String timezone) {

        String time = null;
        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("hh:mm a");
            String timezoneName = (timezone == null) ? TimeZone.getDefault().getID() : timezone;

            postFormater.setTimeZone(TimeZone.getTimeZone(timezoneName));
            time = postFormater.format(timezoneFormattedDate);

        } catch(Exception e) {
            Log.e(WRTools.class.getName(), "Error formatting date.", e);
        }

        return time;

    }

    /**
     * Returns a short "N units ago" string for times within the last week, and a "Month d, yyyy"
     * date in the device zone for older times.
     */
    public static String getTimeAgo(Date date) {

        long time = date.getTime();

        // Current times in milliseconds are far above this threshold, so a smaller value is
        // assumed to be in seconds and scaled up.
        if (time < 1000000000000L) {
            // if timestamp given in seconds, convert to millis
            time *= 1000;
        }

        long now = System.currentTimeMillis();
        // Future times and non-positive stamps return null, so callers must handle null.
        if (time > now || time <= 0) {
            return null;
        }

        final long diff = now - time;
        final long diffSeconds = diff / 1000;
        final long diffMinutes = diff / (60 * 1000);
        final long diffHours = diff / (60 * 60 * 1000);
        final long diffDays = diff / (60 * 60 * 1000 * 24);
        // Each unit is the whole elapsed time truncated, and the first matching branch wins. For
        // example, 90 s gives diffSeconds 90 and diffMinutes 1, producing "1" with the min_ago
        // text. Three hours ten minutes produces "3" with hrs_ago, and eight days falls through to
        // getMonthYearDay.
        if (diffSeconds == 1L) {
            return diffSeconds + " " + WineRingApp.getAppContext().getString(R.string.sec_ago);
        } else if (diffSeconds < 60L) {
            return diffSeconds + " " + WineRingApp.getAppContext().getString(R.string.secs_ago);
        } else if (diffMinutes == 1) {
            return diffMinutes + " " + WineRingApp.getAppContext().getString(R.string.min_ago);
        } else if (diffMinutes < 60) {
            return diffMinutes + " " + WineRingApp.getAppContext().getString(R.string.mins_ago);
        } else if (diffHours == 1) {
            return diffHours + " " + WineRingApp.getAppContext().getString(R.string.hr_ago);
        } else if (diffHours < 24) {
            return diffHours + " " + WineRingApp.getAppContext().getString(R.string.hrs_ago);
        } else if (diffDays == 1) {
            return diffDays + " " + WineRingApp.getAppContext().getString(R.string.day_ago);
        } else if (diffDays < 7) {
            return diffDays + " " + WineRingApp.getAppContext().getString(R.string.days_ago);
        } else {
            return getMonthYearDay(date, TimeZone.getDefault().getID());
        }

    }

    /**
     * Uses the application context's input method manager and the given view's window token, so
     * the view must be attached for the token to be useful.
     */
    public static void hideKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) WineRingApp.getAppContext().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and rounds. For example, 164 dp at 480 dpi is
     * 164 × 3 = 492 px.
     */
    public static int convertDpToPixel(float dp) {
        int pixel = Math.round(dp * (WineRingApp.getAppContext().getResources().getDisplayMetrics().densityDpi / 160f));
        return pixel;
    }

    /**
     * Reads the cached or preference-backed user, whose id is 0 when none has been saved.
     */
    public static long getUserId() {
        return getUser().getId();
    }

    /**
     * Renders a ZXing matrix into an ARGB bitmap, with set modules black and others white. Null
     * contents and formats the writer rejects with IllegalArgumentException return null, and
     * WriterException goes to the caller. The bitmap takes the matrix's size.
     */
    public static Bitmap encodeAsBitmap(String contents, BarcodeFormat format, int img_width, int img_height) throws WriterException {


        String contentsToEncode = contents;
        if (contentsToEncode == null) {
            return null;
        }
        Map<EncodeHintType, Object> hints = null;
        // A character-set hint is added only when some character falls outside the single-byte
        // range; otherwise hints stays null and the writer uses its default.
        String encoding = guessAppropriateEncoding(contentsToEncode);
        if (encoding != null) {
            hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.CHARACTER_SET, encoding);
        }
        MultiFormatWriter writer = new MultiFormatWriter();
        BitMatrix result;
        try {
            result = writer.encode(contentsToEncode, format, img_width, img_height, hints);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        // Pixels are stored row by row, so module (x, y) goes to index y × width + x, which is the
        // layout that setPixels expects with stride width.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;

    }

    /**
     * Opens the profile editing screen with "from_signup" set, and clears the task so the signup
     * screens are not left behind it.
     */
    public static void goToActivityAfterSignup(Context context) {

        final Intent intent = new Intent(context, ChangeInfoActivity.class);
        intent.putExtra("from_signup", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);

    }

    /**
     * Scans for any character above 0xFF; a single such character returns UTF-8, and all-Latin-1
     * text returns null.
     */
    public static String guessAppropriateEncoding(CharSequence contents) {
        // Very crude at the moment
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                return "UTF-8";
            }
        }

        return null;
    }

    /**
     * True only when an active network exists and reports connected. When no network is active,
     * getActiveNetworkInfo gives null, and the method returns false.
     */
    public static boolean isNetworkAvailable() {

        NetworkInfo activeNetworkInfo = ((ConnectivityManager) WineRingApp.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();

    }

    /**
     * The extension is everything after the last dot in the whole string, including any query
     * part. For example, "photo.png" yields "png" and then "image/png", while "a.jpg?w=1" yields
     * "jpg?w=1", which MimeTypeMap returns as null.
     */
    public static String getMimeType(String url) {
        String type = null;
        String[] split = url.split("\\.");
        String extension = split[split.length - 1];
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Defaults to a 6000 ms duration.
     */
    public static Snackbar showSnackBar(View v, String message, boolean isError) {
        return showSnackBar(v, message, 6000, isError);

    }

    /**
     * Returns null without showing anything when the view is null or the message is blank. Error
     * snackbars take the prompt colors for text and background; others take the normal snackbar
     * colors.
     */
    public static Snackbar showSnackBar(View v, String message, int length, boolean isError) {

        if (v != null && !isNullOrWhitespace(message)) {
            Snackbar snackbar = Snackbar.make(v, message, length);
            TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
            int color = (isError) ? R.color.promptText : R.color.snackbarBackgroundText;
            textView.setTextColor(ContextCompat.getColor(WineRingApp.getAppContext(), color));
            textView.setTypeface(Fonts.getInstance().wrFontReg, Typeface.NORMAL);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, WineRingApp.getAppContext().getResources().getDimension(R.dimen.font_medium));
            textView.setMaxLines(5);
            ViewGroup group = (ViewGroup) snackbar.getView();
            int bcolor = (isError) ? R.color.prompt : R.color.snackbarBackground;
            group.setBackgroundColor(ContextCompat.getColor(WineRingApp.getAppContext(), bcolor));
            snackbar.show();
            return snackbar;
        } else {
            return null;
        }

    }

    /**
     * Only plain spaces are removed, so text of tabs or newlines counts as non-empty. For example,
     * "  " is blank but "\n" is not.
     */
    public static boolean isNullOrWhitespace(Spanned s) {

        // check for null
        if (s == null) {
            return true;
        }

        // remove whitespace
        return s.toString().replaceAll(" ", "").length() == 0;

    }

    /**
     * Same rule as the Spanned form: null or only ' ' characters is blank, and other whitespace
     * counts as content.
     */
    public static boolean isNullOrWhitespace(String s) {

        // check for null
        if (s == null) {
            return true;
        }

        // remove whitespace
        return s.replaceAll(" ", "").length() == 0;

    }

    /**
     * Returns false whenever Play services are not ready. When the user can fix the problem, the
     * library's error dialog is shown as well, with request code 2404.
     */
    public static boolean isGooglePlayServicesAvailable(Activity activity) {

        GoogleApiAvailability api= GoogleApiAvailability.getInstance();
        int code= api.isGooglePlayServicesAvailable(activity);
        if(code != ConnectionResult.SUCCESS) {
            if(api.isUserResolvableError(code)){
                api.getErrorDialog(activity, code, 2404).show();
            }
            return false;
        }
        return true;

    }

    /**
     * Parses the same offset pattern that convertDateToAPITimeStamp writes. Any failure, including
     * a null input, returns the current time instead of throwing.
     */
    public static Date convertAPITimeStampToDate(String timeStampFormatted) {

        //from api to android
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        Date date;
        try {
            date = formatter.parse(timeStampFormatted);
        } catch (Exception e) {
            date = new Date();
        }

        return date;

    }

    /**
     * A new instance is returned each time, fixed to UTC, giving fourteen digits from year to
     * second.
     */
    public static SimpleDateFormat getSimpleDateFormat() {

        SimpleDateFormat data = new SimpleDateFormat("yyyyMMddHHmmss");
        data.setTimeZone(TimeZone.getTimeZone("UTC"));
        return data;

    }

    /**
     * Formats as full month name and year in the device zone; failures are logged and null is
     * returned.
     */
    public static String getMonthAndYear(Date dateToConvert) {

        String time = null;

        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM yyyy");
            String newDateStr = postFormater.format(dateToConvert);
            time = newDateStr;

        } catch(Exception e) {
            Log.e(WRTools.class.getName(), "Error formatting date.", e);
        }

        return time;

    }

    /**
     * Uses the given zone when it is not blank, otherwise the device zone. TimeZone.getTimeZone
     * falls back to GMT for an unknown id.
     */
    public static String getMonthAndYear(Date timezoneFormattedDate, String timezone) {

        String time = null;

        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM yyyy");

            if (!isNullOrWhitespace(timezone)) {
                postFormater.setTimeZone(TimeZone.getTimeZone(timezone));
            }

            time = postFormater.format(timezoneFormattedDate);

        } catch(Exception e) {
            Log.e(WRTools.class.getName(), "Error formatting date.", e);
        }

        return time;

    }

    /**
     * A blank code returns "$". Other codes go through Currency.getInstance, which throws
     * IllegalArgumentException for an unknown code.
     */
    public static String getSymbolForCurrencyCode(String currencyCode) {
        if (isNullOrWhitespace(currencyCode)) {
            return "$";
        }
        Currency currency = Currency.getInstance(currencyCode);
        return currency.getSymbol();
    }

    /**
     * Formats as "Month d, yyyy" in the given zone, or in the device zone when it is blank;
     * getTimeAgo uses it for times older than a week.
     */
    public static String getMonthYearDay(Date timezoneFormattedDate, String timezone) {

        String time = null;

        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM d, yyyy");

            if (!isNullOrWhitespace(timezone)) {
                postFormater.setTimeZone(TimeZone.getTimeZone(timezone));
            }

            time = postFormater.format(timezoneFormattedDate);

        } catch(Exception e) {
            Log.e(WRTools.class.getName(), "Error formatting date.", e);
        }

        return time;

    }

    /**
     * Same zone rule, with 12-hour time and the zone's short name appended.
     */
    public static String getMonthYearTime(Date timezoneFormattedDate, String timezone) {

        String time = null;

        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("MMMM d, yyyy hh:mm a zzz");

            if (!isNullOrWhitespace(timezone)) {
                postFormater.setTimeZone(TimeZone.getTimeZone(timezone));
            }

            time = postFormater.format(timezoneFormattedDate);

        } catch(Exception e) {
            Log.e(WRTools.class.getName(), "Error formatting date.", e);
        }

        return time;

    }

    /**
     * Starts one parent width to the right and slides to its resting place over 200 ms, easing in
     * and out.
     */
    public static Animation inFromRightAnimation() {

        Animation inFromRight = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT,  +1.0f, Animation.RELATIVE_TO_PARENT,  0.0f,
                Animation.RELATIVE_TO_PARENT,  0.0f, Animation.RELATIVE_TO_PARENT,   0.0f
        );
        inFromRight.setDuration(200);
        inFromRight.setInterpolator(new AccelerateDecelerateInterpolator());
        return inFromRight;

    }

    /**
     * Orders zones by raw offset, which excludes daylight saving, with the smallest first. Zones
     * that share an offset are ordered by display name without regard to case.
     */
    public static class TimezoneComparator implements Comparator<TimeZone>{

        @Override
        public int compare(TimeZone o1, TimeZone o2) {

            if (o1.getRawOffset() == o2.getRawOffset()) {
                return (o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName()));
            } else {
                return (Integer.valueOf(o1.getRawOffset()).compareTo(o2.getRawOffset()));
            }

        }

    }

    /**
     * Blank values sort after non-blank ones, and two blanks are equal. Otherwise a leading "The "
     * is ignored before a case-insensitive comparison.
     */
    public static int alphaSortIgnoreThe(String  x, String  y) {

        boolean xIsNull = isNullOrWhitespace(x);
        boolean yIsNull = isNullOrWhitespace(y);

        if (xIsNull && yIsNull) {
            return 0;
        } else if (xIsNull) {
            return 1;
        } else if (yIsNull) {
            return -1;
        } else { // both x and y != null

            String s1 = x;
            String s2 = y;

            // Only "The" with a capital T followed by a space is stripped. For example, "The
            // Zephyr" against "Alpha" compares "Zephyr" with "Alpha" and sorts after it, while
            // "theZephyr" is compared as is.
            if (s1.startsWith("The ")) s1 = s1.substring(4);
            if (s2.startsWith("The ")) s2 = s2.substring(4);

            return s1.compareToIgnoreCase(s2);
        }

    }

    // builds a resized Imagizer url for images on the known origins; other urls are returned as they are
    public static String getImageUrl(String url, int width, int height, String crop, int quality) {

        String newUrl;

        // The client is created once and reused. autoDpr and quality are set on the shared client
        // on every call, so the URL built below takes this call's quality.
        if (imagizerClient == null) {
            imagizerClient = new ImagizerAndroidClient("imagizer.vino.example", WineRingApp.getAppContext());
        }
        imagizerClient.setAutoDpr(true);
        imagizerClient.setQuality(quality);

        String path;
        // The index plus 12 lands on the slash after the host, so the path keeps its leading
        // slash. For the second origin, only the last segment is kept, together with its slash.
        if (url.contains("vino.example")) {
            imagizerClient.setOriginHost("vino.example");
            path = url.substring(url.indexOf("vino.example/") + 12);
        } else if (url.contains("s3.amazonaws.com/vino")) {
            imagizerClient.setOriginHost("s3.amazonaws.com/vino-production");
            path = url.substring(url.lastIndexOf("/"));
        } else {
            return url;
        }

        ImagizerAndroidUrl resizedUrl = imagizerClient.buildUrl(path);
        resizedUrl.addParam("format", "auto");

        if (!isNullOrWhitespace(crop)) {
            resizedUrl.addParam("crop", crop);
        }
        // A width, height or crop of zero or blank is left off the URL, so the service keeps that
        // dimension as it is.
        if (height != 0) {
            resizedUrl.addParam("height", height);
        }
        if (width != 0) {
            resizedUrl.addParam("width", width);
        }
        newUrl = resizedUrl.toString();

        return newUrl;

    }

    /**
     * Shared by every getImageUrl call; clearValues nulls it so the next call builds a new one.
     */
    public static ImagizerAndroidClient imagizerClient;

    /**
     * Treats blank paths, and any path containing "placeholder" anywhere, as having no real image.
     */
    public static boolean isImageNullOrPlaceholder(String image) {
        if (isNullOrWhitespace(image)) {
            return true;
        } else if (image.contains("placeholder")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Unpadded month and day and a two-digit year, separated by dots, in the device zone. Failures
     * return null.
     */
    public static String getSlashFormat(Date dateToConvert) {

        String time = null;

        try {

            SimpleDateFormat postFormater = new SimpleDateFormat("M.d.yy");
            String newDateStr = postFormater.format(dateToConvert);
            time = newDateStr;

        } catch(Exception e) {
            Log.e(WRTools.class.getName(), "Error formatting date.", e);
        }

        return time;

    }

    /**
     * Falls back to 1000 when no width has been stored; clearAllData keeps the stored width.
     */
    public static int getScreenWidth(){
        return getSharedPreferences().getInt("screenWidth", 1000);
    }

    /**
     * Falls back to 2000 when no height has been stored; clearAllData keeps the stored height.
     */
    public static int getScreenHeight(){
        return getSharedPreferences().getInt("screenHeight", 2000);
    }

    /**
     * Writes the three session strings together with apply, which updates memory at once and
     * writes to disk later. isUserLoggedIn reads "access_token" from here.
     */
    public static void saveSession(Session session) {

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putString("access_token", session.getAccessToken());
        editor.putString("refresh_token", session.getRefreshToken());
        editor.putString("intercom_hmac", session.getIntercomHmac());
        editor.apply();

    }

    /**
     * Posts the user on EventBus, replaces the cached user, then mirrors each field into
     * preferences so getUser can rebuild it after clearValues or a restart. The "lastGrabbedUser"
     * stamp records when the user was last saved.
     */
    public static void saveUser(User _user){

        getSharedPreferences().edit().putLong("lastGrabbedUser", System.currentTimeMillis()).apply();
        EventBus.getDefault().post(_user);
        user = _user;

        SharedPreferences.Editor editor = getSharedPreferences().edit();

        editor.putLong("user_id", _user.getId());
        editor.putString("display_name", _user.getDisplayName());
        editor.putString("avatar", _user.getAvatar());
        editor.putString("first_name", _user.getFirstName());
        editor.putString("last_name", _user.getLastName());
        editor.putString("country", _user.getCountry());
        editor.putInt("birth_year", _user.getBirthYear());
        editor.putString("gender", _user.getGender());
        editor.putString("email", _user.getEmail());
        editor.putInt("account_level", _user.getAccountLevel());
        editor.putString("zip_code", _user.getZipCode());
        editor.putBoolean("subscribed", _user.isSubscribed());
        editor.putBoolean("isTeamRingIT", _user.isTeamRingIT());
        editor.putBoolean("hasWhereToBuy", _user.isHas_where_to_buy());

        editor.apply();

        // Optional static hook: when the customization class or its no-argument method is absent,
        // the reflection errors are swallowed and saving still completes.
        try {
            Class.forName("tools.WRCustomizationFront").getMethod("addSDKPropertiesFront").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        }

    }

    /**
     * When the model string already begins with the manufacturer, the model is returned alone,
     * avoiding a repeated brand; otherwise the two are joined with a space.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return model;
        } else {
            return manufacturer + " " + model;
        }
    }

    /**
     * True only when strictly more than five days, or 432,000,000 ms, separate the stamp from now,
     * so a stamp of 0 counts as passed.
     */
    public static boolean has5DaysPassed(long time){
        return time + TimeUnit.DAYS.toMillis(5) < System.currentTimeMillis();
    }

    /**
     * Same strict comparison over two days.
     */
    public static boolean has2DaysPassed(long time){
        return time + TimeUnit.DAYS.toMillis(2) < System.currentTimeMillis();
    }

    /**
     * Same strict comparison over five minutes, or 300,000 ms.
     */
    public static boolean has5MinutesPassed(long time){
        boolean result = time + TimeUnit.MINUTES.toMillis(5) < System.currentTimeMillis();
        return result;
    }

    /**
     * Stores the messaging token with apply; clearAllData does not carry it over.
     */
    public static void saveFCMToken(String fcmToken) {
        getSharedPreferences().edit().putString("fcm_token", fcmToken).apply();
    }

    /**
     * Inverse of getAPIBadgeMethod. Any code other than the three known ones shows the "create
     * your own badge" label.
     */
    public static String getDisplayBadgeMethod(String badgeMethod) {

        if (badgeMethod.equalsIgnoreCase("none")) {
            return WineRingApp.getAppContext().getString(R.string.none);
        } else if (badgeMethod.equalsIgnoreCase("smalln")) {
            return WineRingApp.getAppContext().getString(R.string.grouped_numbering);
        } else if (badgeMethod.equalsIgnoreCase("bign")) {
            return WineRingApp.getAppContext().getString(R.string.overall_numbering);
        } else {
            return WineRingApp.getAppContext().getString(R.string.create_your_own_badge);
        }

    }

    /**
     * Sorts the list in place with TimezoneComparator.
     */
    public static void sortTimezonesByOffset(ArrayList<TimeZone> timeZones) {

        TimezoneComparator c = new TimezoneComparator();
        Collections.sort(timeZones, c);

    }

    /**
     * Builds "(GMT±hh:mm) name" from the raw offset; minutes are what remains after removing whole
     * hours. For example, +5:45 gives hours 5 and minutes 45, producing "(GMT+05:45)". An offset
     * of -30 min gives hours 0 and minutes -30, and the sign comes from the raw offset, producing
     * "(GMT-00:30)".
     */
    public static String getTimezoneWithOffset(String id){

        TimeZone tz = TimeZone.getTimeZone(id);
        long hours = TimeUnit.MILLISECONDS.toHours(tz.getRawOffset());
        long minutes = TimeUnit.MILLISECONDS.toMinutes(tz.getRawOffset()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(tz.getRawOffset()));
        String offset =  String.format("%02d:%02d", Math.abs(hours), Math.abs(minutes));
        String displayName = (tz.getRawOffset() >= 0) ? "(GMT+" + offset + ") " + tz.getDisplayName() : "(GMT-" + offset + ") " + tz.getDisplayName();

        return displayName;

    }

    /**
     * In-memory copy of the signed-in user; saveUser sets it, and clearValues nulls it.
     */
    public static User user;
    public static User getUser(){

        // When nothing is cached, the user is rebuilt from the keys that saveUser writes. After
        // clearAllData these are gone, so the id becomes 0, strings become empty and subscribed
        // defaults to true.
        if (user == null){

            user = new User();
            try {
                user.setId(WRTools.getSharedPreferences().getLong("user_id", 0));
                user.setDisplayName(WRTools.getSharedPreferences().getString("display_name", ""));
                user.setAvatar(WRTools.getSharedPreferences().getString("avatar", ""));
                user.setFirst(WRTools.getSharedPreferences().getString("first_name", ""));
                user.setLast(WRTools.getSharedPreferences().getString("last_name", ""));
                user.setCountry(WRTools.getSharedPreferences().getString("country", ""));
                user.setGender(WRTools.getSharedPreferences().getString("gender", ""));
                user.setEmail(WRTools.getSharedPreferences().getString("email", ""));
                user.setAccountLevel(WRTools.getSharedPreferences().getInt("account_level", 0));
                user.setBirthyear(WRTools.getSharedPreferences().getInt("birth_year", 0));
                user.setZipCode(WRTools.getSharedPreferences().getString("zip_code", ""));
                user.setSubscribed(WRTools.getSharedPreferences().getBoolean("subscribed", true));
                user.setIsTeamRingIT(WRTools.getSharedPreferences().getBoolean("isTeamRingIT", false));
                user.setHas_where_to_buy(WRTools.getSharedPreferences().getBoolean("hasWhereToBuy", false));

            } catch (ClassCastException | NullPointerException ex) {
                Log.e(WRTools.class.getName(), "Fail - this should never happen.", ex);
            }

        }

        return user;

    }

    /**
     * Same five-day gate as checkAndRunDirtyWineUpload, with its own timestamp key, service and
     * job id, so the two uploads are scheduled independently.
     */
    public static void checkAndRunManagerDirtyWineUpload() {

        if (isNetworkAvailable()) {

            //compare to see if it has been 5 days since vintages have been uploaded
            //check it
            if (has5DaysPassed(getSharedPreferences().getLong("lastUploadedManagerDirty",0))) {
                //save work
                getSharedPreferences().edit().putLong("lastUploadedManagerDirty", System.currentTimeMillis()).apply();

                //if so, run this on background thread
                Intent workIntent = new Intent(WineRingApp.getAppContext(), ManagerUploadDirtyWines.class);
                JobIntentService.enqueueWork(WineRingApp.getAppContext(), ManagerUploadDirtyWines.class, 126, workIntent);

            }

        }

    }

    /**
     * Unlike getSymbolForCurrencyCode, this is an instance method and returns an empty string for
     * a blank code. Unknown codes still throw from Currency.getInstance.
     */
    public String getCurrencySymbol(String currencyCode) {

        if (isNullOrWhitespace(currencyCode)) {
            return "";
        } else {
            Currency currency = Currency.getInstance(currencyCode);
            return currency.getSymbol();
        }

    }

    /**
     * Logs out locally. It runs the optional hook, drops cached singletons, snapshots the device
     * and layout keys, clears API caches, deletes the database, clears preferences and resets each
     * feature's tools. Finally it writes the snapshot back, so screen size, version and carousel
     * ids outlive the wipe.
     */
    public static void clearAllData() {

        try {
            Class.forName("tools.WRCustomizationFront").getMethod("clearAllDataFront").invoke(null);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
        }

        // Runs before the snapshot reads, so those reads go through a freshly fetched preferences
        // handle rather than the cached one.
        clearValues();

        // Each of these keys must be read before clear() below, because the values would be gone
        // afterwards; a new key that must survive needs both a read here and a write further down.
        int versionCode = getSharedPreferences().getInt("versionCode", 0);
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        boolean isSKS = getSharedPreferences().getBoolean("isSKS", false);
        boolean isBSH = getSharedPreferences().getBoolean("isBSH", false);
        boolean buttonBarStyle = getSharedPreferences().getBoolean("buttonBarStyle", false);
        boolean useAnimatedLoader = getSharedPreferences().getBoolean("useAnimatedLoader", false);
        String avatarCarouselID = getSharedPreferences().getString("avatarCarouselID", "");
        String cellarCarouselID = getSharedPreferences().getString("cellarCarouselID", "");
        String groupRecCarouselID = getSharedPreferences().getString("groupRecCarouselID", "");
        String homeCarouselID = getSharedPreferences().getString("homeCarouselID", "");
        String jumpstartCarouselID = getSharedPreferences().getString("jumpstartCarouselID", "");
        String merchantsCarouselID = getSharedPreferences().getString("merchantsCarouselID", "");
        String rateCarouselID = getSharedPreferences().getString("rateCarouselID", "");
        String recsCarouselID = getSharedPreferences().getString("recsCarouselID", "");

        //clear memory caches
        APISingleton.clearCache();

        //delete database
        (DBHelper.getInstance()).openDatabase();
        (DBHelper.getInstance()).deleteDatabase();
        (DBHelper.getInstance()).closeDatabase();

        //delete shared prefs
        getSharedPreferences().edit().clear().apply();

        //get ready for next user login

        //reset collections tools
        (UserCollectionsTools.getInstance()).clearData();

        //reset journal tools
        (JournalTools.getInstance()).clearData();

        //reset connection
        ConnectionTools.getInstance().clearData();

        //reset channel
        (ChannelsTools.getInstance()).clearData();

        //reset preferences tools
        (PreferencesTools.getInstance()).clearData();

        // Restores the snapshot after clear; apply updates memory at once, so later reads in this
        // process see these values.
        getSharedPreferences().edit().putInt("versionCode", versionCode).apply();
        getSharedPreferences().edit().putInt("screenWidth", screenWidth).apply();
        getSharedPreferences().edit().putInt("screenHeight", screenHeight).apply();
        getSharedPreferences().edit().putBoolean("isSKS", isSKS).apply();
        getSharedPreferences().edit().putBoolean("isBSH", isBSH).apply();
        getSharedPreferences().edit().putBoolean("buttonBarStyle", buttonBarStyle).apply();
        getSharedPreferences().edit().putBoolean("useAnimatedLoader", useAnimatedLoader).apply();
        getSharedPreferences().edit().putString("avatarCarouselID", avatarCarouselID).apply();
        getSharedPreferences().edit().putString("cellarCarouselID", cellarCarouselID).apply();
        getSharedPreferences().edit().putString("groupRecCarouselID", groupRecCarouselID).apply();
        getSharedPreferences().edit().putString("homeCarouselID", homeCarouselID).apply();
        getSharedPreferences().edit().putString("jumpstartCarouselID", jumpstartCarouselID).apply();
        getSharedPreferences().edit().putString("merchantsCarouselID", merchantsCarouselID).apply();
        getSharedPreferences().edit().putString("rateCarouselID", rateCarouselID).apply();
        getSharedPreferences().edit().putString("recsCarouselID", recsCarouselID).apply();

    }

    /**
     * A blank string hides the view with GONE, so it takes no layout space; other text is set and
     * made visible.
     */
    public static void showOrHideTextView(String text, TextView textView){
        if (isNullOrWhitespace(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule for styled text, with blankness judged on its plain string.
     */
    public static void showOrHideTextView(Spanned text, TextView textView){
        if (isNullOrWhitespace(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Image and barcode links open in-app in an image dialog. Everything after the first "path="
     * or "code=" is taken as the image or code. Any other link is offered only to activities from
     * this app's own package, and nothing happens when none is found.
     */
    public static void shareOrViewUrlViaThisApp(AppCompatActivity activity, String url){

        if(url.contains("/image") || url.contains("/barcode")) {

            if (url.contains("/image")) {
                showImageDialog(url.substring(url.indexOf("path=") + 5, url.length()), activity.getSupportFragmentManager());
            } else if (url.contains("/barcode")) {
                showImageDialog(url.substring(url.indexOf("code=") + 5, url.length()), activity.getSupportFragmentManager(), true);
            }

        } else {

            boolean uriHijacked = false;
            String packageName = WineRingApp.getAppContext().getPackageName();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            PackageManager pm = activity.getPackageManager();

            List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);

            if (activities.isEmpty()) {
                //do nothing
            }
            else
            {

                for (ResolveInfo info : activities) {
                    // Matches a resolved activity when either its package or its class name,
                    // lowercased, contains this app's package name; the first match pins the
                    // intent to that package.
                    if (info.activityInfo.packageName.toLowerCase().contains(packageName) || info.activityInfo.name.toLowerCase().contains(packageName)) {

                        intent.setPackage(info.activityInfo.packageName);

                        uriHijacked = true;
                        break;
                    }
                }
                // only open the link when this app can handle it
                if (uriHijacked) {
                    // Because the intent is pinned to a single package, the chooser, titled
                    // "Select", lists only that app's handlers.
                    activity.startActivity(Intent.createChooser(intent, "Select"));
                }
            }

        }

    }

    /**
     * The cast picks the eight-argument overload with no postprocessor.
     */
    public static void showImage(final SimpleDraweeView simpleDraweeView, Object image, Object loadingDrawableOrColor, int width, int height, String crop, int quality) {
        showImage(simpleDraweeView, image, (Postprocessor) null, loadingDrawableOrColor, width, height, crop, quality);
    }

    /**
     * No postprocessor and no placeholder.
     */
    public static void showImage(final SimpleDraweeView simpleDraweeView, Object image, int width, int height, String crop, int quality) {
        showImage(simpleDraweeView, image, null, null, width, height, crop, quality);
    }

    /**
     * Defaults to the "fit" crop and quality 60.
     */
    public static void showImage(final SimpleDraweeView simpleDraweeView, Object image, int width, int height) {
        showImage(simpleDraweeView, image, null, null, width, height, "fit", 60);
    }

    /**
     * The int is boxed to Integer and used below as a placeholder and failure resource id.
     */
    public static void showImage(final SimpleDraweeView simpleDraweeView, Object image, int drawable, int width, int height) {
        showImage(simpleDraweeView, image, null, drawable, width, height, "fit", 60);
    }

    /**
     * Builds a request from one of several source types, hands it to the view through a new
     * controller, and sets a placeholder when one is given. A null view, or a source of an
     * unhandled type, returns without touching the view.
     */
    public static void showImage(final SimpleDraweeView simpleDraweeView, Object image, Postprocessor postprocessor, Object loadingDrawableOrColor, int width, int height, String crop, int quality) {

        if (simpleDraweeView == null) {
            return;
        }

        // Decoding is downsized only when both sizes are nonzero; otherwise the image decodes at
        // full size.
        ResizeOptions options = null;
        if (width != 0 && height != 0) {
            options = new ResizeOptions(width, height);
        }

        ImageRequestBuilder imageRequestBuilder;
        // A null or blank source becomes Uri.EMPTY, so the view shows its placeholder or failure
        // image instead of a stale picture.
        if (image == null) {
            Uri imageUri = Uri.EMPTY;
            imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setResizeOptions(options);
        } else if (image instanceof String) {

            String previouslyUploadedImagePath = (String) image;

            if (isNullOrWhitespace(previouslyUploadedImagePath)) {
                Uri imageUri = Uri.EMPTY;
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);
            } else if (isImageUploaded(new Media(previouslyUploadedImagePath))){

                // Paths starting with "http" count as uploaded and go through getImageUrl for a
                // resized URL; other non-blank strings are treated as local file paths.
                Uri imageUri = Uri.parse(getImageUrl(previouslyUploadedImagePath, width, height, crop, quality));
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);

            } else {

                Uri imageUri = Uri.fromFile(new File(previouslyUploadedImagePath));
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);
            }

        } else if (image instanceof File) {

            File previouslyUploadedImagePath = (File) image;

            Uri imageUri = Uri.fromFile(previouslyUploadedImagePath);
            imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setResizeOptions(options);

        } else if (image instanceof Uri) {

            Uri previouslyUploadedImagePath = (Uri) image;

            Uri imageUri = previouslyUploadedImagePath;
            imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setResizeOptions(options);

        } else if (image instanceof Media) {

            Media previouslyUploadedImagePath = (Media) image;

            if (isNullOrWhitespace(previouslyUploadedImagePath.getPath())) {
                Uri imageUri = Uri.EMPTY;
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);
            } else {
                // Media and avatar paths are parsed as URIs directly and do not go through
                // getImageUrl.
                Uri imageUri = Uri.parse(previouslyUploadedImagePath.getPath());
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);
            }

        }  else if (image instanceof User.Avatar) {

            String previouslyUploadedImagePath = ((User.Avatar) image).getPath();

            if (isNullOrWhitespace(previouslyUploadedImagePath)) {
                Uri imageUri = Uri.EMPTY;
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);
            } else {
                Uri imageUri = Uri.parse(previouslyUploadedImagePath);
                imageRequestBuilder = ImageRequestBuilder.newBuilderWithSource(imageUri)
                        .setRotationOptions(RotationOptions.autoRotate())
                        .setResizeOptions(options);
            }

        } else {
            return;
        }

        ImageRequest imageRequest;
        if (postprocessor == null) {
            imageRequest = imageRequestBuilder.build();
        } else {
            imageRequest = imageRequestBuilder.setPostprocessor(postprocessor).build();
        }

        // Passing the old controller lets Fresco reuse it for this view.
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
                .setOldController(simpleDraweeView.getController())
                .setImageRequest(imageRequest)
                .build();

        // A Drawable, or an Integer treated as a drawable resource id, becomes both the
        // placeholder and the failure image; values of any other type are ignored.
        if (loadingDrawableOrColor != null) {
            if (loadingDrawableOrColor instanceof Drawable){
                final Drawable drawable = (Drawable) loadingDrawableOrColor;
                simpleDraweeView.getHierarchy().setPlaceholderImage(drawable);
                simpleDraweeView.getHierarchy().setFailureImage(drawable);
            } else if (loadingDrawableOrColor instanceof Integer) {
                final int backgroundResource = (int) loadingDrawableOrColor;
                simpleDraweeView.getHierarchy().setPlaceholderImage(backgroundResource);
                simpleDraweeView.getHierarchy().setFailureImage(backgroundResource);
            }
        }

        simpleDraweeView.setController(draweeController);

    }

    /**
     * Draws initials on a circle-bordered bitmap and uses it as the placeholder and failure image,
     * so the initials show while the real image loads or when it fails. For example, "Ann Lee"
     * gives "AL", "Ann" gives "A" and an empty name gives " ". The "tap to change" label is drawn
     * whole.
     */
    public static void showAvatarImage(final SimpleDraweeView simpleDraweeView, String image, String displayName, int width, int height) {

        //get initials from user
        String initials = displayName;

        int spacePosition = displayName.indexOf(" ");
        if (displayName.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.tap_to_change))){
            //nothing happens, we want the default
        } else if (spacePosition != - 1 && spacePosition < displayName.length() - 1){
            String firstPart = displayName.substring(0, 1);
            // Takes the character right after the first space. A name whose only space is its
            // last character uses the single initial below.
            String lastPart = displayName.substring(spacePosition + 1, spacePosition + 2);
            initials = firstPart + lastPart;
        } else if (displayName.length() > 0){
            initials = displayName.substring(0, 1);
        } else {
            initials = " ";
        }

        // The bitmap takes the requested size; the circle is centered using the width alone, so it
        // is round only when width and height match.
        Bitmap myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas myCanvas = new Canvas(myBitmap);
        myCanvas.drawColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.avatarBackground));
        
        Paint paintText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintText.setColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.avatarBackgroundText));
        paintText.setTypeface(Fonts.getInstance().wrFontReg);

        Paint paintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setColor(ContextCompat.getColor(WineRingApp.getAppContext(), R.color.border));
        paintBorder.setStrokeWidth(WineRingApp.getAppContext().getResources().getDimension(R.dimen.border_image));

        int canvasWidth = myCanvas.getWidth();
        int radius = canvasWidth / 2;
        // The stroke is centered on the radius, so half of the border falls outside the bitmap
        // edge.
        myCanvas.drawCircle(radius, radius, radius, paintBorder);

        Rect textBounds = new Rect();
        float maxTextSize = canvasWidth / 3;
        // Fits the initials to a third of the width; the Float.MAX_VALUE argument is the upper
        // size bound, so no cap applies beyond that width.
        calibrateTextSize(initials, paintText, 0, Float.MAX_VALUE, maxTextSize);
        // Only the first character's bounds set the vertical centering, and the full string's
        // measured width sets the horizontal centering.
        paintText.getTextBounds(initials, 0, 1, textBounds);

        myCanvas.drawText(initials, (canvasWidth / 2f - paintText.measureText(initials) / 2f), (canvasWidth / 2f + textBounds.height() / 2f), paintText);

        //call method to render into an imageview, fresco style
        BitmapDrawable drawable = new BitmapDrawable(WineRingApp.getAppContext().getResources(), myBitmap);

        showImage(simpleDraweeView, image, null, drawable, width, height, "fit", 60);

    }

    /**
     * Measures the text at size 10, then scales the size linearly so the text width would equal
     * the last argument, clamped between the min and max sizes. For example, a target of 40 px
     * with "AL" measuring 14 px at size 10 gives a ratio of about 2.86 and a size of about 28.6.
     */
    public static void calibrateTextSize(String string, Paint paintText, float minTextSize, float maxTextSize, float screenWidth) {

        float textSize = 10;
        paintText.setTextSize(textSize);
        float ratio = screenWidth / paintText.measureText(string);     // Calculates ratio of max width to current width
        paintText.setTextSize(Math.max(Math.min(ratio * textSize, maxTextSize), minTextSize)); // calibrates text to selected ratio and range

    }

    /**
     * Logged in means a non-blank access token from saveSession and a nonzero user id from
     * getUser, so both must have been saved; clearAllData makes this false.
     */
    public static boolean isUserLoggedIn() {
        //if for some reason there is no access token, lets set it to false so that it will make them log back in again
        return (!isNullOrWhitespace(WRTools.getSharedPreferences().getString("access_token", "")) && getUserId() != 0 && getUserId() != 0);
    }

    /**
     * String URLs that are blank or contain "placeholder" are skipped; any other non-null object
     * goes to the dialog as is.
     */
    public static void showImageDialog(Object url, FragmentManager fragmentManager) {
        if (url != null) {
            if (url instanceof String) {
                String surl = (String) url;
                if (!isNullOrWhitespace(surl) && !surl.contains("placeholder")) {
                    ImageDialog dialog = ImageDialog.newInstance(url);
                    dialog.show(fragmentManager, dialog.getClass().getSimpleName());
                }
            } else {
                ImageDialog dialog = ImageDialog.newInstance(url);
                dialog.show(fragmentManager, dialog.getClass().getSimpleName());
            }
        }
    }

    /**
     * Shows the dialog for any non-blank string; the barcode flag is not read.
     */
    public static void showImageDialog(String url, FragmentManager fragmentManager, boolean isBarcode) {
        if (url != null) {
            if (!isNullOrWhitespace(url)) {
                ImageDialog dialog = ImageDialog.newInstance(url);
                dialog.show(fragmentManager, dialog.getClass().getSimpleName());
            }
        }
    }

    /**
     * A null argument and an IOException from close are both caught and printed, so callers can
     * pass a stream that may never have been opened.
     */
    public static void closeStream(Closeable object) {
        try {
            object.close();
        } catch (IOException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns -1 for blank input or either prompt label, and 0 for "0", "NV" or the localized
     * non-vintage label, all compared without regard to case. Anything else goes to
     * Integer.parseInt and throws NumberFormatException when it is not a whole number.
     */
    public static int getVintageIntFromString(String selectedVintage) {

        if (isNullOrWhitespace(selectedVintage) || selectedVintage.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.select_vintage)) || selectedVintage.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.filter_by_vintage))){
            return -1;
        } else if (selectedVintage.equalsIgnoreCase("0") || selectedVintage.equalsIgnoreCase(WineRingApp.getAppContext().getString(R.string.nonvintage)) || selectedVintage.equalsIgnoreCase("NV")) {
            return 0;
        } else {
            return Integer.parseInt(selectedVintage);
        }

    }

    /**
     * Inverse of getVintageIntFromString: null gives an empty string, 0 gives the non-vintage
     * label, -1 gives the select prompt, and other values give their digits.
     */
    public static String getVintageStringFromInt(Integer vintage) {
        if (vintage == null) {
            return "";
        } else if (vintage == 0) {
            return WineRingApp.getAppContext().getString(R.string.nonvintage);
        } else if (vintage == -1) {
            return WineRingApp.getAppContext().getString(R.string.select_vintage);
        } else {
            return Integer.toString(vintage);
        }
    }

    /**
     * Counts a media item as uploaded when its path starts with "http", which covers https too;
     * getImageUrl resizing applies only to such paths.
     */
    public static boolean isImageUploaded(Media m) {
        return m != null && !isNullOrWhitespace(m.getPath()) && m.getPath().startsWith("http");
    }

    /**
     * Whole values print without a trailing ".0", and others use Double.toString. For example, 3.0
     * gives "3" and 2.5 gives "2.5".
     */
    public static String formatFloat(double d) {

        // detect if float has decimal values
        long longVal = (long) d;

        // return in decimal format if no decimals to avoid trailing .0
        if (d == longVal) {
            return String.format("%d", longVal);
        } else {
            return String.format("%s", d);
        }

    }

    /**
     * On API 19 and later this reads LOCATION_MODE, and a missing setting returns false. Older
     * versions treat any non-blank list of allowed providers as enabled.
     */
    public static boolean isLocationEnabled() {

        int locationMode = 0;
        String locationProviders;

        if (Build.VERSION.SDK_INT >= 19) {

            try {
                locationMode = Settings.Secure.getInt(WineRingApp.getAppContext().getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }

            return locationMode != Settings.Secure.LOCATION_MODE_OFF;

        } else {
            locationProviders = Settings.Secure.getString(WineRingApp.getAppContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !isNullOrWhitespace(locationProviders);
        }

    }

    /**
     * Builds a rating tag object. tagged_in_collection_id is the caller's collection, while
     * collection_id comes from the stored "ratings_id", which is 0 when unset. A JSONException is
     * ignored, and the object is returned with whatever fields were already put.
     */
    public static JSONObject createNewRatingTag(long wine_id, int year, String wineName, String locationName, String addressString, long collection_id) {

        JSONObject tag = new JSONObject();

        try {

            tag.put("wine_id", wine_id);
            tag.put("year", year);
            tag.put("value", wineName);
            tag.put("location", locationName);
            tag.put("comment", addressString);
            tag.put("tagged_in_collection_id", collection_id);
            tag.put("type", "rating");
            tag.put("collection_id", getSharedPreferences().getLong("ratings_id", 0));

        } catch (JSONException e) {
            //we shouldn't get this
        }

        return tag;

    }

    public static void goToNoCellarActivity(Context context) {
    }
}
