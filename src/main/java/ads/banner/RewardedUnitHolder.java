/*
 * Process-wide holder for the rewarded ad. Its create asks RewardedAds.getInstance for the ad, and
 * refresh reloads it with a bid when it is not ready.
 */
package ads.banner;

import android.app.Activity;

import belteVo.RewardedAds;

/**
 * Holds the rewarded ad's MAX unit, its Amazon bid slot and the game Activity, and builds the RewardedAds from them.
 */
public class RewardedUnitHolder extends AdUnitHolder<RewardedAds> {
    private static RewardedUnitHolder instance;

    /**
     * Synchronized lazy creation, so every caller shares one holder.
     */
    public static synchronized RewardedUnitHolder getInstance() {
        if (instance == null) {
            instance = new RewardedUnitHolder();
        }
        return instance;
    }

    @Override
    RewardedAds create(String adUnitId, boolean amazonOn, String amazonSlot, Activity activity) {
        return RewardedAds.getInstance(adUnitId, amazonOn, amazonSlot, activity);
    }

    /** Loads the rewarded ad again if one was set up and holds no ad now. */
    public void refresh() {
        // Does nothing before getAds has built the ad, because ads stays null until then.
        if (ads != null && !ads.isReady()) {
            ads.loadWithBid();
        }
    }
}
