/*
 * Wraps NetworkUtils for the uploaders so that a failing state check reads as offline, and logs
 * upload errors at error level. The context argument of reportError is unused.
 */
package analytics.upload;

import android.content.Context;

import app.device.NetworkUtils;

/** Network state (NetworkUtils) and upload error reports for the uploaders. */
final class NetworkUtil {
    private static final String TAG = "NetworkUtil";

    private NetworkUtil() {
    }

    /** NetworkUtils' answer; false when the state can't be read (then nothing is sent). */
    static boolean isNetworkConnected(Context context) {
        // Only a RuntimeException is caught, and the warning keeps its text in the log.
        try {
            return NetworkUtils.isNetworkConnected(context);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "network state unavailable: " + e);
            return false;
        }
    }

    static void reportError(Context context, String message) {
        Logger.error(TAG, "upload error: " + message);
    }
}
