/*
 * Tests open the app's video link through Android's intent resolution and check how the matched
 * screen uses the link's path parameter. open() resolves the link as a browser would, then starts
 * the resolved activity by its explicit class name.
 */
package reusable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import intro.FirstActivity;
import start.App;

/**
 * The app's video link (https://links.appvendor.example/video?path=...) opens the video
 * screen, which plays the video at that path; a logged-out user is taken to the first screen.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {
	private static final String VIDEO = "https://media.appvendor.example/videos/decanting.mp4";

	@Test
	public void linkPlaysTheVideo() {
		App.home();
		// The video address is URI-encoded into the path parameter so its colon and slashes
		// survive; the screen must hand the decoded address to its VideoView.
		Activity top = open("https://links.appvendor.example/video?path=" + Uri.encode(VIDEO));
		VideoView video = top.findViewById(com.ringit.wineringsdk.R.id.videoView);
		assertEquals(VIDEO, shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
	}

	@Test
	public void loggedOutUserGoesToTheFirstScreen() {
		// Launching without reaching home leaves the user logged out.
		App.launch();
		Activity top = open("https://links.appvendor.example/video?path=" + Uri.encode(VIDEO));
		assertTrue(top instanceof FirstActivity);
	}

	@Test
	public void linkWithoutPathCloses() {
		App.home();
		Activity top = open("https://links.appvendor.example/video");
		// With no path parameter, VideoActivity is started and finishes at once.
		assertTrue(top instanceof VideoActivity && top.isFinishing());
	}

	/** Opening the link: Android finds the activity whose intent filter takes it. */
	private static Activity open(String link) {
		// The BROWSABLE category makes only activities whose intent filter declares it able to
		// take the link.
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
		ResolveInfo handler = App.app().getPackageManager().resolveActivity(view, 0);
		// Setting the class name makes the intent explicit, so App.start launches exactly the
		// resolved activity.
		view.setClassName(handler.activityInfo.packageName, handler.activityInfo.name);
		return App.start(view);
	}
}
