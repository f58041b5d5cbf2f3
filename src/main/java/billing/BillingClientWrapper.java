/*
 * Every method copies the chosen back-end into a local before using it, because the back-end is
 * set once from the setup callback's thread and read from callers' threads. Until a back-end
 * exists, every call returns 0, an empty string, null or false, or does nothing, and Play's
 * purchase updates are dropped. The BillingListener hears onReady after every successful setup,
 * and always after a back-end exists.
 */
package billing;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.upload.Logger;

/**
 * Owns the BillingClient: connects, then picks the back-end by what Play supports: BillingManager
 * (ProductDetails API) when the PRODUCT_DETAILS feature is supported, else BillingManager2 (SkuDetails API).
 * Hands Play's purchase updates to that back-end and its events on to BillingManager3 (the BillingListener);
 * consumes in-app purchases once they are handled so that they can be bought again. A purchase flow that ends
 * without success goes to the purchase sync's error route.
 */
class BillingClientWrapper implements PurchaseListener, PurchasesUpdatedListener {
    private static final String TAG = "BillingClientWrapper";
    private final BillingClient client;
    private final BillingListener listener;
    /**
     * Volatile because the setup callback writes it and any caller reads it; it is assigned once
     * and never replaced.
     */
    private volatile BillingProvider provider;
    private volatile boolean productDetailsSupported;

    BillingClientWrapper(Context context, BillingListener billingListener) {
        this.listener = billingListener;
        this.client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        client.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    Logger.warn(TAG, "billing setup failed: " + result);
                    return;
                }
                // The null check keeps the first choice if setup reports success again, so a later
                // callback cannot swap back-ends.
                if (provider == null) {
                    // The feature check needs a connected client, so it is made here rather than
                    // in the constructor.
                    productDetailsSupported = client.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS)
                            .getResponseCode() == BillingClient.BillingResponseCode.OK;
                    provider = productDetailsSupported ? new BillingManager(client, BillingClientWrapper.this)
                            : new BillingManager2(client, BillingClientWrapper.this);
                    Logger.info(TAG, "billing back-end " + provider.getClass().getSimpleName());
                }
                // Runs after the provider is set, so the listener can use every query as soon as
                // it is told billing is ready.
                listener.onReady();
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; nothing here reconnects, so the provider stays set while
                // isConnected reports false.
                Logger.warn(TAG, "billing service disconnected");
            }
        });
    }

    /** The billing service is connected. */
    boolean isConnected() {
        return client.isReady();
    }

    /** Play supports the ProductDetails API (BillingManager is in use). */
    boolean isReady() {
        return provider != null && productDetailsSupported;
    }

    long getPriceMicros(String sku) {
        BillingProvider p = provider;
        return p == null ? 0 : p.getPriceMicros(sku);
    }

    /**
     * Returns the back-end's first-phase formatted price under this name.
     */
    String getProductJson(String sku) {
        BillingProvider p = provider;
        return p == null ? "" : p.getFormattedPrice2(sku);
    }

    String getFormattedPrice(String sku) {
        BillingProvider p = provider;
        return p == null ? "" : p.getFormattedPriceForProduct(sku);
    }

    /**
     * Returns the back-end's currency code for the sku.
     */
    String getDescription(String sku) {
        BillingProvider p = provider;
        return p == null ? "" : p.getCurrencyCode(sku);
    }

    /**
     * Returns the back-end's first-phase price in micros.
     */
    long getTimestamp(String sku) {
        BillingProvider p = provider;
        return p == null ? 0 : p.getPriceAmountMicros2(sku);
    }

    long getPriceAmountMicros(String sku, boolean maxPrice) {
        BillingProvider p = provider;
        return p == null ? 0 : p.getPriceMicrosWithMode(sku, maxPrice);
    }

    /**
     * Returns the back-end's offers JSON, or null (not an empty array) before a back-end exists.
     */
    JSONArray queryPurchases(String sku) {
        BillingProvider p = provider;
        return p == null ? null : p.getOffersJson(sku);
    }

    /**
     * True when the back-end classes the sku as a subscription.
     */
    boolean isOwned(String sku) {
        BillingProvider p = provider;
        return p != null && p.isSubscriptionSku(sku);
    }

    boolean isValidPurchase(Purchase purchase) {
        BillingProvider p = provider;
        return p != null && p.isSubscriptionPurchase(purchase);
    }

    void queryType(String productType) {
        BillingProvider p = provider;
        if (p != null) {
            p.queryPurchaseHistory(productType);
        }
    }

    boolean launchFlow(Activity activity, String sku, String userId, long amount, String echo, String basePlanId,
                       String offerId) {
        BillingProvider p = provider;
        return p != null && p.launchPurchaseFlow(activity, sku, userId, amount, echo, basePlanId, offerId);
    }

    void queryProductDetails(String productType, List<String> skus, ProductDetailsResponseListener l) {
        BillingProvider p = provider;
        if (p != null) {
            p.queryProductDetails(productType, skus, l);
        }
    }

    void querySkuDetails(String productType, List<String> skus, SkuDetailsResponseListener l) {
        BillingProvider p = provider;
        if (p != null) {
            p.querySkuDetails(productType, skus, l);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        BillingProvider p = provider;
        if (p != null) {
            p.onPurchasesUpdated(result, purchases);
        }
    }

    @Override
    public void onEvent(String json) {
        Logger.info(TAG, "purchase flow result " + json);
        try {
            // A missing or non-numeric code throws JSONException and is only logged, so such a
            // result reaches no failure route; OK results are only logged.
            if (new JSONObject(json).getInt("code") != BillingClient.BillingResponseCode.OK) {
                PurchaseRouter.dispatcher.notifyFailed(json);
            }
        } catch (JSONException e) {
            Logger.warn(TAG, "unreadable purchase flow result " + json);
        }
    }

    @Override
    public void onPurchaseEvent(Purchase purchase, String type) {
        listener.onPurchaseVerified(purchase, type);
    }

    @Override
    public void onPurchaseAcknowledged(Purchase purchase) {
        listener.onPurchase(purchase);
        BillingProvider p = provider;
        // The listener hears of the purchase before consumption starts; subscription purchases are
        // not consumed here.
        if (p != null && !p.isSubscriptionPurchase(purchase)) {
            p.consume(purchase.getPurchaseToken(), TAG);
        }
    }

    @Override
    public void onConsumed(String purchaseToken, int responseCode) {
        // Failures pass the purchase token and Play's response code on to onError.
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            listener.onConsumed(purchaseToken);
        } else {
            listener.onError(purchaseToken, responseCode);
        }
    }
}
