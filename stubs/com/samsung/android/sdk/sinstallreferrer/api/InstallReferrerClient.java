/*
 * Stand-in for the Samsung Galaxy Store install referrer client (com.samsung.android.sdk.sinstallreferrer.api).
 * It answers as a device without the Galaxy Store does: startConnection reports SERVICE_UNAVAILABLE at once.
 * Only a test's own call to setTestReferrer gives it a store with a referrer; then the connection is set up
 * on the main looper and getInstallReferrer returns those details. Calls are logged under "InstallReferrerClient".
 */
package com.samsung.android.sdk.sinstallreferrer.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

public class InstallReferrerClient {
    private static final String TAG = "InstallReferrerClient";
    private static ReferrerDetails storeReferrer;

    private boolean connected;

    private static final int OK = 0;
    private static final int SERVICE_UNAVAILABLE = 1;

    /** Test entry: the Galaxy Store of this device holds this referrer (null: no Galaxy Store). */
    public static void setTestReferrer(String referrer, long clickTimestampSeconds, long installBeginTimestampSeconds) {
        storeReferrer = referrer == null ? null
                : new ReferrerDetails(referrer, clickTimestampSeconds, installBeginTimestampSeconds);
    }

    public static final class Builder {
        private Builder() {
        }

        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static Builder newBuilder(Context context) {
        // The context is ignored and nothing is bound, whereas the Galaxy Store client uses it to
        // reach the store's referrer service.
        return new Builder();
    }

    /**
     * Never calls onInstallReferrerServiceDisconnected, whereas a real client reports a lost store
     * service connection there.
     */
    public void startConnection(InstallReferrerStateListener listener) {
        Log.d(TAG, "startConnection");
        if (storeReferrer == null) {
            Log.d(TAG, "Galaxy Store not found: SERVICE_UNAVAILABLE");
            listener.onInstallReferrerSetupFinished(SERVICE_UNAVAILABLE);
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = true;
            listener.onInstallReferrerSetupFinished(OK);
        });
    }

    public void endConnection() {
        Log.d(TAG, "endConnection");
        connected = false;
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        if (!connected) throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        Log.d(TAG, "getInstallReferrer " + storeReferrer.getInstallReferrer());
        return storeReferrer;
    }
}
