/*
 * The callback the host implements to receive SDK event names as strings.
 */
package banner;

/**
 * Host hook for SDK events (AppLovinInitializer.notifyListener).
 */
public interface BannerLogger {
    void onEvent(String event);
}
