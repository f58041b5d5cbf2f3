/*
 * Builds the request URL once, at construction, then load() sends it asynchronously through a
 * shared OkHttp client. Every path ends in exactly one deliver call: nulls for a bad URL or a
 * network failure, the parsed info with its response on success, and null info with the response
 * on a bad status or body. A good answer replaces the state CachedLoader reads, and the unit
 * counts are set to 1 and saved later on the main thread.
 */
package app.ads.load;

import android.net.Uri;

import java.io.IOException;

import analytics.upload.Logger;
import app.ads.sdk.AppContextHolder;
import network.ApiClient;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Fetches the ads for the manager's ad units from the game's server (GET base URL + /ads, each unit with how often
 * it was served lately), keeps the answer for CachedLoader and records one serving per unit.
 */
class FreshLoader extends AdLoader {
    private static final String TAG = "FreshLoader";
    private static final OkHttpClient client = new OkHttpClient();

    FreshLoader(AdRequestManager manager) {
        super(manager, buildUrl(manager));
    }

    /**
     * Adds one unit/count pair per id. For example, ids a and b with counts 2 and 0 give
     * .../ads?unit=a&count=2&unit=b&count=0, and no ids give the bare /ads URL. Counts are read
     * here, at construction, not when load() runs.
     */
    private static String buildUrl(AdRequestManager manager) {
        Uri.Builder builder = Uri.parse(ApiClient.getInstance().getBaseUrl() + "/ads").buildUpon();
        if (manager.adUnitIds != null) {
            for (String id : manager.adUnitIds) {
                builder.appendQueryParameter("unit", id);
                builder.appendQueryParameter("count", String.valueOf(manager.getCount(id)));
            }
        }
        return builder.build().toString();
    }

    @Override
    String getName() {
        return TAG;
    }

    @Override
    void load() {
        Request httpRequest;
        // An unparsable URL makes the builder throw, and the failure is delivered at once on the
        // calling thread with no network call.
        try {
            httpRequest = new Request.Builder().url(request.url).build();
        } catch (IllegalArgumentException e) {
            Logger.warn(TAG, "bad ad request url " + request.url);
            deliver(null, null);
            return;
        }
        client.newCall(httpRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.warn(TAG, "ad request failed: " + e);
                deliver(null, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                BannerInfo info = null;
                // Try-with-resources closes the response on every path; a non-JSON body or a read
                // error lands in the catch and leaves info null.
                try (Response r = response) {
                    if (r.isSuccessful() && r.body() != null) {
                        info = new BannerInfo(new JSONObject(r.body().string()));
                    } else {
                        Logger.warn(TAG, "ad request answered HTTP " + r.code());
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "ad answer not read: " + e);
                }
                // Only a parsed answer replaces the cache, so a failed request leaves CachedLoader
                // serving the previous good one.
                if (info != null) {
                    synchronized (AdLoader.class) {
                        cachedInfo = info;
                        cachedResponse = response;
                    }
                    // The count update runs later on the main thread, so the deliver below can
                    // reach its receiver before the counts are saved.
                    AppContextHolder.getMainHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (manager.adUnitIds != null) {
                                for (String id : manager.adUnitIds) {
                                    manager.recordUsage(id).setCount(1);
                                }
                            }
                            manager.saveCounts();
                        }
                    });
                }
                deliver(info, response);
            }
        });
    }
}
