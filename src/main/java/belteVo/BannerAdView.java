/*
 * Wraps one MAX banner view. When bidding is on, a slot id is set and no bid has been tried yet,
 * loadAd first asks Amazon for a 320x50 bid and starts the MAX load from the bid callback with the
 * result attached. show and detach start and stop the view's auto refresh.
 */
package belteVo;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.ads.MaxAdView;

/**
 * The banner sibling of InterstitialAds and RewardedAds: a MAX banner view for one unit; with bidding on, an Amazon
 * 320x50 bid for the slot goes with its first load.
 */
public class BannerAdView {
    private final MaxAdView adView;
    private final boolean bidEnabled;
    private final String amazonSlotId;
    /**
     * Cleared before the first bid is sent, so each view bids at most once and every later load
     * goes straight to MAX.
     */
    private boolean bidAllowed = true;

    public BannerAdView(String adUnitId, boolean bidEnabled, String amazonSlotId, Activity activity) {
        this.bidEnabled = bidEnabled;
        this.amazonSlotId = amazonSlotId;
        this.adView = new MaxAdView(adUnitId, activity);
    }

    public void setAdListener(MaxAdViewAdListener listener) {
        adView.setListener(listener);
    }

    public void loadAd() {
        if (bidEnabled && bidAllowed && !TextUtils.isEmpty(amazonSlotId)) {
            bidAllowed = false;
            DTBAdRequest request = new DTBAdRequest();
            request.setSizes(new DTBAdSize(320, 50, amazonSlotId));
            request.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    // Success and failure both pass the Amazon result as a local extra and then
                    // load, so a failed bid never blocks the banner.
                    adView.setLocalExtraParameter("amazon_ad_error", adError);
                    adView.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse response) {
                    adView.setLocalExtraParameter("amazon_ad_response", response);
                    adView.loadAd();
                }
            });
        } else {
            adView.loadAd();
        }
    }

    public View getView() {
        return adView;
    }

    public void detach() {
        // Refresh is stopped before the view is destroyed.
        adView.stopAutoRefresh();
        adView.destroy();
    }

    public void show() {
        adView.setVisibility(View.VISIBLE);
        adView.startAutoRefresh();
    }
}
