/*
 * Holds at most one interstitial loader and one rewarded loader and forwards their events to
 * whatever outer listener and callback are registered. init creates both loaders with fixed ids;
 * the load methods can also create them from config. The load methods scan a provider array for
 * the entry with the expected id, copy its delay and interval onto the loader, then start loading
 * once the app context is initialized. The show and readiness methods treat an absent loader as
 * not ready.
 */
package analytics.usage;

import ads.AdCallback;
import ads.AdListener;
import ads.InterstitialAd;
import ads.RewardedAd;

import android.app.Activity;
import android.text.TextUtils;

import core.AppContext;
import loader.InterstitialLoader;
import loader.RewardedLoader;
import analytics.upload.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdManager {
    private final String tag = LookupStrings.StringDecoder.decode("", "");

    /**
     * Null until init runs or a matching config entry creates the loader.
     */
    private InterstitialAd interstitial = null;
    private RewardedAd rewarded = null;

    /**
     * Created lazily on the first getInstance call.
     */
    private static AdManager instance = null;
    private AdManager() {

    }

    /**
     * Looks up the outer listener on every event, so setListener can be called after the loaders
     * are wired and still take effect; with no listener set, events are dropped.
     */
    private AdListener innerListener = new AdListener() {

        @Override
        public void onAdFinished(InterstitialAd ad) {
            if (getListener() != null) {
                getListener().onAdFinished(ad);
            }
        }

        @Override
        public void onAdShown(InterstitialAd ad) {
            if (getListener() != null) {
                getListener().onAdShown(ad);
            }
        }

        @Override
        public void onAdClosed(InterstitialAd ad) {
            if (getListener() != null) {
                getListener().onAdClosed(ad);
            }
        }

        @Override
        public void onAdLoaded(InterstitialAd ad) {
            if (getListener() != null) {
                getListener().onAdLoaded(ad);
            }
        }
    };

    /**
     * Same late lookup as innerListener, using the outer rewarded callback.
     */
    private AdCallback innerCallback = new AdCallback() {

        @Override
        public void onAdShown(RewardedAd ad) {
            if (getCallback() != null) {
                getCallback().onAdShown(ad);
            }
        }

        @Override
        public void onAdClosed(RewardedAd ad) {
            if (getCallback() != null) {
                getCallback().onAdClosed(ad);
            }
        }

        @Override
        public void onAdLoaded(RewardedAd ad) {
            if (getCallback() != null) {
                getCallback().onAdLoaded(ad);
            }
        }

        @Override
        public void onAdFinished(RewardedAd ad) {
            if (getCallback() != null) {
                getCallback().onAdFinished(ad);
            }
        }
    };

    public static AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Loading is held back until the app context reports it is initialized.
     */
    private boolean isReady() {
        return AppContext.isInitialized();
    }

    private AdListener listener = null;
    private AdCallback callback = null;
    public AdListener getListener() {
        return listener;
    }

    public AdCallback getCallback() {
        return callback;
    }

    /**
     * Loaders created here are reused by the load methods, which build a loader only while the
     * field is null.
     */
    public void init() {
        interstitial = new InterstitialLoader(AppContext.get(), LookupStrings.StringDecoder.decode("", ""));
        interstitial.setListener(innerListener);

        rewarded = new RewardedLoader(AppContext.get(), LookupStrings.StringDecoder.decode("", ""));
        rewarded.setListener(innerCallback);
    }

    public void loadInterstitial(JSONArray list) {
        Logger.debug(tag, LookupStrings.StringDecoder.decode("", ""));

        try {
            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    // A non-object entry yields null here; the following opt call then throws, the
                    // inner catch handles it, and id keeps its initial value.
                    JSONObject object = list.optJSONObject(i);
                    String id = LookupStrings.StringDecoder.decode("", "");
                    int delay = -1;
                    int interval = -1;
                    try {

                        // A non-string id throws ClassCastException, caught below, so id keeps its
                        // initial value.
                        id = (String)object.opt(LookupStrings.StringDecoder.decode("", ""));

                        // a value that does not parse keeps the default of -1
                        Object tdelay = object.opt(LookupStrings.StringDecoder.decode("", ""));
                        if (tdelay != null) {
                            try {
                                // Parsing through double accepts numbers and numeric strings
                                // alike: 30, "30" and 30.5 all yield 30, the last by truncation.
                                delay = (int)Double.parseDouble(tdelay.toString());
                            } catch (Exception ignored) {
                            }
                        }

                        Object tinterval = object.opt(LookupStrings.StringDecoder.decode("", ""));
                        if (tinterval != null) {
                            try {
                                interval = (int)Double.parseDouble(tinterval.toString());
                            } catch (Exception ignored) {
                            }
                        }

                        Logger.debug(tag, LookupStrings.StringDecoder.decode("", "") + id + LookupStrings.StringDecoder.decode("", "") + delay + LookupStrings.StringDecoder.decode("", "") + interval);

                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                    // Only the entry with the expected id configures the loader; if several
                    // entries match, each one overwrites delay and interval, so the last one wins.
                    if (TextUtils.equals(id, LookupStrings.StringDecoder.decode("", "")))
                    {
                        if (interstitial == null) {
                            interstitial = new InterstitialLoader(AppContext.get(), id);
                        }

                        interstitial.setDelay(delay);
                        interstitial.setInterval(interval);
                        interstitial.setListener(innerListener);
                    }
                }
            }

        } catch (Exception ex) {

        }

        // Loading runs even when the list is empty or nothing matched, as long as a loader exists
        // from init.
        if (isReady() && interstitial != null) {
            interstitial.load();
        }
    }

    /**
     * Same scan and id match as loadInterstitial, applied to the rewarded loader and
     * innerCallback.
     */
    public void loadRewarded(JSONArray list) {
        Logger.debug(tag, LookupStrings.StringDecoder.decode("", ""));

        try {
            if (list != null && list.length() > 0) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject object = list.optJSONObject(i);
                    String id = LookupStrings.StringDecoder.decode("", "");
                    int delay = -1;
                    int interval = -1;
                    try {

                        id = (String)object.opt(LookupStrings.StringDecoder.decode("", ""));

                        // a value that does not parse keeps the default of -1
                        Object tdelay = object.opt(LookupStrings.StringDecoder.decode("", ""));
                        if (tdelay != null) {
                            try {
                                // Same truncating parse as the interstitial path; a value that
                                // cannot be parsed leaves -1.
                                delay = (int)Double.parseDouble(tdelay.toString());
                            } catch (Exception ignored) {
                            }
                        }

                        Object tinterval = object.opt(LookupStrings.StringDecoder.decode("", ""));
                        if (tinterval != null) {
                            try {
                                interval = (int)Double.parseDouble(tinterval.toString());
                            } catch (Exception ignored) {
                            }
                        }

                        Logger.debug(tag, LookupStrings.StringDecoder.decode("", "") + id + LookupStrings.StringDecoder.decode("", "") + delay + LookupStrings.StringDecoder.decode("", "") + interval);

                    } catch (Exception ex){
                        ex.printStackTrace();
                    }

                    // The rewarded loader is configured only for the matching id, and the last
                    // match wins.
                    if (TextUtils.equals(id, LookupStrings.StringDecoder.decode("", "")))
                    {
                        if (rewarded == null) {
                            rewarded = new RewardedLoader(AppContext.get(), id);
                        }

                        rewarded.setDelay(delay);
                        rewarded.setInterval(interval);
                        rewarded.setListener(innerCallback);
                    }
                }
            }

        } catch (Exception ex) {

        }

        if (isReady() && rewarded != null) {
            rewarded.load();
        }
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void setCallback(AdCallback callback) {
        this.callback = callback;
    }

    public void showInterstitial(Activity activity, String tag) {
        // Does nothing unless the loader has finished loading; the tag goes to the loader as its
        // placement.
        if (interstitial != null && interstitial.isLoaded())
        {
            interstitial.show(activity, tag);
        }
    }

    public boolean isInterstitialReady(String tag) {
        if (interstitial != null) {
            return interstitial.isLoaded();
        }
        return false;
    }

    public boolean isRewardedReady(String tag) {
        if (rewarded != null) {
            // Readiness here comes from the loader's isReady, while showRewarded checks isLoaded.
            return rewarded.isReady();
        }
        return false;
    }

    public void showRewarded(Activity activity, String tag, boolean showInterstitial) {

        if (rewarded != null && rewarded.isLoaded()) {
            // The interstitial flag is stored on the ad before show, so the show's callbacks can
            // choose which outer listener to notify.
            rewarded.setInterstitial(showInterstitial);
            rewarded.show(activity, tag);
        }
    }
}
