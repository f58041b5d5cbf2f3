/*
 * Keeps the current activity behind a weak reference, guarded by the instance lock, so the tracker
 * never keeps a finished activity alive.
 */
package tracker;

import android.app.Activity;

import java.lang.ref.WeakReference;

/** The activity currently in front, as reported by monitor.ActivityMonitor. */
public class ActivityTracker {
    private static final ActivityTracker instance = new ActivityTracker();
    /**
     * Starts empty. getCurrentActivity returns null until an activity is set, and again after the
     * garbage collector reclaims that activity.
     */
    private WeakReference<Activity> current = new WeakReference<>(null);

    public static ActivityTracker getInstance() {
        return instance;
    }

    public synchronized Activity getCurrentActivity() {
        return current.get();
    }

    public synchronized void setCurrentActivity(Activity activity) {
        current = new WeakReference<>(activity);
    }

    /** Forgets the activity if it is the current one. */
    public synchronized void remove(Activity activity) {
        // Compares by identity, so destroying an activity that was already replaced leaves the
        // newer one in place.
        if (current.get() == activity) {
            current = new WeakReference<>(null);
        }
    }
}
