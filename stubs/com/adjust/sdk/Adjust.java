/*
 * Stand-in for the Adjust SDK (com.adjust.sdk.Adjust). There is no Adjust server here: the SDK starts only
 * with a valid AdjustConfig, tracks valid events (skipping an order id it has seen), and answers the
 * attribution and adid reads on the main looper with what it holds (nothing comes from a server, so null).
 * Reads made before the start wait for it, as in the real SDK. Every call is logged under the tag "Adjust".
 */
package com.adjust.sdk;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class Adjust {
    private static final String TAG = "Adjust";
    private static final String SDK_VERSION = "android5-standin";

    private static AdjustConfig config;
    private static AdjustAttribution attribution;
    private static String adid;
    private static final Set<String> orderIds = new HashSet<>();
    private static final List<Runnable> waitingForStart = new ArrayList<>();

    private Adjust() {
    }

    public static void initSdk(AdjustConfig adjustConfig) {
        Log.d(TAG, "initSdk");
        if (adjustConfig == null || !adjustConfig.isValid()) {
            Log.e(TAG, "AdjustConfig not initialized correctly: SDK not started");
            return;
        }
        config = adjustConfig;
        Log.d(TAG, "started token=" + config.appToken + " environment=" + config.environment);
        for (Runnable r : waitingForStart) onMain(r);
        waitingForStart.clear();
    }

    public static void trackEvent(AdjustEvent event) {
        Log.d(TAG, "trackEvent token=" + event.eventToken + " revenue=" + event.revenue + " currency="
                + event.currency + " orderId=" + event.orderId);
        if (config == null) {
            Log.e(TAG, "SDK not started: event dropped");
        } else if (!event.isValid()) {
            Log.e(TAG, "Malformed event token '" + event.eventToken + "': event dropped");
        } else if (event.orderId != null && !orderIds.add(event.orderId)) {
            Log.w(TAG, "Skipping duplicated order id " + event.orderId);
        } else {
            Log.i(TAG, "tracked " + event.eventToken);
        }
    }

    public static void getAttribution(OnAttributionReadListener listener) {
        Log.d(TAG, "getAttribution");
        whenStarted(() -> listener.onAttributionRead(attribution));
    }

    public static void getAdid(OnAdidReadListener listener) {
        Log.d(TAG, "getAdid");
        whenStarted(() -> listener.onAdidRead(adid));
    }

    public static void getSdkVersion(OnSdkVersionReadListener listener) {
        Log.d(TAG, "getSdkVersion");
        // A fixed string in this stub; the real SDK reports its own version.
        onMain(() -> listener.onSdkVersionRead(SDK_VERSION));
    }

    private static void whenStarted(Runnable r) {
        if (config != null) {
            onMain(r);
        } else {
            waitingForStart.add(r);
        }
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
