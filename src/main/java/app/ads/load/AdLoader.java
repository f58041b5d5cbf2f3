/*
 * Base of one ad request: subclasses make the request and call deliver. deliver posts the result
 * to the main handler, so AdRequestManager always handles it on the main thread, and a null info
 * means the request failed.
 */
package app.ads.load;

import app.ads.sdk.AppContextHolder;

import okhttp3.Response;

/**
 * One ad request of AdRequestManager for its ad units; it reports back through manager.onResponse / onRequestFailed
 * on the main thread. The last answer is kept for CachedLoader.
 */
abstract class AdLoader {
    /**
     * Static, so one last answer is shared by every loader instead of being kept per request.
     */
    static BannerInfo cachedInfo;
    static Response cachedResponse;

    final AdRequestManager manager;
    final RequestInfo request;

    static class RequestInfo {
        public final String url;

        RequestInfo(String url) {
            this.url = url;
        }
    }

    AdLoader(AdRequestManager manager, String url) {
        this.manager = manager;
        this.request = new RequestInfo(url);
    }

    abstract String getName();

    abstract void load();

    void deliver(final BannerInfo info, final Response response) {
        AppContextHolder.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Only info decides between success and failure; response is passed on even when
                // it is null.
                if (info == null) {
                    manager.onRequestFailed(AdLoader.this);
                } else {
                    manager.onResponse(AdLoader.this, info, response);
                }
            }
        });
    }
}
