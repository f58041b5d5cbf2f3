/*
 * Gives the upload package the context and main handler kept by AppContextHolder, without keeping
 * copies of its own.
 */
package analytics.upload;

import android.content.Context;
import android.os.Handler;

import app.ads.sdk.AppContextHolder;

/** The application context and main handler, which are AppContextHolder's. */
public final class AppContext {
    private AppContext() {
    }

    public static Context get() {
        return AppContextHolder.getContext();
    }

    public static Handler getMainHandler() {
        return AppContextHolder.getMainHandler();
    }
}
