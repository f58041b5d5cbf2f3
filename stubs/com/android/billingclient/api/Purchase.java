/* Stand-in for Google Play Billing (com.android.billingclient.api, PBL 6.x shape): called members only; read from
 * the JSON Play sends (here: the JSON a test gave BillingClient). BillingClient logs what it receives. */
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String json;
    private final String signature;
    private final JSONObject obj;

    public Purchase(String json, String signature) throws JSONException {
        this.json = json;
        this.signature = signature;
        this.obj = new JSONObject(json);
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> out = new ArrayList<>();
        JSONArray ids = obj.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                out.add(ids.optString(i));
            }
        } else if (obj.has("productId")) {
            out.add(obj.optString("productId"));
        }
        return out;
    }

    public List<String> getProducts() {
        return getSkus();
    }

    /** Play's JSON state 4 is pending; any other value is a completed purchase. */
    public int getPurchaseState() {
        return obj.optInt("purchaseState", 1) == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return obj.optBoolean("acknowledged", true);
    }

    public boolean isAutoRenewing() {
        return obj.optBoolean("autoRenewing");
    }

    public String getOrderId() {
        return obj.optString("orderId");
    }

    public String getPurchaseToken() {
        return obj.optString("purchaseToken", obj.optString("token"));
    }

    public String getOriginalJson() {
        return json;
    }

    public String getSignature() {
        return signature;
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + json;
    }

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }
}
