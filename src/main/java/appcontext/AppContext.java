/*
 * Static access to the shared app context for this package, returning whatever AppContextHolder
 * holds, possibly null.
 */
package appcontext;

import android.content.Context;

import app.ads.sdk.AppContextHolder;

/** The application context, which is AppContextHolder's (one holder, reached under this name too). */
public final class AppContext {
    private AppContext() {
    }

    public static Context getContext() {
        return AppContextHolder.getContext();
    }
}
