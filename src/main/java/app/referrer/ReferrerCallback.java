package app.referrer;

/**
 * Callback interface for referrer result.
 */
public interface ReferrerCallback {
    void onReferrerReceived(String referrer);
}
