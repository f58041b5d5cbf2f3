/*
 * Robolectric tests that drive the banner singleton inside one Activity and read back three
 * things: the log lines gathered by AdsTestSupport, the popup windows held by the shadow window
 * manager, and what the host callback received. setUp resets the shared ad state, routes LogSink
 * messages into hostGot, builds an Activity, initializes AppLovinInitializer and AdController, and
 * then drains the main looper. A unit only arrives through updateAdUnitId, and each test calls
 * idle after it so that the load has run before the test calls show or checks the log.
 */
package ads.banner;

import static ads.AdsTestSupport.CONFIG;
import static ads.AdsTestSupport.count;
import static ads.AdsTestSupport.idle;
import static ads.AdsTestSupport.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import ads.AdsTestSupport;
import analytics.usage.AdController;
import app.ads.sdk.AppLovinInitializer;
import app.bridge.BaseEventCallback;
import app.bridge.LogSink;

@RunWith(RobolectricTestRunner.class)
public class BannerManagerTest {
    /**
     * Each host message is stored with a "message:" prefix, so one empty message reads as
     * "[message:]" and no message at all reads as "[]".
     */
    private final List<String> hostGot = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AdsTestSupport.resetAds();
        LogSink.getInstance().clear();
        // Only onMessage records anything here, and dispatch is overridden to return true without
        // recording.
        LogSink.getInstance().setCallback(new BaseEventCallback() {
            @Override
            protected boolean dispatch(String name, String message) {
                return true;
            }

            @Override
            public void onMessage(String message) {
                hostGot.add("message:" + message);
            }
        });
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppLovinInitializer.initialize(RuntimeEnvironment.getApplication(), CONFIG, "https://localhost/privacy", "sdk-key", false, true);
        AdController.getInstance().init(activity);
        // Runs the work the initialization calls posted to the main looper, so every test starts
        // from a settled state.
        idle();
    }

    /** y of each banner popup window shown, with the Activity it belongs to. */
    private List<String> bannerWindows() {
        List<String> windows = new ArrayList<>();
        // A view counts as a banner only if its layout params are TYPE_APPLICATION_PANEL, and all
        // other views are skipped.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (v.getLayoutParams() instanceof WindowManager.LayoutParams
                    && ((WindowManager.LayoutParams) v.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_APPLICATION_PANEL) {
                // The context is compared by identity with the current activity field, so a panel
                // left on an earlier Activity is listed as "other" and the assertions catch it.
                windows.add((v.getContext() == activity ? "this" : "other") + " y=" + ((WindowManager.LayoutParams) v.getLayoutParams()).y);
            }
        }
        return windows;
    }

    @Test
    public void bannerStopsWithoutAUnitFromTheConfig() {
        // The unit is read under a hidden key (AppLovinInitializer.java:224, first commit) and is null, so the load
        // at attach stops at BannerManager.java:55 and show has no banner to put up.
        BannerManager.getInstance().show(activity, 2);
        // With gravity 2 and no unit, show logs no MaxAdView call, opens no panel and sends
        // nothing to the host.
        assertFalse(log(), log().contains("MaxAdView"));
        assertEquals("[]", bannerWindows().toString());
        assertEquals("[]", hostGot.toString());
    }

    @Test
    public void aUnitFromTheHostLoadsTheBannerAndReportsToTheHost() {
        BannerManager.getInstance().updateAdUnitId("unit-1");
        idle();
        String log = log();
        assertTrue(log, log.contains("MaxAdView: loadAd unit-1"));
        // No Amazon bid: its slot is read under a hidden key (AppLovinInitializer.java:234) and is null.
        assertFalse(log, log.contains("DTBAdRequest"));
        assertEquals("[message:]", hostGot.toString());
        BannerManager.getInstance().show(activity, 2);
        // After the load, show with gravity 2 starts auto-refresh on the unit that was loaded.
        assertTrue(log(), log().contains("MaxAdView: startAutoRefresh unit-1"));
    }

    @Test
    public void otherGravitySitsTheBannerAtTheBottom() {
        BannerManager.getInstance().updateAdUnitId("unit-1");
        idle();
        BannerManager.getInstance().show(activity, 0);
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // The expected y is the screen height minus the banner height, and the banner height is
        // the width divided by 6.4 and truncated. For example, a width of 320 px gives a 50 px
        // banner, so y is the height minus 50. Gravity 2 in the other tests gives y=0.
        assertEquals("[this y=" + (dm.heightPixels - (int) (dm.widthPixels / 6.4f)) + "]", bannerWindows().toString());
    }

    @Test
    public void newUnitDestroysTheBannerAndLoadsTheNewOne() {
        BannerManager.getInstance().updateAdUnitId("unit-1");
        idle();
        BannerManager.getInstance().show(activity, 2);
        BannerManager.getInstance().updateAdUnitId("unit-2");
        idle();
        String log = log();
        assertTrue(log, log.contains("MaxAdView: destroy unit-1"));
        assertTrue(log, log.contains("MaxAdView: loadAd unit-2"));
        BannerManager.getInstance().show(activity, 2);
        // Exactly one startAutoRefresh for unit-2 in the whole log means the new unit is not
        // refreshed before show, and the later show starts it only once.
        assertEquals(1, count(log(), "MaxAdView: startAutoRefresh unit-2"));
    }

    @Test
    public void showOnAnotherActivityMovesTheBannerThere() {
        BannerManager.getInstance().updateAdUnitId("unit-1");
        idle();
        BannerManager.getInstance().show(activity, 2);
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        BannerManager.getInstance().show(next, 2);
        // bannerWindows reads the window manager of the activity field, so the field is pointed at
        // next. "[this y=0]" then means one panel exists and it belongs to next, with none left
        // behind on the first Activity.
        activity = next;
        assertEquals("[this y=0]", bannerWindows().toString());
    }

    @Test
    public void firstShowOnANewActivityAfterTheAttachedOneFinishedPutsTheBannerThere() {
        BannerManager.getInstance().updateAdUnitId("unit-1");
        idle();
        // The Activity attached at init finishes before any show, so the first show lands on an
        // Activity the banner was never on.
        activity.finish();
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        BannerManager.getInstance().show(next, 2);
        activity = next;
        assertEquals("[this y=0]", bannerWindows().toString());
    }
}
