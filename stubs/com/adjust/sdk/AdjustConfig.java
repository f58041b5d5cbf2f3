/*
 * Stand-in for the Adjust SDK (com.adjust.sdk) AdjustConfig. Like the real one it checks the app token
 * (12 characters) and the environment ("sandbox" or "production"); a config that fails is not valid and
 * Adjust.initSdk does not start with it.
 */
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

public class AdjustConfig {
    private static final String ENVIRONMENT_SANDBOX = "sandbox";
    private static final String ENVIRONMENT_PRODUCTION = "production";
    private static final String TAG = "AdjustConfig";

    final String appToken;
    final String environment;
    final boolean valid;
    /**
     * The level is only stored here; the real SDK sets its log output from it.
     */
    LogLevel logLevel;
    String fbAppId;
    /**
     * These listeners are stored, but nothing in this stub calls them; the real SDK calls them on
     * attribution changes and on session or event tracking failures.
     */
    OnAttributionChangedListener attributionChangedListener;
    OnSessionTrackingFailedListener sessionFailedListener;
    OnEventTrackingFailedListener eventFailedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        this.appToken = appToken;
        this.environment = environment;
        boolean tokenOk = appToken != null && appToken.length() == 12;
        boolean envOk = ENVIRONMENT_SANDBOX.equals(environment) || ENVIRONMENT_PRODUCTION.equals(environment);
        valid = context != null && tokenOk && envOk;
        Log.d(TAG, "new config token=" + appToken + " environment=" + environment + " valid=" + valid);
        if (!tokenOk) Log.e(TAG, "Malformed App Token '" + appToken + "'");
        if (!envOk) Log.e(TAG, "Unknown environment '" + environment + "'");
    }

    public void setLogLevel(LogLevel level) {
        Log.d(TAG, "setLogLevel " + level);
        logLevel = level;
    }

    public void setFbAppId(String fbAppId) {
        Log.d(TAG, "setFbAppId " + fbAppId);
        this.fbAppId = fbAppId;
    }

    public void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        Log.d(TAG, "setOnAttributionChangedListener");
        attributionChangedListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        Log.d(TAG, "setOnSessionTrackingFailedListener");
        sessionFailedListener = listener;
    }

    public void setOnEventTrackingFailedListener(OnEventTrackingFailedListener listener) {
        Log.d(TAG, "setOnEventTrackingFailedListener");
        eventFailedListener = listener;
    }

    boolean isValid() {
        return valid;
    }
}
