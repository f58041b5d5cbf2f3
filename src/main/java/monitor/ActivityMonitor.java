/*
 * Keeps ActivityTracker pointing at the foreground activity. register hooks this object into the
 * activity's Application and seeds the tracker. After that, each resume replaces the current
 * activity and each destroy may clear it. Only one Application holds these callbacks at a time.
 */
package monitor;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import tracker.ActivityTracker;

/** Follows the host's activities through Application lifecycle callbacks and keeps ActivityTracker current. */
public class ActivityMonitor implements Application.ActivityLifecycleCallbacks {
    private static final ActivityMonitor instance = new ActivityMonitor();
    /**
     * The Application the callbacks are registered on now. A repeat register with the same app
     * does not add them a second time.
     */
    private Application registeredWith;

    public static ActivityMonitor getInstance() {
        return instance;
    }

    /** Registers once per Application; the given activity counts as the current one. */
    public synchronized void register(Activity activity) {
        if (activity == null) {
            return;
        }
        Application app = activity.getApplication();
        if (app != null && app != registeredWith) {
            if (registeredWith != null) {
                // Moving to a different Application first detaches from the old one, so events
                // never arrive from two of them.
                registeredWith.unregisterActivityLifecycleCallbacks(this);
            }
            app.registerActivityLifecycleCallbacks(this);
            registeredWith = app;
        }
        // This runs on every call, whether or not registration was needed.
        ActivityTracker.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.getInstance().setCurrentActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The tracker is cleared only if this activity is still the current one, so a late destroy
        // of an older activity leaves the newer one in place.
        ActivityTracker.getInstance().remove(activity);
    }
}
