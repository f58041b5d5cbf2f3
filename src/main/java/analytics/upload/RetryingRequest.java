/*
 * Configures EventUploader with a base URL and app key from ConfigHolder, a query built from the
 * current time and the app key, and a bounded retry policy that refreshes the token before each
 * retry.
 */
package analytics.upload;

/**
 * 带有重试功能的请求，每次重试前会刷新token，最多重试3次
 */
public class RetryingRequest extends EventUploader {
    protected String requestPath;
    private int handshakeRetries = 0;
    public RetryingRequest(final String savedToken, final String endpointName) {
        logTag = igq.Yp4u.Jg("", "");
        this.savedToken = savedToken;
        requestPath = endpointName;
    }

    @Override
    protected String getBaseUrl() {
        return ConfigHolder.getInstance().getBaseUrl();
    }

    @Override
    protected boolean isRegistered() {
        return true;
    }

    @Override
    protected String buildQuery() {
        return igq.Yp4u.Jg("", "") + System.currentTimeMillis()
                + igq.Yp4u.Jg("", "") + ConfigHolder.getInstance().getAppKey();
    }

    @Override
    protected String buildEndpoint(final String query) {
        return canonicalUrl(igq.Yp4u.Jg("", ""), query);
    }

    @Override
    protected String buildUrl(final String query) {
        return canonicalUrl(igq.Yp4u.Jg("", ""), query);
    }

    @Override
    protected String getLogTag() {
        return igq.Yp4u.Jg("", "");
    }

    @Override
    protected void onRequestDone() {
        handshakeRetries = 0;
    }

    /**
     * Allows at most three retries between completed requests. Each allowed retry increments the
     * counter and refreshes the token first, and onRequestDone resets the count to 0, so a fourth
     * consecutive call returns false.
     */
    @Override
    protected boolean isRetryAllowed() {
        if (handshakeRetries >= 3) {
            return false;
        }

        handshakeRetries++;
        ConfigHolder.getInstance().refreshToken();
        return true;
    }
}
