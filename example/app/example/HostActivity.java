/*
 * Plays the game's startup sequence in a single onCreate. It points ApiClient at the server URL
 * taken from the Intent, then initialises the ad, attribution, login, ad-controller, billing,
 * referrer and config layers. It asks for the store catalog over the message bridge and schedules
 * one interstitial check at the first break. Every host line goes through say, which prints it at
 * once and logs it under HOST_TAG so the runner can interleave it with the SDK logs.
 */
package app.example;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import analytics.usage.AdController;
import analytics.usage.UsageTracker;
import app.ads.sdk.AppLovinInitializer;
import app.bridge.ActivityMessenger;
import app.bridge.BaseEventCallback;
import app.bridge.LoginManager2;
import app.config.ConfigManager;
import app.referrer.InstallReferrerManager;
import attribution.AdjustTracker;
import billing.TrackerFacade;
import billing.sync.PurchaseManager;
import network.ApiClient;

/**
 * A short host: what the game does at start. The game-server address comes in the Intent (the runner gives
 * whatever its loopback stand-in answered on). The ad settings go under the game's own key names; the SDK reads
 * them under hidden names in this build, so no ad unit reaches it and the break finds no interstitial ready.
 */
public class HostActivity extends Activity {
    public static final String EXTRA_SERVER_URL = "server_url";
    public static final String HOST_TAG = "Host";
    /**
     * Ad config passed to both loadInterstitialConfig and loadRewardedConfig; the interstitial
     * entry carries delay 0 and interval 30 in the seconds form AdSlot's throttle describes.
     */
    private static final String AD_CONFIG = "{\"interstitial\":[{\"ad_unit_id\":\"unit-inter\",\"delay\":0,\"interval\":30}],"
            + "\"rewarded\":[{\"ad_unit_id\":\"unit-rewarded\"}]}";
    /**
     * Delay of the break check in main-looper time; it runs only once the looper has been idled
     * this far.
     */
    private static final long FIRST_BREAK_MS = 3000;

    /** The game's bridge callback: each SDK event it receives. */
    static class HostCallback extends BaseEventCallback {
        /**
         * Every event is printed and answered with true, whatever its name.
         */
        @Override
        protected boolean dispatch(String name, String message) {
            say("event \"" + name + "\": " + message);
            return true;
        }
    }

    /** Prints a host line now and logs it under the host tag (the runner prints the whole run in order). */
    static void say(String line) {
        System.out.println("Host: " + line);
        Log.i(HOST_TAG, line);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URL comes from the runner; a launch without the extra hands null to setBaseUrl.
        ApiClient.getInstance().setBaseUrl(getIntent().getStringExtra(EXTRA_SERVER_URL));

        Map<String, String> adSettings = new HashMap<>();
        adSettings.put("banner_ad_unit_id", "unit-banner");
        adSettings.put("interstitial_ad_unit_id", "unit-inter");
        adSettings.put("rewarded_ad_unit_id", "unit-rewarded");
        AppLovinInitializer.initialize(getApplication(), adSettings, "https://localhost/privacy", "sdk-key", false, false);

        AdjustTracker.init(getApplication(), "adjust-token", "fb-app-id");
        Map<String, String> events = new HashMap<>();
        events.put("level_up", "evt001");
        events.put("purchase", "evt002");
        // Game event names paired with event codes, handed to AdjustTracker after its init call.
        AdjustTracker.setCustomParams(events);

        // From here on HostCallback receives the SDK events and prints each one.
        LoginManager2.getInstance().initialize(this, new HostCallback());

        // init comes before the two config loads, which both read the same AD_CONFIG string.
        AdController.getInstance().init(this);
        AdController.getInstance().loadInterstitialConfig(AD_CONFIG);
        AdController.getInstance().loadRewardedConfig(AD_CONFIG);

        TrackerFacade.init(this);
        InstallReferrerManager.getInstance().start(this);
        PurchaseManager.getInstance().register();
        PurchaseManager.getInstance().subscribeMessages();
        // The game asks for its store catalog (bus code 5 with 37) through the game -> SDK message bridge.
        ActivityMessenger.sendMessage(this, "{\"code\":5,\"data\":37}");
        UsageTracker.getInstance().recordLaunch();
        // A RuntimeException from refresh becomes a host line instead of ending onCreate, so the
        // break below is still scheduled.
        try {
            ConfigManager.getInstance().refresh();
        } catch (RuntimeException e) {
            // Known stop: every preference key is a hidden "" string, so the stored values share one key and collide.
            say("ConfigManager.refresh stopped: " + e.getClass().getName() + ": " + e.getMessage());
        }

        // At the first break in play: one interstitial, if the ad layer has one ready.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean ready = AdController.getInstance().isInterstitialReady("level_end");
                say("interstitial ready: " + ready);
                if (ready) {
                    AdController.getInstance().show(HostActivity.this, "level_end");
                }
            }
        }, FIRST_BREAK_MS);
    }
}
