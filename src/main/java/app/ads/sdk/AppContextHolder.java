/*
 * Keeps process-wide static references to an application context, the current activity, a
 * main-thread handler and an event map, so other classes can reach them without passing them
 * along.
 */
package app.ads.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class AppContextHolder {
    private static Context context;
    /**
     * Bound to the main looper when the class loads, so anything posted to it runs on the main
     * thread whatever the caller's thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static Activity activity;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context c) {
        context = c;
    }

    /**
     * Writes the same field as setContext, so whichever is called last wins.
     */
    public static void setApplication(Application app) {
        context = app;
    }

    /** The event name/key -> Adjust event token map (AdjustTracker.setCustomParams); never null. */
    private static Map<String, String> eventMap = new HashMap<>();

    public static Map<String, String> getEventMap() {
        return eventMap;
    }

    public static void setEventMap(Map<String, String> map) {
        // The given map is stored itself, not copied, so later changes by the caller show through.
        eventMap = map != null ? map : new HashMap<>();
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static void setActivity(Activity activity) {
        AppContextHolder.activity = activity;
    }

    public static Activity getActivity() {
        return activity;
    }
}
