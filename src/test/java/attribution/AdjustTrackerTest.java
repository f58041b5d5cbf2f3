/*
 * Drives AdjustTracker's static API against the Adjust SDK under Robolectric and checks what the
 * SDK logged under the "AdjustConfig" and "Adjust" tags. The tests cover config creation at init,
 * events whose tokens come from a name-to-token map, the false result when a name or the whole map
 * is absent, and the locale tag. The map is static state shared across tests, so setUp clears it
 * before each one, and tests that need a map install it after init.
 */
package attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Adjust start, events and the locale tag. Hidden strings are "" (see each test). */
@RunWith(RobolectricTestRunner.class)
public class AdjustTrackerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Copies every message logged under the tag, in log order, so tests can check membership or
     * count repeats.
     */
    static List<String> messages(String tag) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) out.add(item.msg);
        return out;
    }

    @Before
    public void setUp() {
        // Clears the shared event map, so that a map left by an earlier test cannot turn a
        // missing-name case into a sent event.
        AdjustTracker.setCustomParams(null);
    }

    // The environment name at AdjustTracker:111 is hidden (""), so Adjust rejects the config and does not start;
    // no attribution can come, so the stored attribution reads stay at their (hidden, "") default.
    @Test
    public void initBuildsTheConfigButAdjustRejectsTheHiddenEnvironment() {
        AdjustTracker.init(app, "abcdefghijkl", "1234567890");
        // Runs the tasks queued on the main looper, so that work scheduled by init has finished
        // before the logs are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> config = messages("AdjustConfig");
        // The config logs the app token passed to init unchanged, and valid=false is the flag
        // behind the "SDK not started" line checked below.
        assertTrue(config.contains("new config token=abcdefghijkl environment= valid=false"));
        assertTrue(config.contains("setFbAppId 1234567890"));
        List<String> adjust = messages("Adjust");
        assertTrue(adjust.contains("AdjustConfig not initialized correctly: SDK not started"));
        assertEquals("", AdjustTracker.readStoredString());
        assertEquals("", AdjustTracker.readStoredStringOrEmpty());
        assertEquals("", AdjustTracker.readStoredStringSafe());
    }

    @Test
    public void eventsReachAdjustWithTheTokenFromTheEventMapAndTheirRevenue() {
        AdjustTracker.init(app, "abcdefghijkl", null);
        Map<String, String> map = new HashMap<>();
        map.put("purchase", "abc123");
        AdjustTracker.setCustomParams(map);

        // "purchase" is looked up in the map to get token abc123, and revenue, currency and order
        // id travel with the event. The call returns true once a token is found, even though the
        // SDK later drops the event.
        assertTrue(AdjustTracker.trackEventByName("purchase", 4.99, "USD", "GPA.1"));
        // trackPlainEvent uses the same token but sends no revenue fields, which shows as
        // revenue=null in the log.
        assertTrue(AdjustTracker.trackPlainEvent("purchase"));
        // trackEventWithToken skips the map and uses zzz999 exactly as given.
        assertTrue(AdjustTracker.trackEventWithToken("zzz999", 1.0, null, null));

        List<String> adjust = messages("Adjust");
        assertTrue(adjust.contains("trackEvent token=abc123 revenue=4.99 currency=USD orderId=GPA.1"));
        assertTrue(adjust.contains("trackEvent token=abc123 revenue=null currency=null orderId=null"));
        // revenue without a currency is not set on the event
        assertTrue(adjust.contains("trackEvent token=zzz999 revenue=null currency=null orderId=null"));
        // the SDK did not start (hidden environment), so Adjust drops each one
        assertEquals(3, Collections.frequency(adjust, "SDK not started: event dropped"));
    }

    @Test
    public void aNameOrKeyMissingFromTheEventMapReturnsFalseAndSendsNothing() {
        AdjustTracker.init(app, "abcdefghijkl", null);
        AdjustTracker.setCustomParams(Collections.singletonMap("a", "abc123"));
        // The map holds only "a", so looking up "b" finds no token, and both variants return false
        // before building an event.
        assertFalse(AdjustTracker.trackEvent("b"));
        assertFalse(AdjustTracker.trackEventByEventKey("b", 2.0, "USD", "o-1"));
        AdjustTracker.setCustomParams(null);
        // With the map set to null, even "a", which was present a moment ago, yields false.
        assertFalse(AdjustTracker.trackPlainEvent("a"));
        // Each message is passed as the assertion text, so a failure names the trackEvent line
        // that got through.
        for (String m : messages("Adjust")) assertFalse(m, m.startsWith("trackEvent"));
    }

    // The separators are hidden: split("") cuts the tag into characters and the first two are kept.
    @Test
    @Config(qualifiers = "en-rUS")
    public void localeTagKeepsTheFirstTwoCharacters() {
        // The qualifier sets the locale to en-US, and only its first two characters, "en", come
        // back.
        assertEquals("en", AdjustTracker.getLocale(app));
    }
}
