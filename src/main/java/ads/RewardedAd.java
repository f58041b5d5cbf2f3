/*
 * Adds the rewarded callback, an interstitial flag and the show call to AdSlot's throttle;
 * callback stays null until setListener is called.
 */
package ads;

import android.app.Activity;

/**
 * A provider's rewarded slot; shown with setInterstitial(true) it stands in for an interstitial.
 * isReady (also named isLoaded) means an ad is loaded and the throttle lets it show now.
 */
public abstract class RewardedAd extends AdSlot {
    protected AdCallback callback;
    /**
     * False until setInterstitial(true); this class only stores it for callers to read.
     */
    private boolean interstitial;

    public void setListener(AdCallback callback) {
        this.callback = callback;
    }

    public void setInterstitial(boolean interstitial) {
        this.interstitial = interstitial;
    }

    public boolean isInterstitial() {
        return interstitial;
    }

    public abstract boolean isReady();

    /**
     * Lets rewarded slots answer the same isLoaded question interstitial slots do.
     */
    public boolean isLoaded() {
        return isReady();
    }

    public abstract void show(Activity activity, String placement);
}
