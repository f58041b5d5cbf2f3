/*
 * Events the wrapper raises toward the billing front: readiness, purchases, verification,
 * consumption results and errors.
 */
package billing;

import com.android.billingclient.api.Purchase;

/** Wrapper -> BillingManager3 callbacks. */
interface BillingListener {
    void onReady();

    void onPurchase(Purchase purchase);

    void onError(String productId, int code);

    void onConsumed(String purchaseToken);

    void onPurchaseVerified(Purchase purchase, String type);
}
