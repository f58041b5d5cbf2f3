/*
 * Collects install referrers from up to three sources, each tied to a slot number: the Google Play
 * referrer client (0), the Samsung Galaxy Store referrer client (1) and an optional content
 * provider query (2). start launches all three. The client listeners call back into
 * handleReferrer, which logs an event, stores the referrer under its slot's preference key,
 * reports it through reportReferrer and passes it to the callback. Disconnect retries are driven
 * by static counters, applied flags, retry tasks and a main-thread Handler, which the listeners
 * read and update. reportSavedReferrers replays the stored slots later, without the event or the
 * callback.
 */
package app.referrer;

import analytics.upload.Logger;
import analytics.upload.Tracker;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.samsung.android.sdk.sinstallreferrer.api.InstallReferrerClient;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.analytics.Analytics;
import app.core.AppContext;
import app.device.AppUtils;
import app.device.EventTracker;
import app.install.InstallTimeRecorder;
import strings.StringDecoder;

/**
 * Install Referrer management class.
 *
 * Starts the Google Play and Samsung Galaxy Store referrer clients and,
 * where enabled, a content provider query. Each referrer received is
 * stored in its slot, reported and passed to the callback.
 */
public class InstallReferrerManager {

    public static final String LOG_TAG = StringDecoder.decode("", "");

    /**
     * Set by StandardReferrerListener once a non-empty Play referrer has been handled; after that,
     * its disconnects wait for delayed retries instead of reconnecting at once.
     */
    static boolean standardReferrerApplied = false;

    /**
     * Set by SamsungReferrerListener once a non-empty Galaxy Store referrer has been handled,
     * switching its disconnects to delayed retries.
     */
    static boolean samsungReferrerApplied = false;

    private ReferrerCallback referrerCallback;

    /**
     * Rebuilt by each startSamsungConnection and set to null by endSamsungConnection, so it is
     * null between connections.
     */
    InstallReferrerClient samsungClient;

    /**
     * Rebuilt by each startStandardConnection; ending the connection leaves this reference in
     * place.
     */
    com.android.installreferrer.api.InstallReferrerClient standardClient;

    /**
     * Counts Play disconnects across all attempts: below 100 they reconnect immediately, from 100
     * they retry on a delay, and at 120 retries stop.
     */
    static int standardRetryCount = 0;

    static int samsungRetryCount = 0;

    /**
     * The no-argument Handler binds to the Looper of the thread that first initializes this class,
     * and that thread must have one.
     */
    static final Handler mainHandler = new Handler();

    /**
     * Created lazily by the listener and then reused, so one removeCallbacks call with this object
     * cancels every pending post of it.
     */
    Runnable standardRetryTask = null;

    Runnable samsungRetryTask = null;

    /**
     * Sets a boolean preference to true; StandardReferrerListener calls it right after recording
     * the install time.
     */
    final void markReferrerHandled() {
        AppUtils.putBoolean(AppContext.getContext(), StringDecoder.decode("", ""), true);
    }

    /**
     * Singleton instance holder for thread-safe lazy initialization.
     */
    private static class InstanceHolder {
        /**
         * Built on the first getInstance call, when the JVM initializes this holder class; class
         * initialization makes that creation happen once, even with concurrent callers.
         */
        private static final InstallReferrerManager INSTANCE = new InstallReferrerManager();
    }

    public static InstallReferrerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private InstallReferrerManager() {

    }

    final void startSamsungConnection(Context context) {
        samsungClient = InstallReferrerClient.newBuilder(context).build();
        // Each connection gets a fresh listener holding this manager and the given context; the
        // listener later ends the connection itself.
        samsungClient.startConnection(new SamsungReferrerListener(this, context));
    }

    final void endSamsungConnection() {
        // Reads the field once into a local and clears it after ending, so a second call finds
        // null and does nothing.
        InstallReferrerClient installReferrerClient = samsungClient;
        if (installReferrerClient != null) {
            installReferrerClient.endConnection();
            samsungClient = null;
        }
    }

    public String loadReferrerSlot2() {
        // Returns the provider referrer stored by queryProviderReferrer, or an empty string when
        // none was saved.
        return AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
    }

    public String loadReferrerSlot1() {
        return AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
    }

    public boolean isFirstRunRecorded() {
        return AppUtils.getBoolean(AppContext.getContext(), StringDecoder.decode("", ""), Boolean.FALSE);
    }

    /**
     * Re-reports each stored slot in the order 0, 1, 2 and skips empty ones; unlike
     * handleReferrer, it sends no event and does not notify the callback.
     */
    public void reportSavedReferrers() {
        String playReferrer = loadReferrerSlot0();
        if (!TextUtils.isEmpty(playReferrer)) {
            reportReferrer(playReferrer, 0);
        }
        String samsungReferrer = loadReferrerSlot1();
        if (!TextUtils.isEmpty(samsungReferrer)) {
            reportReferrer(samsungReferrer, 1);
        }
        String providerReferrer = loadReferrerSlot2();
        if (!TextUtils.isEmpty(providerReferrer)) {
            reportReferrer(providerReferrer, 2);
        }
    }

    public String loadReferrerSlot0() {
        return AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
    }

