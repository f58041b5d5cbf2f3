/*
 * Acts as the app's single entry point for interstitial and rewarded ads, sitting on top of
 * AdManager. init hands the activity to the SDK initializer, the banner manager and both unit
 * holders, then installs one AdListener and one AdCallback on AdManager. Those callbacks record
 * analytics events and forward each ad's placement to two StringCallback listeners. A rewarded ad
 * flagged as interstitial reports to the interstitial listener instead of the rewarded one, which
 * lets show fall back to a rewarded ad when no interstitial is loaded. The JSON config for each ad
 * type is passed to AdManager at most once.
 */
package analytics.usage;

import ads.AdCallback;
import ads.AdListener;
import ads.InterstitialAd;
import ads.RewardedAd;

import ads.banner.InterstitialUnitHolder;
import ads.banner.BannerManager;
import ads.banner.RewardedUnitHolder;
import ads.banner.SdkLogListener;

import app.ads.sdk.AppLovinInitializer;
import app.bridge.LogSink;
import callback.StringCallback;

import android.app.Activity;
import android.text.TextUtils;

import analytics.upload.Logger;
import app.analytics.Analytics;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdController {

    private static final String tag = LookupStrings.StringDecoder.decode("", "");
    /**
     * Eager singleton built at class load; the private constructor leaves getInstance as the only
     * way to reach it.
     */
    private static final AdController instance = new AdController();
    /**
     * One-shot guards for the config loaders: each is set only after a non-empty provider array
     * has been handed to AdManager, so later calls return early.
     */
    private boolean interstitialConfigLoaded = false;
    private boolean rewardedConfigLoaded = false;

    private AdController() {

    }

    public static AdController getInstance() {
        return instance;
    }

    /**
     * Read at the moment each ad event fires, so a setter called after init still applies to later
     * events; while null, events for that type reach no listener.
     */
    private StringCallback interstitialListener = null;
    private StringCallback rewardedListener = null;
    public void setInterstitialListener(StringCallback interstitialListener) {
        this.interstitialListener = interstitialListener;
    }

    public void setRewardedListener(StringCallback rewardedListener) {
        this.rewardedListener = rewardedListener;
    }

    /**
     * Attaches the activity to the banner manager, then routes click, load and failure tags to the
     * log sink at warn, info and error level; shown and hidden events are dropped.
     */
    private void setupSdkCallbacks(Activity activity) {
        BannerManager.getInstance().attach(activity);
        BannerManager.getInstance().setListener(new SdkLogListener() {
            @Override
            public void onShown(String tag) {

            }

            @Override
            public void onClick(String tag) {
                LogSink.getInstance().warn(tag);
            }

            @Override
            public void onLoaded(String tag) {
                LogSink.getInstance().info(tag);
            }

            @Override
            public void onHidden(String tag) {

            }

            @Override
            public void onFailed(String tag) {
                LogSink.getInstance().error(tag);
            }
        });
    }

    /**
     * Records the event string as the last track argument with the two middle arguments null;
     * trackRewardedEvent has the same shape.
     */
    public void trackInterstitialEvent(String event) {
        Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), null, null, event);
    }

    public void trackRewardedEvent(String event) {
        Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), null, null, event);
    }

    /**
     * Order matters: the initializer gets the activity first, then banners, then the interstitial
     * and rewarded wiring; calling init again replaces AdManager's listener and callback, because
     * AdManager holds only one of each.
     */
    public void init(Activity context) {
        AppLovinInitializer.setActivity(context);

        setupSdkCallbacks(context);
        setupInterstitial(context);
        setupRewarded(context);
    }

    private void setupInterstitial(Activity context) {
        InterstitialUnitHolder.getInstance().setActivity(context);

        AdManager.getInstance().setListener(new AdListener() {
            @Override
            public void onAdFinished(InterstitialAd ad) {
                // A null ad is ignored; otherwise analytics gets the ad unit id and placement
                // before the listener is told.
                if (ad != null) {
                    Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""), ad.getAdUnitId(), ad.getPlacement());

                    if (interstitialListener != null) {
                        interstitialListener.onFinished(ad.getPlacement());
                    }
                }

            }

            @Override
            public void onAdShown(InterstitialAd ad) {
                if (ad != null) {
                    Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""), ad.getAdUnitId(), ad.getPlacement());

                    if (interstitialListener != null) {
                        interstitialListener.onShown(ad.getPlacement());
                    }
                }

            }

            @Override
            public void onAdClosed(InterstitialAd ad) {
                // After the interstitial listener hears the close, the rewarded unit holder is
                // refreshed.
                RewardedUnitHolder rewardedHolder = RewardedUnitHolder.getInstance();

                if (interstitialListener != null) {
                    interstitialListener.onClosed(ad.getPlacement());
                }

                rewardedHolder.refresh();
            }

            @Override
            public void onAdLoaded(InterstitialAd ad) {

                // Loaded events only notify the listener; no analytics event is recorded for them.
                if (interstitialListener != null) {
                    interstitialListener.onLoaded(ad.getPlacement());
                }

            }
        });
    }

    // a rewarded ad shown in place of an interstitial reports to the interstitial listener
    private void setupRewarded(Activity context) {
        RewardedUnitHolder.getInstance().setActivity(context);

        // Every branch below keys on isInterstitial, the flag that AdManager.showRewarded sets on
        // the ad before showing it: true when it is reached through show, false through
        // showRewarded.
        AdManager.getInstance().setCallback(new AdCallback() {
            @Override
            public void onAdShown(RewardedAd ad) {

                if (ad != null) {
                    if (ad.isInterstitial()) {
                        Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""), ad.getAdUnitId(), ad.getPlacement());

                        if (interstitialListener != null) {
                            interstitialListener.onShown(ad.getPlacement());
                        }
                    }
                    else {
                        if (rewardedListener != null) {
                            rewardedListener.onShown(ad.getPlacement());
                        }
                    }
                }

            }

            @Override
            public void onAdClosed(RewardedAd ad) {
                if (ad != null) {
                    // An interstitial-flagged rewarded ad sends onFinished and then onClosed at
                    // close time; onAdFinished below skips such ads, so this is the only point
                    // where they report finishing.
                    if (ad.isInterstitial()) {
                        Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""), ad.getAdUnitId(), ad.getPlacement());

                        if (interstitialListener != null) {
                            interstitialListener.onFinished(ad.getPlacement());
                            interstitialListener.onClosed(ad.getPlacement());
                        }
                    }
                    else {

                        if (rewardedListener != null) {
                            rewardedListener.onClosed(ad.getPlacement());
                        }
                    }
                }

            }

            @Override
            public void onAdFinished(RewardedAd ad) {
                // Only a true rewarded show reaches the rewarded listener's onFinished.
                if (ad != null && !ad.isInterstitial() && rewardedListener != null) {
                    rewardedListener.onFinished(ad.getPlacement());
                }
            }

            @Override
            public void onAdLoaded(RewardedAd ad) {
                if (ad != null) {
                    if (ad.isInterstitial()) {
                        Analytics.getInstance().track(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""), ad.getAdUnitId(), ad.getPlacement());

                        if (interstitialListener != null) {
                            interstitialListener.onLoaded(ad.getPlacement());
                        }
                    }
                    else {
                        if (rewardedListener != null) {
                            rewardedListener.onLoaded(ad.getPlacement());
                        }
                    }
                }

            }
        });
    }

    /**
     * Prefers a loaded interstitial; otherwise asks the rewarded loader to show with the
     * interstitial flag set, so its events reach the interstitial listener. If neither is loaded,
     * nothing is shown, because both AdManager show methods check isLoaded.
     */
    public void show(Activity activity, String tag) {
        if (AdManager.getInstance().isInterstitialReady(tag)) {
            AdManager.getInstance().showInterstitial(activity, tag);
        } else {
            AdManager.getInstance().showRewarded(activity, tag, true);
        }
    }

    /**
     * AdManager answers from its single loader, so the tag does not select between units.
     */
    public boolean isInterstitialReady(String tag) {
        return AdManager.getInstance().isInterstitialReady(tag);
    }

    public boolean isRewardedReady(String tag) {
        return AdManager.getInstance().isRewardedReady(tag);
    }

    public void showRewarded(Activity activity, String tag) {
        // Passing false keeps this show's callbacks on the rewarded listener.
        AdManager.getInstance().showRewarded(activity, tag, false);
    }

    public void loadRewardedConfig(String json) {
        // Logs both a fixed message and the raw JSON before any check runs.
        Logger.debug(tag, LookupStrings.StringDecoder.decode("", ""));

        Logger.debug(tag, LookupStrings.StringDecoder.decode("", "") + json);

        // A null or empty string returns without touching the loaded flag.
        if (TextUtils.isEmpty(json)) {
            return;
        }

        if (rewardedConfigLoaded) {
            return;
        }

        try {
            JSONObject value = new JSONObject(json);
            // Proceeds if either of two keys is present, but the provider array is read from only
            // one key; a missing or empty array leaves the flag false, so a later call can retry.
            if (value.has(LookupStrings.StringDecoder.decode("", "")) || value.has(LookupStrings.StringDecoder.decode("", ""))) {
                JSONArray providers = value.optJSONArray(LookupStrings.StringDecoder.decode("", ""));
                if (providers != null && providers.length() > 0) {
                    Logger.debug(tag, LookupStrings.StringDecoder.decode("", ""));
                    AdManager.getInstance().loadRewarded(providers);

                    rewardedConfigLoaded = true;
                }
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Mirrors loadRewardedConfig for the interstitial side, including the one-shot flag and the
     * retry after an empty provider array.
     */
    public void loadInterstitialConfig(String json) {
        Logger.debug(tag, LookupStrings.StringDecoder.decode("", ""));

        Logger.debug(tag, LookupStrings.StringDecoder.decode("", "") + json);

        if (TextUtils.isEmpty(json)) {
            return;
        }

        if (interstitialConfigLoaded) {
            return;
        }

        try {
            JSONObject value = new JSONObject(json);
            if (value.has(LookupStrings.StringDecoder.decode("", "")) || value.has(LookupStrings.StringDecoder.decode("", ""))) {
                JSONArray providers = value.optJSONArray(LookupStrings.StringDecoder.decode("", ""));
                if (providers != null && providers.length() > 0) {
                    Logger.debug(tag, LookupStrings.StringDecoder.decode("", ""));
                    AdManager.getInstance().loadInterstitial(providers);

                    interstitialConfigLoaded = true;
                }
            }

        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
