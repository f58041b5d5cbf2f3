/*
 * Adds the interstitial listener and the show call to AdSlot's throttle; subclasses report load
 * and show events through listener, which stays null until setListener is called.
 */
package ads;

import android.app.Activity;

/**
 * A provider's interstitial slot; isLoaded means an ad is loaded and the throttle lets it show now.
 */
public abstract class InterstitialAd extends AdSlot {
    protected AdListener listener;

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public abstract boolean isLoaded();

    public abstract void show(Activity activity, String placement);
}
