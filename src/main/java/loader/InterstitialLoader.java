/*
 * Wraps the interstitial unit from InterstitialUnitHolder as an InterstitialAd. load fetches the
 * unit lazily and starts a bidding load, and the MAX callbacks report back through the base
 * class's listener. After a display failure or a close, it starts the next load itself, so a new
 * ad is requested without another load call.
 */
package loader;

import ads.InterstitialAd;
import ads.banner.InterstitialUnitHolder;
import analytics.upload.Logger;
import belteVo.InterstitialAds;

import android.app.Activity;
import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;

/**
 * The AppLovin MAX interstitial slot: drives the InterstitialAds that InterstitialUnitHolder builds, turns MAX events into
 * AdListener events and loads the next ad once one is closed.
 */
public class InterstitialLoader extends InterstitialAd {
    private static final String TAG = "InterstitialLoader";
    private final String providerId;
    private InterstitialAds ads;

    public InterstitialLoader(Context context, String providerId) {
        this.providerId = providerId;
    }

    @Override
    public void load() {
        // The unit is fetched on the first load; if the holder has none yet, the call only warns,
        // and the next load retries.
        if (ads == null) {
            ads = InterstitialUnitHolder.getInstance().getAds();
            if (ads == null) {
                Logger.warn(TAG, "no interstitial unit or activity for provider " + providerId);
                return;
            }
            // The MAX listener is attached once, when the unit is first obtained.
            ads.setAdListener(maxListener);
        }
        // An ad that is already ready is reported as loaded at once, without a new request.
        if (ads.isReady()) {
            if (listener != null) listener.onAdLoaded(this);
        } else {
            ads.loadWithBid();
        }
    }

    @Override
    public boolean isLoaded() {
        // Also requires the base class's canShow, so a ready ad may still be held back.
        return ads != null && ads.isReady() && canShow();
    }

    @Override
    public void show(Activity activity, String placement) {
        // Does nothing when no ad is loaded, and no callback tells the caller.
        if (!isLoaded()) return;
        // Kept on the base class's placement field before the ad is shown.
        this.placement = placement;
        ads.showFromActivity(activity, placement);
    }

    @Override
    public String getAdUnitId() {
        return InterstitialUnitHolder.getInstance().getAdUnitId();
    }

    private final MaxAdListener maxListener = new MaxAdListener() {
        @Override
        public void onAdLoaded(MaxAd ad) {
            if (listener != null) listener.onAdLoaded(InterstitialLoader.this);
        }

        @Override
        public void onAdLoadFailed(String adUnitId, MaxError error) {
            // Only logged: the listener gets no failure callback and no retry starts here, so a
            // later load call must ask again.
            Logger.warn(TAG, "load failed " + adUnitId + ": " + error.getAdLoadFailureInfo());
        }

        @Override
        public void onAdDisplayed(MaxAd ad) {
            // The base class's markShown runs before the listener's onAdShown.
            markShown();
            if (listener != null) listener.onAdShown(InterstitialLoader.this);
        }

        @Override
        public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            // ads is set here because this listener is attached only after ads was obtained; the
            // failed ad is replaced by a fresh load.
            ads.loadWithBid();
        }

        @Override
        public void onAdClicked(MaxAd ad) {
        }

        @Override
        public void onAdHidden(MaxAd ad) {
            if (listener != null) {
                // Finished is reported before closed, and then the next ad is requested so one may
                // be ready for the next show.
                listener.onAdFinished(InterstitialLoader.this);
                listener.onAdClosed(InterstitialLoader.this);
            }
            ads.loadWithBid();
        }
    };
}
