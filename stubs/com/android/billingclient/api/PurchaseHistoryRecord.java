/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only; read from
 * the JSON Play sends (here: the JSON a test gave BillingClient). BillingClient logs what it receives. */
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String json;
    private final String signature;

    PurchaseHistoryRecord(String json, String signature) {
        this.json = json;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + json;
    }
}
