/*
 * Holds the event names that purchase code passes to TrackerFacade.logEvent, a second set of names
 * that alias the first, and a group of order-stage names.
 */
package billing;

/** Names of the purchase events sent through TrackerFacade.logEvent. BillingManager2's names alias BillingManager's. */
public final class EventConstants {
    public static final String EVENT_PURCHASE_START = "purchase_start";
    public static final String EVENT_LAUNCH_OK = "purchase_launch_ok";
    public static final String EVENT_LAUNCH_FAILED = "purchase_launch_failed";
    public static final String EVENT_PURCHASE_SUCCESS = "purchase_success";
    public static final String EVENT_PURCHASE_FAILED = "purchase_failed";

    /**
     * Each alias is the same string as the name in the same position above, so EVENT_SUCCESS is
     * "purchase_launch_ok" (the flow opened) and EVENT_PURCHASE is "purchase_success"; match
     * events by value, not by the word in the name.
     */
    public static final String EVENT_LAUNCH = EVENT_PURCHASE_START;
    public static final String EVENT_SUCCESS = EVENT_LAUNCH_OK;
    public static final String EVENT_FAILURE = EVENT_LAUNCH_FAILED;
    public static final String EVENT_PURCHASE = EVENT_PURCHASE_SUCCESS;
    public static final String EVENT_ERROR = EVENT_PURCHASE_FAILED;

    /**
     * Order-stage names are separate strings from the purchase events above.
     */
    public static final String ORDER_REQUESTED = "order_requested";
    public static final String ORDER_CREATED = "order_created";
    public static final String PURCHASE_RESULT = "purchase_reported";
    public static final String PURCHASE_SYNCED = "order_synced";
    public static final String PURCHASE_CONSUMED = "order_consumed";

    private EventConstants() {
    }
}