    /**
     * Entry point method that initializes referrer flow.
     */
    public void start(Context context) {
        // A restricted context starts no source at all.
        if (context.isRestricted()) {
            return;
        }
        // Each source sits in its own try, so a failure starting one still lets the later ones
        // run; the two clients connect asynchronously, while the provider query runs on this
        // thread.
        try {
            startStandardConnection(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            startSamsungConnection(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (AppContext.isProviderReferrerEnabled()) {
                queryProviderReferrer(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startStandardConnection(Context context) {
        standardClient = com.android.installreferrer.api.InstallReferrerClient.newBuilder(context.getApplicationContext()).build();
        standardClient.startConnection(new StandardReferrerListener(this, context));
    }

    private void queryProviderReferrer(Context context) {
        Cursor cursor = null;
        try {
            // The stored value is appended to the provider URI to select this app's row.
            String appId = AppUtils.readValue(context, StringDecoder.decode("", ""));
            String[] projection = {StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", "")};
            // Tries the first provider authority, then the second, and uses whichever resolves
            // first; if neither resolves, the method returns without querying.
            Uri uri = context.getPackageManager().resolveContentProvider(StringDecoder.decode("", ""), 0) != null ? Uri.parse(StringDecoder.decode("", "") + appId) : context.getPackageManager().resolveContentProvider(StringDecoder.decode("", ""), 0) != null ? Uri.parse(StringDecoder.decode("", "") + appId) : null;
            if (uri == null) {
                return;
            }
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // Only the first row is read; a null cursor or an empty result leaves the slot
            // unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                String referrer = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
                // Reports before saving and bypasses handleReferrer, so a provider referrer sends
                // no event and reaches no callback.
                reportReferrer(referrer, 2);
                AppUtils.putString(context, StringDecoder.decode("", ""), referrer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success, early return and exception alike, so a cursor that was opened is
            // released.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the callback that receives each referrer.
     */
    public void setCallback(ReferrerCallback callback) {
        // A later call replaces the earlier callback; only one is held at a time.
        referrerCallback = callback;
    }

    /**
     * Takes milliseconds; the Play listener converts the seconds value it receives before calling.
     */
    void recordInstallTime(long timestamp) {
        InstallTimeRecorder.record(timestamp);
    }

    /**
     * Reports a referrer for the given slot.
     */
    private void reportReferrer(String referrer, int position) {
        // Each slot writes its own analytics property and tracked pair; a position other than 0, 1
        // or 2 reports nothing, and exceptions from either call are caught here.
        try {
            if (position == 2) {
                Analytics.getInstance().setProperty(StringDecoder.decode("", ""), referrer);
                Tracker.trackStringPair(StringDecoder.decode("", ""), referrer);
            } else if (position == 1) {
                Analytics.getInstance().setProperty(StringDecoder.decode("", ""), referrer);
                Tracker.trackStringPair(StringDecoder.decode("", ""), referrer);
            } else if (position == 0) {
                Analytics.getInstance().setProperty(StringDecoder.decode("", ""), referrer);
                Tracker.trackStringPair(StringDecoder.decode("", ""), referrer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles valid referrer data.
     * Stores it for its slot, reports it and notifies the callback.
     */
    void handleReferrer(Context context, String referrer, int position) {
        // The event is sent first and in its own try, so a failure there still lets the referrer
        // be stored and reported.
        try {
            sendReferrerEvent(context, referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only slots 0 and 1 are stored and reported here; a slot 2 referrer passed in would reach
        // only the callback, since queryProviderReferrer does its own saving.
        if (position == 1) {
            AppUtils.putString(context, StringDecoder.decode("", ""), referrer);
            reportReferrer(referrer, 1);
        } else if (position == 0) {
            AppUtils.putString(context, StringDecoder.decode("", ""), referrer);
            reportReferrer(referrer, 0);
        }
        // Reads the field once so the null check and the call use the same callback.
        ReferrerCallback callback = referrerCallback;
        if (callback != null) {
            callback.onReferrerReceived(referrer);
        }
    }

    /**
     * Sends referrer event with extracted parameters.
     */
    private void sendReferrerEvent(Context context, String referrer) {
        // Joins a prefix, the package name, a separator and the referrer into one URI, so the
        // referrer's fields can be read with getQueryParameter.
        Uri uri = Uri.parse(StringDecoder.decode("", "") + context.getPackageName() + StringDecoder.decode("", "") + referrer);
        List<String> paramNames = Arrays.asList(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        // LinkedHashMap keeps the parameters in the order of paramNames, so the log lines and the
        // event follow that order.
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        for (String name : paramNames) {
            extractQueryParam(uri, name, params);
        }
        for (Map.Entry<String, String> entry : params.entrySet()) {
            Logger.log(LOG_TAG, StringDecoder.decode("", "") + entry.getKey() + StringDecoder.decode("", "") + entry.getValue());
        }
        // The event carries only the parameters that were found; an empty map is still sent.
        EventTracker.logEvent(context, StringDecoder.decode("", ""), params);
    }

    /**
     * Extracts a single query parameter from URI.
     */
    private void extractQueryParam(Uri uri, String key, Map<String, String> target) {
        // Returns null for an absent parameter and an empty string for one written as "name=".
        // Both are skipped, so the map never holds empty values.
        String queryParameter = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(queryParameter)) {
            target.put(key, queryParameter);
        }
    }
}
