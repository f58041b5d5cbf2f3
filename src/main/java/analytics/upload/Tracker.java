/*
 * Turns the SDK's many tracking calls into JSON payloads on the single EventUploader.
 * initWithChannel must run first: it stores the application in AppContextHolder when none is held,
 * refreshes the config, builds the uploader and starts its session. Calls made before then are
 * logged and dropped. Most public methods pass key-value pairs to track, which builds a
 * JSONObject, and every path ends in enqueue, which wraps the object in a callback for the
 * uploader.
 */
package analytics.upload;

import android.app.Application;
import android.content.Context;

import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.ads.sdk.AppContextHolder;
import app.config.ConfigManager;
import app.device.AppInfo;
import app.device.AppUtils;

/**
 * The analytics facade the SDK calls. initWithChannel creates and starts the one uploader
 * (EventUploader); every call after that becomes an event in its queue.
 */
public final class Tracker {
    private static final String TAG = "Tracker";
    private static final String KEY_STORED_ID = "tracker_id";
    /**
     * volatile so an uploader set under the class lock in initWithChannel is seen by enqueue,
     * which reads it without locking.
     */
    private static volatile Decryptor uploader;

    private Tracker() {
    }

    public static synchronized void initWithChannel(Application application) {
        if (AppContextHolder.getContext() == null) {
            AppContextHolder.setContext(application);
        }
        // A repeat call only fills in a missing context; the uploader is built once.
        if (uploader != null) {
            return;
        }
        // Runs before the uploader is built, so if refresh throws, uploader stays null and a later
        // call tries again.
        ConfigManager.getInstance().refresh();
        uploader = new EventUploader();
        uploader.onSessionStart();
        Logger.info(TAG, "uploader started, channel " + ConfigManager.getInstance().getChannel());
    }

    /** An id kept for this install, made on first use. */
    public static String getStoredId() {
        // The first call stores a random UUID under tracker_id and later calls read it back, so
        // the id lasts until preferences are cleared.
        Context context = AppContextHolder.getContext();
        String id = AppUtils.getString(context, KEY_STORED_ID, "");
        // An empty stored value counts as missing and is replaced.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            AppUtils.putString(context, KEY_STORED_ID, id);
        }
        return id;
    }

    public static String getVersion() {
        return AppInfo.getVersionName(AppContextHolder.getContext());
    }

    /** Which channels the event also went to. */
    public static void sendFlags(String event, boolean firebase, boolean adjust, boolean facebook) {
        // Example: sendFlags(e, true, false, true) queues {firebase:true, adjust:false,
        // facebook:true} under event e.
        track(event, false, "firebase", firebase, "adjust", adjust, "facebook", facebook);
    }

    /**
     * The key becomes the event name, with the value stored under value.
     */
    public static void sendKeyValue(String key, String value) {
        track(key, false, "value", value);
    }

    public static void trackKeyValue(String event, String key, String value) {
        track(event, false, key, value);
    }

    public static void trackStringPair(String event, String value) {
        track(event, false, "value", value);
    }

    public static void trackPageView(String event, String page, boolean flushNow) {
        track(event, flushNow, "page", page);
    }

    public static void trackCountOptional(String event, int count, boolean flushNow) {
        track(event, flushNow, "count", count);
    }

    public static void trackMap(String event, Map<String, ?> map) {
        // A null map still queues the event, with an empty object.
        enqueue(event, map == null ? new JSONObject() : new JSONObject(map), false);
    }

    public static void trackJson(String event, JSONObject json) {
        enqueue(event, json, false);
    }

    public static void sendEventOptional(String event, JSONObject json, boolean flushNow) {
        enqueue(event, json, flushNow);
    }

    public static void trackJsonOptional(String event, JSONObject json, boolean flushNow) {
        enqueue(event, json, flushNow);
    }

    /** A failed attribution session or event, as the attribution SDK reported it. */
    public static void trackSubscription(String event, boolean willRetry, String adid, String message,
                                         String timestamp, String eventToken, String callbackId, JSONObject response) {
        // Null strings or a null response become JSONObject.NULL, so every key appears in the
        // payload.
        track(event, false, "will_retry", willRetry, "adid", adid, "message", message, "timestamp", timestamp,
                "event_token", eventToken, "callback_id", callbackId, "response", response);
    }

    /** An ad or purchase transaction with its value. */
    public static void trackTransactionDetailed(String event, String type, String unitId, String placement,
                                                String network, double value, String currency, String itemId,
                                                String orderId, String extra) {
        track(event, false, "type", type, "unit_id", unitId, "placement", placement, "network", network,
                "value", value, "currency", currency, "item_id", itemId, "order_id", orderId, "extra", extra);
    }

    /**
     * pairs alternates key and value; an odd trailing key is skipped, so (a, 1, b) gives {a:1}.
     */
    private static void track(String event, boolean flushNow, Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                // Keys go through String.valueOf, and null values become JSONObject.NULL instead
                // of removing the key.
                json.put(String.valueOf(pairs[i]), pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
            }
        } catch (JSONException e) {
            Logger.warn(TAG, event + ": " + e);
        }
        enqueue(event, json, flushNow);
    }

    private static void enqueue(String event, final JSONObject data, boolean flushNow) {
        // Reads the volatile field once, so the null check and the call use the same uploader.
        Decryptor target = uploader;
        if (target == null) {
            Logger.warn(TAG, "not initialized, event dropped: " + event);
            return;
        }
        // The callback hands back the same JSONObject instance, so with trackJson a caller that
        // changes its object afterwards changes what is read.
        target.enqueue(event, new Decryptor.Callback() {
            @Override
            public Object getValue() {
                return data;
            }
        }, flushNow);
    }
}
