/*
 * Process-wide holder for the interstitial; its create constructs a new InterstitialAds from the
 * values set on the holder.
 */
package ads.banner;

import android.app.Activity;

import belteVo.InterstitialAds;

/**
 * Holds the interstitial's MAX unit, its Amazon bid slot and the game Activity, and builds the InterstitialAds from them.
 */
public class InterstitialUnitHolder extends AdUnitHolder<InterstitialAds> {
    private static InterstitialUnitHolder instance;

    /**
     * Synchronized, so first calls from several threads still share one holder.
     */
    public static synchronized InterstitialUnitHolder getInstance() {
        if (instance == null) {
            instance = new InterstitialUnitHolder();
        }
        return instance;
    }

    @Override
    InterstitialAds create(String adUnitId, boolean amazonOn, String amazonSlot, Activity activity) {
        return new InterstitialAds(adUnitId, amazonOn, amazonSlot, activity);
    }
}
