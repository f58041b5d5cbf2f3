/*
 * Declares the callbacks the purchase-sync layer implements; PurchaseRouter's Dispatcher calls one
 * of them per billing event, but only once TrackerFacade.setListener has supplied an instance.
 */
package billing;

import com.android.billingclient.api.Purchase;

/** Billing -> purchase-sync callbacks, reached through PurchaseRouter.dispatcher. */
public interface EventListener {
    void onSkuError(String message);

    void onPurchaseResponse(String purchaseJson);

    void reportCachedItems();

    void onPurchaseUpdated(Purchase purchase, String type);

    void onPurchaseRecorded(String purchaseJson, String signature);
}
