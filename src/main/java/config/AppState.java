/*
 * Keeps one process-wide enabled flag, on by default, that several methods read. It also derives
 * debug mode and the event prefix from the app context and ConfigManager. The flag is volatile, so
 * a setEnabled on any thread is seen by later checks on other threads.
 */
package config;

import android.content.Context;

import app.ads.sdk.AppContextHolder;
import app.config.ConfigManager;
import app.device.AppInfo;

/**
 * The SDK's on/off switch. On (the default): cached remote config and the configured ids are used,
 * tracking and reporting run. The host may turn it off.
 */
public class AppState {
    private static volatile boolean enabled = true;

    /**
     * Protected so the class can be subclassed; all of its state is static.
     */
    protected AppState() {
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    /**
     * False when the switch is off or when no context is given.
     */
    public static boolean isActive(Context context) {
        return enabled && context != null;
    }

    /**
     * Reads the same flag as isEnabled; there is no separate reporting switch.
     */
    public static boolean isReportingEnabled() {
        return enabled;
    }

    /** Debug mode is a debuggable app. */
    public static boolean isDebugMode() {
        Context context = AppContextHolder.getContext();
        // False while no context has been handed over, even in a debuggable build.
        return context != null && AppInfo.isDebuggable(context);
    }

    /** The same switch, under the name RevenueTracker reads. */
    public static boolean isTrackingEnabled() {
        return isEnabled();
    }

    /** Event names are prefixed with the configured channel ("" before the config is loaded). */
    public static String getEventPrefix() {
        String channel = ConfigManager.getInstance().getChannel();
        // A null channel becomes "", so callers can prepend the prefix without a null check.
        return channel == null ? "" : channel;
    }
}
