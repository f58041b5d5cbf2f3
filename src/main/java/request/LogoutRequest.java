package request;

/** Body of the logout request: the server logs out the session the request comes from. */
public class LogoutRequest {
}
