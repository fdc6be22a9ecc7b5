/*
 * Static helpers that drive the screens under Robolectric. They grant permissions, fetch label
 * images from the API into the cache, answer gallery and permission requests, lay out lists so
 * rows can be tapped, read visible texts, and set up location or a lost network. Most of them end
 * with App.settle, so queued work has run before the caller asserts. unreachable keeps the
 * previous base URL in a static field between its two calls, so a lost network must be restored
 * within the same run.
 */
package fenmevex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

import org.robolectric.shadows.ShadowActivity;

import api.APISingleton;
import fenmevex.consumer.captureimage.CaptureImageFragment;
import fenmevex.consumer.match.ImageRecMatchFragment;
import fenmevex.consumer.match.ImageRecPagerFragment;
import models.Wine;
import reusable.SelectItemDialog;
import start.App;
import tools.DBHelper;

/** Ways through the scan screens shared by the label-recognition, text-search and location tests. */
public final class ScanScreens {
	/**
	 * Only static helpers; no instances.
	 */
	private ScanScreens() {
	}

	/** The person has allowed the camera and the photos, as the capture screen asks. */
	public static void allowCamera() {
		shadowOf(App.app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** A seed wine's label, downloaded from the stand-in as a person's gallery would hold it. */
	public static File label(long wineId) throws Exception {
		// Reads the wine from the API, then copies the bytes of its primary image into the app
		// cache under a name keyed by the wine id; a second call for the same id overwrites the
		// file.
		Wine wine = APISingleton.getService().getWine(wineId).execute().body();
		File file = new File(App.app().getCacheDir(), "label-" + wineId + ".png");
		// Both streams close even when the copy fails; InputStream.transferTo needs Java 9 or
		// later.
		try (InputStream in = new URL(wine.getPrimaryImage().getPath()).openStream(); FileOutputStream out = new FileOutputStream(file)) {
			in.transferTo(out);
		}
		return file;
	}

	/** Taps the capture screen's gallery thumbnail and picks this file in the gallery. */
	public static void pick(FragmentActivity host, CaptureImageFragment camera, File file) {
		camera.getView().findViewById(com.ringit.wineringsdk.R.id.camera_previous_picture_button).performClick();
		// The thumbnail must have started an activity for a result; the assertion on ACTION_PICK
		// fails if it started anything else.
		ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, request.intent.getAction());
		shadowOf(host).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		App.settle();
	}

	/** The match page of the n-th photo. */
	public static ImageRecMatchFragment page(FragmentActivity pager, int n) {
		// Only pages the child fragment manager already holds can be found; a page is matched by
		// its file being the n-th file of the pager, and a missing page throws.
		ImageRecPagerFragment pages = App.find(pager, ImageRecPagerFragment.class);
		for (Fragment fragment : pages.getChildFragmentManager().getFragments()) {
			if (fragment instanceof ImageRecMatchFragment && ((ImageRecMatchFragment) fragment).file.equals(pages.files.get(n))) {
				return (ImageRecMatchFragment) fragment;
			}
		}
		throw new AssertionError("no page " + n);
	}

	/** The wine as the phone's store holds it. */
	public static Wine localWine(long id) {
		// The database is opened for the lookup and closed in finally even if the query throws;
		// whatever getWineWithWineId returns, null included, is passed on.
		DBHelper.getInstance().openDatabase();
		try {
			return DBHelper.getInstance().getWineWithWineId(id);
		} finally {
			DBHelper.getInstance().closeDatabase();
		}
	}

	/** Lays the list out at a phone's size and taps the row at this position. */
	public static void tapRow(RecyclerView list, int position) {
		// Layout at 1080 by 1800 makes the view holders exist; a position past the rows that fit
		// has no holder, and the click then throws a NullPointerException.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1800);
		list.findViewHolderForAdapterPosition(position).itemView.performClick();
		App.settle();
	}

	/** Picks a row of the list dialog on top. */
	public static void choose(FragmentActivity activity, String item) {
		// Each adapter item's String.valueOf is compared with item ignoring case; the first match
		// is clicked, and if nothing matches the method throws.
		ListView list = App.find(activity, SelectItemDialog.class).listView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (item.equalsIgnoreCase(String.valueOf(list.getAdapter().getItem(i)))) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				App.settle();
				return;
			}
		}
		throw new AssertionError("no row " + item);
	}

	/** The visible texts under this view, each in brackets. */
	public static String texts(View view) {
		// Recurses depth first in child order, and only VISIBLE views count, so an INVISIBLE or
		// GONE parent hides its whole subtree. Two visible buttons reading "Allow" and "Cancel"
		// give "[Allow][Cancel]".
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			all.append('[').append(((TextView) view).getText()).append(']');
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				all.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return all.toString();
	}

	/**
	 * Holds the working base URL while the network is cut; it stays null until the first
	 * unreachable(true).
	 */
	private static String reachable;

	/**
	 * The phone loses (true) or gets back (false) its way to the API: the app's next call goes to a port where
	 * nothing listens, and is refused, as with no network.
	 */
	public static void unreachable(boolean lost) throws Exception {
		if (lost) {
			reachable = tools.WRCustomization.baseURL;
			int port;
			// Binding port 0 takes a free port from the system; the socket closes right away, so
			// nothing listens there and connections are refused.
			try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			tools.WRCustomization.baseURL = "http://127.0.0.1:" + port + "/api/5.0/";
		} else {
			// Restores the saved URL; called without an earlier unreachable(true), this sets
			// baseURL to null.
			tools.WRCustomization.baseURL = reachable;
		}
		// The cached service is set to null by reflection, so it is dropped along with the base
		// URL it was built for.
		java.lang.reflect.Field service = APISingleton.class.getDeclaredField("service");
		service.setAccessible(true);
		service.set(null, null);
	}

	/** The person leaves the screen (a system dialog or another app comes over it) and comes back. */
	public static void leaveAndReturn(Activity activity) throws Exception {
		// The instrumentation runs the pause and resume callbacks in the order the system does.
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		// as Android does after onResume: the activity's fragments resume here
		java.lang.reflect.Method postResume = Activity.class.getDeclaredMethod("onPostResume");
		postResume.setAccessible(true);
		postResume.invoke(activity);
		App.settle();
	}

	/** Taps the visible view under this one that shows the text (a dialog's button). */
	public static void tap(View view, String text) {
		// App.withText gives null when no visible view shows the text; the error then lists the
		// texts that were there.
		View found = App.withText(view, text);
		if (found == null) {
			throw new AssertionError("no \"" + text + "\" in " + texts(view));
		}
		found.performClick();
		App.settle();
	}

	/**
	 * The system permission dialog answers the screen's last request (every permission alike), and the person is
	 * back on the screen.
	 */
	public static void answerPermissions(Activity screen, int answer) throws Exception {
		// Every requested permission gets the same answer: a request for camera and storage
		// answered DENIED gives {DENIED, DENIED}.
		ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
		int[] answers = new int[asked.requestedPermissions.length];
		java.util.Arrays.fill(answers, answer);
		// as Activity.dispatchRequestPermissionsResult does before it reports: the request is over
		java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
		pending.setAccessible(true);
		pending.set(screen, false);
		// The result is delivered straight to the activity, then the screen is paused and resumed
		// as when the system dialog closes.
		screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
		leaveAndReturn(screen);
	}

	/** Location is on, and the phone's last fix is here (GPS). */
	public static void phoneAt(double latitude, double longitude) {
		// Location mode is set to high accuracy and GPS is enabled, so checks for location being
		// on pass; the last fix has 10 m accuracy and the current time.
		android.provider.Settings.Secure.putInt(App.app().getContentResolver(), android.provider.Settings.Secure.LOCATION_MODE,
				android.provider.Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
		android.location.LocationManager manager = (android.location.LocationManager) App.app().getSystemService(android.content.Context.LOCATION_SERVICE);
		shadowOf(manager).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
		android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setAccuracy(10);
		fix.setTime(System.currentTimeMillis());
		shadowOf(manager).setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
	}

	/** The rows a list shows, as their text, top to bottom. */
	public static java.util.List<String> rows(RecyclerView list) {
		// The 4000-pixel height lays out more rows than tapRow's 1800; rows still beyond it have
		// no holder and show as "?".
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 4000);
		java.util.List<String> rows = new java.util.ArrayList<>();
		for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
			RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
			rows.add(holder == null ? "?" : texts(holder.itemView));
		}
		return rows;
	}
}
