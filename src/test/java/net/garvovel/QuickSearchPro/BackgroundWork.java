/*
 * Waits up to 20 seconds for a marker queued behind all serial AsyncTask work, then idles the main
 * looper so the tasks' posted results are delivered.
 */
package net.garvovel.QuickSearchPro;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** Lets the AsyncTasks a test started end, and their results reach the main looper, inside that test. */
public final class BackgroundWork {

    public static void finish() throws InterruptedException {
        // The app's tasks run one after another on the serial executor, so this runs after them.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        // Runs the result callbacks that the tasks queued during the wait.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
