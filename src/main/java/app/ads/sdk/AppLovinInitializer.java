/*
 * Starts the AppLovin SDK when the app launches. It stores the application context, adjusts SDK
 * settings, optionally registers Amazon bidding, starts SDK initialization and hands the
 * configured ad unit ids to the banner, interstitial and rewarded holders. When the SDK reports it
 * is ready, the callback sends device and SDK details through trackEvent and posts userIdPoller to
 * the main handler. The poller retries until a user id exists and then gives it to the SDK. A
 * listener slot and property setter forward banner events and properties to other classes.
 */
package app.ads.sdk;

import analytics.upload.Logger;
import analytics.upload.Tracker;
import analytics.UserInfo;

import ads.banner.InterstitialUnitHolder;
import banner.BannerLogger;
import ads.banner.BannerManager;
import ads.banner.RewardedUnitHolder;

import belteVo.AdEventLogger;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.MRAIDPolicy;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.applovin.sdk.AppLovinSdkInitializationConfiguration;
import com.applovin.sdk.AppLovinSdkSettings;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 初始化类
 */
public class AppLovinInitializer {
    private static final String logTag = LookupStrings.StringDecoder.decode("", "");
    private static final String defaultUserId = LookupStrings.StringDecoder.decode("", "");
    /**
     * Delay in milliseconds between user id checks.
     */
    private static final long USER_ID_POLL_INTERVAL = 2000L;
    private static final int MAX_RETRY_TIMES = 8;
    private static String userId = LookupStrings.StringDecoder.decode("", "");
    /**
     * Shared by every run of the poller and never reset, so the retry limit holds for the whole
     * process.
     */
    private static int pollAttempts = 0;
    // Retries until a user id is available, then hands it to AppLovin
    private static final Runnable userIdPoller = new Runnable() {
        @Override
        public void run() {
            // The counter is raised before the check, so runs 1 to 7 look for an id and run 8
            // returns. That makes at most seven checks, spread over 12 seconds.
            pollAttempts++;
            if (pollAttempts >= MAX_RETRY_TIMES) {
                return;
            }
            String newUserId;
            // An id set through setUserId wins when it differs from the default; otherwise a
            // positive UserInfo id is used; otherwise the empty result leads to a retry.
            if (!isDefaultUserId()) {
                newUserId = userId;
            } else if (UserInfo.getUserId() > 0) {
                newUserId = String.valueOf(UserInfo.getUserId());
            } else {
                newUserId = "";
            }
            if (TextUtils.isEmpty(newUserId)) {
                AppContextHolder.getMainHandler().postDelayed(userIdPoller, USER_ID_POLL_INTERVAL);
                return;
            }
            Logger.logDebug(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
            // No repost follows a successful set, so polling ends here.
            AppLovinSdk.getInstance(AppContextHolder.getContext()).setUserIdentifier(newUserId);
        }
    };

    public static boolean isDefaultUserId() {
        return TextUtils.equals(userId, defaultUserId);
    }

    public static String getPlatformName() {
        return LookupStrings.StringDecoder.decode("", "");
    }

    /**
     * The SDK only receives the id through userIdPoller, so a value set after the poller has
     * finished or stopped does not reach it.
     */
    public static void setUserId(String userId) {
        AppLovinInitializer.userId = userId;
        Logger.logDebug(logTag, LookupStrings.StringDecoder.decode("", "") + AppLovinInitializer.userId);
    }


    /**
     * configMap must not be null, since applyConfig reads it on every path. The context is stored
     * first so the poller and helpers can reach it, and settings and Amazon registration happen
     * before the SDK initialize call.
     */
    public static void initialize(Application application, Map<String, String> configMap, String privacyPolicyUrl, String sdkKey,boolean showDebugUi, boolean amazonBidEnabled) {
        AppContextHolder.setContext(application);
        AdEventLogger.init();

        Tracker.initWithChannel(application);

        Context context = application.getApplicationContext();

        final AppLovinSdkInitializationConfiguration initConfig = AppLovinSdkInitializationConfiguration.builder(
                sdkKey,
                context
        )
                .setMediationProvider(LookupStrings.StringDecoder.decode("", ""))
                .build();

        final AppLovinSdkSettings sdkSettings = AppLovinSdk.getInstance(context).getSettings();

        // A debuggable build turns on verbose SDK logging here and Amazon testing and logging
        // below.
        boolean isDebug = app.device.AppInfo.isDebuggable(application);

        if (isDebug) {
            sdkSettings.setVerboseLogging(true);
        }

        // The terms and privacy flow is enabled only when showDebugUi is true and a non-empty URL
        // is given.
        if (showDebugUi && !TextUtils.isEmpty(privacyPolicyUrl)) {
            sdkSettings.getTermsAndPrivacyPolicyFlowSettings().setEnabled(true);
            sdkSettings.getTermsAndPrivacyPolicyFlowSettings().setPrivacyPolicyUri(Uri.parse(privacyPolicyUrl));
        }
        if (amazonBidEnabled) {
            String amazonId = configMap.get(LookupStrings.StringDecoder.decode("", ""));
            // Amazon setup is skipped when the id is missing from the map, even with bidding
            // enabled.
            if (!TextUtils.isEmpty(amazonId)) {
                AdRegistration.getInstance(amazonId, context);
                AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
                AdRegistration.setMRAIDSupportedVersions(new String[]{
                        LookupStrings.StringDecoder.decode("", ""),
                        LookupStrings.StringDecoder.decode("", ""),
                        LookupStrings.StringDecoder.decode("", "")});
                AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
                if (isDebug) {
                    AdRegistration.enableTesting(true);
                    AdRegistration.enableLogging(true);
                }
            }
        }
        Tracker.sendKeyValue(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
        // The listener runs later, when the SDK finishes; device details and the user id poller
        // wait for it.
        AppLovinSdk.getInstance(context).initialize(initConfig, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(AppLovinSdkConfiguration appLovinSdkConfiguration) {
                Tracker.sendKeyValue(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
                Logger.logDebug(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
                collectDeviceInfo(application);
                AppContextHolder.getMainHandler().post(userIdPoller);
            }
        });

        // Runs right after initialize is started, without waiting for the callback.
        applyConfig(configMap,amazonBidEnabled, isDebug, context);

    }

    /**
     * Each lookup sits in its own try block, so a missing class, member or non-String result only
     * skips that one event. The outer try catches any other failure.
     */
    private static void collectDeviceInfo(Application application) {
        try {
            trackEvent(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
            trackEvent(LookupStrings.StringDecoder.decode("", ""), AppLovinSdk.VERSION);

            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method method=targetClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""), Context.class);
                method.setAccessible(true);
                // A null receiver means a static method is called, passing the application
                // context.
                String ret = (String) method.invoke(null, application.getApplicationContext());
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            trackEvent(LookupStrings.StringDecoder.decode("", ""), AppLovinSdk.VERSION);
            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Field field=targetClass.getDeclaredField(LookupStrings.StringDecoder.decode("", ""));
                field.setAccessible(true);
                // Reads a static field, again using a null receiver.
                String ret = (String) field.get(null);
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method method=targetClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""));
                method.setAccessible(true);
                String ret = (String) method.invoke(null);
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);

            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method method=targetClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""));
                method.setAccessible(true);
                String ret = (String) method.invoke(null);
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }


            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method method=targetClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""));
                method.setAccessible(true);
                String ret = (String) method.invoke(null);
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method method=targetClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""));
                method.setAccessible(true);
                String ret = (String) method.invoke(null);
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                Class<?> targetClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method method=targetClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""));
                method.setAccessible(true);
                // Gets an object from a static no-argument method, then calls a no-argument method
                // on it that is looked up through a second class name.
                Object instance = method.invoke(null);

                Class<?> instanceClass=Class.forName(LookupStrings.StringDecoder.decode("", ""));
                Method instanceMethod=instanceClass.getDeclaredMethod(LookupStrings.StringDecoder.decode("", ""));
                String ret = (String) instanceMethod.invoke(instance);
                trackEvent(LookupStrings.StringDecoder.decode("", ""), ret);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keys missing from the map give null ids, which are passed on as they are. With bidding
     * enabled, the Amazon slots are set in addition to the plain unit ids.
     */
    private static void applyConfig(Map<String, String> configMap,boolean amazonBidEnabled, boolean isDebug, Context context) {
        String interstitialUnitId = configMap.get(LookupStrings.StringDecoder.decode("", ""));
        String rewardedUnitId = configMap.get(LookupStrings.StringDecoder.decode("", ""));
        String adUnitId = configMap.get(LookupStrings.StringDecoder.decode("", ""));

        BannerManager.getInstance().setAdUnitId(adUnitId);

        InterstitialUnitHolder.getInstance().setValue(interstitialUnitId);
        RewardedUnitHolder.getInstance().setValue(rewardedUnitId);

        if (amazonBidEnabled) {
            String amazonInterstitialSlot = configMap.get(LookupStrings.StringDecoder.decode("", ""));
            String amazonRewardedSlot = configMap.get(LookupStrings.StringDecoder.decode("", ""));
            String amazonBannerSlot = configMap.get(LookupStrings.StringDecoder.decode("", ""));

            BannerManager.getInstance().setTabletPlacement(amazonBidEnabled,amazonBannerSlot);
            InterstitialUnitHolder.getInstance().setValue(amazonBidEnabled,amazonInterstitialSlot);
            RewardedUnitHolder.getInstance().setValue(amazonBidEnabled,amazonRewardedSlot);
        }


        Logger.logDebug(logTag, LookupStrings.StringDecoder.decode("", ""));

        if (isDebug) {
            Logger.logDebug(logTag, LookupStrings.StringDecoder.decode("", "") + interstitialUnitId + LookupStrings.StringDecoder.decode("", "") + rewardedUnitId);

            AppLovinSdk.getInstance(context).getSettings().setVerboseLogging(true);
        } else {
            // Outside debug builds, only the first five characters are logged, and only for ids
            // longer than six characters: a 10-character id logs 5, while a 6-character id logs
            // nothing.
            if (!TextUtils.isEmpty(interstitialUnitId) && interstitialUnitId.length() > 6) {
                Logger.logDebug(logTag, LookupStrings.StringDecoder.decode("", "") + interstitialUnitId.substring(0, 5));
            }
        }
    }

    public static void showDebugger(Activity activity) {
        AppLovinSdk.getInstance(activity).showMediationDebugger();
    }

    /**
     * Sends the same key and value twice, once as a map and once as JSON; a failure while building
     * the JSON is ignored.
     */
    private static void trackEvent(final String key, final String value) {
        Map<String, Object> map = new HashMap<String, Object>() {{
            put(LookupStrings.StringDecoder.decode("", ""), key);
            put(LookupStrings.StringDecoder.decode("", ""), value);
        }};
        Tracker.trackMap(LookupStrings.StringDecoder.decode("", ""), map);
        try {
            JSONObject object = new JSONObject();
            object.put(LookupStrings.StringDecoder.decode("", ""), key);
            object.put(LookupStrings.StringDecoder.decode("", ""), value);
            Tracker.trackJson(LookupStrings.StringDecoder.decode("", ""), object);
        } catch (Exception e) {

        }
    }

    public static void setProperty(String name, String key, Object value) {
        AdEventLogger.setProperty(name, key, value);
    }


    /**
     * Only one listener is kept, and each setListener call replaces it.
     */
    private static BannerLogger listener = null;

    public static void setListener(BannerLogger listener) {
        AppLovinInitializer.listener = listener;
    }

    public static void notifyListener(String event) {
        // Copying the field to a local keeps the null check and the call on the same object, even
        // if setListener changes the field in between.
        BannerLogger listener = AppLovinInitializer.listener;
        if (listener != null) {
            listener.onEvent(event);
        }
    }

    public static void setActivity(Activity activity) {
        AppContextHolder.setActivity(activity);
    }
}
