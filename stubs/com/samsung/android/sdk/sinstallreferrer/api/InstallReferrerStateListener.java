/* Stand-in for the Samsung Galaxy Store install referrer client (same shape as Google's): the connection callbacks. */
package com.samsung.android.sdk.sinstallreferrer.api;

public interface InstallReferrerStateListener {
    void onInstallReferrerSetupFinished(int responseCode);

    void onInstallReferrerServiceDisconnected();
}
