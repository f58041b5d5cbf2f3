/*
 * Copies the host activity and the application context into AppContextHolder and ActivityTracker
 * through one shared instance. attach and onCreate store them, while release and detach clear the
 * held activity so a finished one is not kept.
 */
package lifecycle;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import app.ads.sdk.AppContextHolder;
import tracker.ActivityTracker;

/** Passes the host activity's lifecycle (from LoginManager2) on to the SDK's shared holders. */
public class LifecycleManager {
    private static final LifecycleManager instance = new LifecycleManager();

    public static LifecycleManager getInstance() {
        return instance;
    }

    /** Starts a fresh session: forgets any previous host activity. */
    public void prepare() {
        release();
    }

    public void init(Context context) {
        if (context != null) {
            // Stores the application context, not the one passed in, so an activity given here is
            // not retained through the context.
            AppContextHolder.setContext(context.getApplicationContext());
        }
    }

    public void attach(Activity activity) {
        // A null activity leaves all holders unchanged.
        if (activity == null) {
            return;
        }
        init(activity);
        AppContextHolder.setActivity(activity);
        ActivityTracker.getInstance().setCurrentActivity(activity);
    }

    public void onCreate(Activity activity, Bundle bundle) {
        attach(activity);
    }

    /** Nothing further to pass on: onCreate already attached the activity. */
    public void onCreated() {
    }

    /** Forgets the host activity held for the SDK modules. */
    public void release() {
        AppContextHolder.setActivity(null);
    }

    public void detach(Activity activity) {
        // The tracker entry is removed for any activity, but the holder is cleared only when it
        // holds this one, so detaching an older activity keeps a newer one attached.
        ActivityTracker.getInstance().remove(activity);
        if (AppContextHolder.getActivity() == activity) {
            AppContextHolder.setActivity(null);
        }
    }
}
