/*
 * Helpers the ad tests share. They provide fixed settings, and a reset that rewrites private
 * static and instance fields by reflection. They also drain the looper and read Robolectric's
 * captured log. resetAds must run before each test because the singletons survive from test to
 * test in the same sandbox. The field names it uses must match the classes exactly, or
 * getDeclaredField throws.
 */
package ads;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import callback.StringCallback;

import org.robolectric.shadows.ShadowLog;

/** Shared by the ad tests: the singletons' state is reset (the Robolectric sandbox keeps statics), a host callback, the stand-in log. */
public final class AdsTestSupport {
    /** The ad settings a host hands to AppLovinInitializer.initialize, under its own key names (the code's are hidden). */
    public static final Map<String, String> CONFIG = new HashMap<>();
    /** The interstitial and rewarded config a host hands to AdController, under its own key names. */
    public static final String AD_CONFIG = "{\"interstitial\":[{\"ad_unit_id\":\"unit-inter\",\"delay\":0,\"interval\":30}],"
            + "\"rewarded\":[{\"ad_unit_id\":\"unit-rewarded\"}]}";

    static {
        CONFIG.put("amazon_app_id", "amazon-app-1");
        CONFIG.put("banner_ad_unit_id", "unit-banner");
        CONFIG.put("interstitial_ad_unit_id", "unit-inter");
        CONFIG.put("rewarded_ad_unit_id", "unit-rewarded");
    }

    private AdsTestSupport() {
    }

    public static void resetAds() throws Exception {
        Object controller = analytics.usage.AdController.getInstance();
        // The controller singleton itself is kept; only its two flags are reset.
        for (String f : new String[]{"interstitialConfigLoaded", "rewardedConfigLoaded"}) set(controller, f, false);
        set(analytics.usage.AdManager.class, "instance", null);
        set(ads.banner.InterstitialUnitHolder.class, "instance", null);
        set(ads.banner.RewardedUnitHolder.class, "instance", null);
        ((Map<?, ?>) get(belteVo.RewardedAds.class, "instances")).clear();
        set(app.ads.sdk.AppLovinInitializer.class, "pollAttempts", 0);
        set(app.ads.sdk.AppLovinInitializer.class, "userId", "");
        // BannerManager's own instance is kept. Its static adView and four instance fields are
        // nulled, and its two flags are set to false.
        Object banner = ads.banner.BannerManager.getInstance();
        set(ads.banner.BannerManager.class, "adView", null);
        for (String f : new String[]{"popupWindow", "hostActivity", "currentActivity", "listener"}) set(banner, f, null);
        set(banner, "loadFailed", false);
        set(banner, "bidEnabled", false);
    }

    private static Field field(Object target, String name) throws Exception {
        // A Class target means a static field, and set and get then pass null as the receiver. Any
        // other object is looked up on its own class only. getDeclaredField does not search
        // superclasses, so a field declared higher up throws NoSuchFieldException.
        Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = c.getDeclaredField(name);
        // Needed because every field touched here is private.
        f.setAccessible(true);
        return f;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    private static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    public static void idle() {
        // Runs every task queued on the paused main looper, including work posted through the main
        // handler.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The stand-ins' log, one "Tag: message" a line. */
    public static String log() {
        StringBuilder sb = new StringBuilder();
        // The entries come in call order, which is what lets the indexOf comparisons in the tests
        // check order.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) sb.append(item.tag).append(": ").append(item.msg).append('\n');
        return sb.toString();
    }

    public static int count(String text, String part) {
        int n = 0;
        // The search restarts one past each hit, so overlapping matches count: count("aaa", "aa")
        // is 2.
        for (int i = text.indexOf(part); i >= 0; i = text.indexOf(part, i + 1)) n++;
        return n;
    }

    /** A host callback that records what reaches it. */
    public static class Host implements StringCallback {
        /**
         * Events are kept in arrival order, each prefixed with its method; for example,
         * onShown("level") adds "shown:level".
         */
        public final List<String> got = new ArrayList<>();

        @Override public void onStart(String tag) { got.add("start:" + tag); }
        @Override public void onFinish(String tag) { got.add("finish:" + tag); }
        @Override public void onFailure(String tag) { got.add("failure:" + tag); }
        @Override public void onSuccess(String tag) { got.add("success:" + tag); }
        @Override public void onProgress(String progress) { got.add("progress:" + progress); }
        @Override public void onCancel(String tag) { got.add("cancel:" + tag); }
        @Override public void onLoaded(String tag) { got.add("loaded:" + tag); }
        @Override public void onShown(String tag) { got.add("shown:" + tag); }
        @Override public void onClosed(String tag) { got.add("closed:" + tag); }
        @Override public void onFinished(String tag) { got.add("finished:" + tag); }
    }
}
