/* Stand-in for AppLovin MAX's com.applovin.mediation.MaxAd: the ad a stand-in ad object reports. */
package com.applovin.mediation;

public interface MaxAd {
    String getAdUnitId();

    String getPlacement();

    double getRevenue();
}
