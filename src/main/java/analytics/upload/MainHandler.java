/*
 * Both accessors return the same main-looper Handler kept by AppContextHolder, under the two names
 * callers use.
 */
package analytics.upload;

import android.os.Handler;

import app.ads.sdk.AppContextHolder;

/** The main-looper Handler, which is AppContextHolder's. */
public final class MainHandler {
    private MainHandler() {
    }

    public static Handler getInstance() {
        return AppContextHolder.getMainHandler();
    }

    public static Handler getHandler() {
        return AppContextHolder.getMainHandler();
    }
}
