/* Stand-in for AppLovin MAX's com.applovin.mediation.MaxReward (passed to onUserRewarded; no members are called). */
package com.applovin.mediation;

public interface MaxReward {
}
