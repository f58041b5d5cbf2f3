/*
 * Runs HostActivity once under Robolectric against a loopback game server that serves a catalog of
 * one product and one subscription, then prints the captured log in order. The test writes the
 * catalog to a temp file, starts GameServer on it and passes the returned URL to the activity
 * through EXTRA_SERVER_URL. It then drives the main looper until posted work and server replies
 * have settled. Only log items whose tag is in STAND_INS or equals HostActivity.HOST_TAG are
 * printed; all other tags are dropped.
 */
package app.example;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import gameserver.GameServer;

/** Starts HostActivity against the game-server stand-in on loopback and prints, in order, what reached the stand-ins and the host. */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    /**
     * Catalog served to the app: product id 1 with sku gems and subscription id 2 with sku pass,
     * written to the file as UTF-8 before the server starts.
     */
    private static final String CATALOG = "{\"products\":[{\"id\":1,\"skuInfo\":{\"sku\":\"gems\"}}],"
            + "\"subscriptions\":[{\"id\":2,\"skuInfo\":{\"sku\":\"pass\"}}]}";
    /** Log tags of the stand-ins (each logs under its simple class name). */
    private static final Set<String> STAND_INS = new HashSet<>(Arrays.asList(
            "AppLovinSdk", "AppLovinSdkSettings", "AppLovinSdkInitializationConfiguration",
            "AppLovinTermsAndPrivacyPolicyFlowSettings", "MaxInterstitialAd", "MaxRewardedAd", "MaxAdView",
            "AdRegistration", "DTBAdRequest", "Adjust", "AdjustConfig", "AdjustEvent", "FirebaseAnalytics",
            "FacebookSdk", "AppEventsLogger", "LoginManager", "CallbackManager", "FirebaseAuth", "FacebookAuthProvider",
            "GoogleAuthProvider", "GoogleSignIn", "GoogleSignInClient", "GoogleSignInOptions", "Task",
            "BillingClient", "InstallReferrerClient", "GameServer"));

    @Test
    public void run() throws Exception {
        File catalog = new File(Files.createTempDirectory("example").toFile(), "catalog.json");
        Files.write(catalog.toPath(), CATALOG.getBytes(StandardCharsets.UTF_8));
        GameServer server = new GameServer(catalog);
        // start returns the URL the server answers on; stop sits in the finally block so the
        // server is released even when setup or the assertion throws.
        String url = server.start();
        try {
            System.out.println("== game server stand-in at " + url);
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                    .putExtra(HostActivity.EXTRA_SERVER_URL, url);
            // setup drives the activity through creation, so onCreate and every startup call in it
            // have run before get returns.
            HostActivity activity = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
            assertNotNull(activity);
            // Let the main looper run (posted and delayed work, the ad break) and the loopback replies come in: bounded.
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Twenty rounds of 50 ms real sleep plus 500 ms of looper time give about 10 s of
            // main-looper time, well past the 3000 ms break HostActivity posts, while the real
            // sleeps let network replies arrive and post back.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(50);
                main.idleFor(Duration.ofMillis(500));
            }
        } finally {
            server.stop();
        }
        System.out.println("== the run, in order");
        // The log is read only after the server has stopped, so the printout covers the whole run
        // in emitted order.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (STAND_INS.contains(item.tag)) {
                System.out.println("[stand-in] " + item.tag + ": " + item.msg);
            } else if (HostActivity.HOST_TAG.equals(item.tag)) {
                System.out.println("[host] " + item.msg);
            }
        }
    }
}
