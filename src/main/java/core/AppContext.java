/*
 * Returns AppContextHolder's context and treats its presence as the SDK being ready; isInitialized
 * is true exactly while that holder has a non-null context.
 */
package core;

import android.content.Context;

import app.ads.sdk.AppContextHolder;

/** The application context, which is AppContextHolder's (one holder, reached under this name too). */
public final class AppContext {
    private AppContext() {
    }

    public static Context get() {
        return AppContextHolder.getContext();
    }

    /** The SDK is ready once the host has handed over its context. */
    public static boolean isInitialized() {
        return AppContextHolder.getContext() != null;
    }
}
