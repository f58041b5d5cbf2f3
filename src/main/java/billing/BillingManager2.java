/*
 * Wraps a Play Billing BillingClient to cache SKU details, start purchases, acknowledge or record
 * finished purchases, consume tokens and replay purchase history, reporting results to a
 * PurchaseListener and as TrackerFacade events. querySkuDetails fills skuDetailsCache, which every
 * price getter and launchPurchaseFlow read, so a SKU must be queried before it can be bought.
 * launchPurchaseFlow stores the pending sku, price and echo, launchBillingFlow then sets
 * awaitingPurchaseResult, and onPurchasesUpdated uses that state to send each purchase to
 * handlePurchase or to log a failure. Calls that need the service go through runWhenConnected,
 * which connects on demand; queryPurchaseHistory feeds rebuilt purchases back through
 * processPurchases into the same path.
 */
package billing;

import android.app.Activity;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import analytics.upload.Logger;
import org.json.JSONArray;
import requests.PurchaseRequest;
import billing.Decoder;

public class BillingManager2 implements BillingProvider {

    /**
     * Held in setupResponseCode until onBillingSetupFinished stores a real code.
     */
    public static final int NO_RESPONSE_CODE = -1;
    private static final String TAG = Decoder.decode("","");

    /**
     * Keyed by SkuDetails.getSku() and filled only by querySkuDetails callbacks; every access
     * synchronizes on the map itself.
     */
    private final Map<String, SkuDetails> skuDetailsCache = new HashMap<>();
    /**
     * Together with pendingPriceMicros this describes the purchase most recently launched;
     * clearPendingPurchase resets both, with -1 meaning no price.
     */
    private String pendingSku = null;
    private long pendingPriceMicros = -1;
    /**
     * clearPendingPurchase does not reset this, so it keeps being sent with later
     * onPurchasesUpdated messages until the next launch overwrites it.
     */
    private String pendingEcho = null;
    /**
     * Purchases reported to the listener; emptied at the start of each processPurchases replay.
     */
    private final Set<Purchase> acknowledgedPurchases = new HashSet<>();
    private boolean connected;
    private int setupResponseCode = NO_RESPONSE_CODE;
    /**
     * SKUs seen by querySkuDetails, split by type; subscriptionSkus is the fallback for
     * subscription checks when no cached details exist.
     */
    private Set<String> inAppSkus = new ArraySet<>();
    private Set<String> subscriptionSkus = new ArraySet<>();
    /**
     * Set after a flow is launched on a ready client, so onPurchasesUpdated logs an error event
     * only for a flow this instance started; reset after every update.
     */
    private boolean awaitingPurchaseResult = false;
    /**
     * Created on the first consumePurchase call; holds every token ever passed in, so each token
     * is sent for consumption at most once per instance.
     */
    private Set<String> consumedTokens;
    protected PurchaseListener purchaseListener;
    private BillingClient billingClient;

    /**
     * Stores the client without connecting; connect or runWhenConnected start the connection
     * later.
     */
    public BillingManager2(BillingClient client, PurchaseListener listener) {
        billingClient = client;
        this.purchaseListener = listener;
    }

    /**
     * Returns 0 both for a code that was never cached and for a cached null entry, so 0 cannot
     * tell the two apart.
     */
    @Override
    public long getOriginalPriceMicros(String code) {
        SkuDetails skuDetails;
        synchronized (skuDetailsCache) {
            if (skuDetailsCache.containsKey(code)) {
                skuDetails = skuDetailsCache.get(code);
                return skuDetails != null ? skuDetails.getOriginalPriceAmountMicros() : 0L;
            }
        }
        return 0L;
    }

    /**
     * Returns null when the code has not been loaded by querySkuDetails.
     */
    public SkuDetails getSkuDetails(String code) {
        synchronized (skuDetailsCache) {
            return skuDetailsCache.containsKey(code) ? skuDetailsCache.get(code) : null;
        }
    }

