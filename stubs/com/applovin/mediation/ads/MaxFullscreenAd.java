/*
 * Stand-in part shared by the AppLovin MAX fullscreen ads (MaxInterstitialAd, MaxRewardedAd), plain: on the main
 * looper a load reports loaded; a show of a loaded ad reports displayed, then its revenue to the revenue listener,
 * then hidden (rewarded: rewarded before hidden); a show of an ad that is not loaded reports a display failure.
 * Logs what it receives under the ad class's simple name.
 */
package com.applovin.mediation.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

abstract class MaxFullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final String adUnitId;
    private final String tag = getClass().getSimpleName();
    private MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;

    MaxFullscreenAd(String adUnitId) {
        this.adUnitId = adUnitId;
        Log.i(tag, "create " + adUnitId);
    }

    void listen(MaxAdListener listener) {
        this.listener = listener;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        Log.i(tag, "setRevenueListener " + adUnitId);
        this.revenueListener = revenueListener;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public boolean isReady() {
        return ready;
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.i(tag, "setLocalExtraParameter " + key + "=" + value);
    }

    /**
     * Every load succeeds here; the MAX fullscreen ads load over the network and can report
     * onAdLoadFailed.
     */
    public void loadAd() {
        Log.i(tag, "loadAd " + adUnitId);
        main.post(() -> {
            ready = true;
            if (listener != null) listener.onAdLoaded(ad(null));
        });
    }

    public void showAd() {
        showAd(null);
    }

    /**
     * Displayed, revenue (always 0), reward and hidden all come in one main-looper run with no
     * onAdClicked; MAX reports them as the user watches and closes the ad.
     */
    public void showAd(final String placement) {
        Log.i(tag, "showAd " + adUnitId + " placement=" + placement);
        main.post(() -> {
            if (listener == null) return;
            MaxAd ad = ad(placement);
            if (!ready) {
                listener.onAdDisplayFailed(ad, () -> "ad not ready");
                return;
            }
            ready = false;
            listener.onAdDisplayed(ad);
            if (revenueListener != null) revenueListener.onAdRevenuePaid(ad);
            if (listener instanceof MaxRewardedAdListener) {
                ((MaxRewardedAdListener) listener).onUserRewarded(ad, new MaxReward() { });
            }
            listener.onAdHidden(ad);
        });
    }

    private MaxAd ad(final String placement) {
        return new MaxAd() {
            @Override public String getAdUnitId() { return adUnitId; }
            @Override public String getPlacement() { return placement; }
            @Override public double getRevenue() { return 0; }
        };
    }
}
