/* Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdk (plain): initialize calls its listener on the main looper. */
package com.applovin.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class AppLovinSdk {
    public static final String VERSION = "13.0.0";
    private static final String TAG = "AppLovinSdk";
    private static AppLovinSdk instance;
    private final AppLovinSdkSettings settings = new AppLovinSdkSettings();

    public interface SdkInitializationListener {
        void onSdkInitialized(AppLovinSdkConfiguration configuration);
    }

    public static synchronized AppLovinSdk getInstance(Context context) {
        if (instance == null) {
            instance = new AppLovinSdk();
        }
        return instance;
    }

    public AppLovinSdkSettings getSettings() {
        return settings;
    }

    public void setUserIdentifier(String userId) {
        Log.i(TAG, "setUserIdentifier " + userId);
    }

    /**
     * Always reports initialized on the main looper without contacting AppLovin.
     */
    public void initialize(AppLovinSdkInitializationConfiguration config, final SdkInitializationListener listener) {
        Log.i(TAG, "initialize sdkKey=" + config.getSdkKey() + " mediationProvider=" + config.getMediationProvider());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "onSdkInitialized");
                listener.onSdkInitialized(new AppLovinSdkConfiguration() { });
            }
        });
    }

    /**
     * Only logs; no debugger screen opens.
     */
    public void showMediationDebugger() {
        Log.i(TAG, "showMediationDebugger");
    }
}
