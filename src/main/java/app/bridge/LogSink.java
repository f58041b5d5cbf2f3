/*
 * Queues SDK log and billing messages until the host registers its callback, then forwards each
 * one as a single callback method call. Every public method funnels through post(), which either
 * delivers at once to the current callback or appends to the pending list under the instance lock.
 */
package app.bridge;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the host's EventCallback and turns SDK events into its calls. Events that arrive before the
 * host has set its callback wait here and are handed over by setCallback; clear() drops them (logout).
 * Which EventCallback method each event uses is not recoverable from the first commit; chosen by meaning.
 */
public class LogSink {
    private static final LogSink instance = new LogSink();
    private EventCallback callback;
    private final List<Event> pending = new ArrayList<>();

    private interface Event {
        void deliver(EventCallback callback);
    }

    private LogSink() {
    }

    public static LogSink getInstance() {
        return instance;
    }

    /**
     * The pending list is swapped out under the lock but replayed outside it, so the host's code
     * never runs while the lock is held. An event posted from another thread during the replay can
     * reach the callback before older queued ones. Passing null makes later events queue again;
     * events already delivered are not kept.
     */
    public void setCallback(EventCallback callback) {
        List<Event> waiting;
        synchronized (this) {
            this.callback = callback;
            if (callback == null) {
                return;
            }
            waiting = new ArrayList<>(pending);
            pending.clear();
        }
        for (Event event : waiting) {
            event.deliver(callback);
        }
    }

    /** Drops the events still waiting for the host (called on logout). */
    public synchronized void clear() {
        pending.clear();
    }

    private void post(Event event) {
        EventCallback target;
        synchronized (this) {
            target = callback;
            if (target == null) {
                pending.add(event);
                return;
            }
        }
        // Delivered outside the lock for the same reason as the replay in setCallback.
        event.deliver(target);
    }

    public void info(final String message) {
        post(c -> c.onMessage(message));
    }

    public void warn(final String message) {
        post(c -> c.onEvent(message));
    }

    public void error(final String message) {
        post(c -> c.onFail(message));
    }

    public void sendSkuError(final String message) {
        post(c -> c.onFail(message));
    }

    public void sendPurchaseUpdates(final String json) {
        post(c -> c.onUpdate(json));
    }

    public void sendOwnedPurchases(final String json) {
        post(c -> c.onSuccess(json));
    }

    public void sendProducts(final String json) {
        post(c -> c.onLoad(json));
    }

    public void sendSubscriptions(final String json) {
        post(c -> c.onProgress(json));
    }
}
