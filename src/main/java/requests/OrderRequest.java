/*
 * productId is always sent; a null token is left out of the JSON.
 */
package requests;

/** Create-order request: the catalog id of the product and an optional token. */
public class OrderRequest {
    public long productId;
    public String token;
}
