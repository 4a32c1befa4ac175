package testsupport;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import com.evterel.imagesearch.OtarApplication;

import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The application's start, which loads the stored ad-free settings and syncs purchases on its worker. */
public final class AppStart {
    private AppStart() {
    }

    /** Waits until the work already given to the app's worker is done; the main thread runs meanwhile. */
    public static void awaitWorker() throws InterruptedException {
        // The worker counts the latch down only after reaching this task, so its release marks the
        // earlier work as reached.
        CountDownLatch done = new CountDownLatch(1);
        ((OtarApplication) RuntimeEnvironment.getApplication()).postToWorker(done::countDown);
        // The main looper idles between waits so anything the worker posts there runs. There is no
        // timeout, so a worker that never reaches the latch hangs the test.
        while (!done.await(10, TimeUnit.MILLISECONDS))
            shadowOf(getMainLooper()).idle();
        // A last idle runs what the worker posted just before the count-down.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the start again, as a new run of the app does, and waits for its work. */
    public static void rerun() throws InterruptedException {
        RuntimeEnvironment.getApplication().onCreate();
        awaitWorker();
    }
}
