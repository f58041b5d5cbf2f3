/*
 * Forwards every call to AppContextHolder, so state set here and state set there are the same.
 */
package runtime;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.ads.sdk.AppContextHolder;

/** The bridge's name for app.ads.sdk.AppContextHolder (application context, main handler, host activity). */
public class AppRuntime {
    public static Handler getMainHandler() {
        return AppContextHolder.getMainHandler();
    }

    public static Context getContext() {
        return AppContextHolder.getContext();
    }

    public static void init(Activity activity) {
        // The application context is stored rather than the activity itself, so it stays valid
        // after the activity ends. The activity is kept separately, and clear() removes it.
        AppContextHolder.setContext(activity.getApplicationContext());
        AppContextHolder.setActivity(activity);
    }

    /** Forgets the host activity; the application context stays. */
    public static void clear() {
        AppContextHolder.setActivity(null);
    }
}
