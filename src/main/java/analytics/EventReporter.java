/*
 * Maps reporting calls onto Tracker's queue: plain events become a count of 1, labels a key-value
 * pair, maps and timed maps a JSON map, and errors their stack trace under the event name error.
 * The Context arguments are not used.
 */
package analytics;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import analytics.upload.Tracker;

/** Counted, labelled, valued and timed events and errors, handed on to Tracker. */
public final class EventReporter {
    private EventReporter() {
    }

    public static void onEvent(Context context, String eventId) {
        // flushNow is false, so the event waits in the uploader's queue.
        Tracker.trackCountOptional(eventId, 1, false);
    }

    public static void trackEvent(Context context, String eventId) {
        onEvent(context, eventId);
    }

    public static void trackEvent(Context context, String eventId, String label) {
        Tracker.trackKeyValue(eventId, "label", label);
    }

    public static void trackEvent(Context context, String eventId, Map<String, String> values) {
        Tracker.trackMap(eventId, values);
    }

    /** du: the duration in ms the event measured. */
    public static void trackEvent(Context context, String eventId, Map<String, String> values, int du) {
        // Copies values so adding du leaves the caller's map untouched; a null map gives du alone,
        // for example 250 ms becomes {du: 250}.
        Map<String, Object> map = values == null ? new HashMap<>() : new HashMap<>(values);
        map.put("du", du);
        Tracker.trackMap(eventId, map);
    }

    public static void reportError(Context context, Throwable error) {
        Tracker.trackKeyValue("error", "stack", Log.getStackTraceString(error));
    }
}
