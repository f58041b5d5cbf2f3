/*
 * Plain public fields for one subscription offer; the numeric fields stay 0 until they are set.
 */
package config;

/** One subscription offer of a product, as the host reads it. */
public class PurchaseRecord {
    public String timeId;
    public String orderId;
    public String token;
    public String sku;
    public String tx;
    public String planId;
    public long time;
    public long duration;
}
