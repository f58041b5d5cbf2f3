/*
 * Stores the first positive install-begin time in the shared preferences and sends it to the
 * tracker once.
 */
package app.install;

import android.content.Context;

import analytics.upload.Tracker;
import app.ads.sdk.AppContextHolder;
import app.device.AppUtils;

/** Keeps the install-begin time (epoch ms) from the Play install referrer, once, and reports it. */
public final class InstallTimeRecorder {
    static final String KEY = "install_begin_time_ms";

    private InstallTimeRecorder() {
    }

    public static void record(long epochMs) {
        Context context = AppContextHolder.getContext();
        // 0 is both the stored default and the unset marker, so a zero or negative time is ignored
        // and every call after a store does nothing. Without a context the value is dropped.
        if (context == null || epochMs <= 0 || AppUtils.getLong(context, KEY, 0L) != 0L) {
            return;
        }
        AppUtils.putLong(context, KEY, epochMs);
        Tracker.trackStringPair("install_begin_time", String.valueOf(epochMs));
    }
}
