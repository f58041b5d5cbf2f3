/* Stand-in for Amazon APS's com.amazon.device.ads.DTBAdRequest, plain: a load reports a bid for the sizes set, on the main looper. */
package com.amazon.device.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Arrays;

public class DTBAdRequest {
    private static final String TAG = "DTBAdRequest";
    private DTBAdSize[] sizes = new DTBAdSize[0];

    public void setSizes(DTBAdSize... sizes) {
        this.sizes = sizes;
        Log.i(TAG, "setSizes " + Arrays.toString(sizes));
    }

    public void loadAd(final DTBAdCallback callback) {
        Log.i(TAG, "loadAd " + Arrays.toString(sizes));
        final DTBAdResponse response = new DTBAdResponse(sizes);
        // This always succeeds without any network request, so onFailure is never called.
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(response));
    }
}
