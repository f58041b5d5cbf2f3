/*
 * Accumulates reported monetary values in persisted float counters and emits analytics events when
 * totals, thresholds or one-time milestones are reached. JSON payloads enter through
 * trackRevenueFromJson, which logs the raw fields and, if tracking is enabled and the value is
 * positive, passes it to trackRevenue. trackRevenue resets the daily counters once a day has
 * passed, then updates a daily threshold total, a general carry and one weighted carry per event
 * name. trackEvent is a second path that logs milestone events and feeds a separate daily carry.
 * init must run first to obtain the FirebaseAnalytics instance and the event weights, and
 * setConfig supplies the thresholds that the daily total is checked against.
 */
package revenue;

import analytics.upload.Logger;
import analytics.upload.Tracker;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;

import attribution.AdjustTracker;

import com.google.firebase.analytics.FirebaseAnalytics;

import strings.StringDecoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.device.AppUtils;

import org.json.JSONObject;

public class RevenueTracker {
    /**
     * Prepended by prefixKey to each weighted event name to form that event's persisted carry key.
     */
    private static final String keyPrefix = StringDecoder.decode("",
            "");
    /**
     * Stores the first-launch time. isDayElapsed also appends it to a value key to build that
     * path's own day-start key.
     */
    private static final String startTimeKey = StringDecoder.decode("", "");
    /**
     * Running daily total for the trackRevenue path, which logThresholdCrossings compares against
     * the thresholds.
     */
    private static final String dailyValueKey = StringDecoder.decode("",
            "");
    /**
     * Carry below 0.01 for the general revenue event sent by accumulateRevenue.
     */
    private static final String accumulatedKey = StringDecoder.decode("", "");
    /**
     * Carry and day-start base for the trackEvent path, kept apart from the trackRevenue counters.
     */
    private static final String revenueKey = StringDecoder.decode("", "");
    /**
     * Set after the first single value of 9.0 or more, so that event is sent at most once.
     */
    private static final String highValueSentKey = StringDecoder.decode("", "");
    /**
     * Marks that the third-call event in logRevenueMilestones has been sent.
     */
    private static final String secondaryFlagKey = StringDecoder.decode("",
            "");
    /**
     * Counts trackEvent calls made within the first 168 hours after first launch.
     */
    private static final String sessionCounterKey = StringDecoder.decode("", "");
    private static RevenueTracker instance = null;
    /**
     * Weights filled by init. Each name is also a carry key suffix, and its weight scales every
     * value passed to reportEventValues.
     */
    private final Map<String, Double> eventValues = new HashMap<String, Double>();
    private final String logTag = StringDecoder.decode("", "");
    private FirebaseAnalytics analytics = null;
    /**
     * Stays empty until setConfig accepts a config. While it is empty, accumulateDaily does
     * nothing.
     */
    private String lastConfig = "";
    private boolean debugEnabled = false;
    /**
     * All zero until parseThresholds succeeds. While a threshold is zero, a non-negative total
     * never crosses it, because lastValue < 0 is false.
     */
    private double[] thresholds = new double[5];

    private RevenueTracker() {
        // Singleton pattern
    }

    public static RevenueTracker getInstance() {
        if (instance == null) {
            instance = new RevenueTracker();
        }
        return instance;
    }

    /**
     * Resets run before accumulation, so a value that arrives after a day boundary starts the new
     * day instead of adding to the old total.
     */
    private void trackRevenue(double monetary) {
        if (!isEnabled()) return;

        if (debugEnabled) {
            Logger.log(logTag, StringDecoder.decode("", "") + monetary);
        }

        // isDayElapsed moves the stored day start forward when it returns true, so it reports each
        // elapsed day only once.
        if (isDayElapsed(dailyValueKey)) {
            Logger.log(logTag, StringDecoder.decode("", ""));
            AppUtils.putFloat(config.AppContext.getApplication(), dailyValueKey, 0.0F);
            AppUtils.putFloat(config.AppContext.getApplication(), accumulatedKey, 0.0F);
            // Only names present in eventValues are reset, which is why init must have filled the
            // map.
            for (String eventName : eventValues.keySet()) {
                AppUtils.putFloat(config.AppContext.getApplication(), prefixKey(eventName), 0.0F);
            }
        }

        accumulateDaily(monetary);
        accumulateRevenue(monetary);
        reportEventValues(monetary);
    }

