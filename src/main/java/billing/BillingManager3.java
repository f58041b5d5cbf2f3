/*
 * Bridges a billing client wrapper to the rest of the app as one shared instance. init creates the
 * BillingClientWrapper with this object as its listener, and querySkus records product IDs in two
 * sets and requests their details. The wrapper's callbacks then flow back through onPurchase,
 * onConsumed and onPurchaseVerified to PurchaseRouter.dispatcher. Four flags, shared between
 * querySkuType's response listeners and isReady, track whether each of two product-type queries
 * has finished and succeeded. init must run before most calls, since they use billing without a
 * null check.
 */
package billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArraySet;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import analytics.Logger;
import analytics.upload.Tracker;

class BillingManager3 implements BillingListener {
    /**
     * Used as the tag by most log calls here; the response listeners in querySkuType pass their
     * own decoded tag instead.
     */
    private static final String LOG_TAG = PatchConfig.StringDecoder.decode("", "");

    /**
     * Like the other getters down to getPurchases, this only delegates and throws
     * NullPointerException if init has not run yet.
     */
    public long getPriceMicros(String sku) {
        return this.billing.getPriceMicros(sku);
    }

    public String getProductInfo(String sku) {
        return this.billing.getProductJson(sku);
    }

    public String getSkuPrice(String sku) {
        return this.billing.getFormattedPrice(sku);
    }

    public String getSkuDescription(String sku) {
        return this.billing.getDescription(sku);
    }

    public long getSkuTimestamp(String sku) {
        return this.billing.getTimestamp(sku);
    }

    /**
     * maxPrice is forwarded unchanged; how it picks among prices is decided by the wrapper.
     */
    public long getPriceAmount(String sku, boolean maxPrice) {
        return this.billing.getPriceAmountMicros(sku, maxPrice);
    }

    public JSONArray getPurchases(String sku) {
        return this.billing.queryPurchases(sku);
    }

    /**
     * The only getter that checks for a missing wrapper, so before init it answers false instead
     * of throwing.
     */
    public boolean isPurchased(String sku) {
        return this.billing != null && this.billing.isOwned(sku);
    }

    /**
     * Holder idiom: the JVM initializes this class, and so creates the instance, on the first
     * getInstance call, and class initialization is thread-safe.
     */
    private static final class InstanceHolder {
        static final BillingManager3 INSTANCE = new BillingManager3();
    }

    public static BillingManager3 getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * The sets are created here rather than in init, so querySkus can fill them even before a
     * wrapper exists.
     */
    private BillingManager3() {
        this.nonConsumableSkus = new ArraySet<>();
        this.consumableSkus = new ArraySet<>();
    }

    private BillingClientWrapper billing;
    private Context context;

    /**
     * Each non-null, non-empty array is added to its set before the query is attempted, so
     * onPurchase can classify IDs even when querySkuType returns early for a disconnected wrapper.
     * The first array goes into nonConsumableSkus and the second into consumableSkus; repeated IDs
     * keep one entry.
     */
    public void querySkus(String[] inappSkus, String[] subSkus) {
        Logger.error(LOG_TAG, PatchConfig.StringDecoder.decode("", ""));

        if (inappSkus != null && inappSkus.length > 0) {
            nonConsumableSkus.addAll(Arrays.asList(inappSkus));
            querySkuType(PatchConfig.StringDecoder.decode("", ""), inappSkus);
        }
        if (subSkus != null && subSkus.length > 0) {
            consumableSkus.addAll(Arrays.asList(subSkus));
            querySkuType(PatchConfig.StringDecoder.decode("", ""), subSkus);
        }
    }


    /**
     * Done flags start true and succeeded flags false, so before any query a connected wrapper
     * already counts as ready. querySkuType clears a done flag when it starts a query, and only a
     * successful response sets it back.
     */
    private boolean inAppQueryDone = true;
    private boolean subsQueryDone = true;
    private boolean inAppSucceeded = false;
    private boolean subsSucceeded = false;

