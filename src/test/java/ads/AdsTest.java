package ads;

import static ads.AdsTestSupport.AD_CONFIG;
import static ads.AdsTestSupport.CONFIG;
import static ads.AdsTestSupport.count;
import static ads.AdsTestSupport.idle;
import static ads.AdsTestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import analytics.usage.AdController;
import app.ads.sdk.AppLovinInitializer;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private Application app;
    private Activity activity;
    private final AdsTestSupport.Host interstitialHost = new AdsTestSupport.Host();
    private final AdsTestSupport.Host rewardedHost = new AdsTestSupport.Host();
    private final AdController ads = AdController.getInstance();

    @Before
    public void setUp() throws Exception {
        AdsTestSupport.resetAds();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void startAds(boolean amazon) {
        AppLovinInitializer.initialize(app, CONFIG, "https://localhost/privacy", "sdk-key", true, amazon);
        ads.init(activity);
        ads.setInterstitialListener(interstitialHost);
        ads.setRewardedListener(rewardedHost);
        idle();
    }

    @Test
    public void startUpInitializesAppLovinAndAmazonAndHandsOverTheUserId() {
        AppLovinInitializer.setUserId("player-7");
        AppLovinInitializer.initialize(app, CONFIG, "https://localhost/privacy", "sdk-key", true, true);
        assertFalse(log().contains("setUserIdentifier"));
        idle();
        String log = log();
        assertTrue(log, log.contains("AppLovinSdk: initialize sdkKey=sdk-key"));
        assertTrue(log, log.contains("AppLovinTermsAndPrivacyPolicyFlowSettings: setPrivacyPolicyUri https://localhost/privacy"));
        assertTrue(log, log.contains("AdRegistration: getInstance appKey=unit-1"));
        assertTrue(log, log.contains("AdRegistration: setAdNetworkInfo MAX"));
        assertTrue(log, log.contains("AdRegistration: setMRAIDPolicy CUSTOM"));
        assertTrue(log, log.indexOf("AppLovinSdk: onSdkInitialized") < log.indexOf("AppLovinSdk: setUserIdentifier player-7"));
    }

    @Test
    public void interstitialLoadsWithAmazonBidShowsAndReportsToTheHost() {
        startAds(true);
        assertFalse(ads.isInterstitialReady("level"));
        ads.loadInterstitialConfig(AD_CONFIG);
        idle();
        assertTrue(ads.isInterstitialReady("level"));
        ads.show(activity, "level");
        idle();
        String log = log();
        assertTrue(log, log.contains("DTBAdRequest: loadAd [DTBInterstitialAdSize(9999x9999, unit-1)]"));
        assertTrue(log, log.indexOf("MaxInterstitialAd: setLocalExtraParameter") < log.indexOf("MaxInterstitialAd: loadAd unit-1"));
        assertTrue(log, log.contains("MaxInterstitialAd: showAd unit-1 placement=level"));
        assertTrue(log, log.contains("FirebaseAnalytics: logEvent  {action=, ad_unit_id=unit-1, placement=level}"));
        // The shown ad's revenue reaches RevenueTracker's Firebase event (its name and keys are hidden "").
        assertTrue(log, log.contains("FirebaseAnalytics: logEvent  {=}"));
        assertEquals(Arrays.asList("loaded:", "shown:level", "finished:level", "closed:level", "loaded:level"), interstitialHost.got);
        // The show throttle stops at the config: AdManager:133/136/144 read a provider's id, delay and interval under
        // one hidden key "", and :158 takes only id "", which parses as no delay and no interval: the next ad shows at once.
        assertTrue(ads.isInterstitialReady("level"));
        assertEquals(2, count(log, "MaxInterstitialAd: loadAd"));
        assertEquals(1, count(log, "DTBAdRequest: loadAd [DTBInterstitialAdSize"));
        assertTrue(rewardedHost.got.isEmpty());
    }

    @Test
    public void rewardedShowReportsTheRewardBeforeTheClose() {
        startAds(false);
        assertFalse(ads.isRewardedReady("shop"));
        ads.loadRewardedConfig(AD_CONFIG);
        idle();
        assertTrue(ads.isRewardedReady("shop"));
        ads.showRewarded(activity, "shop");
        idle();
        String log = log();
        assertFalse(log, log.contains("DTBAdRequest"));
        assertTrue(log, log.contains("MaxRewardedAd: showAd unit-1 placement=shop"));
        assertEquals(Arrays.asList("loaded:", "shown:shop", "finished:shop", "closed:shop", "loaded:shop"), rewardedHost.got);
        assertTrue(interstitialHost.got.isEmpty());
    }

    @Test
    public void showFallsBackToRewardedWhileTheInterstitialIsStillLoading() {
        startAds(false);
        ads.loadRewardedConfig(AD_CONFIG);
        idle();
        ads.loadInterstitialConfig(AD_CONFIG);
        ads.show(activity, "gate");
        idle();
        String log = log();
        assertTrue(log, log.contains("MaxRewardedAd: showAd unit-1 placement=gate"));
        assertFalse(log, log.contains("MaxInterstitialAd: showAd"));
        assertTrue(interstitialHost.got.toString(), interstitialHost.got.containsAll(Arrays.asList("shown:gate", "finished:gate", "closed:gate")));
        assertEquals(Arrays.asList("loaded:"), rewardedHost.got);
    }

    @Test
    public void onlyTheFirstConfigWithProvidersIsTaken() {
        startAds(false);
        ads.loadInterstitialConfig("{}");
        ads.loadInterstitialConfig("not json");
        idle();
        assertFalse(log().contains("MaxInterstitialAd: loadAd"));
        ads.loadInterstitialConfig(AD_CONFIG);
        idle();
        ads.loadInterstitialConfig(AD_CONFIG);
        idle();
        assertEquals(1, count(log(), "MaxInterstitialAd: loadAd"));
        assertEquals(Arrays.asList("loaded:"), interstitialHost.got);
    }

    @Test
    public void hostAdEventsGoToAnalytics() {
        startAds(false);
        ads.trackRewardedEvent("video_offer_seen");
        assertTrue(log(), log().contains("FirebaseAnalytics: logEvent  {action=null, ad_unit_id=null, placement=video_offer_seen}"));
    }
}
