/* Stand-in for AppLovin MAX's com.applovin.sdk.AppLovinSdkConfiguration (handed to the init listener; no members are called). */
package com.applovin.sdk;

public interface AppLovinSdkConfiguration {
}
