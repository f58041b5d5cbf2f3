/*
 * Tests UsageTracker's launch and session counting by writing the first-launch time some hours
 * back through AppUtils. Each test then checks what recordLaunch or recordSession leaves in the
 * store and whether any logEvent reaches the "FirebaseAnalytics" tag. Both counters and times are
 * read back through the same decoded key the tracker uses.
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

/**
 * Launch and session counting. Every preference key of UsageTracker is the hidden "", so the first-launch time,
 * the day anchor and the counters are one preference: a long read from an int (or the reverse) throws
 * ClassCastException. The tests assert what the code computes that way; "" below is that shared key.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageTrackerTest {
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsageTracker tracker = UsageTracker.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(app);
    }

    private static long firebaseEvents() {
        // Only logEvent lines are counted, so setup calls logged under the same tag do not
        // register as events.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream().filter(i -> i.msg.startsWith("logEvent")).count();
    }

    // The first launch stores its time; reading the daily count from it then stops the job at UsageTracker:58.
    @Test
    public void firstLaunchStoresTheFirstLaunchTimeAndCountsNothing() {
        long before = System.currentTimeMillis();
        tracker.recordLaunch();
        // Default 0 makes the range check fail if the launch stored nothing.
        long first = AppUtils.getLong(app, LookupStrings.StringDecoder.decode("", ""), 0L);
        assertTrue(first >= before && first <= System.currentTimeMillis());
        assertEquals(0, firebaseEvents());
    }

    @Test
    public void theDayRollsOnlyAfter24HoursAndNoMilestoneIsReached() {
        // 23 h is still inside the first 24 h, so the day does not roll and the anchor must stay
        // exactly as written.
        long anchor = System.currentTimeMillis() - 23 * HOUR;
        AppUtils.putLong(app, LookupStrings.StringDecoder.decode("", ""), anchor);
        tracker.recordLaunch();
        assertEquals(anchor, AppUtils.getLong(app, LookupStrings.StringDecoder.decode("", ""), 0L));

        // 25 h is past 24, so this launch rolls the day.
        AppUtils.putLong(app, LookupStrings.StringDecoder.decode("", ""), System.currentTimeMillis() - 25 * HOUR);
        tracker.recordLaunch();
        // rolled: the daily count was reset and set to 1, then the total count read that back: 1 + 1
        assertEquals(2, AppUtils.getInt(app, LookupStrings.StringDecoder.decode("", ""), 0));

        // the next launch reads the first-launch time (a long) from that int and stops at UsageTracker:104,
        // so the count never reaches a milestone (3, 5, 8, 10 ...)
        tracker.recordLaunch();
        // The count is still 2 after the third launch, so that launch counted nothing.
        assertEquals(2, AppUtils.getInt(app, LookupStrings.StringDecoder.decode("", ""), 0));
        assertEquals(0, firebaseEvents());
    }

    // Past day 1 recordSession returns at once; within day 0/1 it reads the feature count from the first-launch time.
    @Test
    public void recordSessionDoesNothingAfterDayOneAndFailsOnTheSharedKeyBefore() {
        tracker.initFirebase();
        // 50 h puts the first launch past day 1, so recordSession returns before reading the store
        // and neither throws nor sends.
        AppUtils.putLong(app, LookupStrings.StringDecoder.decode("", ""), System.currentTimeMillis() - 50 * HOUR);
        tracker.recordSession();

        AppUtils.putLong(app, LookupStrings.StringDecoder.decode("", ""), System.currentTimeMillis() - 30 * HOUR);
        // 30 h is within day 1, so the call reaches the read that throws.
        assertThrows(ClassCastException.class, tracker::recordSession);
        assertEquals(0, firebaseEvents());
    }
}
