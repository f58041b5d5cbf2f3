/*
 * Static access to the shared application context, and to a Facebook app-events logger built from
 * it.
 */
package services;

import android.content.Context;

import app.ads.sdk.AppContextHolder;

/** The application context, which is AppContextHolder's (one holder, reached under this name too). */
public final class Services {
    private Services() {
    }

    public static Context getContext() {
        return AppContextHolder.getContext();
    }

    /** The Facebook app-events logger, or null before the host has handed over its context. */
    public static com.facebook.appevents.AppEventsLogger getAnalytics() {
        Context context = AppContextHolder.getContext();
        // A new logger is built on every call; nothing is cached here.
        return context == null ? null : com.facebook.appevents.AppEventsLogger.newLogger(context);
    }
}
