/*
 * Wraps the Adjust SDK: init records the application, a Facebook app id and the Tracker channel,
 * then initSdk builds an AdjustConfig with attribution and failure callbacks and starts Adjust.
 * When attribution arrives, the callback stores the network, the time elapsed since initSdk began,
 * a JSON copy of the attribution fields and a creative or network classification in SecureStore,
 * and sends summaries through Tracker. Event tracking turns a caller's name or key into an Adjust
 * event token through the event map held by AppContextHolder, which setCustomParams replaces. The
 * static fields fbAppId and userAttributionListener are set by init and
 * setOnAttributionChangedListener and read later inside initSdk and its callbacks.
 */
package attribution;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.adjust.sdk.AdjustEventFailure;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnAdidReadListener;
import com.adjust.sdk.OnAttributionChangedListener;
import com.adjust.sdk.OnAttributionReadListener;
import com.adjust.sdk.OnEventTrackingFailedListener;
import com.adjust.sdk.OnSdkVersionReadListener;
import com.adjust.sdk.OnSessionTrackingFailedListener;

import analytics.upload.Logger;
import analytics.upload.Tracker;
import app.ads.sdk.AppContextHolder;
import strings.StringDecoder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdjustTracker {
    /**
     * Tag for the debug, warn and error lines written by initSdk, trackAdjustEvent and the two
     * event-map lookup methods.
     */
    private static final String logTag = StringDecoder.decode("", "");

    /**
     * Set by init just before initSdk runs, because hasFbAppId reads it while the config is built;
     * changing it after initSdk has no effect on the config already passed to Adjust.
     */
    private static String fbAppId = null;

    /**
     * True when the id is non-empty and differs from a decoded reference string; initSdk passes
     * the id to the config only in that case.
     */
    private static boolean hasFbAppId() {
        return !TextUtils.isEmpty(fbAppId) &&
                !TextUtils.equals(StringDecoder.decode("", ""), fbAppId);
    }

    /**
     * 以eventName调用对应的eventToken
     *
     * @param eventName 外部传入的eventName
     */
    public static boolean trackEvent(String eventName) {
        // A revenue of -1 fails the revenue >= 0 check in trackAdjustEvent and the currency is
        // null, so no revenue is attached; a name missing from the event map logs a warning and
        // returns false.
        return trackEventByName(eventName, -1, null);
    }

    /**
     * 从本地配置里读取
     *
     * @return 读取的值，默认返回""
     */
    public static String readStoredString() {
        // Reads a decoded key from SecureStore with "" as the default, so an absent entry yields
        // "".
        String name = StringDecoder.decode("", "");
        return SecureStore.getString(AppContextHolder.getContext(), name, "");
    }

    /**
     * Same read as readStoredString, but an empty stored value is replaced by a decoded default
     * string instead of "".
     */
    public static String readStoredStringOrEmpty() {
        String name = StringDecoder.decode("", "");
        String value = SecureStore.getString(AppContextHolder.getContext(), name, "");
        if (!TextUtils.isEmpty(value)) {
            return value;
        }
        return StringDecoder.decode("", "");
    }

    /**
     * Same read again, but any exception from the context lookup or the store is printed and
     * swallowed, so callers get "" for both a failure and an empty value.
     */
    public static String readStoredStringSafe() {
        try {
            String name = StringDecoder.decode("", "");
            String value = SecureStore.getString(AppContextHolder.getContext(), name, "");
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * 以eventKey调用对应的eventName
     * 如果对应的eventKey或者eventToken不存在，则会返回false
     *
     * @param eventKey 配置的key
     */
    public static boolean trackPlainEvent(String eventKey) {
        // Same as trackEvent except the lookup goes through trackEventByEventKey, which logs a
        // miss at error level instead of warning.
        return trackEventByEventKey(eventKey, -1, null);
    }

    /**
     * 以token直接埋点
     *
     * @param eventToken adjust上的eventToken
     * @param revenue    交易收入
     * @param currency   交易货币类型
     * @param orderId    交易id
     */
    public static boolean trackEventWithToken(String eventToken, double revenue, String currency, String orderId) {
        // Skips the event map entirely; eventName is passed as null, so the debug log prints null
        // for it, and the result is true whenever trackAdjustEvent returns normally.
        return trackAdjustEvent(null, eventToken, revenue, currency, orderId);
    }

    /**
     * SDK 初始化
     */
    public static void initSdk(String adjustAppToken) {
        // Captured before the config is built so that costed in the attribution callback is the
        // milliseconds from this call to the callback; for example, a start at 1000 and a callback
        // at 4500 give 3500.
        final long adjustInitTime = System.currentTimeMillis();
        // A null token skips the config and Adjust.initSdk, yet the attribution reads, the fixed
        // reports and the SDK version read below still run.
        if (adjustAppToken != null) {
            // The debug flag picks one of two decoded environment strings for the config and also
            // turns on verbose logging.
            boolean settingEnable = SecureStore.isDebugEnabled(AppContextHolder.getContext());
            String settingEnv = settingEnable ? StringDecoder.decode("", "") : StringDecoder.decode("", "");

            AdjustConfig config = new AdjustConfig(AppContextHolder.getContext(), adjustAppToken, settingEnv);
            if (settingEnable) {
                config.setLogLevel(LogLevel.VERBOSE);
            }
            // The id is set only when hasFbAppId accepts it, so an empty id leaves the config's
            // default in place.
            if (hasFbAppId()) {
                config.setFbAppId(fbAppId);
            }
            // The callback runs two separate try blocks, so a failure while storing the network or
            // notifying the user listener does not stop the reporting block, and the reverse also
            // holds.
            config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
                @Override
                public void onAttributionChanged(AdjustAttribution adjustAttribution) {
                    Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + adjustAttribution.network);

                    try {
                        Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + adjustAttribution.network);
                        // The network is stored before the user listener runs, so the listener can
                        // already read the new value from SecureStore.
                        SecureStore.putString(AppContextHolder.getContext(), StringDecoder.decode("", ""), adjustAttribution.network);
                        if (userAttributionListener != null) {
                            userAttributionListener.onAttributionChanged(adjustAttribution);
                        }
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }

                    try {

                        // Eleven attribution fields gathered for the nested cost event sent below.
                        JSONObject attrjson = new JSONObject();
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.trackerName);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.trackerToken);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.adgroup);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.network);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.campaign);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.clickLabel);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.creative);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.costType);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.costCurrency);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.fbInstallReferrer);
                        SecureStore.putJson(attrjson, StringDecoder.decode("", ""), adjustAttribution.costAmount);
                        // Elapsed time since initSdk began; it is stored only when positive, so an
                        // equal or earlier clock reading leaves any earlier stored value in place,
                        // while the events below still carry it.
                        long costed = System.currentTimeMillis() - adjustInitTime;
                        if (costed > 0) {
                            SecureStore.putLong(AppContextHolder.getContext(), StringDecoder.decode("", ""), costed);
                        }

                        // The cost event nests the timing next to the whole attrjson object rather
                        // than flattening the fields.
                        JSONObject cost = new JSONObject();
                        SecureStore.putJson(cost, StringDecoder.decode("", ""), costed);
                        SecureStore.putJson(cost, StringDecoder.decode("", ""), attrjson);
                        Tracker.sendEventOptional(StringDecoder.decode("", ""), cost, true);

                        // Flat form: the same eleven fields plus the timing at the top level, sent
                        // as a separate JSON event.
                        JSONObject attrV2json = new JSONObject();
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.trackerName);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.trackerToken);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.adgroup);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.network);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.campaign);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.clickLabel);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.creative);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.costType);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.costCurrency);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.fbInstallReferrer);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.costAmount);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), costed);
                        Tracker.trackJsonOptional(StringDecoder.decode("", ""), attrV2json, true);

                        // Classification runs after both reports and before the subset is stored,
                        // and it swallows its own exceptions so it cannot abort the steps that
                        // follow.
                        classifyAttribution(adjustAttribution);

                        // Android's JSONObject(JSONObject, String[]) copies only the listed names
                        // and skips any absent from attrV2json, so fields that putJson left out
                        // simply do not appear in the stored copy.
                        JSONObject storedJson = new JSONObject(attrV2json, new String[]{
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", ""),
                                StringDecoder.decode("", "")
                        });

                        // storeAttributionJson ignores an empty string, which keeps the earlier
                        // stored copy in that case.
                        storeAttributionJson(storedJson.toString());

                        // The adid arrives asynchronously and is stored whenever the listener
                        // fires, which may be after this callback has returned.
                        Adjust.getAdid(new OnAdidReadListener() {
                            @Override
                            public void onAdidRead(String adid) {
                                SecureStore.putString(AppContextHolder.getContext(), StringDecoder.decode("", ""), adid);
                            }
                        });
                    } catch (Exception ee) {
                        // An exception here ends the reporting sequence at that step; values
                        // already stored and events already sent remain.
                        ee.printStackTrace();
                    }
                }
            });

            // Session failures go to Tracker.trackSubscription with null event token and callback
            // id; a null failure is ignored.
            config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                @Override
                public void onSessionTrackingFailed(AdjustSessionFailure failure) {
                    if (failure != null) {
                        boolean willRetry = failure.willRetry;
                        String adid = failure.adid;
                        String message = failure.message;
                        String timestamp = failure.timestamp;
                        JSONObject json = failure.jsonResponse;
                        Tracker.trackSubscription(StringDecoder.decode("", ""), willRetry, adid, message, timestamp, null, null, json);
                    }
                }
            });

            // Event failures use the same Tracker call as session failures but also pass the
            // failed event's token and callback id.
            config.setOnEventTrackingFailedListener(new OnEventTrackingFailedListener() {
                @Override
                public void onEventTrackingFailed(AdjustEventFailure failure) {
                    if (failure != null) {
                        boolean willRetry = failure.willRetry;
                        String adid = failure.adid;
                        String message = failure.message;
                        String timestamp = failure.timestamp;
                        String eventToken = failure.eventToken;
                        String callbackId = failure.callbackId;
                        JSONObject json = failure.jsonResponse;
                        Tracker.trackSubscription(StringDecoder.decode("", ""), willRetry, adid, message, timestamp, eventToken, callbackId, json);
                    }
                }
            });

            // All listeners are attached before this call, so they are part of the config Adjust
            // starts with.
            Adjust.initSdk(config);

            // Sent only when a token was given, marking that Adjust.initSdk was called.
            Tracker.sendKeyValue(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        }
        Logger.debug(logTag, StringDecoder.decode("", ""));

        // First attribution read: a null attribution leaves the network as "", and only a
        // non-empty network is reported as a page view.
        Adjust.getAttribution(new OnAttributionReadListener() {
            @Override
            public void onAttributionRead(AdjustAttribution adjustAttribution) {
                try {
                    String network = "";
                    if (adjustAttribution != null) {
                        network = adjustAttribution.network;
                    }
                    Logger.debug(StringDecoder.decode("", ""), StringDecoder.decode("", "") + network);
                    if (!TextUtils.isEmpty(network)) {
                        Tracker.trackPageView(StringDecoder.decode("", ""), network, true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        try {
            // Second read resends the cached attribution with a stored cost; that cost defaults to
            // 0 and must be positive, so nothing is sent until a positive value has been stored
            // under that key, for example 3500 from an earlier launch's callback.
            Adjust.getAttribution(new OnAttributionReadListener() {
                @Override
                public void onAttributionRead(AdjustAttribution adjustAttribution) {
                    String key = StringDecoder.decode("", "");
                    long cost = SecureStore.getLong(AppContextHolder.getContext(), key, 0);
                    if (adjustAttribution != null && !TextUtils.isEmpty(adjustAttribution.network) && cost > 0) {
                        JSONObject attribution = new JSONObject();
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.network);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.trackerToken);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.trackerName);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.adgroup);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.clickLabel);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.campaign);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.creative);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.costType);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.costAmount);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.fbInstallReferrer);
                        SecureStore.putJson(attribution, StringDecoder.decode("", ""), adjustAttribution.costCurrency);

                        // Same nested shape as the cost event in the attribution callback, but
                        // with the stored cost instead of a fresh timing.
                        JSONObject perfTracker = new JSONObject();
                        SecureStore.putJson(perfTracker, StringDecoder.decode("", ""), attribution);
                        SecureStore.putJson(perfTracker, StringDecoder.decode("", ""), cost);
                        Tracker.sendEventOptional(StringDecoder.decode("", ""), perfTracker, true);

                        // Mirrors the flat event sent by the attribution callback, with the stored
                        // cost in place of the fresh timing.
                        JSONObject attrV2json = new JSONObject();
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.trackerName);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.trackerToken);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.adgroup);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.network);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.campaign);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.clickLabel);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.creative);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.costType);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.costCurrency);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.fbInstallReferrer);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), adjustAttribution.costAmount);
                        SecureStore.putJson(attrV2json, StringDecoder.decode("", ""), cost);
                        Tracker.trackJsonOptional(StringDecoder.decode("", ""), attrV2json, true);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Anonymous HashMap subclass filled in its initializer block with two fixed entries.
        HashMap paramsMap = new HashMap<String, Object>() {
            {
                put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            }
        };

        Tracker.trackMap(StringDecoder.decode("", ""), paramsMap);

        try {
            // JSON twin of the map above; a JSONException from put is swallowed and the JSON event
            // is then not sent.
            JSONObject tmpjson = new JSONObject();
            tmpjson.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            tmpjson.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            Tracker.trackJson(StringDecoder.decode("", ""), tmpjson);
        } catch (Exception e) {
        }

        // The SDK version arrives asynchronously and is reported both as a map and as JSON, each
        // with a fixed first entry and the version as the second.
        Adjust.getSdkVersion(new OnSdkVersionReadListener() {
            @Override
            public void onSdkVersionRead(String sdkVersion) {
                HashMap sdkParamMap = new HashMap<String, Object>() {
                    {
                        put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                        put(StringDecoder.decode("", ""), sdkVersion);
                    }
                };

                Tracker.trackMap(StringDecoder.decode("", ""), sdkParamMap);

                try {
                    JSONObject tmpjson = new JSONObject();
                    tmpjson.put(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                    tmpjson.put(StringDecoder.decode("", ""), sdkVersion);
                    Tracker.trackJson(StringDecoder.decode("", ""), tmpjson);
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Adjust 埋点
     *
     * @param eventName  外部传入的eventName
     * @param eventToken eventName对应的eventToken
     * @param revenue    交易收入
     * @param currency   交易货币类型
     * @param orderId    交易id
     */
    private static boolean trackAdjustEvent(String eventName, String eventToken, double revenue, String currency, String orderId) {
        // Revenue is attached only when revenue >= 0 and the currency is non-empty: (4.99, "USD")
        // and (0, "USD") attach it, (-1, null) does not.
        AdjustEvent adjustEvent = new AdjustEvent(eventToken);
        if (revenue >= 0 && !TextUtils.isEmpty(currency)) {
            adjustEvent.setRevenue(revenue, currency);
        }
        if (!TextUtils.isEmpty(orderId)) {
            adjustEvent.setOrderId(orderId);
        }

        Adjust.trackEvent(adjustEvent);

        // The detail line is built only in debug mode, so release runs skip the string
        // concatenation.
        if (SecureStore.isDebugEnabled(AppContextHolder.getContext())) {
            Logger.debug(logTag, StringDecoder.decode("", "") + eventName + StringDecoder.decode("", "") +
                    eventToken + StringDecoder.decode("", "") + revenue + StringDecoder.decode("", "") +
                    currency + StringDecoder.decode("", "") + orderId);
        }

        // Returns true once the event is handed to Adjust; delivery failures surface only through
        // the event-failure listener set in initSdk.
        return true;
    }

    /**
     * 获取应用语言和地区
     */
    public static String getLocale(Context context) {
        // Locale.toString gives language and country joined by an underscore, with a variant
        // appended when present.
        String lang = context.getResources().getConfiguration().locale.toString();
        // An empty locale string is returned unchanged.
        if (TextUtils.isEmpty(lang)) {
            return lang;
        }

        // After a decoded substring is replaced, split treats its argument as a regular
        // expression; with three or more parts a, b, c the result becomes a, separator, b and the
        // rest is dropped.
        lang = lang.replace(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        String[] langs = lang.split(StringDecoder.decode("", ""));
        if (langs.length > 2) {
            lang = langs[0] + StringDecoder.decode("", "") + langs[1];
        }
        return lang;
    }

    /**
     * Order matters: the application is registered first because initSdk and SecureStore read the
     * context from AppContextHolder, fbAppId is set before hasFbAppId reads it, and Tracker is set
     * up before initSdk sends events through it.
     */
    public static void init(Application app, String adjToken, String facebookAppId) {
        AppContextHolder.setApplication(app);
        fbAppId = facebookAppId;
        Tracker.initWithChannel(app);

        initSdk(adjToken);
    }

    /**
     * Read each time the attribution callback fires, so it can be set before or after init as long
     * as that is before the callback; null means nothing is forwarded.
     */
    private static OnAttributionChangedListener userAttributionListener = null;

    /**
     * Replaces any earlier listener, since the field holds one.
     */
    public static void setOnAttributionChangedListener(OnAttributionChangedListener listener) {
        userAttributionListener = listener;
    }

    /**
     * Empty input is skipped, so an earlier stored copy is not overwritten with nothing.
     */
    private static void storeAttributionJson(String attributionJson) {
        if (!TextUtils.isEmpty(attributionJson)) {
            SecureStore.putString(AppContextHolder.getContext(), StringDecoder.decode("", ""), attributionJson);
        }
    }

    /**
     * Keywords matched against the lowercased creative in array order, so when a creative contains
     * several the earliest entry wins.
     */
    private static final String[] creativeKeywords = new String[]{
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", ""),
            StringDecoder.decode("", "")
    };

    /**
     * Stores at most one classification per call: a matched creative keyword returns early,
     * otherwise the network yields a decoded default type or a second type when it contains any of
     * three decoded substrings; a null attribution or any exception stores nothing.
     */
    private static void classifyAttribution(AdjustAttribution adjustAttribution) {
        if (adjustAttribution != null) {
            try {
                String creative = adjustAttribution.creative;
                if (!TextUtils.isEmpty(creative)) {
                    creative = creative.toLowerCase();
                    String keyword;

                    for (int i = 0; i < creativeKeywords.length; i++) {
                        if (creative.contains(creativeKeywords[i])) {
                            keyword = creativeKeywords[i];
                            SecureStore.putString(AppContextHolder.getContext(), StringDecoder.decode("", ""), keyword);
                            // Returning here skips the network step, so a creative match takes
                            // precedence over the network type.
                            return;
                        }
                    }
                }

                String network = adjustAttribution.network;
                // When both creative matching and the network yield nothing, no value is written
                // and the earlier classification stays.
                if (!TextUtils.isEmpty(network)) {
                    String networkType = StringDecoder.decode("", "");

                    network = network.toLowerCase();
                    if (network.contains(StringDecoder.decode("", ""))
                            || network.contains(StringDecoder.decode("", ""))
                            || network.contains(StringDecoder.decode("", ""))) {
                        networkType = StringDecoder.decode("", "");
                    }

                    SecureStore.putString(AppContextHolder.getContext(), StringDecoder.decode("", ""), networkType);
                }

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 设置事件映射
     */
    public static void setCustomParams(Map<String, String> customParams) {
        // Null becomes an empty map, so later lookups miss and the tracking methods return false
        // until another map is set.
        if (customParams == null) {
            customParams = new HashMap<String, String>();
        }
        AppContextHolder.setEventMap(customParams);
    }

    /**
     * 以eventName调用对应的eventToken
     *
     * @param eventName 外部传入的eventName
     * @param revenue   交易收入
     * @param currency  交易货币类型
     */
    public static boolean trackEventByName(String eventName, double revenue, String currency) {
        // Delegates with a null order id, so trackAdjustEvent sets no order id.
        return trackEventByName(eventName, revenue, currency, null);
    }

    /**
     * 以eventName调用对应的eventToken
     *
     * @param eventName 外部传入的eventName
     * @param revenue   交易收入
     * @param currency  交易货币类型
     * @param orderId   交易id
     */
    public static boolean trackEventByName(String eventName, double revenue, String currency, String orderId) {
        // The name is looked up with containsKey and then get; a missing name logs a warning and
        // returns false without calling Adjust.
        if (AppContextHolder.getEventMap().containsKey(eventName)) {
            String eventToken = AppContextHolder.getEventMap().get(eventName);
            return trackAdjustEvent(eventName, eventToken, revenue, currency, orderId);
        } else {
            Logger.warn(logTag, StringDecoder.decode("", "") + eventName);
            return false;
        }
    }

    /**
     * 以eventKey调用对应的eventName
     *
     * @param eventKey 配置的key
     * @param revenue  交易收入
     * @param currency 交易货币类型
     */
    public static boolean trackEventByEventKey(String eventKey, double revenue, String currency) {
        // Delegates with a null order id, matching the name-based overload.
        return trackEventByEventKey(eventKey, revenue, currency, null);
    }

    /**
     * 以eventKey调用对应的eventName
     *
     * @param eventKey 配置的key
     * @param revenue  交易收入
     * @param currency 交易货币类型
     * @param orderId  交易id
     */
    public static boolean trackEventByEventKey(String eventKey, double revenue, String currency, String orderId) {
        // Same lookup as trackEventByName on the same event map; only the log level on a miss
        // differs, error here instead of warning.
        if (AppContextHolder.getEventMap().containsKey(eventKey)) {
            String eventToken = AppContextHolder.getEventMap().get(eventKey);
            return trackAdjustEvent(eventKey, eventToken, revenue, currency, orderId);
        } else {
            Logger.error(logTag, StringDecoder.decode("", "") + eventKey);
            return false;
        }
    }

}
