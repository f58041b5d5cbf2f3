/*
 * Each callback passes the InterstitialAd slot that raised it, so one listener can serve several
 * slots.
 */
package ads;

/**
 * Interstitial events from a provider's slot to the ad manager.
 */
public interface AdListener {
    void onAdFinished(InterstitialAd ad);

    void onAdShown(InterstitialAd ad);

    void onAdClosed(InterstitialAd ad);

    void onAdLoaded(InterstitialAd ad);
}
