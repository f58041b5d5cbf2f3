/*
 * Holds a server push of order state changes as OrderUpdatesParser fills it. The public fields are
 * written directly by the parser.
 */
package orders;

import java.util.List;

/** Server push: order state changes (1 = new deliverable order, 3 = purchase report received). */
public class OrderUpdates {
    public List<Update> updates;

    public static class Update {
        public int state;
        public long id;
        public String sku;
        public String orderId;
        public String extra;
        /** Purchase receipt as JSON text. */
        public String receipt;
    }
}
