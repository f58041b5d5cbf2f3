/*
 * ApiClient sends this as JSON; any field left null is dropped from the body.
 */
package request;

/** Body of the bound-query and bind requests: the signed-in third-party id and the device token. */
public class BindRequest {
    public String primaryId;
    public String secondaryId;
    public String deviceToken;
}
