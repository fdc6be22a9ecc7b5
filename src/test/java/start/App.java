/*
 * Drives the app under Robolectric the way the system and a user would. server() starts the local
 * API server and sets WRCustomization.baseURL. launch() and start() create an activity, and
 * follow() keeps creating the activities it starts. settle() repeatedly runs pending jobs, the
 * main looper and a wait for app threads until all is quiet. The server and the started list are
 * static, so they live for the whole JVM across tests. The remaining helpers read the reached
 * screen back as texts, fragments or a PNG, and hand a finished child's result to its parent.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import server.ApiServer;
import tools.WRCustomization;

/**
 * The host's part, as Android would do it: starts the API stand-in and points the app at it, launches
 * activities the app starts, runs the jobs it enqueues, lets its background threads finish, and reads
 * the screen back (texts and a picture).
 */
public final class App {
	/**
	 * Created on the first server() call and reused by every later test in the same JVM.
	 */
	private static ApiServer server;
	/**
	 * Controllers of the activities created since the last start() call.
	 */
	private static final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	private App() {
	}

	/** Starts the API stand-in once per JVM and points WRCustomization.baseURL at it. */
	public static ApiServer server() {
		// baseURL is assigned on every call, not only the first, so a value changed by an earlier
		// test points back at this server.
		if (server == null) {
			server = ApiServer.start();
		}
		WRCustomization.baseURL = server.baseUrl();
		return server;
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches the manifest's launcher activity, then follows the activities it starts. */
	public static Activity launch() {
		// server() runs before the launcher intent is built, so WRCustomization.baseURL is set
		// before any activity code runs.
		server().reset();
		// The intent comes from the package manager, so the manifest's launcher activity decides
		// which class create() builds.
		Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return start(launcher);
	}

	/** Starts an activity by intent and follows what it starts; returns the one on top. */
	public static Activity start(Intent intent) {
		// Drops the controllers of the previous run, so started holds only this run's activities.
		started.clear();
		Activity top = create(intent);
		return follow(top);
	}

	/** The seed's demo account (stubs/server/seed.json). */
	public static final String EMAIL = "demo@example.com";
	public static final String PASSWORD = "winelover";

	/** Launches the app and logs in as the demo account: the home screen it lands on. */
	public static home.HomeActivityFront home() {
		// The casts expect the launcher to show intro.FirstActivity and sign-in to end on
		// home.HomeActivityFront; anything else fails the calling test with ClassCastException.
		return (home.HomeActivityFront) signIn((intro.FirstActivity) launch(), EMAIL, PASSWORD, false);
	}

	/** Logs in (or signs up) on the first screen as a person would: opens the form, types, submits. */
	public static Activity signIn(intro.FirstActivity first, String email, String password, boolean signUp) {
		// signUp picks the register button, otherwise the login button; the same id is clicked
		// twice: once to open the form, then again after both inputs are filled, to submit it.
		int button = signUp ? com.ringit.wineringsdk.R.id.register_button : com.ringit.wineringsdk.R.id.login_button;
		first.findViewById(button).performClick();
		((views.WRInputView) first.findViewById(com.ringit.wineringsdk.R.id.email_input_view)).setText(email);
		((views.WRInputView) first.findViewById(com.ringit.wineringsdk.R.id.password_input_view)).setText(password);
		first.findViewById(button).performClick();
		// follow() lets the submit's work finish and walks to whatever screen it opened; if none
		// opened, first is returned.
		return follow(first);
	}

	/** Lets the app work, then moves on to each activity it started, until none is started. */
	public static Activity follow(Activity top) {
		// At most 20 hops, so activities that keep starting others cannot loop forever; after the
		// last hop the current top is returned even if intents remain.
		for (int i = 0; i < 20; i++) {
			settle();
			// Robolectric records started intents instead of starting them; each call takes the
			// oldest one, and null means none is left.
			Intent next = shadowOf(app()).getNextStartedActivity();
			if (next == null) {
				return top;
			}
			if (next.getComponent() == null) {
				// An intent for another app (a browser, the mail app, a chooser): the app stays where it is.
				System.out.println("OUTSIDE " + next);
				continue;
			}
			// The new activity becomes top; the previous one is not finished here.
			top = create(next);
		}
		return top;
	}

	private static Activity create(Intent intent) {
		try {
			// Only intents with a component reach this line; the named class must extend Activity,
			// or asSubclass throws ClassCastException.
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			// setup() takes the activity through create, start, postCreate, resume and visible
			// before it is handed back.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
			started.add(controller);
			return controller.get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper (with its delayed posts), the enqueued jobs and the background threads until all is quiet. */
	public static void settle() {
		// Up to 60 rounds of at least 50 ms each. A round is busy if jobs ran, an app thread was
		// seen, or the main looper still holds messages.
		for (int round = 0; round < 60; round++) {
			boolean busy = runJobs();
			// The clock moves on only while no other thread works, as fast or slow as the machine runs it.
			boolean background = backgroundBusy();
			// 0 ms runs only what is due now; 500 ms also releases posts delayed by up to half a
			// second.
			ShadowLooper.idleMainLooper(background ? 0 : 500, TimeUnit.MILLISECONDS);
			busy |= background || !ShadowLooper.shadowMainLooper().isIdle();
			try {
				// Real wall-clock time for the other threads, since the looper's clock is
				// simulated and theirs is not.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			// Checked again after the sleep, because a thread started by the looper tasks above
			// may only now be running app code.
			busy |= backgroundBusy();
			ShadowLooper.idleMainLooper();
			// round > 2 forces at least four rounds, so late posts are still caught; if every
			// round is quiet from round 0, it returns after round 3.
			if (!busy && round > 2) {
				return;
			}
		}
	}

	/**
	 * First segment of a class name that marks a stack frame as app code; okhttp3 and retrofit2
	 * make a thread waiting in an HTTP call count too.
	 */
	private static final java.util.Set<String> APP_PACKAGES = new java.util.HashSet<>(java.util.Arrays.asList("api", "base", "channels",
			"classes", "collections", "connections", "fenmevex", "home", "image", "intro", "journal", "jumpstart", "models", "preferences",
			"recs", "reusable", "selection", "settings", "tools", "views", "wine", "okhttp3", "retrofit2"));

	/** True while another thread runs the app's code (a presenter's executor, WRTools.runNewThread, a Retrofit call). */
	private static boolean backgroundBusy() {
		// Every live thread's stack is scanned, so any thread inside these packages counts,
		// whoever started it.
		for (java.util.Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
			if (entry.getKey() == Thread.currentThread()) {
				continue;
			}
			for (StackTraceElement frame : entry.getValue()) {
				String cls = frame.getClassName();
				// Matches on the first package segment only; frames whose class name contains
				// ConnectionPool are skipped, so connection pool code alone never counts as busy.
				if (cls.indexOf('.') > 0 && APP_PACKAGES.contains(cls.substring(0, cls.indexOf('.')))
						&& !cls.contains("ConnectionPool")) {
					return true;
				}
			}
		}
		return false;
	}

	/** Runs the JobIntentService work the app enqueued, as the system's job scheduler would. */
	public static boolean runJobs() {
		JobScheduler scheduler = (JobScheduler) app().getSystemService(Context.JOB_SCHEDULER_SERVICE);
		boolean ran = false;
		// Iterates over a copy and cancels each job before running it, so work enqueued meanwhile
		// waits for the next call.
		for (JobInfo job : new ArrayList<>(scheduler.getAllPendingJobs())) {
			scheduler.cancel(job.getId());
			try {
				Class<?> cls = Class.forName(job.getService().getClassName());
				// onHandleWork is protected, hence the reflection; it gets a new bare intent for
				// the class, so extras of the enqueued intent do not reach it.
				Object service = Robolectric.buildService(cls.asSubclass(android.app.Service.class)).create().get();
				// getDeclaredMethod finds only a method declared on that class itself, not one it
				// inherits.
				Method work = cls.getDeclaredMethod("onHandleWork", Intent.class);
				work.setAccessible(true);
				work.invoke(service, new Intent(app(), cls));
				ran = true;
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		return ran;
	}

	/** The last added fragment of this type, searched through the activity's and every fragment's managers. */
	public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
		// Throws instead of returning null, so the failing test names the missing type.
		T found = find(activity.getSupportFragmentManager(), type);
		if (found == null) {
			throw new AssertionError("no " + type.getSimpleName() + " shown");
		}
		return found;
	}

	private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
		T found = null;
		// Later matches overwrite earlier ones, and a child's match overwrites its parent's, so
		// the result is the last added match in a depth-first walk.
		for (Fragment fragment : manager.getFragments()) {
			if (type.isInstance(fragment) && fragment.isAdded()) {
				found = type.cast(fragment);
			}
			T inner = find(fragment.getChildFragmentManager(), type);
			if (inner != null) {
				found = inner;
			}
		}
		return found;
	}

	/** The visible view under this one that shows the text, or null. */
	public static View withText(View view, String text) {
		// An invisible or gone view hides its whole subtree from the search.
		if (view == null || view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// Compared trimmed and ignoring case, so a view showing "Save " matches "save"; the first
		// match in depth-first child order wins.
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString().trim())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = withText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Hands the result of an activity the app started for one back to the activity that asked, as Android does. */
	public static void returnResult(Activity child, Activity parent) {
		// Settling first lets the child finish; a child that is still not finishing fails the test
		// instead of delivering nothing.
		settle();
		if (!child.isFinishing()) {
			throw new AssertionError(child.getClass().getSimpleName() + " did not finish");
		}
		// receiveResult looks up the request code by the intent the parent started, so the child's
		// own getIntent() is passed as that intent.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// Settling again runs whatever onActivityResult posted.
		settle();
	}

	/** The texts a person sees on the activity's screen, top to bottom. */
	public static List<String> texts(Activity activity) {
		List<String> texts = new ArrayList<>();
		// Starting at the decor view covers everything in the window, not just the content view.
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		// Texts come out in depth-first child order, and an invisible or gone view skips its whole
		// subtree.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			// Blank text falls back to the hint in brackets, so an empty field shows as [hint]; a
			// view with neither adds nothing.
			if (text != null && text.toString().trim().length() > 0) {
				texts.add(text.toString().trim());
			} else if (((TextView) view).getHint() != null) {
				texts.add("[" + ((TextView) view).getHint() + "]");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Lays the screen out at the window's size and writes a PNG of it. */
	public static File picture(Activity activity, String name) throws Exception {
		View decor = activity.getWindow().getDecorView();
		// Both sizes come from the resources' display metrics, so the picture matches
		// Robolectric's configured screen.
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		int height = activity.getResources().getDisplayMetrics().heightPixels;
		// Exact measure and layout make the decor fill the bitmap, whatever size it had before.
		decor.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and a file of the same name is
		// overwritten.
		File file = new File("target", name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			// For PNG the quality argument has no effect, as the format is lossless.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}
}
