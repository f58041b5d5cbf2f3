/*
 * Contract for an event uploader: queue events with an optional immediate flush, follow session
 * and pause or resume lifecycle, switch sending on or off, start timed flushing and restore saved
 * state.
 */
package analytics.upload;

import android.os.Bundle;

/** What an event uploader offers its callers (EventUploader and RetryingRequest implement it). */
public interface Decryptor {
    /** The payload type enqueue takes. */
    interface Callback extends Callbacks.Callback {
    }

    void enqueue(String eventName, Callback callback, boolean flushImmediately);

    void onSessionStart();

    void onSessionEnd();

    void onPause();

    void onResume();

    void setEnabled(boolean enabled);

    void startScheduledFlush();

    void restoreState(Bundle state);

    boolean isSuspended();
}
