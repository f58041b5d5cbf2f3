/*
 * ApiClient fills action with the request path and leaves body null when the call failed.
 */
package protocol;

/** A game-server message: a reply to a request (action = the request path) or a push (action names it). */
public class Response {
    public String action;
    public String body;

    public Response() {
    }

    public Response(String action, String body) {
        this.action = action;
        this.body = body;
    }
}
