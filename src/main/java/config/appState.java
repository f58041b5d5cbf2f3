package config;

import app.config.ConfigManager;

/** The same switch as config.AppState, under the names RevenueTracker reads. */
public final class appState {
    private appState() {
    }

    public static boolean isTrackingEnabled() {
        return AppState.isEnabled();
    }

    /** Event names are prefixed with the configured channel ("" before the config is loaded). */
    public static String getEventPrefix() {
        String channel = ConfigManager.getInstance().getChannel();
        return channel == null ? "" : channel;
    }
}
