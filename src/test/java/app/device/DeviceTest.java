/*
 * Tests EventTracker, AppInfo and the device helpers. setUp starts the uploader, and tests read
 * what it queued from log lines under the empty tag. tearDown turns AppState back on because one
 * test turns it off and the state is static.
 */
package app.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Vibrator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import analytics.upload.Tracker;
import app.ads.sdk.AppContextHolder;
import app.config.ConfigManager;
import config.AppState;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContextHolder.setContext(app);
        Tracker.initWithChannel(app);
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        AppState.setEnabled(true);
    }

    /** Event names the uploader queued (it logs each under its tag). */
    private static List<String> queued() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Only empty-tag lines with a non-empty message count as queued names.
            if (item.tag.isEmpty() && !item.msg.isEmpty()) {
                out.add(item.msg);
            }
        }
        return out;
    }

    @Test
    public void eventTrackerHandsEveryKindOfEventToTheUploader() {
        EventTracker.logEvent(app, "open");
        EventTracker.logEvent2(app, "open2");
        EventTracker.logEvent(app, "shop", "label");
        // A null map with the value 1200 still queues the event by name.
        EventTracker.logEvent(app, "stage", (java.util.Map<String, String>) null, 1200);
        // A reported exception is queued under the name "error".
        EventTracker.reportException(app, new IllegalStateException("boom"));
        assertEquals(List.of("open", "open2", "shop", "stage", "error"), queued());
    }

    @Test
    public void timersReportOnlyDurationsInsideTheirRange() throws Exception {
        // Ending a timer that was never started returns 0.
        assertEquals("no timer started", 0, EventTracker.endTimer(app, "none"));
        EventTracker.startTimer(app, "capped");
        EventTracker.startTimer(app, "load");
        Thread.sleep(20);
        // With 0 as the extra argument the elapsed time is still returned, but "capped" is never
        // queued, while "load" is.
        assertTrue(EventTracker.endTimer(app, "capped", 0) > 0);
        assertTrue(EventTracker.endTimer(app, "load") > 0);
        // The value 5 with bound 5 and the value 0 are both dropped, while 4 is queued, so only
        // values above 0 and below the bound are sent. For example, 4 < 5 passes.
        EventTracker.logEventIfInRange(app, "edge", null, 5, 5);
        EventTracker.logEventIfInRange(app, "zero", null, 0, 5);
        EventTracker.logEventIfInRange(app, "inside", null, 4, 5);
        assertEquals(List.of("load", "inside"), queued());
    }

    @Test
    public void appIdIsTheConfiguredOneWhileTheSdkIsEnabledElseThePackageName() {
        ConfigManager.getInstance().refresh();
        // The configured id is the hidden "" that ConfigManager:119 sets: the job stops there.
        assertEquals("", AppInfo.getAppId(app));
        AppState.setEnabled(false);
        // Once the SDK is disabled, AppInfo falls back to the package name.
        assertEquals(app.getPackageName(), AppInfo.getAppId(app));
    }

    @Test
    public void hiddenServiceNamesStopTheDeviceJobs() {
        VibratorUtils.vibrate(app, 100L);
        // A 100 ms vibrate request leaves the shadow vibrator idle, and the dimension lookup
        // returns 0.
        assertFalse(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
        assertEquals(0, DimensionUtils.getResourceDimension(app));
        try {
            NetworkUtils.isNetworkConnected(app);
            throw new AssertionError("expected the hidden service name to stop it");
        } catch (NullPointerException expected) {
            // NetworkUtils:27 getSystemService("") is null
        }
    }
}
