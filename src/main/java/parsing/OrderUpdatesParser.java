/*
 * Builds an OrderUpdates from push text and returns it through an unchecked cast to T. T must
 * therefore be OrderUpdates or one of its supertypes, or the caller fails when it uses the result.
 */
package parsing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import orders.OrderUpdates;

/** Reads {updates: [{state, id, sku, orderId, extra, receipt}]}; null when unreadable. */
public class OrderUpdatesParser<T> {

    @SuppressWarnings("unchecked")
    public T parse(String json) {
        try {
            JSONArray arr = new JSONObject(json).optJSONArray("updates");
            OrderUpdates result = new OrderUpdates();
            // An absent updates array gives an empty list, never null.
            result.updates = new ArrayList<>();
            for (int i = 0; arr != null && i < arr.length(); i++) {
                // getJSONObject throws on an entry that is not an object, so a single bad entry
                // makes the whole parse return null.
                JSONObject o = arr.getJSONObject(i);
                OrderUpdates.Update update = new OrderUpdates.Update();
                update.state = o.optInt("state");
                update.id = o.optLong("id");
                update.sku = o.optString("sku");
                update.orderId = o.optString("orderId");
                update.extra = o.optString("extra");
                // Missing fields become 0 or an empty string, not null.
                update.receipt = o.optString("receipt");
                result.updates.add(update);
            }
            return (T) result;
        } catch (Exception e) {
            return null;
        }
    }
}
