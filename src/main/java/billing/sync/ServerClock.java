/*
 * Supplies the current time for order-expiry checks through one shared instance; currentTime reads
 * the device's wall clock in milliseconds, so it moves when the system time is changed.
 */
package billing.sync;

/** Clock used for order expiry (Order.expireTime, milliseconds). */
public final class ServerClock {
    private static final ServerClock instance = new ServerClock();

    private ServerClock() {
    }

    public static ServerClock getInstance() {
        return instance;
    }

    public long currentTime() {
        return System.currentTimeMillis();
    }
}
