/*
 * Receives the Google Play referrer client's results for the manager. A successful setup reads the
 * referrer details and passes a non-empty referrer to handleReferrer as slot 0. If the first-run
 * flag is not yet set, it also records the install time. Every setup result then ends the
 * connection. Disconnects follow the same scheme as the Samsung listener, with their own static
 * counter, applied flag and StandardRetryConnectTask.
 */
package app.referrer;

import android.content.Context;
import android.text.TextUtils;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import analytics.upload.Logger;
import strings.StringDecoder;

/**
 * Google Play Install Referrer listener.
 *
 * What it does:
 * - Reads install referrer details.
 * - Handles disconnect retries.
 */

class StandardReferrerListener implements InstallReferrerStateListener {

    final InstallReferrerManager manager;

    final Context context;

    StandardReferrerListener(InstallReferrerManager manager, Context context) {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public void onInstallReferrerServiceDisconnected() {
        Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        if (manager.standardClient != null) {
            manager.standardClient.endConnection();
        }
        // While no referrer is applied, up to 100 counted disconnects reconnect at once. After
        // that, each disconnect posts the reused retry task for 180000 ms, and once the count
        // reaches 120 the pending task is removed and retries end. Example: with a referrer
        // applied and the count at 0, disconnects 1 to 119 post delayed retries and the 120th
        // stops them.
        if (InstallReferrerManager.standardReferrerApplied || InstallReferrerManager.standardRetryCount >= 100) {
            InstallReferrerManager.standardRetryCount++;
            if (InstallReferrerManager.standardRetryCount >= 120) {
                if (manager.standardRetryTask != null) {
                    InstallReferrerManager.mainHandler.removeCallbacks(manager.standardRetryTask);
                    manager.standardRetryTask = null;
                    return;
                } else {
                    return;
                }
            }
            if (manager.standardRetryTask == null) {
                manager.standardRetryTask = new StandardRetryConnectTask(this);
            }
            InstallReferrerManager.mainHandler.postDelayed(manager.standardRetryTask, 180000L);
            return;
        }
        InstallReferrerManager.standardRetryCount++;
        manager.startStandardConnection(context.getApplicationContext());
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK) {
            Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            try {
                ReferrerDetails installReferrer = manager.standardClient.getInstallReferrer();
                // A positive install-begin or click timestamp marks real referrer data; otherwise
                // the referrer string is not read.
                if (installReferrer.getInstallBeginTimestampSeconds() > 0 || installReferrer.getReferrerClickTimestampSeconds() > 0) {
                    String referrer = installReferrer.getInstallReferrer();
                    Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", "") + referrer);
                    if (!TextUtils.isEmpty(referrer)) {
                        manager.handleReferrer(context.getApplicationContext(), referrer, 0);
                        InstallReferrerManager.standardReferrerApplied = true;
                    }
                }
                // Runs whether or not a referrer was found. Seconds times 1000 gives milliseconds
                // in long arithmetic, e.g. 1700000000 becomes 1700000000000; a zero timestamp
                // records 0.
                if (!manager.isFirstRunRecorded()) {
                    manager.recordInstallTime(1000 * installReferrer.getInstallBeginTimestampSeconds());
                    manager.markReferrerHandled();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE) {
            Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        } else if (responseCode == InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED) {
            Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        }
        // Ends the connection for every response code but keeps the field, which the next
        // startStandardConnection replaces.
        if (manager.standardClient != null) {
            manager.standardClient.endConnection();
        }
    }
}
