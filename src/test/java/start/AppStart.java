/*
 * Runs App.launch() as a single Robolectric test and reports the screen it reaches: its class, its
 * texts and a picture. When the start.email property is set and that screen is
 * intro.FirstActivity, it also signs in or signs up through App.signIn and reports the screen it
 * lands on.
 */
package start;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README "Start"): runs the app from its launcher under Robolectric against the API
 * stand-in, prints the screen it reaches and writes a picture of it to target/start.png.
 * With -Dstart.email and -Dstart.password it logs in (or signs up, with -Dstart.signup=true) on the first
 * screen, as a person would, and reports the screen it lands on too (target/start-2.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
	@Test
	public void start() throws Exception {
		Activity screen = App.launch();
		report(screen, "start");
		String email = System.getProperty("start.email");
		// Without an email, or if the launcher led elsewhere, the run ends after the first report.
		if (email != null && screen instanceof intro.FirstActivity) {
			// A missing password becomes empty, and Boolean.getBoolean is true only for the text
			// true, so signing up is off unless asked for.
			screen = App.signIn((intro.FirstActivity) screen, email, System.getProperty("start.password", ""),
					Boolean.getBoolean("start.signup"));
			report(screen, "start-2");
		}
	}

	private static void report(Activity screen, String name) throws Exception {
		File picture = App.picture(screen, name);
		System.out.println("SCREEN " + screen.getClass().getName());
		for (String text : App.texts(screen)) {
			System.out.println("  " + text);
		}
		System.out.println("PICTURE " + picture.getAbsolutePath());
	}
}
