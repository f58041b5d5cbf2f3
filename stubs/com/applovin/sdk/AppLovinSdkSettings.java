/* Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkSettings: logs what it is given. */
package com.applovin.sdk;

import android.util.Log;

public class AppLovinSdkSettings {
    private final AppLovinTermsAndPrivacyPolicyFlowSettings flowSettings = new AppLovinTermsAndPrivacyPolicyFlowSettings();

    /**
     * Only logs; SDK log output is unchanged.
     */
    public void setVerboseLogging(boolean verbose) {
        Log.i("AppLovinSdkSettings", "setVerboseLogging " + verbose);
    }

    public AppLovinTermsAndPrivacyPolicyFlowSettings getTermsAndPrivacyPolicyFlowSettings() {
        return flowSettings;
    }
}
