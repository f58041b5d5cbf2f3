/*
 * Tests InstallReferrerManager with an InstallReferrerClient whose result is set through
 * setTestReferrer, where a null referrer means no store answers. The manager is a singleton with
 * static applied flags and retry counters, so setUp resets them, clears both pending retry tasks
 * and installs a fresh callback. Results are read from the callback list, the saved slot, and log
 * lines under the "FirebaseAnalytics" and "InstallReferrerClient" tags.
 */
package app.referrer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.ads.sdk.AppContextHolder;

/** Install referrers: Play (real client, no Play Store here), Galaxy Store (stand-in), saved slots, retries. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerManagerTest {
    /**
     * A referrer in URL query form that is checked verbatim in the slot, the callback and the user
     * property.
     */
    private static final String REF = "utm_source=news&utm_medium=email";
    private final Application app = RuntimeEnvironment.getApplication();
    private final InstallReferrerManager manager = InstallReferrerManager.getInstance();
    private final List<String> received = new ArrayList<>();

    private static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
        // A null referrer with zero times makes the client report that no store is available.
        InstallReferrerClient.setTestReferrer(null, 0, 0);
        InstallReferrerManager.standardReferrerApplied = false;
        InstallReferrerManager.samsungReferrerApplied = false;
        InstallReferrerManager.standardRetryCount = 0;
        InstallReferrerManager.samsungRetryCount = 0;
        manager.standardRetryTask = null;
        manager.samsungRetryTask = null;
        manager.setCallback(received::add);
    }

    @Test
    public void startTakesTheGalaxyStoreReferrerIntoItsSlotAndTheCallback() {
        InstallReferrerClient.setTestReferrer(REF, 1700000000L, 1700000100L);
        manager.start(app);
        // Delivery is posted, so the callback gets nothing until the main looper runs.
        assertTrue(received.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Collections.singletonList(REF), received);
        assertEquals(REF, manager.loadReferrerSlot1());
        assertTrue(InstallReferrerManager.samsungReferrerApplied);
        // The referrer is also set as a user property, logged as "setUserProperty =" followed by
        // the value.
        assertTrue(messages("FirebaseAnalytics").contains("setUserProperty =" + REF));
    }

    @Test
    public void withoutAnyStoreNoReferrerArrives() {
        manager.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
        // With nothing saved, the slot reads back as an empty string rather than null.
        assertEquals("", manager.loadReferrerSlot1());
        assertTrue(messages("InstallReferrerClient").contains("Galaxy Store not found: SERVICE_UNAVAILABLE"));
    }

    // The three slot keys are all the hidden "": one saved referrer fills every slot and is reported three times.
    @Test
    public void savedReferrersAreReportedAgainPerSlot() {
        InstallReferrerClient.setTestReferrer(REF, 1700000000L, 1700000100L);
        manager.start(app);
        shadowOf(Looper.getMainLooper()).idle();
        // Counting the property lines first leaves only the ones added by reportSavedReferrers.
        int before = Collections.frequency(messages("FirebaseAnalytics"), "setUserProperty =" + REF);

        manager.reportSavedReferrers();

        assertEquals(before + 3, Collections.frequency(messages("FirebaseAnalytics"), "setUserProperty =" + REF));
    }

    @Test
    public void disconnectRetriesAtOnceBelow100ThenEvery180sUntil120() {
        SamsungReferrerListener listener = new SamsungReferrerListener(manager, app);
        // The first disconnect raises samsungRetryCount to 1 and reconnects at once without
        // waiting on the looper.
        listener.onInstallReferrerServiceDisconnected();
        assertEquals(1, InstallReferrerManager.samsungRetryCount);
        assertEquals(1, Collections.frequency(messages("InstallReferrerClient"), "startConnection"));

        InstallReferrerManager.samsungRetryCount = 100;
        // At a count of 100 the retry is no longer immediate: the count goes to 101 and the
        // reconnect is scheduled 180 s later.
        listener.onInstallReferrerServiceDisconnected();
        assertEquals(101, InstallReferrerManager.samsungRetryCount);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(179));
        // At 179 s there is still only the first connect, and the second appears at exactly 180 s.
        assertEquals(1, Collections.frequency(messages("InstallReferrerClient"), "startConnection"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2, Collections.frequency(messages("InstallReferrerClient"), "startConnection"));

        InstallReferrerManager.samsungRetryCount = 119;
        // Going from 119 to 120 stops the retries: no task is kept and no connect happens over the
        // next 360 s.
        listener.onInstallReferrerServiceDisconnected();
        assertEquals(120, InstallReferrerManager.samsungRetryCount);
        assertNull(manager.samsungRetryTask);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(360));
        assertEquals(2, Collections.frequency(messages("InstallReferrerClient"), "startConnection"));
    }
}
