/*
 * Throttles shows for one ad slot. Subclasses call canShow before a show and markShown after it,
 * and the slot compares SystemClock.elapsedRealtime against its creation time and its last show.
 */
package ads;

import android.os.SystemClock;

/**
 * One provider's ad slot: the placement of its last show and its show throttle, read from the ad config.
 * delay: seconds after the slot was set up before it may show first; interval: seconds between two shows (-1: none).
 */
public abstract class AdSlot {
    /**
     * Set when the instance is built, so the delay counts from construction.
     */
    private final long createdAt = SystemClock.elapsedRealtime();
    private long lastShownAt = -1;
    private int delay = -1;
    private int interval = -1;
    protected String placement = "";

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public String getPlacement() {
        return placement;
    }

    public abstract String getAdUnitId();

    public abstract void load();

    protected boolean canShow() {
        long now = SystemClock.elapsedRealtime();
        // Example: delay 5 with 3 s since creation gives 3000 < 5000, so false; delay 0 or -1
        // skips this check.
        if (delay > 0 && now - createdAt < delay * 1000L) {
            return false;
        }
        // Example: interval 30, last shown 10 s ago gives 10000 < 30000, so false; a first show
        // (lastShownAt -1) and interval 0 or -1 always pass.
        return interval <= 0 || lastShownAt < 0 || now - lastShownAt >= interval * 1000L;
    }

    protected void markShown() {
        lastShownAt = SystemClock.elapsedRealtime();
    }
}
