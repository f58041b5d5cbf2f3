/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only; read from
 * the JSON Play sends (here: the JSON a test gave BillingClient). BillingClient logs what it receives. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String json;
    private final JSONObject obj;

    /**
     * Takes any JSON, even one without productId or type; the Play Billing SkuDetails rejects
     * those with IllegalArgumentException.
     */
    public SkuDetails(String json) throws JSONException {
        this.json = json;
        this.obj = new JSONObject(json);
    }

    public String getSku() {
        return obj.optString("productId");
    }

    public String getType() {
        return obj.optString("type");
    }

    public String getPrice() {
        return obj.optString("price");
    }

    public long getPriceAmountMicros() {
        return obj.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return obj.optString("price_currency_code");
    }

    public String getOriginalPrice() {
        return obj.has("original_price") ? obj.optString("original_price") : getPrice();
    }

    public long getOriginalPriceAmountMicros() {
        return obj.has("original_price_micros") ? obj.optLong("original_price_micros") : getPriceAmountMicros();
    }

    @Override
    public String toString() {
        return "SkuDetails: " + json;
    }
}
