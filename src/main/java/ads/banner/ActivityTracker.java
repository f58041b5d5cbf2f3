package ads.banner;

import android.app.Activity;
import android.text.TextUtils;

import belteVo.InterstitialAds;

/**
 * Holds the interstitial's MAX unit, its Amazon bid slot and the game Activity, and builds the InterstitialAds from them.
 */
public class ActivityTracker {
    private static ActivityTracker instance;
    private String adUnitId = "";
    private boolean amazonOn = false;
    private String amazonSlot = "";
    private Activity activity;
    private InterstitialAds ads;

    public static synchronized ActivityTracker getInstance() {
        if (instance == null) {
            instance = new ActivityTracker();
        }
        return instance;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setValue(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setValue(boolean amazonOn, String amazonSlot) {
        this.amazonOn = amazonOn;
        this.amazonSlot = amazonSlot;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    /** The interstitial ad, built once the unit and the Activity are known; null before. */
    public InterstitialAds getAds() {
        if (ads == null && !TextUtils.isEmpty(adUnitId) && activity != null) {
            ads = new InterstitialAds(adUnitId, amazonOn, amazonSlot, activity);
        }
        return ads;
    }
}
