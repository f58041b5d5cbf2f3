/*
 * Passes the unread count to the callbacks registered on one shared instance. The count is passed
 * through, not kept, so a callback registered late hears nothing until the next update.
 */
package sync;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Holds the unread support-message count and tells every registered callback when it changes. */
public class UnreadCountNotifier {
    public interface Callback {
        void onCount(int count);
    }

    private static final UnreadCountNotifier instance = new UnreadCountNotifier();
    /**
     * Copy-on-write lets a callback unregister itself inside onCount without breaking the loop.
     */
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();

    private UnreadCountNotifier() {
    }

    public static UnreadCountNotifier getInstance() {
        return instance;
    }

    public void registerCallback(Callback callback) {
        // Null and duplicate registrations are ignored, so each callback hears each update once.
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    /** Called with the new unread count (the host's message sync, or 0 when the messages screen is opened). */
    public void updateCount(int count) {
        for (Callback callback : callbacks) {
            // Negative counts are clamped; for example, -3 arrives as 0.
            callback.onCount(Math.max(count, 0));
        }
    }
}