    /**
     * Example: the in-app query succeeds and the subscription query returns an error, giving
     * inAppQueryDone true, subsQueryDone false and subsSucceeded false, so both querysuccess and
     * queryDone are false and ready is false.
     */
    public boolean isReady() {
        boolean connected = billing != null && billing.isConnected();
        boolean querysuccess = (inAppSucceeded && subsSucceeded);
        boolean queryDone = (inAppQueryDone && subsQueryDone);
        boolean ready = billing != null && connected && (querysuccess || queryDone);
        Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", "") + ready
                + PatchConfig.StringDecoder.decode("", "") + connected
                + PatchConfig.StringDecoder.decode("", "") + inAppQueryDone
                + PatchConfig.StringDecoder.decode("", "") + subsQueryDone
                + PatchConfig.StringDecoder.decode("", "") + inAppSucceeded
                + PatchConfig.StringDecoder.decode("", "") + subsSucceeded);
        return ready;
    }

    /**
     * Calls queryType for two type names, but only while connected; a disconnected wrapper is
     * skipped with no retry here.
     */
    public void queryAllPurchases() {
        if (billing != null && billing.isConnected()) {
            billing.queryType(PatchConfig.StringDecoder.decode("", ""));
            billing.queryType(PatchConfig.StringDecoder.decode("", ""));
        }
    }

    private Set<String> nonConsumableSkus;
    private Set<String> consumableSkus;

    /**
     * No null check on billing, so init must come first; the wrapper's launch result is logged and
     * returned unchanged.
     */
    public boolean launchPurchaseFlow(Activity activity, String sku, String userId, long orderNo,
                                      String echo, String basePlanId, String offerId) {
        boolean launchResult = billing.launchFlow(activity, sku, userId, orderNo, echo, basePlanId, offerId);
        Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", "") + launchResult);
        return launchResult;
    }

    @Override
    public void onReady() {

    }

    /**
     * A second call replaces the wrapper reference; the context is kept because onPurchase reads
     * its package name.
     */
    public void init(Context context) {
        this.context = context;
        billing = new BillingClientWrapper(this.context, this);
    }

    public void onAttach(Activity activity) {

    }

    /**
     * Re-queries purchases on each resume, subject to the connection check in queryAllPurchases.
     */
    public void refreshOnResume(Activity activity) {
        queryAllPurchases();
    }

    /**
     * Returns without touching any flag when the wrapper is missing or disconnected, so the done
     * flags keep their earlier values.
     */
    private synchronized void querySkuType(String skuType, String[] skuList) {

        if (billing == null || !billing.isConnected()) {
            return;
        }

        List<String> skuListArr = new ArrayList<>(Arrays.asList(skuList));

        // Any type other than the one matched here is treated as the subscription side and clears
        // subsQueryDone.
        if(TextUtils.equals(PatchConfig.StringDecoder.decode("", ""), skuType)) {
            inAppQueryDone = false;
        } else {
            subsQueryDone = false;
        }
        Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", "") + skuListArr.toString());
        // The wrapper's isReady chooses the API: ProductDetails when true, otherwise the
        // SkuDetails query with a type name mapped below.
        if (billing.isReady()) {
            billing.queryProductDetails(skuType, skuListArr,
                    new ProductDetailsResponseListener() {
                        @Override
                        public void onProductDetailsResponse(BillingResult billingResult,
                                                             List<ProductDetails> productDetailsList) {
                            // Code 0 is the Play Billing OK response; any other code leaves this
                            // type's done flag false, so isReady stays false until a later
                            // success.
                            if (billingResult.getResponseCode() != 0) {
                                Logger.error(PatchConfig.StringDecoder.decode("", ""), PatchConfig.StringDecoder.decode("", "")
                                        + skuType + PatchConfig.StringDecoder.decode("", "")
                                        + billingResult.getResponseCode()
                                        + PatchConfig.StringDecoder.decode("", "")
                                        + billingResult.getDebugMessage());
                            } else {
                                Logger.error(PatchConfig.StringDecoder.decode("", ""), PatchConfig.StringDecoder.decode("", "")
                                        + skuType);
                                if (TextUtils.equals(skuType, PatchConfig.StringDecoder.decode("", ""))) {
                                    inAppQueryDone = true;
                                    inAppSucceeded = true;
                                } else {
                                    subsQueryDone = true;
                                    subsSucceeded = true;
                                }
                            }

                            // A failed response never reaches notifyReady because its own done
                            // flag is still false; a success fires it once the other type is done
                            // too, including a type never queried, whose flag starts true.
                            if (inAppQueryDone && subsQueryDone) {
                                PurchaseRouter.dispatcher.notifyReady();
                            }
                        }

                    }
            );
        } else {
            String skuDetailsType = TextUtils.equals(PatchConfig.StringDecoder.decode("", ""), skuType) ?
                    PatchConfig.StringDecoder.decode("", "")
                    : PatchConfig.StringDecoder.decode("", "");
            billing.querySkuDetails(skuDetailsType, skuListArr, new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> list) {
                    // Unlike the ProductDetails listener, a null billingResult falls into the
                    // success branch here; a null list only skips the size log.
                    if (billingResult != null && billingResult.getResponseCode() != 0) {
                        Logger.error(PatchConfig.StringDecoder.decode("", ""), PatchConfig.StringDecoder.decode("", "")
                                + skuType + PatchConfig.StringDecoder.decode("", "")
                                + billingResult.getResponseCode()
                               + PatchConfig.StringDecoder.decode("", "")
                                + billingResult.getDebugMessage());
                    }
                    else {
                        Logger.error(PatchConfig.StringDecoder.decode("", ""), PatchConfig.StringDecoder.decode("", "")
                                + skuType);
                        if (list != null) {
                            Logger.info(PatchConfig.StringDecoder.decode("", ""), PatchConfig.StringDecoder.decode("", "") + list.size());
                        }
                        if (TextUtils.equals(skuType, PatchConfig.StringDecoder.decode("", ""))) {
                            inAppQueryDone = true;
                            inAppSucceeded = true;
                        } else {
                            subsQueryDone = true;
                            subsSucceeded = true;
                        }
                    }

                    if (inAppQueryDone && subsQueryDone) {
                        PurchaseRouter.dispatcher.notifyReady();
                    }
                }
            });
        }
    }



    @Override
    public void onPurchase(Purchase purchase) {
        // Only the first product ID of the purchase is used for routing below.
        ArrayList<String> skuList = purchase.getSkus();
        Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", "") + skuList);

        if(skuList.isEmpty())  {
            Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", ""));
            return;
        }
        String sku = skuList.get(0);
        Logger.log(LOG_TAG, PatchConfig.StringDecoder.decode("", "") + purchase.toString());

        if (TextUtils.isEmpty(sku)) {
            Logger.warn(LOG_TAG, PatchConfig.StringDecoder.decode("", ""));
            return;
        }

        // A valid purchase of a consumableSkus ID goes to notifyVerified with the package name
        // added to its JSON, or an empty string if parsing fails. Anything else, including a
        // consumable that fails validation, gets notifyPurchased only if its ID is in
        // nonConsumableSkus; otherwise nothing is sent.
        if (billing.isValidPurchase(purchase) && consumableSkus.contains(sku)) {

            Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", ""));
            Tracker.trackCountOptional(PatchConfig.StringDecoder.decode("", ""), 1, true);

            String modifiedJson;
            try {
                JSONObject json = new JSONObject(purchase.getOriginalJson());
                json.put(PatchConfig.StringDecoder.decode("", ""), context.getPackageName());
                modifiedJson = json.toString();
            } catch (Exception e) {
                e.printStackTrace();
                modifiedJson = "";
            }
            PurchaseRouter.dispatcher.notifyVerified(modifiedJson);
        } else if (nonConsumableSkus.contains(sku)) {
            Logger.debug(LOG_TAG, PatchConfig.StringDecoder.decode("", ""));
            Tracker.trackCountOptional(PatchConfig.StringDecoder.decode("", ""), 1, true);
            PurchaseRouter.dispatcher.notifyPurchased(purchase.getOriginalJson(), purchase.getSignature());
        }
    }

    @Override
    public void onError(String productid, int code) {
        // Errors are only logged; nothing is forwarded to the dispatcher.
        Logger.info(LOG_TAG, PatchConfig.StringDecoder.decode("", "") + productid + PatchConfig.StringDecoder.decode("", "") + code);
    }

    @Override
    public void onConsumed(String purchaseToken) {
        PurchaseRouter.dispatcher.notifyConsumed(purchaseToken);
    }

    @Override
    public void onPurchaseVerified(Purchase purchase, String type) {
        PurchaseRouter.dispatcher.dispatchVerified(purchase, type);
    }

}
