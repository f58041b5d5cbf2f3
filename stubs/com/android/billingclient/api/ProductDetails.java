/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only; read from
 * the JSON Play sends (here: the JSON a test gave BillingClient). BillingClient logs what it receives. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class ProductDetails {
    private final String json;
    private final JSONObject obj;

    /**
     * Accepts JSON with no productId or type, which then read as empty strings; the library's
     * constructor throws IllegalArgumentException when either is empty.
     */
    ProductDetails(String json) throws JSONException {
        this.json = json;
        this.obj = new JSONObject(json);
    }

    public String getProductId() {
        return obj.optString("productId");
    }

    public String getProductType() {
        return obj.optString("type");
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        JSONObject o = obj.optJSONObject("oneTimePurchaseOfferDetails");
        return o == null ? null : new OneTimePurchaseOfferDetails(o);
    }

    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        JSONArray arr = obj.optJSONArray("subscriptionOfferDetails");
        if (arr == null) {
            return null;
        }
        List<SubscriptionOfferDetails> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            out.add(new SubscriptionOfferDetails(arr.optJSONObject(i)));
        }
        return out;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + json + "'}";
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject o;

        OneTimePurchaseOfferDetails(JSONObject o) {
            this.o = o;
        }

        public String getFormattedPrice() {
            return o.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return o.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return o.optString("priceCurrencyCode");
        }
    }

    public static final class SubscriptionOfferDetails {
        private final JSONObject o;

        SubscriptionOfferDetails(JSONObject o) {
            this.o = o;
        }

        public String getBasePlanId() {
            return o.optString("basePlanId");
        }

        /**
         * A present but empty offerId is returned as it is in this stub; the library returns null
         * for an empty offer id.
         */
        public String getOfferId() {
            return o.has("offerId") ? o.optString("offerId") : null;
        }

        public String getOfferToken() {
            return o.optString("offerIdToken");
        }

        public PricingPhases getPricingPhases() {
            return new PricingPhases(o.optJSONArray("pricingPhases"));
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list = new ArrayList<>();

        PricingPhases(JSONArray arr) {
            for (int i = 0; arr != null && i < arr.length(); i++) {
                list.add(new PricingPhase(arr.optJSONObject(i)));
            }
        }

        public List<PricingPhase> getPricingPhaseList() {
            return list;
        }
    }

    public static final class PricingPhase {
        private final JSONObject o;

        PricingPhase(JSONObject o) {
            this.o = o;
        }

        public String getFormattedPrice() {
            return o.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return o.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return o.optString("priceCurrencyCode");
        }
    }
}
