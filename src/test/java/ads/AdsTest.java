/*
 * Robolectric tests that run the ad start-up and config paths and check the result in the captured
 * log. Each test resets the ad singletons and starts a real activity. It then asserts which lines
 * appear in ShadowLog and what reached the host callbacks. idle() runs the work queued on the main
 * looper, so any assertion made before it sees only the synchronous effects.
 */
package ads;

import static ads.AdsTestSupport.AD_CONFIG;
import static ads.AdsTestSupport.CONFIG;
import static ads.AdsTestSupport.idle;
import static ads.AdsTestSupport.log;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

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
    /**
     * Separate recorders, so an interstitial event can never be counted as a rewarded one.
     */
    private final AdsTestSupport.Host interstitialHost = new AdsTestSupport.Host();
    private final AdsTestSupport.Host rewardedHost = new AdsTestSupport.Host();
    private final AdController ads = AdController.getInstance();

    @Before
    public void setUp() throws Exception {
        AdsTestSupport.resetAds();
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The listeners are set after init, and the looper is drained last, so queued start-up work is
     * done before a test acts.
     */
    private void startAds() {
        AppLovinInitializer.initialize(app, CONFIG, "https://localhost/privacy", "sdk-key", true, true);
        ads.init(activity);
        ads.setInterstitialListener(interstitialHost);
        ads.setRewardedListener(rewardedHost);
        idle();
    }

    @Test
    public void startUpInitializesAppLovinAndHandsOverTheUserId() {
        AppLovinInitializer.setUserId("player-7");
        AppLovinInitializer.initialize(app, CONFIG, "https://localhost/privacy", "sdk-key", true, true);
        // Checked before idle, because the user id is handed over only once initialization
        // finishes on the main looper.
        assertFalse(log().contains("setUserIdentifier"));
        idle();
        String log = log();
        assertTrue(log, log.contains("AppLovinSdk: initialize sdkKey=sdk-key"));
        assertTrue(log, log.contains("AppLovinTermsAndPrivacyPolicyFlowSettings: setPrivacyPolicyUri https://localhost/privacy"));
        // Order check: a missing setUserIdentifier line gives indexOf -1, which also fails this
        // assertion.
        assertTrue(log, log.indexOf("AppLovinSdk: onSdkInitialized") < log.indexOf("AppLovinSdk: setUserIdentifier player-7"));
        // Amazon stops here: AppLovinInitializer.java:106 (first commit) reads its app id under a hidden key and finds none.
        assertFalse(log, log.contains("AdRegistration"));
    }

    @Test
    public void interstitialStopsAtItsConfigSoNothingLoadsOrShows() {
        startAds();
        // The config is handed over and processed on the looper before readiness is checked.
        ads.loadInterstitialConfig(AD_CONFIG);
        idle();
        // Stops at AdController.java:285 (first commit): the providers are taken only under a hidden key.
        // (The unit itself was read under a hidden key too, AppLovinInitializer.java:222, and is null.)
        assertFalse(ads.isInterstitialReady("level"));
        // show is called even though nothing is ready, to prove the call neither throws nor
        // reaches any MAX ad.
        ads.show(activity, "level");
        idle();
        String log = log();
        assertFalse(log, log.contains("MaxInterstitialAd"));
        assertFalse(log, log.contains("MaxRewardedAd"));
        assertFalse(log, log.contains("DTBAdRequest"));
        // No loaded, shown or closed event reached the host either.
        assertTrue(interstitialHost.got.isEmpty());
    }

    @Test
    public void rewardedStopsAtItsConfigSoNothingLoadsOrShows() {
        startAds();
        ads.loadRewardedConfig(AD_CONFIG);
        idle();
        // Stops at AdController.java:255 (first commit); the unit, AppLovinInitializer.java:223, is null too.
        assertFalse(ads.isRewardedReady("shop"));
        // Same check as the interstitial test: showing with nothing loaded must stay silent toward
        // the host.
        ads.showRewarded(activity, "shop");
        idle();
        assertFalse(log(), log().contains("MaxRewardedAd"));
        assertTrue(rewardedHost.got.isEmpty());
    }

    @Test
    public void hostAdEventsGoToAnalytics() {
        startAds();
        ads.trackRewardedEvent("video_offer_seen");
        // The host's text arrives as the placement parameter, with action and ad_unit_id null
        // because no ad exists.
        assertTrue(log(), log().contains("FirebaseAnalytics: logEvent  {action=null, ad_unit_id=null, placement=video_offer_seen}"));
    }
}
