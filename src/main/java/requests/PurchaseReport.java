package requests;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/** In-app purchase report to the game server. */
public class PurchaseReport {
    public Body body;

    /** Reports waiting to be resent, by purchase token. */
    public static JSONObject toJson(Map<String, Body> bodies) throws JSONException {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Body> e : bodies.entrySet()) {
            obj.put(e.getKey(), e.getValue().toJson());
        }
        return obj;
    }

    public static class Body {
        public String orderInfo;
        public String purchaseData;
        public String packageName;
        public double price;
        public String currency;

        /** Field-by-field JSON, so that a report waiting to be resent survives a restart. */
        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("orderInfo", orderInfo).put("purchaseData", purchaseData)
                    .put("packageName", packageName).put("price", price).put("currency", currency);
        }

        public static Body fromJson(JSONObject obj) {
            Body body = new Body();
            body.orderInfo = obj.optString("orderInfo", null);
            body.purchaseData = obj.optString("purchaseData", null);
            body.packageName = obj.optString("packageName", null);
            body.price = obj.optDouble("price", 0);
            body.currency = obj.optString("currency", null);
            return body;
        }
    }
}
