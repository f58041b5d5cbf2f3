/*
 * Checks Wi-Fi with the context from AppContext.get; a RuntimeException from that check is logged
 * and answered with false, so callers never see it.
 */
package analytics.upload;

import app.device.NetworkUtils;

/** Whether the active network is Wi-Fi (NetworkUtils); false when the state can't be read. */
final class WifiState {
    private static final String TAG = "WifiState";

    private WifiState() {
    }

    static boolean isWifi() {
        try {
            return NetworkUtils.isWifiConnected(AppContext.get());
        } catch (RuntimeException e) {
            Logger.warn(TAG, "network state unavailable: " + e);
            return false;
        }
    }
}
