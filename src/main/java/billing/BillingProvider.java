/*
 * Declares what the wrapper needs from a back-end: five abstract methods every implementation
 * supplies, plus paired default methods. Each default method calls its twin, so an implementation
 * must override at least one method of every pair. A pair with neither method overridden recurses
 * until StackOverflowError.
 */
package billing;

import android.app.Activity;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

import org.json.JSONArray;

/**
 * One back-end over Play Billing: BillingManager (ProductDetails API) or BillingManager2 (SkuDetails API).
 * The two managers name the same roles differently; each pair of twins is joined by default methods that hand
 * on to the other name, so a call by either name reaches whichever manager is in use.
 */
public interface BillingProvider {

    /**
     * isSubscriptionSku and isSubscription form one such pair; the wrapper calls
     * isSubscriptionSku.
     */
    default boolean isSubscriptionSku(String sku) {
        return isSubscription(sku);
    }

    default boolean isSubscription(String sku) {
        return isSubscriptionSku(sku);
    }

    default JSONArray getOffersJson(String sku) {
        return getPurchaseJsonArray(sku);
    }

    default JSONArray getPurchaseJsonArray(String sku) {
        return getOffersJson(sku);
    }

    /** Full (last phase) price in micros. */
    default long getPriceMicros(String sku) {
        return getOriginalPriceMicros(sku);
    }

    default long getOriginalPriceMicros(String sku) {
        return getPriceMicros(sku);
    }

    /**
     * This two-argument getPriceMicros overloads the one-argument one, so its pair is separate
     * from the getPriceMicros/getOriginalPriceMicros pair.
     */
    default long getPriceMicrosWithMode(String sku, boolean maxPrice) {
        return getPriceMicros(sku, maxPrice);
    }

    default long getPriceMicros(String sku, boolean maxPrice) {
        return getPriceMicrosWithMode(sku, maxPrice);
    }

    /** First-phase formatted price. */
    default String getFormattedPrice2(String sku) {
        return getPrice(sku);
    }

    default String getPrice(String sku) {
        return getFormattedPrice2(sku);
    }

    /** Full (last phase) formatted price. */
    default String getFormattedPriceForProduct(String sku) {
        return getOriginalPrice(sku);
    }

    default String getOriginalPrice(String sku) {
        return getFormattedPriceForProduct(sku);
    }

    /** First-phase price in micros. */
    default long getPriceAmountMicros2(String sku) {
        return getPriceAmountMicros(sku);
    }

    default long getPriceAmountMicros(String sku) {
        return getPriceAmountMicros2(sku);
    }

    default String getCurrencyCode(String sku) {
        return getPriceCurrencyCode(sku);
    }

    default String getPriceCurrencyCode(String sku) {
        return getCurrencyCode(sku);
    }

    default void handleRestoredPurchases(List<Purchase> purchases) {
        processPurchases(purchases);
    }

    default void processPurchases(List<Purchase> purchases) {
        handleRestoredPurchases(purchases);
    }

    /**
     * The wrapper calls consume with its log tag as the second argument, and that argument passes
     * unchanged to consumePurchase when that twin is the overridden one.
     */
    default void consume(String purchaseToken, String tag) {
        consumePurchase(purchaseToken, tag);
    }

    default void consumePurchase(String purchaseToken, String type) {
        consume(purchaseToken, type);
    }

    /**
     * Receives Play's purchase updates as the wrapper forwards them, and only after this back-end
     * has been chosen.
     */
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    /**
     * Returns whether the flow was launched; before a back-end exists, the wrapper returns false
     * itself.
     */
    boolean launchPurchaseFlow(Activity activity, String sku, String userId, long amount, String echo,
                               String basePlanId, String offerId);

    /**
     * Both query methods are declared on every back-end, and the wrapper passes either one
     * straight through, whichever API the chosen back-end uses.
     */
    void queryProductDetails(String productType, List<String> skuList, ProductDetailsResponseListener listener);

    void querySkuDetails(String productType, List<String> skuList, SkuDetailsResponseListener listener);

    /**
     * Decides both whether an acknowledged purchase is consumed and what the wrapper's
     * isValidPurchase reports.
     */
    boolean isSubscriptionPurchase(Purchase purchase);

    /**
     * Called by the wrapper's queryType with the product type it receives.
     */
    void queryPurchaseHistory(String productType);
}
