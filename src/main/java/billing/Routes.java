/*
 * Holds the default route name for purchase requests as a constant.
 */
package billing;

/** Route names for purchase requests. */
public final class Routes {
    public static final String DEFAULT_ROUTE = "purchase";

    private Routes() {
    }
}
