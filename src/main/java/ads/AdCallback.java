/*
 * Each callback passes the RewardedAd slot that raised it, so one listener can serve several
 * slots.
 */
package ads;

/**
 * Rewarded events from a provider's slot to the ad manager; finished means the reward was earned.
 */
public interface AdCallback {
    void onAdShown(RewardedAd ad);

    void onAdClosed(RewardedAd ad);

    void onAdLoaded(RewardedAd ad);

    void onAdFinished(RewardedAd ad);
}
