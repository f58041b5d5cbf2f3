/*
 * Two public text fields, neither checked here, so either can be null.
 */
package requests;

/** A Play purchase with the route it takes. */
public class PurchaseRequest {
    public String route;
    public String sku;
}
