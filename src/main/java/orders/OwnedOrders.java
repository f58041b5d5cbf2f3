/*
 * Holds the player's owned orders as OwnedOrdersParser fills them, one Order for each array entry.
 * Missing text fields arrive as empty strings.
 */
package orders;

import java.util.List;

/** Server push: the orders the player owns. */
public class OwnedOrders {
    public List<Order> orders;

    public static class Order {
        public String sku;
        public long id;
        public String orderId;
        /** Milliseconds. */
        public long expireTime;
        public String extra;
        /** Purchase receipt as JSON text. */
        public String receipt;
    }
}
