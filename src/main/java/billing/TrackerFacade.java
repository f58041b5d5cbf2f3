/*
 * Exposes the billing package as static calls. Setup, queries and the purchase launch go to the
 * BillingManager3 singleton, and the listener goes to PurchaseRouter. The remaining methods build
 * result JSON and send analytics events. The channel set here is kept in a volatile field and
 * stamped on every logEvent call, so events logged before setChannel carry "".
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.upload.Logger;
import analytics.upload.Tracker;

/**
 * Static face of the billing package: each call hands on to BillingManager3 (getLong = full price micros, getString =
 * currency, getTimestamp = first-phase micros, getFormattedPrice = full price, getValue = first-phase price,
 * getDuration = price micros, getJsonArray = subscription offers); also builds result JSON and purchase events.
 */
public final class TrackerFacade {
    private static final String TAG = "TrackerFacade";
    /**
     * Starts as "" and never becomes null, since setChannel maps null to "".
     */
    private static volatile String channel = "";

    private TrackerFacade() {
    }

    /** Connects Play Billing; the host calls it once at start. */
    public static void init(Context context) {
        BillingManager3.getInstance().init(context);
    }

    public static void setListener(EventListener listener) {
        PurchaseRouter.setListener(listener);
    }

    public static void setChannel(String channelId) {
        channel = channelId == null ? "" : channelId;
    }

    public static void updatePermissions(String[] inAppSkus, String[] subscriptionSkus) {
        BillingManager3.getInstance().querySkus(inAppSkus, subscriptionSkus);
    }

    public static boolean isReady() {
        return BillingManager3.getInstance().isReady();
    }

    /** Queries the purchase history again. */
    public static void flush() {
        BillingManager3.getInstance().queryAllPurchases();
    }

    /** Starts the Play purchase flow on the main thread; orderNo (the server order) travels as the profile id. */
    public static void reportEventAsync(final Activity activity, final String sku, final String userId, final long orderNo,
                                        final String echo, final String basePlanId, final String offerId) {
        // The launch is always posted to the main looper, even from the main thread, so it runs
        // after this method returns and any exception surfaces there, not to the caller.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                BillingManager3.getInstance().launchPurchaseFlow(activity, sku, userId, orderNo, echo, basePlanId, offerId);
            }
        });
    }

    /** Whether the sku is a subscription. */
    public static boolean verify(String sku) {
        return BillingManager3.getInstance().isPurchased(sku);
    }

    /**
     * Same result as verify, under a second name.
     */
    public static boolean isKnownProduct(String sku) {
        return verify(sku);
    }

    public static long getLong(String sku) {
        return BillingManager3.getInstance().getPriceMicros(sku);
    }

    public static String getString(String sku) {
        return BillingManager3.getInstance().getSkuDescription(sku);
    }

    public static long getTimestamp(String sku) {
        return BillingManager3.getInstance().getSkuTimestamp(sku);
    }

    public static String getFormattedPrice(String sku) {
        return BillingManager3.getInstance().getSkuPrice(sku);
    }

    public static String getValue(String sku) {
        return BillingManager3.getInstance().getProductInfo(sku);
    }

    public static long getDuration(String sku, boolean max) {
        return BillingManager3.getInstance().getPriceAmount(sku, max);
    }

    public static JSONArray getJsonArray(String sku) {
        return BillingManager3.getInstance().getPurchases(sku);
    }

    public static String buildJsonCodeMessageExtra(int code, String message, String extra) {
        try {
            // Builds on buildJsonCodeMessage's output and adds "extra"; e.g. (2, "canceled",
            // "sku1") gives {"code":2,"msg":"canceled","extra":"sku1"}. With org.json a null value
            // leaves its key out, so a null extra or message drops that key.
            JSONObject obj = new JSONObject(buildJsonCodeMessage(code, message));
            obj.put("extra", extra);
            return obj.toString();
        } catch (Exception e) {
            return buildJsonCodeMessage(code, message);
        }
    }

    public static String buildJsonCodeMessage(int code, String message) {
        JSONObject obj = new JSONObject();
        // Failures while putting are ignored, so the result is at worst "{}" or a partial object,
        // never an exception.
        try {
            obj.put("code", code);
            obj.put("msg", message);
        } catch (Exception ignored) {
        }
        return obj.toString();
    }

    public static String buildJsonMessage(String message) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("msg", message);
        } catch (Exception ignored) {
        }
        return obj.toString();
    }

    /** Sends one purchase event with its details to the analytics server. */
    public static void logEvent(String event, String error, String sku, String type, long amount, String orderId,
                                double price, String currency, double firstPrice, String basePlanId, String offerId) {
        // Every detail goes under a fixed key, plus the stored channel; a null argument drops its
        // key. org.json rejects NaN or infinite doubles, so such a price or firstPrice throws here
        // and ends in the catch.
        try {
            JSONObject obj = new JSONObject();
            obj.put("error", error);
            obj.put("sku", sku);
            obj.put("type", type);
            obj.put("amount", amount);
            obj.put("orderId", orderId);
            obj.put("price", price);
            obj.put("currency", currency);
            obj.put("firstPrice", firstPrice);
            obj.put("basePlan", basePlanId);
            obj.put("offer", offerId);
            obj.put("channel", channel);
            Tracker.trackJson(event, obj);
        } catch (Exception e) {
            // Any failure, including one from Tracker.trackJson, is logged and the event is lost;
            // nothing is rethrown or retried.
            Logger.error(TAG, "event " + event + " not sent: " + e);
        }
    }
}
