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
 * Firebase/Adjust revenue. Every key RevenueTracker reads or writes (JSON fields, preferences, event names) is the
 * hidden "": the tests give the JSON under that key and read what the code computes with it.
 */
@RunWith(RobolectricTestRunner.class)
public class RevenueTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final RevenueTracker tracker = RevenueTracker.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
        tracker.init();
    }

    private static List<String> events() {
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(i -> i.msg)
                .filter(m -> m.startsWith("logEvent")).collect(Collectors.toList());
    }

    @Test
    public void customAndBundleEventsCarryTheirParameters() {
        tracker.logCustomEvent("level_up");
        tracker.logCustomEvent("");
        tracker.logBundleEvent("shop_open", "{\"s\":\"x\",\"d\":1.5,\"i\":2,\"l\":12345678901}");
        // a long value has no Bundle branch and is left out
        assertEquals(List.of("logEvent  {=level_up}", "logEvent shop_open {d=1.5, i=2, s=x}"), events());
    }

    // Thresholds at 0.3 (all five read the one "" field): a first 0.5 report crosses each of them.
    // The day anchor then shares its preference with the float tallies, so the next report stops at
    // RevenueTracker:197 (ClassCastException, caught) after its raw FA event.
    @Test
    public void firstRevenueReportCrossesTheThresholdsAndTheNextStopsAtTheDayAnchor() {
        tracker.setConfig("{\"\":0.3}");
        tracker.trackRevenueFromJson("{\"\":0.5}");
        List<String> first = events();
        // raw event, 5 threshold crossings, the accumulated revenue, the weighted event value
        assertEquals(8, first.size());
        assertEquals("logEvent  {=0.5}", first.get(0));

        tracker.trackRevenueFromJson("{\"\":0.5}");
        assertEquals(9, events().size());
    }

    @Test
    public void aReportBelowTheThresholdsCrossesNone() {
        tracker.setConfig("{\"\":0.6}");
        tracker.trackRevenueFromJson("{\"\":0.5}");
        assertEquals(3, events().size());
    }

    // trackEvent (ad/purchase revenue from PurchaseManager) logs its milestone event, then the session counter
    // reads the first-seen time from the same "" preference and throws at RevenueTracker:371.
    @Test
    public void trackEventLogsTheMilestoneThenFailsOnTheSharedCounterKey() {
        assertThrows(ClassCastException.class, () -> tracker.trackEvent("inapp", 1.0));
        assertTrue(events().contains("logEvent  {=}"));
    }
}
