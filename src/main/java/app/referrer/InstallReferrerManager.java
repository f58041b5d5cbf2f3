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

    static boolean standardReferrerApplied = false;

    static boolean samsungReferrerApplied = false;

    private ReferrerCallback referrerCallback;

    InstallReferrerClient samsungClient;

    com.android.installreferrer.api.InstallReferrerClient standardClient;

    static int standardRetryCount = 0;

    static int samsungRetryCount = 0;

    static final Handler mainHandler = new Handler();

    Runnable standardRetryTask = null;

    Runnable samsungRetryTask = null;

    final void markReferrerHandled() {
        AppUtils.putBoolean(AppContext.getContext(), StringDecoder.decode("", ""), true);
    }

    /**
     * Singleton instance holder for thread-safe lazy initialization.
     */
    private static class InstanceHolder {
        private static final InstallReferrerManager INSTANCE = new InstallReferrerManager();
    }

    public static InstallReferrerManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private InstallReferrerManager() {

    }

    final void startSamsungConnection(Context context) {
        samsungClient = InstallReferrerClient.newBuilder(context).build();
        samsungClient.startConnection(new SamsungReferrerListener(this, context));
    }

    final void endSamsungConnection() {
        InstallReferrerClient installReferrerClient = samsungClient;
        if (installReferrerClient != null) {
            installReferrerClient.endConnection();
            samsungClient = null;
        }
    }

    public String loadReferrerSlot2() {
        String str = AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
        return str;
    }

    public String loadReferrerSlot1() {
        String str = AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
        return str;
    }

    public boolean isFirstRunRecorded() {
        return AppUtils.getBoolean(AppContext.getContext(), StringDecoder.decode("", ""), Boolean.FALSE);
    }

    public void reportSavedReferrers() {
        String str = loadReferrerSlot0();
        if (!TextUtils.isEmpty(str)) {
            saveAndReport(str, 0);
        }
        String str2 = loadReferrerSlot1();
        if (!TextUtils.isEmpty(str2)) {
            saveAndReport(str2, 1);
        }
        String str3 = loadReferrerSlot2();
        if (!TextUtils.isEmpty(str3)) {
            saveAndReport(str3, 2);
        }
    }

    public String loadReferrerSlot0() {
        String str = AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
        return str;
    }

    /**
     * Entry point method that initializes referrer flow.
     */
    public void start(Context context) {
        if (context.isRestricted()) {
            return;
        }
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
            String str = AppUtils.readValue(context, StringDecoder.decode("", ""));
            String[] strArr = {StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", "")};
            Uri parse = context.getPackageManager().resolveContentProvider(StringDecoder.decode("", ""), 0) != null ? Uri.parse(StringDecoder.decode("", "") + str) : context.getPackageManager().resolveContentProvider(StringDecoder.decode("", ""), 0) != null ? Uri.parse(StringDecoder.decode("", "") + str) : null;
            if (parse == null) {
                return;
            }
            Cursor query = context.getContentResolver().query(parse, strArr, null, null, null);
            cursor = query;
            if (query != null && query.moveToFirst()) {
                String string = cursor.getString(cursor.getColumnIndex(StringDecoder.decode("", "")));
                saveAndReport(string, 2);
                AppUtils.putString(context, StringDecoder.decode("", ""), string);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Sets the callback that receives each referrer.
     */
    public void setCallback(ReferrerCallback callback) {
        referrerCallback = callback;
    }

    void recordInstallTime(long timestamp) {
        InstallTimeRecorder.record(timestamp);
    }

    /**
     * Reports a referrer for the given slot.
     */
    private void saveAndReport(String referrer, int position) {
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
        try {
            sendReferrerEvent(context, referrer);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (position == 1) {
            AppUtils.putString(context, StringDecoder.decode("", ""), referrer);
            saveAndReport(referrer, 1);
        } else if (position == 0) {
            AppUtils.putString(context, StringDecoder.decode("", ""), referrer);
            saveAndReport(referrer, 0);
        }
        ReferrerCallback referrerCallback2 = referrerCallback;
        if (referrerCallback2 != null) {
            referrerCallback2.onReferrerReceived(referrer);
        }
    }

    /**
     * Sends referrer event with extracted parameters.
     */
    private void sendReferrerEvent(Context context, String referrer) {
        Uri parse = Uri.parse(StringDecoder.decode("", "") + context.getPackageName() + StringDecoder.decode("", "") + referrer);
        List<String> asList = Arrays.asList(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        for (String str : asList) {
            extractQueryParam(parse, str, linkedHashMap);
        }
        for (Map.Entry entry : (java.util.Set<Map.Entry>) linkedHashMap.entrySet()) {
            Logger.log(LOG_TAG, StringDecoder.decode("", "") + ((String) entry.getKey()) + StringDecoder.decode("", "") + ((String) entry.getValue()));
        }
        EventTracker.logEvent(context, StringDecoder.decode("", ""), linkedHashMap);
    }

    /**
     * Extracts a single query parameter from URI.
     */
    private void extractQueryParam(Uri uri, String key, Map<String, String> target) {
        String queryParameter = uri.getQueryParameter(key);
        if (!TextUtils.isEmpty(queryParameter)) {
            target.put(key, queryParameter);
        }
    }
}
