/*
 * Wraps android.util.Log behind static methods. The long names, the one-letter names and log or
 * logDebug all end in debug, info, warn or error, so changing one of those four changes every
 * naming family.
 */
package analytics.upload;

import android.content.Context;
import android.util.Log;

import app.ads.sdk.AppContextHolder;
import app.device.AppInfo;

/** The one logger of the project (android.util.Log underneath); its callers use three naming families. */
public class Logger {
    /**
     * Protected so analytics.Logger can extend it; no instance state is kept.
     */
    protected Logger() {
    }

    /** Debug output is on for a debuggable app. */
    public static boolean isDebugEnabled() {
        // False until AppContextHolder holds a context; no logging method here checks it, so
        // messages always reach Log.
        Context context = AppContextHolder.getContext();
        return context != null && AppInfo.isDebuggable(context);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg, Throwable tr) {
        Log.w(tag, msg, tr);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        error(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        warn(tag, msg, tr);
    }

    public static void log(String tag, String msg) {
        debug(tag, msg);
    }

    public static void logDebug(String tag, String msg) {
        debug(tag, msg);
    }
}
