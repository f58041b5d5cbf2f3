/*
 * Forwards to EventTracker. report wraps the text in an IllegalStateException and uses the stored
 * application context. reportEvent uses the context its caller passes in.
 */
package reporting;

import android.content.Context;

import app.ads.sdk.AppContextHolder;
import app.device.EventTracker;

/** Reports sync errors and purchase events to the analytics server (through EventTracker). */
public final class ErrorReporter {
    private ErrorReporter() {
    }

    public static void report(String message) {
        EventTracker.reportException(AppContextHolder.getContext(), new IllegalStateException(message));
    }

    public static void reportEvent(Context context, String eventId, String label) {
        EventTracker.logEvent(context, eventId, label);
    }
}
