/*
 * Wraps an AppLovin MAX interstitial ad so that callers get its events through one optional
 * listener, while most events are also logged through AdEventLogger. The constructor builds the ad
 * and installs forwarding listeners. loadWithBid is the public way to load: it may first fetch an
 * Amazon bid once, attach the result to the ad, and only then call the private load step. That
 * load step reports a transaction to Tracker before asking MAX to load. isReady and the show
 * methods then act on the same single ad object.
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
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import strings.StringDecoder;

public class InterstitialAds {

    private MaxInterstitialAd interstitialAd;
    private boolean bidEnabled;
    /**
     * Starts true and is cleared by the first bid attempt, so at most one Amazon request is made
     * per instance.
     */
    private boolean bidAllowed = true;
    private String amazonSlotId;
    /**
     * May stay null; the callbacks read it at each event, so it can be set before or after loading
     * starts.
     */
    private MaxAdListener adListener;

    public InterstitialAds(String adUnitId, boolean bidEnabled, String amazonSlotId, Activity activity) {
        this.bidEnabled = bidEnabled;
        this.amazonSlotId = amazonSlotId;
        this.interstitialAd = new MaxInterstitialAd(adUnitId, activity);

        // Each callback forwards to adListener first and then logs; load and display failures are
        // only forwarded, not logged.
        interstitialAd.setListener(new MaxAdListener() {
            @Override public void onAdLoaded(MaxAd ad) {
                if (adListener != null) adListener.onAdLoaded(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onAdLoadFailed(String unitId, MaxError err) {
                if (adListener != null) adListener.onAdLoadFailed(unitId, err);
            }
            @Override public void onAdDisplayed(MaxAd ad) {
                if (adListener != null) adListener.onAdDisplayed(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onAdDisplayFailed(MaxAd ad, MaxError err) {
                if (adListener != null) adListener.onAdDisplayFailed(ad, err);
            }
            @Override public void onAdClicked(MaxAd ad) {
                if (adListener != null) adListener.onAdClicked(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
            @Override public void onAdHidden(MaxAd ad) {
                if (adListener != null) adListener.onAdHidden(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
        });

        // Revenue events are logged twice, first as revenue and then as a named event.
        interstitialAd.setRevenueListener(new com.applovin.mediation.MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                AdEventLogger.logRevenue(ad);
                AdEventLogger.logEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), ad);
            }
        });
    }

    /**
     * Reports a zero-value transaction, with the ad unit id in two argument positions and two null
     * extras, then starts the MAX load; it is reached only through loadWithBid.
     */
    private void loadInterstitial() {

        final double value=0.0;
        final String currency=(StringDecoder.decode("",""));

        Tracker.trackTransactionDetailed(
                (StringDecoder.decode("","")),
                (StringDecoder.decode("","")),
                interstitialAd.getAdUnitId(),
                (StringDecoder.decode("","")),
                (StringDecoder.decode("","")),
                value,
                currency,
                interstitialAd.getAdUnitId(),
                null,
                null
        );

        interstitialAd.loadAd();
    }

    public boolean isReady() {
        return interstitialAd.isReady();
    }

    /**
     * The MAX load waits for Amazon's answer only when bidding is on, the slot id is non-empty and
     * no earlier attempt was made. For example, the first call sends the bid request and the
     * second goes straight to loadInterstitial. Success and failure both lead to a load, so a
     * failed bid does not stop the ad from loading.
     */
    public void loadWithBid() {
        // The Amazon bid is requested only before the first load
        if (bidEnabled && bidAllowed && !TextUtils.isEmpty(amazonSlotId)) {
            // Cleared before the asynchronous request, so a call made while the bid is pending
            // does not send another one.
            bidAllowed = false;

            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(amazonSlotId));
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    if (null != interstitialAd) {
                        // The error object is stored on the ad under a local extra key before
                        // loading, just as the success path stores the response.
                        interstitialAd.setLocalExtraParameter((StringDecoder.decode("","")), adError);
                        loadInterstitial();
                    }
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    if (null != interstitialAd) {
                        interstitialAd.setLocalExtraParameter((StringDecoder.decode("","")), dtbAdResponse);
                        loadInterstitial();
                    }
                }
            });
        } else {
            loadInterstitial();
        }
    }

    public void showWithPlacement(String placement) {
        interstitialAd.showAd(placement);
    }

    public void setAdListener(MaxAdListener listener) {
        this.adListener = listener;
    }

    public void show() {
        interstitialAd.showAd();
    }

    public void showFromActivity(Activity context, String placement) {
        showWithPlacement(placement);
    }
}
