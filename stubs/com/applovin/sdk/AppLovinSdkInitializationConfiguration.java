/* Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkInitializationConfiguration and its Builder: holds what it is given. */
package com.applovin.sdk;

import android.content.Context;
import android.util.Log;

public class AppLovinSdkInitializationConfiguration {
    private final String sdkKey;
    private final String mediationProvider;

    private AppLovinSdkInitializationConfiguration(String sdkKey, String mediationProvider) {
        this.sdkKey = sdkKey;
        this.mediationProvider = mediationProvider;
    }

    /**
     * The context is ignored.
     */
    public static Builder builder(String sdkKey, Context context) {
        Log.i("AppLovinSdkInitializationConfiguration", "builder sdkKey=" + sdkKey);
        return new Builder(sdkKey);
    }

    String getSdkKey() {
        return sdkKey;
    }

    String getMediationProvider() {
        return mediationProvider;
    }

    public static class Builder {
        private final String sdkKey;
        private String mediationProvider;

        Builder(String sdkKey) {
            this.sdkKey = sdkKey;
        }

        public Builder setMediationProvider(String provider) {
            mediationProvider = provider;
            return this;
        }

        public AppLovinSdkInitializationConfiguration build() {
            return new AppLovinSdkInitializationConfiguration(sdkKey, mediationProvider);
        }
    }
}
