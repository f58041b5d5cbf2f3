/*
 * Declares the callbacks a billing manager makes to its wrapper. The default methods forward the
 * alternate names to the abstract ones, so an implementer only writes the four abstract methods.
 */
package billing;

import com.android.billingclient.api.Purchase;

/**
 * Manager -> wrapper callbacks. BillingManager and BillingManager2 name the same three events differently;
 * BillingManager2's names hand on to BillingManager's.
 */
public interface PurchaseListener {
    /** Result of a purchase flow as {code, msg, extra} JSON. */
    void onEvent(String json);

    void onPurchaseEvent(Purchase purchase, String type);

    void onPurchaseAcknowledged(Purchase purchase);

    void onConsumed(String purchaseToken, int responseCode);

    /**
     * Overriding one of these defaults stops its calls from reaching the method it forwards to.
     */
    default void onMessage(String json) {
        onEvent(json);
    }

    default void onPurchase(Purchase purchase, String type) {
        onPurchaseEvent(purchase, type);
    }

    default void onPurchaseHandled(Purchase purchase) {
        onPurchaseAcknowledged(purchase);
    }
}
