/*
 * Receives the Galaxy Store client's connection results for the manager. On setup it reads the
 * referrer details, hands a non-empty referrer to handleReferrer as slot 1, and then ends the
 * connection. On disconnect it ends the connection and either reconnects at once or schedules a
 * delayed RetryConnectTask. The counters and flags it uses are static state shared with the
 * manager.
 */
package app.referrer;

import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerStateListener;
import com.samsung.android.sdk.sinstallreferrer.api.ReferrerDetails;

import analytics.upload.Logger;
import strings.StringDecoder;

/**
 * Samsung Install Referrer listener.
 *
 * What it does:
 * - Reads Samsung Galaxy Store referrer details.
 * - Handles disconnect retries.
 */

class SamsungReferrerListener implements InstallReferrerStateListener {

    final InstallReferrerManager manager;

    final Context context;

    SamsungReferrerListener(InstallReferrerManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        // Clears samsungClient before any reconnect builds a new one.
        manager.endSamsungConnection();
        // Disconnects reconnect immediately until a referrer has been applied or 100 attempts have
        // been counted; after that, each one increments the count and posts a retry in 180000 ms
        // (three minutes). Example: with no referrer, disconnects 1 to 100 reconnect at once, 101
        // to 119 post delayed retries, and the 120th cancels the pending task and stops.
        if (InstallReferrerManager.samsungReferrerApplied || InstallReferrerManager.samsungRetryCount >= 100) {
            InstallReferrerManager.samsungRetryCount++;
            if (InstallReferrerManager.samsungRetryCount >= 120) {
                if (manager.samsungRetryTask != null) {
                    InstallReferrerManager.mainHandler.removeCallbacks(manager.samsungRetryTask);
                    manager.samsungRetryTask = null;
                    return;
                } else {
                    return;
                }
            }
            if (manager.samsungRetryTask == null) {
                manager.samsungRetryTask = new RetryConnectTask(this);
            }
            InstallReferrerManager.mainHandler.postDelayed(manager.samsungRetryTask, 180000L);
            return;
        }
        InstallReferrerManager.samsungRetryCount++;
        manager.startSamsungConnection(context.getApplicationContext());
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode == 0) {
            try {
                ReferrerDetails installReferrer = manager.samsungClient.getInstallReferrer();
                // Only details with a positive install-begin or click timestamp count as real
                // referrer data; otherwise the referrer string is not read.
                if (installReferrer.getInstallBeginTimestampSeconds() > 0L || installReferrer.getReferrerClickTimestampSeconds() > 0L) {
                    String referrer = installReferrer.getInstallReferrer();
                    Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", "") + referrer);
                    if (!TextUtils.isEmpty(referrer)) {
                        manager.handleReferrer(context.getApplicationContext(), referrer, 1);
                        // Set only after handling returns without throwing, so later disconnects
                        // switch to delayed retries.
                        InstallReferrerManager.samsungReferrerApplied = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs whatever the response code, so every setup result closes the client and clears the
        // field.
        manager.endSamsungConnection();
    }
}
