/*
 * Reaches the application and its FirebaseAnalytics instance through the one context
 * AppContextHolder keeps. Both methods return null while no context is held there.
 */
package AppHost;

import android.app.Application;
import android.content.Context;

import app.ads.sdk.AppContextHolder;

/** The application context, which is AppContextHolder's (one holder, reached under this name too). */
public final class AppContext {
    private AppContext() {
    }

    public static Application getApplication() {
        Context context = AppContextHolder.getContext();
        return context == null ? null : (Application) context.getApplicationContext();
    }

    public static com.google.firebase.analytics.FirebaseAnalytics getFirebaseAnalytics() {
        Context context = AppContextHolder.getContext();
        // A fresh getInstance lookup on each call, using the held context as it is.
        return context == null ? null : com.google.firebase.analytics.FirebaseAnalytics.getInstance(context);
    }
}
