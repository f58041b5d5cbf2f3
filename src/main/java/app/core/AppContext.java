/*
 * Gives this package static access to the shared app context, which may be null, and a fixed off
 * switch for the provider referrer query.
 */
package app.core;

import android.content.Context;

import app.ads.sdk.AppContextHolder;

/** The application context, which is AppContextHolder's (one holder, reached under this name too). */
public final class AppContext {
    private AppContext() {
    }

    public static Context getContext() {
        return AppContextHolder.getContext();
    }

    /** Whether the Meta (Facebook/Instagram) content-provider install referrer is queried: nothing in the program turns it on. */
    public static boolean isProviderReferrerEnabled() {
        return false;
    }
}
