/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only. */
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
