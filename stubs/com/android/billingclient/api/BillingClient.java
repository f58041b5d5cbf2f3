/*
 * Stand-in for Google Play Billing's BillingClient (com.android.billingclient.api, PBL 6.x shape): called members
 * only. Plain, answers unpaid, on the main looper: connects OK; every feature is supported unless a test says
 * otherwise; knows no products and no purchases unless a test gives them through the static test entries; a
 * purchase flow ends without a purchase (user cancelled) unless a test set the one it ends with.
 * Logs what it receives with android.util.Log, tag "BillingClient".
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final String TAG = "BillingClient";

    public static final class BillingResponseCode {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    public static final class FeatureType {
        public static final String PRODUCT_DETAILS = "fff";
    }

    // Test input: products (Play's JSON), purchases {type, json, signature}, unsupported features, next flow's purchase.
    private static final List<String> products = new ArrayList<>();
    private static final List<String[]> purchases = new ArrayList<>();
    private static final Set<String> unsupported = new HashSet<>();
    private static final Set<String> consumed = new HashSet<>();
    private static String[] flowPurchase;

    /**
     * This is a test-only entry that the Play library lacks; it clears the static inputs, which
     * every client shares.
     */
    public static void testReset() {
        products.clear();
        purchases.clear();
        unsupported.clear();
        consumed.clear();
        flowPurchase = null;
    }

    /** A product Play knows, as Play's product JSON (productId, type, prices). */
    public static void testAddProduct(String json) {
        products.add(json);
    }

    /** A purchase the account owns, of the given product type. */
    public static void testAddPurchase(String productType, String json, String signature) {
        purchases.add(new String[]{productType, json, signature});
    }

    public static void testSetFeatureSupported(String feature, boolean supported) {
        if (supported) {
            unsupported.remove(feature);
        } else {
            unsupported.add(feature);
        }
    }

    /** The next purchase flow ends with this purchase instead of the user cancelling. */
    public static void testNextFlowPurchase(String json, String signature) {
        flowPurchase = new String[]{json, signature};
    }

    /** Play reports a purchase update (here a flow's result without a purchase) to the last client's listener. */
    public static void testPurchasesUpdated(int responseCode, String debugMessage) {
        final PurchasesUpdatedListener listener = lastListener;
        post(() -> listener.onPurchasesUpdated(result(responseCode, debugMessage), null));
    }

    private static PurchasesUpdatedListener lastListener;
    private final PurchasesUpdatedListener purchasesListener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
        lastListener = listener;
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored here; Play Billing uses it to bind to the Play Store service.
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Unlike Play Billing, which throws here when no purchases listener was set or
         * enablePendingPurchases was not called, this build checks neither.
         */
        public BillingClient build() {
            Log.i(TAG, "build");
            return new BillingClient(listener);
        }
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private BillingResult state() {
        return connected ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected");
    }

    public boolean isReady() {
        return connected;
    }

    public void startConnection(final BillingClientStateListener listener) {
        Log.i(TAG, "startConnection");
        // Nothing ever calls onBillingServiceDisconnected, so a dropped connection cannot occur
        // here; Play Billing reports one when its service link is lost.
        post(() -> {
            connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        Log.i(TAG, "endConnection");
        connected = false;
    }

    public BillingResult isFeatureSupported(String feature) {
        BillingResult r = !connected ? state() : unsupported.contains(feature)
                ? result(BillingResponseCode.FEATURE_NOT_SUPPORTED, "feature not supported") : result(BillingResponseCode.OK, "");
        Log.i(TAG, "isFeatureSupported " + feature + " -> " + r.getResponseCode());
        return r;
    }

    private static String find(String productId, String type) {
        for (String json : products) {
            JSONObject o = parse(json);
            if (o != null && o.optString("productId").equals(productId) && o.optString("type").equals(type)) {
                return json;
            }
        }
        return null;
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        final List<ProductDetails> found = new ArrayList<>();
        StringBuilder asked = new StringBuilder();
        for (QueryProductDetailsParams.Product p : params.products) {
            asked.append(' ').append(p.productId).append('/').append(p.productType);
            String json = find(p.productId, p.productType);
            try {
                if (json != null) {
                    found.add(new ProductDetails(json));
                }
            } catch (Exception ignored) {
            }
        }
        Log.i(TAG, "queryProductDetailsAsync" + asked + " -> " + found.size());
        final BillingResult r = state();
        post(() -> listener.onProductDetailsResponse(r, r.getResponseCode() == 0 ? found : new ArrayList<>()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (String sku : params.skus) {
            String json = find(sku, params.type);
            try {
                if (json != null) {
                    found.add(new SkuDetails(json));
                }
            } catch (Exception ignored) {
            }
        }
        Log.i(TAG, "querySkuDetailsAsync " + params.skus + "/" + params.type + " -> " + found.size());
        final BillingResult r = state();
        post(() -> listener.onSkuDetailsResponse(r, r.getResponseCode() == 0 ? found : null));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        Log.i(TAG, "launchBillingFlow " + params);
        if (!connected) {
            return state();
        }
        final String[] bought = flowPurchase;
        flowPurchase = null;
        if (bought != null) {
            purchases.add(new String[]{params.productType(), bought[0], bought[1]});
        }
        // No purchase screen is shown and the activity is ignored. A purchase set by
        // testNextFlowPurchase is also added to the owned purchases, so acknowledgePurchase,
        // consumeAsync and the history queries find it afterwards.
        post(() -> {
            if (bought == null) {
                purchasesListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "user cancelled"), null);
                return;
            }
            List<Purchase> list = new ArrayList<>();
            try {
                list.add(new Purchase(bought[0], bought[1]));
            } catch (Exception ignored) {
            }
            purchasesListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), list);
        });
        return result(BillingResponseCode.OK, "");
    }

    private boolean owns(String token) {
        if (consumed.contains(token)) {
            return false;
        }
        for (String[] p : purchases) {
            JSONObject o = parse(p[1]);
            if (o != null && token != null && token.equals(o.optString("purchaseToken", o.optString("token")))) {
                return true;
            }
        }
        return false;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Log.i(TAG, "acknowledgePurchase " + params.purchaseToken);
        // An owned token gets OK, but nothing is recorded, so the purchase JSON's acknowledged
        // flag stays as the test gave it rather than turning true as after a real acknowledgement.
        final BillingResult r = connected && !owns(params.purchaseToken)
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned") : state();
        post(() -> listener.onAcknowledgePurchaseResponse(r));
    }

    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        Log.i(TAG, "consumeAsync " + params.purchaseToken);
        final BillingResult r = connected && !owns(params.purchaseToken)
                ? result(BillingResponseCode.ITEM_NOT_OWNED, "item not owned") : state();
        if (r.getResponseCode() == BillingResponseCode.OK) {
            consumed.add(params.purchaseToken);
        }
        post(() -> listener.onConsumeResponse(r, params.purchaseToken));
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        queryPurchaseHistoryAsync(params.productType, listener);
    }

    public void queryPurchaseHistoryAsync(String productType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (String[] p : purchases) {
            if (p[0] != null && p[0].equals(productType)) {
                records.add(new PurchaseHistoryRecord(p[1], p[2]));
            }
        }
        Log.i(TAG, "queryPurchaseHistoryAsync " + productType + " -> " + records.size());
        final BillingResult r = state();
        post(() -> listener.onPurchaseHistoryResponse(r, r.getResponseCode() == 0 ? records : null));
    }
}
