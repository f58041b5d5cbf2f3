/*
 * Each callback carries a ready-made log message, and the method called names the banner state
 * that changed.
 */
package ads.banner;

/**
 * Banner events from BannerManager, each with a message for the host's log.
 */
public interface SdkLogListener {
    void onLoaded(String message);

    void onFailed(String message);

    void onClick(String message);

    void onShown(String message);

    void onHidden(String message);
}
