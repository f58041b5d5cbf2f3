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
        for (int i = 0; i < 100 && logs(tag).size() < atLeast; i++) {
            Thread.sleep(20);
        }
        return logs(tag).size();
    }

    @Test
    public void trackerCallsBecomeEventsOfTheUploaderThatInitStarts() {
        Tracker.initWithChannel(app);
        Tracker.trackKeyValue("level_up", "level", "3");
        Tracker.sendFlags("purchase", true, false, false);
        Tracker.trackCountOptional("ad_shown", 1, false);
        List<String> queued = logs("");
        assertTrue(queued.toString(), queued.containsAll(List.of("level_up", "purchase", "ad_shown")));
    }

    @Test
    public void flushStartsAtTheTenthEventOrOnFlushNowAndStopsAtTheNetworkCheck() throws Exception {
        EventUploader uploader = new EventUploader();
        for (int i = 0; i < 9; i++) {
            uploader.enqueue("e" + i, () -> "v", false);
        }
        Thread.sleep(200);
        assertEquals("nine events wait", 0, logs("NetworkUtil").size());
        uploader.enqueue("e9", () -> "v", false);
        assertEquals(1, awaitLogs("NetworkUtil", 1));
        uploader.enqueue("now", () -> "v", true);
        assertEquals(2, awaitLogs("NetworkUtil", 2));
    }

    @Test
    public void retryingRequestTriesItsHandshakeAtOnce() {
        new RetryingRequest("saved-token", "events");
        assertEquals(1, logs("NetworkUtil").size());
    }

    @Test
    public void eventQueueWorkerFlushesEachEnqueuedEvent() throws Exception {
        EventQueue queue = new EventQueue();
        queue.startWorker();
        queue.enqueue("first", () -> "v");
        assertEquals(1, awaitLogs("NetworkUtil", 1));
        queue.stopWorker();
    }
}
