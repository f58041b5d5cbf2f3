/* Stand-in for the Facebook core SDK (com.facebook.FacebookSdk): logs the debug switches it is given. */
package com.facebook;

import android.util.Log;

public final class FacebookSdk {
    private static final String TAG = "FacebookSdk";

    private FacebookSdk() {
    }

    /**
     * Only logs; SDK debug output is unchanged.
     */
    public static void setIsDebugEnabled(boolean enabled) {
        Log.d(TAG, "setIsDebugEnabled " + enabled);
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.d(TAG, "addLoggingBehavior " + behavior);
    }
}
