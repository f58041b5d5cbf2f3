/*
 * Posted as {"body":{...}} through ApiClient's field walk. price always appears, while null text
 * fields are omitted.
 */
package requests;

/** In-app purchase report to the game server. */
public class PurchaseReport {
    public Body body;

    public static class Body {
        public String orderInfo;
        public String purchaseData;
        public String packageName;
        public double price;
        public String currency;
    }
}
