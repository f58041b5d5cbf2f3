/*
 * Wraps AppLovin MAX rewarded ads and keeps one wrapper per ad unit id in a static map, so
 * repeated getInstance calls share the same ad and its state. Each wrapper forwards every ad event
 * to an optional rewarded listener and logs most of them through AdEventLogger. Revenue is logged
 * and then forwarded to a separate optional revenue listener. Loading goes through loadWithBid,
 * which may fetch one Amazon video bid first, attach it to the ad, and then run the private load
 * step that reports a transaction to Tracker and calls loadAd.
 */
package belteVo;

import analytics.upload.Tracker;

import android.app.Activity;
import android.text.TextUtils;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.HashMap;
import java.util.Map;

import strings.StringDecoder;

public class RewardedAds {
    private MaxRewardedAd rewardedAd;
    private boolean bidEnabled;
    private boolean bidAllowed = true;
    private String amazonSlotId;
    private MaxRewardedAdListener rewardedListener;
    private MaxAdRevenueListener revenueListener;

    /**
     * Keyed by ad unit id; entries are never removed, so a wrapper lives as long as the class.
     */
    private static final Map<String, RewardedAds> instances = new HashMap<>();

    /**
     * Private so that construction goes through getInstance and its cache; the MAX ad itself is
     * obtained through MaxRewardedAd.getInstance rather than created with new.
     */
    private RewardedAds(String adUnitId, boolean bidEnabled, String amazonSlotId, Activity context) {
        this.bidEnabled = bidEnabled;
        this.amazonSlotId = amazonSlotId;
        this.rewardedAd = MaxRewardedAd.getInstance(adUnitId, context);

        rewardedAd.setListener(new MaxRewardedAdListener() {
            @Override public void onAdLoaded(MaxAd ad) {
                if (rewardedListener != null) rewardedListener.onAdLoaded(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onAdLoadFailed(String unitId, MaxError err) {
                if (rewardedListener != null) rewardedListener.onAdLoadFailed(unitId, err);
            }
            @Override public void onAdDisplayed(MaxAd ad) {
                if (rewardedListener != null) rewardedListener.onAdDisplayed(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onAdDisplayFailed(MaxAd ad, MaxError err) {
                if (rewardedListener != null) rewardedListener.onAdDisplayFailed(ad, err);
            }
            @Override public void onAdClicked(MaxAd ad) {
                if (rewardedListener != null) rewardedListener.onAdClicked(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onAdHidden(MaxAd ad) {
                if (rewardedListener != null) rewardedListener.onAdHidden(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onUserRewarded(MaxAd ad, com.applovin.mediation.MaxReward reward) {
                if (rewardedListener != null) rewardedListener.onUserRewarded(ad, reward);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
        });

        // Logs revenue, then hands the ad to revenueListener if one is set, then logs a named
        // event, so the outside listener runs between the two logs.
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                AdEventLogger.logRevenue(ad);
                if (revenueListener != null) {
                    revenueListener.onAdRevenuePaid(ad);
                }
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
        });
    }

    /**
     * Reports a zero-value transaction that names the ad unit id twice, then calls loadAd.
     */
    private void loadRewarded() {
        final double value=0.0;
        final String currency=(StringDecoder.decode("",""));

        Tracker.trackTransactionDetailed(
                (StringDecoder.decode("","")),
                (StringDecoder.decode("","")),
                rewardedAd.getAdUnitId(),
                (StringDecoder.decode("","")),
                (StringDecoder.decode("","")),
                value,
                currency,
                rewardedAd.getAdUnitId(),
                null,
                null
        );
        rewardedAd.loadAd();
    }

    /**
     * Returns the cached wrapper when the id was seen before and ignores the other arguments. For
     * example, a first call with bidding on and a later call with bidding off for the same id both
     * get the bidding-on wrapper.
     */
    public static RewardedAds getInstance(String adUnitId, boolean bidEnabled, String amazonSlotId, Activity context) {
        RewardedAds ads = instances.get(adUnitId);
        if (ads != null) return ads;

        ads = new RewardedAds(adUnitId, bidEnabled, amazonSlotId, context);
        instances.put(adUnitId, ads);
        return ads;
    }

    public boolean isReady() {
        return rewardedAd.isReady();
    }

    /**
     * Because wrappers are shared per ad unit, the single bid attempt is made once per ad unit id,
     * not once per caller.
     */
    public void loadWithBid() {
        // The Amazon bid is requested only before the first load
        if (bidEnabled && bidAllowed && !TextUtils.isEmpty(amazonSlotId)) {
            bidAllowed = false;

            DTBAdRequest loader = new DTBAdRequest();
            // Asks Amazon for a 320 by 480 video slot.
            loader.setSizes(new DTBAdSize.DTBVideo(320, 480, amazonSlotId));
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    if (null != rewardedAd) {
                        // Both outcomes are stored under the same local extra key before loading,
                        // so the ad loads whether or not the bid succeeded.
                        rewardedAd.setLocalExtraParameter((StringDecoder.decode("","")), adError);
                        loadRewarded();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    if (null != rewardedAd) {
                        rewardedAd.setLocalExtraParameter((StringDecoder.decode("","")), dtbAdResponse);
                        loadRewarded();
                    }
                }
            });
        } else {
            loadRewarded();
        }
    }

    public void showWithPlacement(String placement) {
        rewardedAd.showAd(placement);
    }

    /**
     * Replaces any earlier listener; since the wrapper is shared per ad unit, the last caller's
     * listener receives the events for every holder.
     */
    public void setRewardedListener(MaxRewardedAdListener listener) {
        this.rewardedListener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener listener) {
        this.revenueListener = listener;
    }

    public void show() {
        rewardedAd.showAd();
    }

    public void showFromActivity(Activity context, String placement) {
        showWithPlacement(placement);
    }
}
