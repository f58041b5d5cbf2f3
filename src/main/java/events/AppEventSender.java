/*
 * Delivers int-coded messages to the listeners registered for each code on one shared instance.
 * register, unregister and the snapshot in send all lock the instance, while delivery runs outside
 * the lock on the main thread.
 */
package events;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * In-process message bus keyed by an int code. Listeners register per code; send() reaches every
 * listener of that code on the main thread (at once when called there, else posted to it).
 */
public class AppEventSender {
    private static final AppEventSender instance = new AppEventSender();
    /**
     * Only touched under the instance lock. Lists stay in the map after unregister empties them,
     * so the map never shrinks.
     */
    private final Map<Integer, List<MsgListener>> listeners = new HashMap<>();

    private AppEventSender() {
    }

    public static AppEventSender getInstance() {
        return instance;
    }

    /**
     * A null listener is ignored, and a listener added twice for one code is kept once, so it gets
     * each message once.
     */
    public synchronized void register(MsgListener listener, int code) {
        if (listener == null) {
            return;
        }
        List<MsgListener> list = listeners.get(code);
        if (list == null) {
            list = new CopyOnWriteArrayList<>();
            listeners.put(code, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    /** Removes the listener from every code it was registered for. */
    public synchronized void unregister(MsgListener listener) {
        // Removes the listener from every list; codes it never registered for are unaffected.
        for (List<MsgListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    public synchronized boolean hasListener(int code) {
        List<MsgListener> list = listeners.get(code);
        return list != null && !list.isEmpty();
    }

    public void send(final int code, final Object args) {
        final List<MsgListener> targets;
        synchronized (this) {
            List<MsgListener> list = listeners.get(code);
            // A copy taken under the lock, so later registrations don't change this delivery, and
            // a listener removed before a posted delivery runs still gets the message.
            targets = list == null ? new ArrayList<MsgListener>() : new ArrayList<>(list);
        }
        if (targets.isEmpty()) {
            return;
        }
        Runnable deliver = new Runnable() {
            public void run() {
                for (MsgListener l : targets) {
                    // A listener that throws stops delivery to the listeners after it in this
                    // round.
                    l.onMsg(code, args);
                }
            }
        };
        // On the main thread, delivery finishes before send returns; from another thread, it is
        // posted to the main handler and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else {
            app.ads.sdk.AppContextHolder.getMainHandler().post(deliver);
        }
    }
}
