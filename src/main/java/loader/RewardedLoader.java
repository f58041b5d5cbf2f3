/*
 * Connects one shared MAX rewarded ad to the RewardedAd contract. load() fetches the RewardedAds
 * from RewardedUnitHolder the first time it finds one and attaches maxListener to it. After that,
 * load() either reports an ad that is already loaded or starts a bid load. maxListener forwards
 * the MAX events to the inherited callback and starts the next load after a close or a failed
 * display. isReady and show do nothing useful until a load() has found the unit.
 */
package loader;

import ads.RewardedAd;
import ads.banner.RewardedUnitHolder;
import analytics.upload.Logger;
import belteVo.RewardedAds;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

/**
 * The AppLovin MAX rewarded slot: drives the RewardedAds that RewardedUnitHolder builds, turns MAX events into AdCallback
 * events (a reward earned is onAdFinished) and loads the next ad once one is closed.
 */
public class RewardedLoader extends RewardedAd {
    private static final String TAG = "RewardedLoader";
    private final String providerId;
    /**
     * Null until load() gets a unit from the holder. The listener methods use it without a null
     * check; this holds up because the listener is attached only after this field is set.
     */
    private RewardedAds ads;

    public RewardedLoader(Context context, String providerId) {
        this.providerId = providerId;
    }

    @Override
    public void load() {
        // The lookup runs again on every load() until the holder returns a unit, so an early load
        // only logs and leaves the slot empty.
        if (ads == null) {
            ads = RewardedUnitHolder.getInstance().getAds();
            if (ads == null) {
                Logger.warn(TAG, "no rewarded unit or activity for provider " + providerId);
                return;
            }
            ads.setRewardedListener(maxListener);
        }
        // An ad that is already loaded is reported at once, with no new bid. Otherwise onAdLoaded
        // arrives later through maxListener.
        if (ads.isReady()) {
            if (callback != null) callback.onAdLoaded(this);
        } else {
            ads.loadWithBid();
        }
    }

    @Override
    public boolean isReady() {
        return ads != null && ads.isReady() && canShow();
    }

    @Override
    public void show(Activity activity, String placement) {
        if (!isReady()) return;
        this.placement = placement;
        ads.showFromActivity(activity, placement);
    }

    @Override
    public String getAdUnitId() {
        return RewardedUnitHolder.getInstance().getAdUnitId();
    }

    private final MaxRewardedAdListener maxListener = new MaxRewardedAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            if (callback != null) callback.onAdLoaded(RewardedLoader.this);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            Logger.warn(TAG, "load failed " + adUnitId + ": " + error.getAdLoadFailureInfo());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            markShown();
            if (callback != null) callback.onAdShown(RewardedLoader.this);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // A failed display sends nothing to the callback; the slot only reloads so a later
            // isReady can succeed.
            ads.loadWithBid();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (callback != null) callback.onAdClosed(RewardedLoader.this);
            // onAdClosed goes out before the reload, and the reload keeps one ad on hand for the
            // next show.
            ads.loadWithBid();
        }

        @Override
        public void onUserRewarded(MaxAd ad, MaxReward reward) {
            // The reward, not the close, is what produces onAdFinished. If MAX never calls
            // onUserRewarded, the callback gets only onAdClosed.
            if (callback != null) callback.onAdFinished(RewardedLoader.this);
        }
    };
}
