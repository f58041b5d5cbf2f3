/*
 * Returns the Application behind the shared app context, or null when the holder has none.
 */
package app.context;

import android.app.Application;
import android.content.Context;

import app.ads.sdk.AppContextHolder;

/** The application context, which is AppContextHolder's (one holder, reached under this name too). */
public final class ContextHolder {
    private ContextHolder() {
    }

    public static Application getApplication() {
        Context context = AppContextHolder.getContext();
        // The application context is taken first, so an activity context in the holder still
        // yields the Application.
        return context == null ? null : (Application) context.getApplicationContext();
    }
}
