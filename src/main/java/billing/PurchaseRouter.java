/*
 * Forwards billing events to one EventListener held in a static volatile field; the shared
 * Dispatcher maps each event to one listener method. An event that arrives before setListener is
 * dropped with a warning, not queued, and consumption has no listener method, so it is only
 * logged.
 */
package billing;

import com.android.billingclient.api.Purchase;

import analytics.upload.Logger;

/** Routes BillingManager3's events to the EventListener set through TrackerFacade.setListener (the purchase sync). */
final class PurchaseRouter {
    private static final String TAG = "PurchaseRouter";
    static final Dispatcher dispatcher = new Dispatcher();
    /**
     * Volatile so a listener set on one thread is seen by Dispatcher calls on another; it may be
     * replaced or set to null at any time.
     */
    private static volatile EventListener listener;

    private PurchaseRouter() {
    }

    static void setListener(EventListener eventListener) {
        listener = eventListener;
    }

    /**
     * Reads the field once, so the null check and the call in each Dispatcher method use the same
     * instance even if setListener runs in between; null means the event is lost.
     */
    private static EventListener target(String event) {
        EventListener l = listener;
        if (l == null) {
            Logger.warn(TAG, "no listener for " + event);
        }
        return l;
    }

    static final class Dispatcher {
        /** Product details are known: the sync layer sends the catalog with prices to the host. */
        void notifyReady() {
            EventListener l = target("ready");
            if (l != null) {
                l.reportCachedItems();
            }
        }

        /** A subscription purchase (JSON with the package name) to report to the game server. */
        void notifyVerified(String purchaseJson) {
            EventListener l = target("subscription");
            if (l != null) {
                l.onPurchaseResponse(purchaseJson);
            }
        }

        /** An in-app purchase (JSON and signature) to report to the game server. */
        void notifyPurchased(String purchaseJson, String signature) {
            EventListener l = target("purchase");
            if (l != null) {
                l.onPurchaseRecorded(purchaseJson, signature);
            }
        }

        /**
         * Hands the purchase and its type to onPurchaseUpdated; it is logged under "revenue" when
         * no listener is set.
         */
        void dispatchVerified(Purchase purchase, String type) {
            EventListener l = target("revenue");
            if (l != null) {
                l.onPurchaseUpdated(purchase, type);
            }
        }

        /** A purchase flow that ended without success ({code, msg, extra} JSON): the sync layer tells the host. */
        void notifyFailed(String resultJson) {
            EventListener l = target("failure");
            if (l != null) {
                l.onSkuError(resultJson);
            }
        }

        /** The sync layer has no counterpart for a consumed Play purchase; it is logged. */
        void notifyConsumed(String purchaseToken) {
            Logger.info(TAG, "consumed " + purchaseToken);
        }
    }
}
