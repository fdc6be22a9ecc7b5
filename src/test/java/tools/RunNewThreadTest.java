/*
 * Checks that throwing tasks started through WRTools.runNewThread do not use up the shared
 * permits. Ten failing tasks run one after another, each joined before the next starts, and an
 * eleventh task must then still count down a latch within five seconds.
 */
package tools;

import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's background threads (WRTools.runNewThread) share ten permits: a task that fails gives its permit
 * back, so later work still runs.
 */
@RunWith(RobolectricTestRunner.class)
public class RunNewThreadTest {

	@Test
	public void failedTasksGiveTheirPermitBack() throws Exception {
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// A do-nothing default handler keeps each task's exception from being reported by the
		// runtime. The previous handler is put back in finally, so later tests see it unchanged.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
		try {
			for (int i = 0; i < 10; i++) {
				WRTools.runNewThread(() -> {
					throw new IllegalStateException("load failed");
				}).join();
			}
			CountDownLatch ran = new CountDownLatch(1);
			WRTools.runNewThread(ran::countDown);
			// await returns false if the eleventh task has not run within five seconds, which is
			// what a permit held by a failed task would cause.
			assertTrue(ran.await(5, TimeUnit.SECONDS));
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
		}
	}
}
