/*
 * Thin wrappers that forward events, labels, value maps, durations and errors to EventReporter,
 * plus named duration timers. Timers live in one static map shared by all callers and guarded by
 * synchronizing on it. startTimer must come before endTimer for the same event id, or endTimer
 * does nothing and returns 0.
 */
package app.device;

import android.content.Context;

import analytics.EventReporter;

import java.util.HashMap;
import java.util.Map;

/**
 * 统计事件上报
 */
public class EventTracker {
    /**
     * Start times in milliseconds, keyed by event id; calling startTimer again for the same id
     * overwrites the earlier start.
     */
    private static final Map<String, Long> timers = new HashMap<String, Long>();

    public static void logEvent(Context context, String id) {
        EventReporter.onEvent(context, id);
    }

    public static void logEvent(Context context, String eventId,
                                String eventLabel) {
        EventReporter.trackEvent(context, eventId, eventLabel);
    }

    public static void logEvent2(Context context, String eventId) {
        EventReporter.trackEvent(context, eventId);
    }

    public static void logEvent(Context context, String eventId, Map<String, String> values) {
        EventReporter.trackEvent(context, eventId, values);
    }

    public static void logEvent(Context context, String eventId,
                                Map<String, String> map, int du) {
        EventReporter.trackEvent(context, eventId, map, du);
    }

    /**
     * 仅当 du 位于 (0, maxDu) 区间内时才上报
     */
    public static void logEventIfInRange(Context context, String eventId,
                                         Map<String, String> map, int du, int maxDu) {
        // Both bounds are exclusive: du equal to 0 or to maxDu is dropped without reporting.
        if (du > 0 && du < maxDu) {
            EventReporter.trackEvent(context, eventId, map, du);
        }
    }

    public static void startTimer(Context context, String eventId) {
        synchronized (timers) {
            timers.put(eventId, System.currentTimeMillis());
        }
    }

    public static long endTimer(Context context, String eventId) {
        // Uses a default limit in seconds, compared against the elapsed time divided by 1000.
        return endTimer(context, eventId, 2147483);
    }

    public static long endTimer(Context context, String eventId, int intervalLimit) {
        try {
            synchronized (timers) {
                Long startTime = timers.get(eventId);
                if (null != startTime) {
                    // Elapsed milliseconds are narrowed to int before the checks and before being
                    // returned.
                    int du = (int) (System.currentTimeMillis() - startTime);
                    // For example, 5500 ms with a limit of 10 gives 5 seconds, which is less than
                    // 10, so it is logged; with a limit of 5 it is not logged.
                    if (du > 0 && (du / 1000) < intervalLimit) {
                        logEvent(context, eventId, null, du);
                    }
                    // The entry is removed and the duration returned whether or not it was logged,
                    // so each start matches at most one end.
                    timers.remove(eventId);
                    return du;
                }
            }
        } catch (Exception ex) {
        }
        // Returned when no timer exists for the id or when any exception is thrown and swallowed.
        return 0;
    }

    public static void reportException(Context context,Throwable ex) {
        EventReporter.reportError(context, ex);
    }

}
