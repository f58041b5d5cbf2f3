/*
 * Collects a unit id, the bid flag and slot, and an Activity through separate setters. It builds
 * the ad lazily on the first getAds call that has both a non-empty unit id and an Activity, and
 * subclasses supply create.
 */
package ads.banner;

import android.app.Activity;
import android.text.TextUtils;

/**
 * Holds one full-screen ad's MAX unit, its Amazon bid slot and the game Activity, and builds the ad from them.
 */
abstract class AdUnitHolder<T> {
    private String adUnitId = "";
    private boolean amazonOn = false;
    private String amazonSlot = "";
    private Activity activity;
    /**
     * Package-visible so subclasses can act on the built ad; null until getAds has built it.
     */
    T ads;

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

    /** The ad, built once the unit and the Activity are known; null before. */
    public T getAds() {
        // Built at most once: later setValue or setActivity calls never rebuild an ad that already
        // exists.
        if (ads == null && !TextUtils.isEmpty(adUnitId) && activity != null) {
            ads = create(adUnitId, amazonOn, amazonSlot, activity);
        }
        return ads;
    }

    abstract T create(String adUnitId, boolean amazonOn, String amazonSlot, Activity activity);
}