    /**
     * Adds the value to the stored carry. Once the sum reaches 0.01, the whole sum is logged and
     * the carry is cleared. For example, 0.004 + 0.004 stores 0.008, and a further 0.004 makes
     * 0.012, which is logged and reset to zero.
     */
    private void accumulateRevenue(double monetary) {
        float accumulated = (float) (monetary + AppUtils.getFloat(config.AppContext.getApplication(), accumulatedKey, 0.0F));
        if (debugEnabled) {
            Logger.log(logTag, StringDecoder.decode("", "") + accumulated);
        }

        if (accumulated >= 0.01f) {
            logRevenueEvent(accumulated);
            AppUtils.putFloat(config.AppContext.getApplication(), accumulatedKey, 0.0F);
        } else {
            AppUtils.putFloat(config.AppContext.getApplication(), accumulatedKey, accumulated);
        }
    }

    /**
     * All five reads happen before any write, so a missing or non-numeric key throws before the
     * array changes, and the previous thresholds are kept.
     */
    private void parseThresholds(String json) {
        if (!isEnabled()) return;

        try {
            JSONObject obj = new JSONObject(json);
            double t0 = obj.getDouble(StringDecoder.decode("", ""));
            double t1 = obj.getDouble(StringDecoder.decode("", ""));
            double t2 = obj.getDouble(StringDecoder.decode("", ""));
            double t3 = obj.getDouble(StringDecoder.decode("", ""));
            double t4 = obj.getDouble(StringDecoder.decode("", ""));
            // Values are stored in reverse of read order: the last key read lands at index 0,
            // which picks the first event suffix in logThresholdCrossings.
            thresholds[0] = t4;
            thresholds[1] = t3;
            thresholds[2] = t2;
            thresholds[3] = t1;
            thresholds[4] = t0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void init() {
        analytics = FirebaseAnalytics.getInstance(config.AppContext.getApplication());
        // Debug logging is turned on only for debuggable builds.
        debugEnabled = (config.AppContext.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

        eventValues.put(StringDecoder.decode("", ""), 0.9);
        eventValues.put(StringDecoder.decode("", ""), 0.8);
        eventValues.put(StringDecoder.decode("", ""), 0.7);
        eventValues.put(StringDecoder.decode("", ""), 0.6);
        eventValues.put(StringDecoder.decode("", ""), 0.5);
    }

    /**
     * The raw payload is logged even when tracking is disabled, because logJsonEvent runs before
     * the isEnabled check. A missing value key throws and is caught, and values of zero or less
     * are dropped.
     */
    public void trackRevenueFromJson(String json) {
        logJsonEvent(json);

        if (!isEnabled()) return;

        try {
            JSONObject obj = new JSONObject(json);
            double value = obj.getDouble(StringDecoder.decode("", ""));
            if (value > 0) {
                trackRevenue(value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setConfig(String config) {
        if (!isEnabled()) return;

        if (debugEnabled) {
            Logger.log(logTag, StringDecoder.decode("", "") + config);
        }

        // A config is stored only if it is non-empty and differs from a decoded sentinel.
        // lastConfig is set even if parsing then fails.
        if (!TextUtils.isEmpty(config) && !TextUtils.equals(config, StringDecoder.decode("", ""))) {
            lastConfig = config;
            parseThresholds(config);
        }
    }

    /**
     * optString yields an empty string and optDouble yields NaN for absent keys, so partial
     * payloads still log. Malformed JSON throws before logEvent, so nothing is sent.
     */
    private void logJsonEvent(String json) {
        try {
            if (analytics == null) return;

            JSONObject obj = new JSONObject(json);
            Bundle bundle = new Bundle();
            bundle.putString(StringDecoder.decode("", ""), obj.optString(StringDecoder.decode("", "")));
            bundle.putString(StringDecoder.decode("", ""), obj.optString(StringDecoder.decode("", "")));
            bundle.putString(StringDecoder.decode("", ""), obj.optString(StringDecoder.decode("", "")));
            bundle.putString(StringDecoder.decode("", ""), obj.optString(StringDecoder.decode("", "")));
            bundle.putDouble(StringDecoder.decode("", ""), obj.optDouble(StringDecoder.decode("", "")));
            bundle.putString(StringDecoder.decode("", ""), obj.optString(StringDecoder.decode("", "")));

            analytics.logEvent(StringDecoder.decode("", ""), bundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs regardless of isEnabled and without a positive check, so a negative value lowers the
     * stored carry. Otherwise it uses the same 0.01 carry rule as accumulateRevenue, with its own
     * day reset under revenueKey.
     */
    private void accumulateAdRevenue(double monetary) {
        if (isDayElapsed(revenueKey)) {
            Logger.log(logTag, StringDecoder.decode("", ""));
            AppUtils.putFloat(config.AppContext.getApplication(), revenueKey, 0.0F);
        }

        float total = (float) (monetary + AppUtils.getFloat(config.AppContext.getApplication(), revenueKey, 0.0F));
        if (debugEnabled) {
            Logger.log(logTag, StringDecoder.decode("", "") + total);
        }

        if (total >= 0.01f) {
            logAdRevenue(total);
            AppUtils.putFloat(config.AppContext.getApplication(), revenueKey, 0.0F);
        } else {
            AppUtils.putFloat(config.AppContext.getApplication(), revenueKey, total);
        }
    }

    private boolean isEnabled() {
        return config.AppState.isTrackingEnabled();
    }

    private void logAdRevenue(double revenue) {
        // Passing true also sends flags under the unprefixed Firebase event name.
        logValueEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), revenue, true);
    }

    // Each revenue path keeps its own day start, apart from the first-launch time under startTimeKey
    private static boolean isDayElapsed(String valueKey) {
        // Works in whole hours since the epoch. For a start at hour 100 and now at hour 150, 50
        // hours have elapsed, giving 2 whole days, so the start moves to hour 148. This keeps the
        // boundary aligned to the first start, and the next true result comes at hour 172.
        String dayStartKey = valueKey + startTimeKey;
        long startTime = AppUtils.getLong(config.AppContext.getApplication(), dayStartKey, 0L);
        long currentTime = System.currentTimeMillis();
        int hoursElapsed = (int) (currentTime / DateUtils.HOUR_IN_MILLIS) - (int) (startTime / DateUtils.HOUR_IN_MILLIS);

        if (hoursElapsed >= 24) {
            // Move the start forward by whole days
            long newStartTime = hoursElapsed / 24 * 24 * 60 * 60 * 1000L + startTime;
            // A zero start means no day start has been stored yet, so the elapsed count is huge.
            // Stepping from the epoch would not land near now, so the current time is used
            // instead.
            if (startTime == 0) {
                newStartTime = currentTime;
            }
            AppUtils.putLong(config.AppContext.getApplication(), dayStartKey, newStartTime);
            return true;
        }
        return false;
    }

    private String prefixKey(String suffix) {
        return keyPrefix + suffix;
    }

    /**
     * The first call stores the current time and returns 0. Later calls return the number of hour
     * boundaries crossed since then, which is negative if the clock was set back.
     */
    private int hoursSinceFirstLaunch() {
        long firstSeen = AppUtils.getLong(config.AppContext.getApplication(), startTimeKey, 0L);
        long currentTime = System.currentTimeMillis();
        int currentHours = (int) (currentTime / DateUtils.HOUR_IN_MILLIS);
        int firstSeenHours = (int) (firstSeen / DateUtils.HOUR_IN_MILLIS);

        if (firstSeen == 0) {
            Logger.log(logTag, StringDecoder.decode("", ""));
            AppUtils.putLong(config.AppContext.getApplication(), startTimeKey, currentTime);
            return 0;
        }
        return currentHours - firstSeenHours;
    }

    private void accumulateDaily(double monetary) {
        if (TextUtils.isEmpty(lastConfig)) return;

        double lastValue = AppUtils.getFloat(config.AppContext.getApplication(), dailyValueKey, 0.0F);
        // The total is narrowed to float before storing, as every counter here is.
        float newValue = (float) (lastValue + monetary);
        AppUtils.putFloat(config.AppContext.getApplication(), dailyValueKey, newValue);
        // Only values passed through trackRevenueFromJson, which are all positive, reach this
        // path. The total therefore only rises within a day, and each threshold fires at most once
        // per day.
        logThresholdCrossings(lastValue, newValue);
    }

    private void logRevenueEvent(double revenue) {
        logValueEvent(StringDecoder.decode("", ""), StringDecoder.decode("", ""), revenue, false);
        // logValueEvent gets false here, so the only extra flags call is this one, under a
        // separate decoded name.
        Tracker.sendFlags(StringDecoder.decode("", ""), true, false, false);
    }

    public void logCustomEvent(String event) {
        if (analytics == null || TextUtils.isEmpty(event)) return;

        Bundle bundle = new Bundle();
        bundle.putString(StringDecoder.decode("", ""), event);
        analytics.logEvent(StringDecoder.decode("", ""), bundle);
    }

    /**
     * The Firebase event name gets the app prefix, while flags and the attribution event use the
     * bare names. The attribution event and its flag are sent even when analytics is null.
     */
    private void logValueEvent(String firebaseEvent, String adjustEvent, double value, boolean logAdjust) {
        if (analytics != null) {
            Bundle bundle = new Bundle();
            bundle.putDouble(StringDecoder.decode("", ""), value);
            bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            analytics.logEvent(prefixEventName(firebaseEvent), bundle);
            if (logAdjust) {
                Tracker.sendFlags(firebaseEvent, true, false, false);
            }
            if (debugEnabled) {
                Logger.log(logTag, StringDecoder.decode("", "") + firebaseEvent);
            }
        }
        AdjustTracker.trackEventByEventKey(adjustEvent, value, StringDecoder.decode("", ""));
        Tracker.sendFlags(adjustEvent, false, true, false);
    }

    private void reportEventValues(double monetary) {
        // Returning early here also leaves the weighted carries unchanged, so no value accumulates
        // before init.
        if (analytics == null) return;

        // Each entry has its own try, so a failure for one name does not skip the rest.
        for (String eventName : eventValues.keySet()) {
            try {
                double ratio = eventValues.get(eventName);
                String key = prefixKey(eventName);
                // With weight 0.5 and a value of 0.015, the carry becomes 0.0075, which is kept. A
                // second equal call makes 0.015, which reaches 0.01, so it is logged and cleared.
                float value = (float) (AppUtils.getFloat(config.AppContext.getApplication(), key, 0.0F) + ratio * monetary);

                if (debugEnabled) {
                    Logger.log(logTag, StringDecoder.decode("", "") + value);
                }

                if (value >= 0.01f) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble(StringDecoder.decode("", ""), value);
                    bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                    analytics.logEvent(prefixEventName(StringDecoder.decode("", "") + eventName), bundle);
                    Tracker.sendFlags(StringDecoder.decode("", "") + eventName, true, false, false);
                    if (debugEnabled) {
                        Logger.log(logTag, StringDecoder.decode("", "")
                                + eventName);
                    }
                    AppUtils.putFloat(config.AppContext.getApplication(), key, 0.0F);
                } else {
                    AppUtils.putFloat(config.AppContext.getApplication(), key, value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private String prefixEventName(String eventName) {
        return config.AppState.getEventPrefix() + StringDecoder.decode("", "") + eventName;
    }

    public void trackEvent(String category, double value) {
        String adjustToken = StringDecoder.decode("", "");
        // The category itself is never used as an event name. It only selects between two decoded
        // names. The value then also feeds the ad revenue carry.
        logRevenueMilestones(TextUtils.equals(category, StringDecoder.decode("", "")) ? StringDecoder.decode("", "") : adjustToken, value);
        accumulateAdRevenue(value);
    }

    private void logThresholdCrossings(double lastValue, double newValue) {
        if (analytics == null) return;

        // Several thresholds can fire in one call if the total jumps past more than one. A total
        // landing exactly on a threshold counts as crossing it.
        for (int i = 0; i < thresholds.length; i++) {
            double threshold = thresholds[i];
            if (lastValue < threshold && newValue >= threshold) {
                Bundle bundle = new Bundle();
                // The event carries the threshold reached, not the current total.
                bundle.putDouble(StringDecoder.decode("", ""), thresholds[i]);
                bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));

                String eventSuffix = i == 0 ? StringDecoder.decode("", "")
                        : i == 1 ? StringDecoder.decode("", "")
                        : i == 2 ? StringDecoder.decode("", "")
                        : i == 3 ? StringDecoder.decode("", "")
                        : StringDecoder.decode("", "");

                analytics.logEvent(prefixEventName(eventSuffix), bundle);
                Tracker.sendFlags(eventSuffix, true, false, false);
                if (debugEnabled) {
                    Logger.log(logTag, StringDecoder.decode("", "")
                            + eventSuffix);
                }
            }
        }
    }

    private void logRevenueMilestones(String category, double value) {
        try {
            if (analytics != null) {
                Bundle bundle = new Bundle();
                bundle.putDouble(StringDecoder.decode("", ""), value);
                bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                analytics.logEvent(category, bundle);
            }
            Tracker.sendFlags(category, true, false, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The flag is set after the attempt, even if logging threw, so a failed send is not
        // retried.
        if (value >= 9.0
                && !AppUtils.getBoolean(config.AppContext.getApplication(), highValueSentKey, Boolean.FALSE)) {
            try {
                if (analytics != null) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble(StringDecoder.decode("", ""), value);
                    bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                    analytics.logEvent(StringDecoder.decode("", ""), bundle);
                }
                Tracker.sendFlags(StringDecoder.decode("", ""), true, true, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppUtils.putBoolean(config.AppContext.getApplication(), highValueSentKey, true);
        }

        // Outside the first 168 hours, or if the clock reads before first launch, the counter is
        // reset to 1. On a fresh install the first call stores the launch time, and the counter
        // goes from 0 to 1.
        if (hoursSinceFirstLaunch() < 0 || hoursSinceFirstLaunch() > 168) {
            AppUtils.putInt(config.AppContext.getApplication(), sessionCounterKey, 1);
        } else {
            int sessionCount = AppUtils.getInt(config.AppContext.getApplication(), sessionCounterKey, 0);
            // The second call in the window raises the counter to 2. The third finds 2 and sends
            // the one-time event, after which calls in the window do nothing here.
            if (sessionCount < 2) {
                AppUtils.putInt(config.AppContext.getApplication(), sessionCounterKey, sessionCount + 1);
            } else if (!AppUtils.getBoolean(config.AppContext.getApplication(), secondaryFlagKey, Boolean.FALSE)) {
                try {
                    if (analytics != null) {
                        Bundle bundle = new Bundle();
                        bundle.putDouble(StringDecoder.decode("", ""), value);
                        bundle.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
                        analytics.logEvent(StringDecoder.decode("",
                                ""), bundle);
                    }
                    Tracker.sendFlags(StringDecoder.decode("", ""), true, true, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                AppUtils.putBoolean(config.AppContext.getApplication(), secondaryFlagKey, true);
            }
        }
    }

    public void logBundleEvent(String eventName, String json) {
        if (analytics == null) return;

        Bundle bundle = new Bundle();
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Only String, Double, Float and Integer values are copied; other JSON value types
                // are dropped.
                if (!TextUtils.isEmpty(key) && obj.has(key)) {
                    Object value = obj.get(key);
                    if (value instanceof String) {
                        bundle.putString(key, (String) value);
                    } else if (value instanceof Double) {
                        bundle.putDouble(key, (Double) value);
                    } else if (value instanceof Float) {
                        bundle.putFloat(key, (Float) value);
                    } else if (value instanceof Integer) {
                        bundle.putInt(key, (Integer) value);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even after a parse failure, logging whatever keys were copied before the
        // exception, possibly none.
        analytics.logEvent(eventName, bundle);
    }
}
