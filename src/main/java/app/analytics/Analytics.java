/*
 * Forwards user properties and ad events to Firebase Analytics through the shared app context; the
 * singleton holds no state of its own.
 */
package app.analytics;

import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.upload.Logger;
import app.ads.sdk.AppContextHolder;

/** Sets analytics user properties (Firebase Analytics) on the app context. */
public final class Analytics {
    private static final Analytics INSTANCE = new Analytics();

    private Analytics() {
    }

    public static Analytics getInstance() {
        return INSTANCE;
    }

    public void setProperty(String name, String value) {
        Context context = AppContextHolder.getContext();
        // Without a context the call is dropped with a warning, not queued, so anything sent
        // before the holder has a context is lost.
        if (context == null) {
            Logger.warn("Analytics", "no app context: property not set " + name);
            return;
        }
        FirebaseAnalytics.getInstance(context).setUserProperty(name, value);
    }

    /** Logs an ad analytics event with its action, ad unit and placement (AdController). */
    public void track(String event, String action, String adUnitId, String placement) {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            Logger.warn("Analytics", "no app context: event not logged " + event);
            return;
        }
        // The three values travel as string parameters under fixed names beside the event name.
        android.os.Bundle params = new android.os.Bundle();
        params.putString("action", action);
        params.putString("ad_unit_id", adUnitId);
        params.putString("placement", placement);
        FirebaseAnalytics.getInstance(context).logEvent(event, params);
    }
}
