/*
 * Tests RetentionTracker by writing a first-launch time a set number of hours back through
 * AppUtils and then counting the analytics calls that reach the log. Each case sets that time just
 * before the call, because the tracker is one shared instance.
 */
package analytics.usage;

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

import app.ads.sdk.AppContextHolder;
import app.device.AppUtils;
import strings.StringDecoder;

/**
 * Day-one (24-48 h) / day-two (48-72 h) retention. The first-launch key and both once-flags are the hidden "" (one preference),
 * so inside either window the flag read meets the stored long and throws ClassCastException.
 */
@RunWith(RobolectricTestRunner.class)
public class RetentionTrackerTest {
    /**
     * One hour in milliseconds, used to place the first launch relative to now.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final RetentionTracker tracker = RetentionTracker.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
        tracker.initAnalytics();
    }

    private static long sent() {
        // Counts logEvent lines under one analytics tag and trackEvent lines under the other, so 0
        // means no event was sent by either path.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(i -> i.msg.startsWith("logEvent")).count()
                + ShadowLog.getLogsForTag("Adjust").stream().filter(i -> i.msg.startsWith("trackEvent")).count();
    }

    @Test
    public void firstRunStoresTheFirstLaunchTimeAndSendsNothing() {
        long before = System.currentTimeMillis();
        tracker.trackRetention();
        // Reads the value under the same decoded key the tracker writes, with default 0 so that a
        // missing value fails the range check below.
        long first = AppUtils.getLong(app, StringDecoder.decode("", ""), 0L);
        assertTrue(first >= before && first <= System.currentTimeMillis());
        assertEquals(0, sent());
    }

    @Test
    public void dayOneIsTheWindowAfter24UpTo48HoursAndDayTwoAfter48UpTo72() {
        // Exactly 24 h is not yet day one, since the lower bound is exclusive, and 73 h is past
        // day two, so neither call sends anything.
        AppUtils.putLong(app, StringDecoder.decode("", ""), System.currentTimeMillis() - 24 * HOUR);
        tracker.trackRetention();
        AppUtils.putLong(app, StringDecoder.decode("", ""), System.currentTimeMillis() - 73 * HOUR);
        tracker.trackRetention();
        assertEquals(0, sent());

        AppUtils.putLong(app, StringDecoder.decode("", ""), System.currentTimeMillis() - 25 * HOUR);
        // 25 h falls inside day one, so the call goes on to read the once-flag.
        assertThrows(ClassCastException.class, tracker::trackRetention);
        // day two's once-flag is not reached on day one
        AppUtils.putLong(app, StringDecoder.decode("", ""), System.currentTimeMillis() - 48 * HOUR);
        // 48 h passes quietly, so it counts as day one rather than day two, while 49 h is the
        // first case that reads day two's flag.
        tracker.logDayTwoRetention();
        AppUtils.putLong(app, StringDecoder.decode("", ""), System.currentTimeMillis() - 49 * HOUR);
        assertThrows(ClassCastException.class, tracker::logDayTwoRetention);
        assertEquals(0, sent());
    }
}
