/* Stand-in for Amazon APS's com.amazon.device.ads.AdRegistration: logs what it is given. */
package com.amazon.device.ads;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class AdRegistration {
    private static final String TAG = "AdRegistration";
    private static AdRegistration instance;

    /**
     * Every method here only logs, whereas the Amazon SDK would configure itself from these calls.
     */
    public static synchronized AdRegistration getInstance(String appKey, Context context) {
        Log.i(TAG, "getInstance appKey=" + appKey);
        if (instance == null) instance = new AdRegistration();
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info) {
        Log.i(TAG, "setAdNetworkInfo " + info.getAdNetwork());
    }

    public static void setMRAIDSupportedVersions(String[] versions) {
        Log.i(TAG, "setMRAIDSupportedVersions " + Arrays.toString(versions));
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy) {
        Log.i(TAG, "setMRAIDPolicy " + policy);
    }

    public static void enableTesting(boolean enable) {
        Log.i(TAG, "enableTesting " + enable);
    }

    public static void enableLogging(boolean enable) {
        Log.i(TAG, "enableLogging " + enable);
    }
}