    /**
     * Formatted price text from the cached details, or an empty string for an unknown code.
     */
    @Override
    public String getPrice(String code) {
        SkuDetails skuDetails;
        synchronized (skuDetailsCache) {
            if (skuDetailsCache.containsKey(code)) {
                skuDetails = skuDetailsCache.get(code);
                return skuDetails != null ? skuDetails.getPrice() : "";
            }
        }
        return "";
    }

    /**
     * Called by BillingClient after a purchase flow and also by processPurchases with a built OK
     * result, so both live purchases and replayed history arrive here.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        String message;
        int responseCode = billingResult.getResponseCode();
        // The raw code and debug message are forwarded to the listener before any filtering,
        // including for errors and cancellations.
        purchaseListener.onMessage(TrackerFacade.buildJsonCodeMessageExtra(responseCode, billingResult.getDebugMessage(), pendingEcho));
        // An OK result with a null list falls through to the else branch and is treated like a
        // failure.
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase pur : purchases) {
                handlePurchase(pur);
            }
        } else if (this.awaitingPurchaseResult) {
            message = TrackerFacade.buildJsonCodeMessage(responseCode, billingResult.getDebugMessage());
            Logger.log(TAG, message);
            // Without a pending sku there is nothing to attribute the error to, so no event is
            // logged.
            if (!TextUtils.isEmpty(pendingSku)) {
                String sku = pendingSku;
                String labelData;
                String labelKey;
                if (TrackerFacade.isKnownProduct(sku)) {
                    labelData = "";
                    labelKey = "";
                } else {
                    labelData = "";
                    labelKey = "";
                }
                TrackerFacade.logEvent(EventConstants.EVENT_ERROR, message, sku, Decoder.decode(labelData, labelKey), pendingPriceMicros, null,
                        TrackerFacade.getTimestamp(this.pendingSku) / 1E06, TrackerFacade.getString(this.pendingSku), 0.0, null, null);
            }
        }
        // Cleared on every update, so a later update with no new launch never logs a second error
        // for the same flow.
        this.awaitingPurchaseResult = false;
    }

    /**
     * Current price in micros from the cache, or 0 for an unknown code or null entry.
     */
    @Override
    public long getPriceAmountMicros(String code) {
        SkuDetails details;
        synchronized (this.skuDetailsCache) {
            if (this.skuDetailsCache.containsKey(code)) {
                details = this.skuDetailsCache.get(code);
                return details != null ? details.getPriceAmountMicros() : 0L;
            }
        }
        return 0L;
    }

    /**
     * Called after a failed launch or a recorded purchase; pendingEcho is left as is.
     */
    private void clearPendingPurchase() {
        this.pendingSku = null;
        this.pendingPriceMicros = -1L;
    }

    /**
     * Original (pre-discount) price text, or an empty string when nothing is cached.
     */
    @Override
    public String getOriginalPrice(String code) {
        SkuDetails details;
        synchronized (this.skuDetailsCache) {
            if (this.skuDetailsCache.containsKey(code)) {
                details = this.skuDetailsCache.get(code);
                return details != null ? details.getOriginalPrice() : "";

            }
        }
        return "";
    }

    @Override
    public void queryProductDetails(String productType, List<String> skuList, ProductDetailsResponseListener listener) {
    }


    /**
     * Currency code from the cached details, or an empty string for an unknown code.
     */
    @Override
    public String getPriceCurrencyCode(String code) {
        SkuDetails details;
        synchronized (this.skuDetailsCache) {
            if (this.skuDetailsCache.containsKey(code)) {
                details = this.skuDetailsCache.get(code);
                return details != null ? details.getPriceCurrencyCode() : "";
            }
        }
        return "";
    }



    /**
     * Cached details decide by their type; otherwise the code counts as a subscription if
     * querySkuDetails listed it as one or it starts with the decoded prefix.
     */
    @Override
    public boolean isSubscription(String code) {
        synchronized (this.skuDetailsCache) {
            if (this.skuDetailsCache.containsKey(code)) {
                return TextUtils.equals(this.skuDetailsCache.get(code).getType(), Decoder.decode("",""));
            }
            return this.subscriptionSkus.contains(code) || code.startsWith(Decoder.decode("",""));
        }
    }

