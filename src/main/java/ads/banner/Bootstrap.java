package ads.banner;

import android.app.Activity;
import android.text.TextUtils;

import belteVo.RewardedAds;

/**
 * Holds the rewarded ad's MAX unit, its Amazon bid slot and the game Activity, and builds the RewardedAds from them.
 */
public class Bootstrap {
    private static Bootstrap instance;
    private String adUnitId = "";
    private boolean amazonOn = false;
    private String amazonSlot = "";
    private Activity activity;
    private RewardedAds ads;

    public static synchronized Bootstrap getInstance() {
        if (instance == null) {
            instance = new Bootstrap();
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

    /** The rewarded ad, built once the unit and the Activity are known; null before. */
    public RewardedAds getAds() {
        if (ads == null && !TextUtils.isEmpty(adUnitId) && activity != null) {
            ads = RewardedAds.getInstance(adUnitId, amazonOn, amazonSlot, activity);
        }
        return ads;
    }

    /** Loads the rewarded ad again if one was set up and holds no ad now. */
    public void refresh() {
        if (ads != null && !ads.isReady()) {
            ads.loadWithBid();
        }
    }
}
