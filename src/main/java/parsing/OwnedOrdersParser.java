/*
 * Builds an OwnedOrders from push text, returned through an unchecked cast to T, so T has to be
 * OwnedOrders or one of its supertypes.
 */
package parsing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import orders.OwnedOrders;

/** Reads {orders: [{sku, id, orderId, expireTime, extra, receipt}]}; null when unreadable. */
public class OwnedOrdersParser<T> {

    @SuppressWarnings("unchecked")
    public T parse(String json) {
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("orders");
            OwnedOrders result = new OwnedOrders();
            // With no orders array, the result is an empty list.
            result.orders = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                // An entry that is not an object throws, and the whole result becomes null instead
                // of the entry being skipped.
                JSONObject o = arr.getJSONObject(i);
                OwnedOrders.Order order = new OwnedOrders.Order();
                order.sku = o.optString("sku");
                order.id = o.optLong("id");
                order.orderId = o.optString("orderId");
                // A missing expireTime reads as 0.
                order.expireTime = o.optLong("expireTime");
                order.extra = o.optString("extra");
                order.receipt = o.optString("receipt");
                result.orders.add(order);
            }
            return (T) result;
        } catch (Exception e) {
            return null;
        }
    }
}