    /**
     * isSub is ignored; the result is the cached original price in micros, e.g. 0 for an uncached
     * code.
     */
    @Override
    public long getPriceMicros(String code, boolean isSub) {
        return getOriginalPriceMicros(code);
    }

    /**
     * The launch event is logged before the cache check, so an uncached code yields a launch
     * event, then a failure event, and false.
     */
    @Override
    public boolean launchPurchaseFlow(Activity activity, String code, String accountId, long originPrice, String echo, String basePlanId, String offerId) {
        String labelData;
        String labelKey;
        if (TrackerFacade.isKnownProduct(code)) {
            labelData = "";
            labelKey = "";
        } else {
            labelData = "";
            labelKey = "";
        }
        TrackerFacade.logEvent(EventConstants.EVENT_LAUNCH, null, code, Decoder.decode(labelData, labelKey), originPrice, null,
                TrackerFacade.getTimestamp(code) / 1E06, TrackerFacade.getString(code), 0.0, null, null);
        // The whole launch runs while holding the cache lock, so querySkuDetails callbacks wait
        // until launchBillingFlow returns.
        synchronized (this.skuDetailsCache) {
            if (!this.skuDetailsCache.containsKey(code)) {
                logPurchaseEvent(code, originPrice, false, TrackerFacade.buildJsonMessage(Decoder.decode("","")));
                return false;
            }
            // Pending fields are set before launching so logPurchaseEvent and onPurchasesUpdated
            // can tie the outcome to this sku and price.
            this.pendingSku = code;
            this.pendingPriceMicros = originPrice;
            this.pendingEcho = echo;
            return launchBillingFlow(activity, this.skuDetailsCache.get(code), accountId, originPrice);
        }
    }

    /**
     * Ends and drops the client only when it reports ready; a client that is not ready is kept as
     * is.
     */
    public void disconnect() {
        Logger.log(TAG, Decoder.decode("",""));
        BillingClient client = this.billingClient;
        if (client != null && client.isReady()) {
            this.billingClient.endConnection();
            this.billingClient = null;
        }
    }

    /**
     * NO_RESPONSE_CODE until the first setup callback, then the last setup code, OK or not.
     */
    public int getSetupResponseCode() {
        return this.setupResponseCode;
    }

