/*
 * ApiClient calls this through the main handler, once per request it has sent.
 */
package socket;

/** Receives a game-server reply on the main thread; body is null when the request failed. */
public interface ResponseCallback {
    void onResponse(protocol.Response response);
}
