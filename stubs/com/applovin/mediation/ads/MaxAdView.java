/* Stand-in for AppLovin MAX's com.applovin.mediation.ads.MaxAdView (banner), plain: a load reports loaded on the main looper. */
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;

public class MaxAdView extends FrameLayout {
    private static final String TAG = "MaxAdView";
    private final String adUnitId;
    private MaxAdViewAdListener listener;

    public MaxAdView(String adUnitId, Activity activity) {
        super(activity);
        this.adUnitId = adUnitId;
        Log.i(TAG, "create " + adUnitId);
    }

    public void setListener(MaxAdViewAdListener listener) {
        this.listener = listener;
    }

    public void setLocalExtraParameter(String key, Object value) {
        Log.i(TAG, "setLocalExtraParameter " + key + "=" + value);
    }

    /**
     * Always reports onAdLoaded on the main looper, with revenue 0 and no placement, and never
     * onAdLoadFailed; the MAX banner loads over the network and can fail.
     */
    public void loadAd() {
        Log.i(TAG, "loadAd " + adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.onAdLoaded(new MaxAd() {
                @Override public String getAdUnitId() { return adUnitId; }
                @Override public String getPlacement() { return null; }
                @Override public double getRevenue() { return 0; }
            });
        });
    }

    public void startAutoRefresh() {
        Log.i(TAG, "startAutoRefresh " + adUnitId);
    }

    public void stopAutoRefresh() {
        Log.i(TAG, "stopAutoRefresh " + adUnitId);
    }

    public void destroy() {
        Log.i(TAG, "destroy " + adUnitId);
        listener = null;
    }
}
