/* Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinTermsAndPrivacyPolicyFlowSettings: logs what it is given. */
package com.applovin.sdk;

import android.net.Uri;
import android.util.Log;

public class AppLovinTermsAndPrivacyPolicyFlowSettings {
    private static final String TAG = "AppLovinTermsAndPrivacyPolicyFlowSettings";

    /**
     * Only logs; no consent flow is ever shown.
     */
    public void setEnabled(boolean enabled) {
        Log.i(TAG, "setEnabled " + enabled);
    }

    public void setPrivacyPolicyUri(Uri uri) {
        Log.i(TAG, "setPrivacyPolicyUri " + uri);
    }
}
