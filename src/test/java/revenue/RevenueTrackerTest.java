/*
 * Checks what RevenueTracker sends to Firebase Analytics by reading the log entries that start
 * with "logEvent" under the tag "FirebaseAnalytics". setUp fills the app context and calls init on
 * the shared tracker before each test. Each test makes tracker calls with literal JSON, then
 * compares the full list of logged events or checks that an exception escapes.
 */
package revenue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import app.ads.sdk.AppContextHolder;

/**
 * Firebase/Adjust revenue. RevenueTracker reads and writes its JSON fields, preferences and event names under hidden
 * ("") names; the JSON below carries the key names its senders use, so the reads find nothing and the jobs stop there.
 */
@RunWith(RobolectricTestRunner.class)
public class RevenueTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton serves every test, and init is called again before each one.
     */
    private final RevenueTracker tracker = RevenueTracker.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
        tracker.init();
    }

    private static List<String> events() {
        // Keeps the messages in logging order and drops entries that are not event logs.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(i -> i.msg)
                .filter(m -> m.startsWith("logEvent")).collect(Collectors.toList());
    }

    @Test
    public void customAndBundleEventsCarryTheirParameters() {
        tracker.logCustomEvent("level_up");
        // This second call adds no entry, so three calls yield two events.
        tracker.logCustomEvent("");
        tracker.logBundleEvent("shop_open", "{\"s\":\"x\",\"d\":1.5,\"i\":2,\"l\":12345678901}");
        // a long value has no Bundle branch and is left out
        assertEquals(List.of("logEvent  {=level_up}", "logEvent shop_open {d=1.5, i=2, s=x}"), events());
    }

    // The host's thresholds under its own names, and ad revenue as AdEventLogger.logRevenue builds it (an ad shown
    // from the host's start does not get there: AdController:285 finds no provider list under a host's key names).
    // The thresholds read stops at RevenueTracker:95 and the revenue read at :128 (JSONException, caught), after the
    // raw event: no threshold, total or weighted event follows.
    @Test
    public void adRevenueGoesOutAsItsRawEventThenStopsAtTheHiddenRevenueKey() {
        // The thresholds run from 0.3 for top10 down to 0.1 for top50.
        tracker.setConfig("{\"top10\":0.3,\"top20\":0.25,\"top30\":0.2,\"top40\":0.15,\"top50\":0.1}");
        // Ad revenue of 0.5 for unit "unit-1" at placement "level".
        tracker.trackRevenueFromJson("{\"ad_unit_id\":\"unit-1\",\"placement\":\"level\",\"revenue\":0.5}");
        assertEquals(List.of("logEvent  {=}"), events());
    }

    // trackEvent (purchase revenue; PurchaseManager:692 calls it, but a purchase from its start stops earlier: Play is
    // asked for the hidden product type at BillingManager:75/716, so no price is known) logs its milestone event,
    // then the session counter reads the first-seen time from the same "" preference and throws at RevenueTracker:371.
    @Test
    public void trackEventLogsTheMilestoneThenFailsOnTheSharedCounterKey() {
        // The ClassCastException escapes trackEvent to the caller instead of being caught inside
        // it.
        assertThrows(ClassCastException.class, () -> tracker.trackEvent("inapp", 1.0));
        // contains is used because the event logged before the throw stays in the log.
        assertTrue(events().contains("logEvent  {=}"));
    }
}
