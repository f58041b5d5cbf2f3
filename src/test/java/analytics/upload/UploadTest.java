/*
 * Robolectric tests for the event uploader that watch its background work only through ShadowLog.
 * Each network check logs under the "NetworkUtil" tag, and queued event names are logged under the
 * empty tag. That work runs on other threads, so the tests poll the log or sleep instead of idling
 * a looper. setUp sleeps and then clears the log so that lines from earlier tests' uploaders are
 * not counted.
 */
package analytics.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import app.ads.sdk.AppContextHolder;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    private Application app;

    @Before
    public void setUp() throws InterruptedException {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
        Thread.sleep(100); // let worker threads of earlier uploaders finish logging
        ShadowLog.clear();
    }

    /** Messages logged under a tag so far. */
    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (tag.equals(item.tag)) {
                out.add(item.msg);
            }
        }
        return out;
    }

    /** Waits for the uploader's worker thread to log under tag. */
    private static int awaitLogs(String tag, int atLeast) throws InterruptedException {
        // Polls at most 100 times at 20 ms, about two seconds, and returns the count either way,
        // so on a timeout the assert shows the number actually reached.
        for (int i = 0; i < 100 && logs(tag).size() < atLeast; i++) {
            Thread.sleep(20);
        }
        return logs(tag).size();
    }

    /** The network check stops each flush: NetworkUtils:27 asks for the hidden system service "" and gets null. */
    @Test
    public void trackerEventsFlushAtTheTenthOrOnFlushNowAndStopAtTheNetworkCheck() throws Exception {
        Tracker.initWithChannel(app);
        Thread.sleep(200); // a new uploader flushes once at its session start
        // Clearing after the session-start flush leaves only the flushes caused by the tracked
        // events.
        ShadowLog.clear();
        Tracker.trackCountOptional("ad_shown", 1, true);
        // The event passed with true flushes at once, which gives the first network check.
        assertEquals(1, awaitLogs("NetworkUtil", 1));
        for (int i = 0; i < 9; i++) {
            Tracker.trackKeyValue("level_up", "level", String.valueOf(i));
        }
        Thread.sleep(200);
        // Nine events stay queued without a flush, and the purchase that follows is the tenth
        // since the last flush, which raises the count to 2.
        assertEquals("nine events wait", 1, logs("NetworkUtil").size());
        Tracker.sendFlags("purchase", true, false, false);
        assertEquals(2, awaitLogs("NetworkUtil", 2));
        // The names come from the empty-tag lines, so all three events were queued even though
        // each flush stopped.
        assertTrue(logs("").containsAll(List.of("ad_shown", "level_up", "purchase")));
    }

    @Test
    public void retryingRequestTriesItsHandshakeAtOnce() {
        new RetryingRequest("saved-token", "events");
        // The assert runs with no wait, so the constructor makes its network check on the calling
        // thread.
        assertEquals(1, logs("NetworkUtil").size());
    }

    @Test
    public void eventQueueWorkerFlushesEachEnqueuedEvent() throws Exception {
        EventQueue queue = new EventQueue();
        queue.startWorker();
        queue.enqueue("first", () -> "v");
        assertEquals(1, awaitLogs("NetworkUtil", 1));
        // Stopping the worker keeps its thread from logging into later tests.
        queue.stopWorker();
    }
}
