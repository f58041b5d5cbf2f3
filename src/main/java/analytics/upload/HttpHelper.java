/*
 * Shared OkHttp client with 15 s connect and read timeouts, used for an async GET whose callback
 * runs on OkHttp's thread and for a blocking JSON POST that returns the body or null.
 */
package analytics.upload;

import java.util.concurrent.TimeUnit;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** The uploader's HTTP on OkHttp. */
final class HttpHelper {
    private static final String TAG = "HttpHelper";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client for every call, so OkHttp can pool its connections and threads.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build();

    private HttpHelper() {
    }

    /** GET without a body, answered on OkHttp's thread; a URL OkHttp can't parse throws IllegalArgumentException. */
    static void requestAsync(String url, Callback callback) {
        CLIENT.newCall(new Request.Builder().url(url).build()).enqueue(callback);
    }

    /** Synchronous JSON POST; the reply body, or null when the request fails or the status is not 2xx. */
    static String post(String url, String body) {
        // Blocks the calling thread for up to the timeouts, so it must not run on the Android main
        // thread; try-with-resources closes the response on every path.
        try (Response response = CLIENT.newCall(new Request.Builder().url(url)
                .post(RequestBody.create(body, JSON)).build()).execute()) {
            // A non-2xx status such as HTTP 500 logs a warning and returns null, the same result a
            // network error gives.
            if (!response.isSuccessful()) {
                Logger.warn(TAG, "POST " + url + " -> HTTP " + response.code());
                return null;
            }
            return response.body() == null ? null : response.body().string();
        } catch (Exception e) {
            Logger.warn(TAG, "POST " + url + " failed: " + e);
            return null;
        }
    }
}