    /**
     * Reports a purchased item to the listener; subscriptions are acknowledged first, other items
     * are reported at once.
     */
    private void handlePurchase(final Purchase purchase) {
        PurchaseRequest request = new PurchaseRequest();
        request.route = Routes.DEFAULT_ROUTE;
        if (purchase.getSkus() != null && !purchase.getSkus().isEmpty()) {
            request.sku = purchase.getSkus().get(0);
        }
        Logger.log(TAG, String.format(Decoder.decode("",""), new Object[]{Boolean.valueOf(purchase.isAcknowledged()), Integer.valueOf(purchase.getPurchaseState()), purchase.getOriginalJson()}));
        // 1 is Purchase.PurchaseState.PURCHASED, so pending and unspecified purchases are skipped
        // without any report.
        if (purchase.getPurchaseState() != 1) {
            return;
        }
        // For subscriptions the listener is told only inside the acknowledgement callback and only
        // on OK; any other code leaves the purchase unreported.
        if (isSubscriptionPurchase(purchase)) {
            AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
                public void onAcknowledgePurchaseResponse(BillingResult result) {
                    if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        acknowledgedPurchases.add(purchase);
                        if (BillingManager2.this.purchaseListener != null) {
                            BillingManager2.this.purchaseListener.onPurchase(purchase, Decoder.decode("", ""));
                            BillingManager2.this.purchaseListener.onPurchaseHandled(purchase);
                        }
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append(Decoder.decode("",""));
                        sb2.append(purchase.getOriginalJson());
                        Logger.warn(Decoder.decode("",""), sb2.toString());
                        if (!TextUtils.isEmpty(BillingManager2.this.getPurchaseSku(purchase))) {
                            BillingManager2.this.clearPendingPurchase();
                        }
                    }
                }
            };
            // Asynchronous; the logging after this branch runs before the acknowledgement result
            // arrives.
            this.billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), listener);
        } else {
            // Non-subscription purchases are reported without acknowledgement; consuming them is
            // left to consumePurchase callers.
            this.acknowledgedPurchases.add(purchase);
            if (this.purchaseListener != null) {
                this.purchaseListener.onPurchase(purchase, Decoder.decode("",""));
                this.purchaseListener.onPurchaseHandled(purchase);
            }
            StringBuilder sb2 = new StringBuilder();
            sb2.append(Decoder.decode("",""));
            sb2.append(purchase.getOriginalJson());
            Logger.warn(TAG, sb2.toString());
            // The purchase event needs both a sku and an order id; its price is
            // pendingPriceMicros, which is -1 when no flow is pending, as during a history replay.
            if (!TextUtils.isEmpty(getPurchaseSku(purchase)) && !TextUtils.isEmpty(purchase.getOrderId())) {
                TrackerFacade.logEvent(EventConstants.EVENT_PURCHASE, null, getPurchaseSku(purchase), Decoder.decode("",""), this.pendingPriceMicros, purchase.getOrderId(),
                        TrackerFacade.getTimestamp(getPurchaseSku(purchase)) / 1E06, TrackerFacade.getString(getPurchaseSku(purchase)), 0.0, null, null);
                clearPendingPurchase();
            }
        }
        StringBuilder sb3 = new StringBuilder();
        sb3.append(Decoder.decode("",""));
        sb3.append(purchase);
        sb3.append(Decoder.decode("",""));
        sb3.append(purchase.getSignature());
        sb3.append(purchase.isAutoRenewing());
        Logger.log(TAG, sb3.toString());
    }

    /**
     * Returns null for a null purchase, an empty sku list or an empty first sku; only the first
     * sku is looked at.
     */
    private String getPurchaseSku(Purchase purchase) {
        if (purchase == null) {
            return null;
        }
        ArrayList<String> skus = purchase.getSkus();
        if (skus.isEmpty()) {
            return null;
        }
        String code = skus.get(0);
        if (TextUtils.isEmpty(code)) {
            return null;
        }
        return code;
    }

    /**
     * Each call starts a new connection attempt, so several runWhenConnected calls before setup
     * finishes each call startConnection.
     */
    public void connect(final Runnable onSuccess) {
        this.billingClient.startConnection(new BillingClientStateListener() {
            // Clearing the flag makes the next runWhenConnected reconnect before running its task.
            public void onBillingServiceDisconnected() {
                BillingManager2.this.connected = false;
            }

            public void onBillingSetupFinished(BillingResult result) {
                int responseCode = result.getResponseCode();
                StringBuilder sb = new StringBuilder();
                sb.append(Decoder.decode("",""));
                sb.append(responseCode);
                Logger.debug(Decoder.decode("",""), sb.toString());
                // onSuccess runs only on OK; on any other code it is dropped and not retried.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    BillingManager2.this.connected = true;
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                }
                // Stored after onSuccess has run, so the task sees the previous value through
                // getSetupResponseCode.
                BillingManager2.this.setupResponseCode = responseCode;
            }
        });
    }

    /**
     * Returns true only when the client accepts the launch; the purchase itself arrives later
     * through onPurchasesUpdated.
     */
    public boolean launchBillingFlow(Activity activity, SkuDetails skuDetails, String userId, long priceMicros) {
        boolean result = false;
        // Missing details log a failure, which also clears the pending purchase.
        if (skuDetails == null) {
            logPurchaseEvent(this.pendingSku, priceMicros, false, TrackerFacade.buildJsonMessage(Decoder.decode("","")));
            return false;
        } else if (!this.billingClient.isReady()) {
            Logger.info(TAG, Decoder.decode("",""));
            return false;
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(Decoder.decode("",""));
            sb.append(userId);
            sb.append(Decoder.decode("",""));
            sb.append(priceMicros);
            Logger.info(TAG, sb.toString());
            String priceStr = "";
            try {
                // String.valueOf of a long always gives digits, e.g. 4990000 becomes "4990000", so
                // only an empty userId picks the builder without account and profile ids.
                priceStr = String.valueOf(priceMicros);
            } catch (Exception unused) {
            }
            BillingFlowParams billFlow;
            if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(priceStr)) {
                billFlow = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).build();
            } else {
                // The account id is userId and the profile id is the price in micros as decimal
                // text.
                billFlow = BillingFlowParams.newBuilder().setSkuDetails(skuDetails).setObfuscatedAccountId(userId).setObfuscatedProfileId(priceStr).build();

            }
            final BillingResult billingResult = this.billingClient.launchBillingFlow(activity, billFlow);
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                result = true;
            }
            // Logs success or failure with the response code; on failure logPurchaseEvent clears
            // the pending purchase.
            logPurchaseEvent(this.pendingSku, priceMicros, result, TrackerFacade.buildJsonCodeMessage(billingResult.getResponseCode(), billingResult.getDebugMessage()));
            // Set even when the launch failed, so the next onPurchasesUpdated may still log an
            // error for the pending sku if one remains.
            this.awaitingPurchaseResult = true;
            return result;
        }
    }

    /**
     * Records a success or failure event; failures carry the message as stage and clear the
     * pending purchase.
     */
    private void logPurchaseEvent(String code, long priceMicros, boolean isSuccessful, String message) {
        try {

            String type;
            if (isSuccessful) {
                type = EventConstants.EVENT_SUCCESS;
            } else {
                type = EventConstants.EVENT_FAILURE;
            }
            String stage = isSuccessful ? null : message;
            String labelData;
            String labelKey;
            if (TrackerFacade.isKnownProduct(code)) {
                labelData = "";
                labelKey = "";
            } else {
                labelData = "";
                labelKey = "";
            }
            TrackerFacade.logEvent(type, stage, code, Decoder.decode(labelData, labelKey), priceMicros, null,
                    TrackerFacade.getTimestamp(code) / 1E06, TrackerFacade.getString(code), 0.0, null, null);
            if (!isSuccessful) {
                clearPendingPurchase();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * SKUs go into inAppSkus when type equals the decoded constant and into subscriptionSkus for
     * every other type, before the query even starts.
     */
    @Override
    public void querySkuDetails(final String type, final List<String> skus, final SkuDetailsResponseListener listener) {
        if (TextUtils.equals(Decoder.decode("",""), type)) {
            this.inAppSkus.addAll(skus);
        } else {
            this.subscriptionSkus.addAll(skus);
        }
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(skus).setType(type);
                billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {
                        // On OK each returned detail replaces any earlier cache entry with the
                        // same sku.
                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            synchronized (BillingManager2.this.skuDetailsCache) {
                                for (SkuDetails details : skuDetailsList) {
                                    Logger.log(Decoder.decode("",""), Decoder.decode("","") + details);
                                    BillingManager2.this.skuDetailsCache.put(details.getSku(), details);
                                }
                            }
                        }
                        // The caller's listener is called for every result, after the cache
                        // update, and may get a null list on failure.
                        listener.onSkuDetailsResponse(result, skuDetailsList);
                    }
                });
            }
        });
    }

    @Override
    public JSONArray getPurchaseJsonArray(String sku) {
        return null;
    }

    /**
     * type is not read; the token is recorded before the asynchronous call, so a failed consume
     * cannot be repeated through this method.
     */
    public void consumePurchase(final String token, String type) {
        Set<String> set = this.consumedTokens;
        if (set == null) {
            this.consumedTokens = new HashSet<>();
        } else if (set.contains(token)) {
            Logger.warn(TAG, Decoder.decode("",""));
            return;
        }
        this.consumedTokens.add(token);
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                // The listener gets the token and raw response code whether or not the consume
                // succeeded.
                BillingManager2.this.purchaseListener.onConsumed(purchaseToken, billingResult.getResponseCode());
            }
        };
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                ConsumeParams.Builder builder = ConsumeParams.newBuilder();
                builder.setPurchaseToken(token);
                BillingManager2.this.billingClient.consumeAsync(builder.build(), listener);
            }
        });
    }

    /**
     * Same decision order as isSubscription, applied to the purchase's first sku; an empty sku
     * list gives false.
     */
    @Override
    public boolean isSubscriptionPurchase(Purchase purchase) {
        boolean contains;
        synchronized (this.skuDetailsCache) {
            ArrayList<String> skus = purchase.getSkus();
            if (skus.isEmpty()) {
                return false;
            }
            String code = skus.get(0);
            if (this.skuDetailsCache.containsKey(code)) {
                return TextUtils.equals(this.skuDetailsCache.get(code).getType(), Decoder.decode("",""));
            }
            Set<String> set = this.subscriptionSkus;
            if (!set.contains(code)) {
                // Example: a sku that is not cached, not in subscriptionSkus and lacks the prefix
                // returns false; if any of the last two holds it returns true.
                if (!code.startsWith(Decoder.decode("",""))) {
                    contains = false;
                    return contains;
                }
            }
            contains = true;
            return contains;

        }
    }

    /**
     * Replays purchases through onPurchasesUpdated with a built OK result, which also resets
     * awaitingPurchaseResult; when the client is missing or not ready the list is only logged and
     * dropped.
     */
    @Override
    public void processPurchases(List<Purchase> purchases) {
        BillingClient client = this.billingClient;
        if (client != null && client.isReady()) {
            Logger.log(TAG, Decoder.decode("",""));
            this.acknowledgedPurchases.clear();
            BillingResult.Builder billingResultBuilder = BillingResult.newBuilder();
            billingResultBuilder.setResponseCode(BillingClient.BillingResponseCode.OK);
            BillingResult billingResult = billingResultBuilder.build();
            onPurchasesUpdated(billingResult, purchases);
            return;
        }
        Logger.log(TAG, Decoder.decode("",""));
    }

    /**
     * Synchronous feature check; a non-OK code is logged and counts as unsupported.
     */
    public boolean isSubscriptionSupported() {
        BillingResult billingResult = this.billingClient.isFeatureSupported(Decoder.decode("",""));
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            StringBuilder sb = new StringBuilder();
            sb.append(Decoder.decode("",""));
            sb.append(billingResult.getResponseCode());
            Logger.log(TAG, sb.toString());
        }
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    @Override
    public void queryPurchaseHistory(final String skuType) {
        runWhenConnected(new Runnable() {
            @Override
            public void run() {
                // For that type with no feature support the history query is skipped silently.
                if (skuType.equals(Decoder.decode("","")) && !isSubscriptionSupported()) {
                    return;
                }
                billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                    @Override
                    public void onPurchaseHistoryResponse(BillingResult result, List<PurchaseHistoryRecord> purchaseHistoryRecords) {
                        try {
                            if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                List<Purchase> purchases = new ArrayList<>();
                                for (PurchaseHistoryRecord record : purchaseHistoryRecords) {
                                    // Each history record is rebuilt into a Purchase from its JSON
                                    // and signature so it can go through handlePurchase like a
                                    // live purchase.
                                    Purchase purchase = new Purchase(record.getOriginalJson(), record.getSignature());
                                    purchases.add(purchase);
                                }
                                Logger.log(Decoder.decode("",""), Decoder.decode("","") + result + Decoder.decode("","") + purchases);
                                processPurchases(purchases);
                            } else {
                                Logger.debug(Decoder.decode("",""), String.format(Decoder.decode("",""), new Object[]{Integer.valueOf(result.getResponseCode()), result.getDebugMessage()}));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
    }

    // Runs the task now if the billing service is connected, otherwise after a successful connection.
    private void runWhenConnected(Runnable runnable) {
        // Relies only on the connected flag; if setup then fails, connect drops the task without
        // reporting an error.
        if (connected) {
            runnable.run();
        } else {
            connect(runnable);
        }
    }

}
