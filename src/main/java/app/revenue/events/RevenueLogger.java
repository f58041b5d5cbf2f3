/*
 * Turns revenue reports into analytics events and keeps running revenue tallies in app
 * preferences. logRevenueJson parses a JSON report and hands a positive amount to recordRevenue.
 * In debug mode recordRevenue sends one event directly. Otherwise it sends a per-purchase event,
 * adds the amount to tallies for the first one, two and three days after a stored start time, and
 * sends each window's total once, at the first report after that window closes. logPurchase,
 * logPurchaseAmount and logEventWithParams send purchase and free-form events through the same
 * analytics service.
 */
package app.revenue.events;

import analytics.upload.Logger;
import analytics.upload.Tracker;

import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import billing.TrackerFacade;

import com.android.billingclient.api.Purchase;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;

import config.AppContext;
import config.AppState;

import app.device.AppUtils;

import LookupStrings.StringDecoder;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import services.Services;

/**
 * Reached through getInstance, so every caller shares the one debugLogging flag.
 */
public class RevenueLogger {
    private static RevenueLogger instance;

    /**
     * Preference keys for the three once-only flags; each is set true just before the matching
     * window total is sent, so that total is reported at most once.
     */
    private static final String firstFlagKey = StringDecoder.decode("", "");
    private static final String secondFlagKey = StringDecoder.decode("", "");
    private static final String thirdFlagKey = StringDecoder.decode("", "");
    /**
     * Preference key holding the millisecond start time that hoursSinceStored measures from;
     * within this class it is written only when it reads as zero.
     */
    private static final String lastResetKey = StringDecoder.decode("", "");
    /**
     * Cumulative tallies: A holds revenue reported before hour 24, B before hour 48 and C before
     * hour 72, counted from the stored start time. For example, 1.0 at hour 5 and 2.0 at hour 30
     * leave A=1.0, B=3.0 and C=3.0.
     */
    private static final String revenueSumKeyA = StringDecoder.decode("", "");
    private static final String revenueSumKeyB = StringDecoder.decode("", "");
    private static final String revenueSumKeyC = StringDecoder.decode("", "");
    /**
     * Public tally fed in the non-debug path only while the int read from preferences in
     * recordRevenue is at most 8, independent of the time windows.
     */
    public static final String revenueSumKeyD = StringDecoder.decode("", "");

    private final String logTag = StringDecoder.decode("", "");
    /**
     * Turned on only by enableDebugLogging and never reset here; it gates the extra detail line in
     * recordRevenue.
     */
    private boolean debugLogging = false;

    private RevenueLogger() {}
    /**
     * Not synchronized; the first call creates the instance and later calls return it.
     */
    public static RevenueLogger getInstance() {
        if (instance == null) {
            instance =  new RevenueLogger();
        }
        return instance;
    }

    /**
     * Each timestamp is floored to whole hours before subtracting, so a start at 10:59 and a call
     * at 11:01 count as 1 hour, not 0. Example: a start at epoch hour 100 and now at hour 125
     * gives 25, which recordRevenue treats as the second day.
     */
    private int hoursSinceStored() {
        Application app = AppContext.getApplication();
        long lastReset = AppUtils.getLong(app, lastResetKey, 0L);
        long time = System.currentTimeMillis();
        int current = (int)(time / (1000*60*60));
        int previous = (int)(lastReset / (1000*60*60));
        // A stored zero means no start time yet, so the current time becomes the start and this
        // report falls in the first day.
        if (lastReset == 0) {
            // The first time, we just store the current time.
            Logger.debug(logTag, StringDecoder.decode("", ""));
            AppUtils.putLong(AppContext.getApplication(), lastResetKey, time);
            return 0;
        }

        return current - previous;
    }

    /**
     * Also changes the static Facebook SDK settings, turning on its debug mode and app-event
     * logging, not only this object's flag.
     */
    public void enableDebugLogging() {
        Logger.info(logTag, StringDecoder.decode("", ""));
        debugLogging = true;
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    /**
     * Maps three fixed input values to three output labels; any other value, including null,
     * yields null, and the debug path of recordRevenue then omits the source parameter.
     */
    private String resolveSource(String custom) {
        String result = null;
        if (StringDecoder.decode("", "").equals(custom)) {
            result = StringDecoder.decode("", "");
        } else if (StringDecoder.decode("", "").equals(custom)) {
            result = StringDecoder.decode("", "");
        } else if (StringDecoder.decode("", "").equals(custom)) {
            result = StringDecoder.decode("", "");
        }
        return result;
    }

    /**
     * Returns early when no analytics service exists, which also covers logRevenueEvent calling
     * that service later without its own check.
     */
    public void logRevenueJson(String revenueJson) {
        try {
            if (Services.getAnalytics() == null) {
                Logger.info(logTag, StringDecoder.decode("", ""));
                return;
            }
            // A malformed payload or a missing field throws inside the try and is only printed, so
            // nothing is logged or tallied.
            JSONObject json = new JSONObject(revenueJson);
            double raw = json.getDouble(StringDecoder.decode("", ""));
            String source = resolveSource(json.getString(StringDecoder.decode("", "")));

            Logger.info(logTag,StringDecoder.decode("", "") + raw);

            // Zero and negative amounts are logged but not recorded; positive ones are narrowed to
            // float.
            if (raw > 0) {
                recordRevenue((float) raw, source);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The two modes are exclusive: the debug branch sends one event and touches no tallies or
     * flags, while the normal branch sends a per-purchase event and then updates the tallies by
     * elapsed time.
     */
    private void recordRevenue(float usd, String source) {
        if (debugLogging) {
            Logger.debug(logTag, StringDecoder.decode("", "") + usd + StringDecoder.decode("", "") + AppState.isDebugMode() + StringDecoder.decode("", "") + source + StringDecoder.decode("", "") + usd);
        }

        if (AppState.isDebugMode()) {
            Bundle extra = new Bundle();
            extra.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            extra.putInt(StringDecoder.decode("", ""), 1);
            if (!TextUtils.isEmpty(source)) {
                extra.putString(StringDecoder.decode("", ""), source);
            }
            // The value passed is the amount times 7.85, so 2.0 becomes 15.7; logRevenueEvent
            // applies the same factor.
            Services.getAnalytics().logEvent(StringDecoder.decode("", ""), usd * 7.85f, extra);
            Tracker.sendFlags(StringDecoder.decode("", ""), false, false, true);
        } else {
            // The per-purchase event goes out before any tally update, so it is sent even on the
            // report where hoursSinceStored stores the start time.
            logRevenueEvent(StringDecoder.decode("", ""), usd);

            // Skipped once the stored count exceeds 8; with no stored value the default 0 lets the
            // amount through.
            if (AppUtils.getInt(Services.getContext(), StringDecoder.decode("", ""), 0) <= 8) {
                // We will just tally this up here.
                float tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyD, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyD, tally);
            }

            // Store the monetary amounts of purchases.
            int elapsedHrs = hoursSinceStored();

            // In hours 0 to 23 the amount goes into all three tallies, since each later window
            // also covers the first day; no window event fires in this branch.
            if (elapsedHrs < 24) {
                float tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyA, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyA, tally);
                // If in the first day, we add to all three.
                tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyB, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyB, tally);
                tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyC, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyC, tally);
            } else if (elapsedHrs < 48) {
                // If in the second day, we add to the last two, and we can fire an event for the first day total.
                float tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyB, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyB, tally);
                tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyC, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyC, tally);

                // Check the event flag so we only fire this event once.
                if (!AppUtils.getBoolean(AppContext.getApplication(), firstFlagKey, false)) {
                    // First, get the tally from the past event. This is in the A tally.
                    float amount = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyA, 0);

                    // Now we can put the flag, and fire the event.
                    AppUtils.putBoolean(AppContext.getApplication(), firstFlagKey, true);

                    // The first-day total is sent only from a report in a later window; if no
                    // revenue arrives after hour 24, this event is never sent.
                    logRevenueEvent(StringDecoder.decode("", ""), amount);
                }
            } else if (elapsedHrs < 72) {
                // If in the third day, only tally up the third.
                float tally = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyC, 0);
                tally += usd;
                AppUtils.putFloat(AppContext.getApplication(), revenueSumKeyC, tally);

                // Repeated here because a report may skip the second day entirely, for example
                // nothing between hours 24 and 47 and then a purchase at hour 50.
                if (!AppUtils.getBoolean(AppContext.getApplication(), firstFlagKey, false)) {
                    // First, get the tally from the past event. This is in the A tally.
                    float amount = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyA, 0);

                    // Now we can put the flag, and fire the event.
                    AppUtils.putBoolean(AppContext.getApplication(), firstFlagKey, true);

                    logRevenueEvent(StringDecoder.decode("", ""), amount);
                }

                // The second-day total B already includes the first day; it is sent once, on the
                // first report at hour 48 or later.
                if (!AppUtils.getBoolean(AppContext.getApplication(), secondFlagKey, false)) {
                    // Get the tally from the past event, and fire it.
                    float amount = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyB, 0);
                    AppUtils.putBoolean(AppContext.getApplication(), secondFlagKey, true);
                    logRevenueEvent(StringDecoder.decode("", ""), amount);
                }
            } else {
                // If it's 3+ days, we can dump whatever we have.
                if (!AppUtils.getBoolean(AppContext.getApplication(), firstFlagKey, false)) {
                    // First, get the tally from the past event. This is in the A tally.
                    float amount = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyA, 0);

                    // Now we can put the flag, and fire the event.
                    AppUtils.putBoolean(AppContext.getApplication(), firstFlagKey, true);

                    logRevenueEvent(StringDecoder.decode("", ""), amount);
                }

                // In this branch the current amount is added to no tally; the flag checks send
                // each unsent window total in the order A, B, C, so one late report can send up to
                // three events.
                if (!AppUtils.getBoolean(AppContext.getApplication(), secondFlagKey, false)) {
                    // Get the tally from the past event, and fire it.
                    float amount = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyB, 0);
                    AppUtils.putBoolean(AppContext.getApplication(), secondFlagKey, true);
                    logRevenueEvent(StringDecoder.decode("", ""), amount);
                }

                // The third-day total C covers hours 0 to 71 and is sent only from a report at
                // hour 72 or later.
                if (!AppUtils.getBoolean(AppContext.getApplication(), thirdFlagKey, false)) {
                    // Get the tally from the past event, and fire it.
                    float amount = AppUtils.getFloat(AppContext.getApplication(), revenueSumKeyC, 0);
                    AppUtils.putBoolean(AppContext.getApplication(), thirdFlagKey, true);
                    logRevenueEvent(StringDecoder.decode("", ""), amount);
                }
            }
        }
    }

    /**
     * Calls the analytics service without a null check, relying on logRevenueJson having returned
     * early when it is absent. Sends the amount times 7.85 with fixed parameters, adds one more
     * flag parameter when the name matches one of two fixed names compared case-insensitively, and
     * passes the same name to Tracker.sendFlags.
     */
    private void logRevenueEvent(String uniqueEventName, float usd) {
        Logger.debug(logTag, StringDecoder.decode("", "") + uniqueEventName + StringDecoder.decode("", "") + usd);

        Bundle extra = new Bundle();
        extra.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        extra.putInt(StringDecoder.decode("", ""), 1);
        extra.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        extra.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        if (StringDecoder.decode("", "").equalsIgnoreCase(uniqueEventName)) {
            extra.putInt(StringDecoder.decode("", ""), 1);
        } else if (StringDecoder.decode("", "").equalsIgnoreCase(uniqueEventName)) {
            extra.putInt(StringDecoder.decode("", ""), 1);
        }

        Services.getAnalytics().logEvent(uniqueEventName, usd * 7.85f, extra);
        Tracker.sendFlags(uniqueEventName, false, false, true);
    }

    /**
     * Sends the amount unscaled, unlike logRevenueEvent, and does not check the analytics service
     * for null, so callers need it to exist.
     */
    public void logPurchaseAmount(double amount, String currency, String itemId) {
        Logger.debug(logTag, StringDecoder.decode("", "") + amount + StringDecoder.decode("", "") + currency + StringDecoder.decode("", "") + itemId);

        Bundle extra = new Bundle();
        extra.putString(StringDecoder.decode("", ""), currency);
        extra.putInt(StringDecoder.decode("", ""), 1);
        extra.putString(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        extra.putString(StringDecoder.decode("", ""), itemId);
        Services.getAnalytics().logEvent(StringDecoder.decode("", ""), amount, extra);
    }

    /**
     * Does nothing unless AppState.isDebugMode() is true; it also returns early for a null
     * purchase, an empty skuId, a purchase with no SKUs, or an already acknowledged purchase whose
     * type equals one fixed value.
     */
    public void logPurchase(Purchase purchase, String type, String skuId) {
        if (AppState.isDebugMode()) {
            if (purchase == null) {
                return;
            }
            if (TextUtils.isEmpty(skuId)) {
                return;
            }
            if (StringDecoder.decode("", "").equals(type) && purchase.isAcknowledged()) {
                return;
            }
            if (purchase.getSkus().isEmpty()) {
                return;
            }
            // The price is given in micros.
            double amount = TrackerFacade.getDuration(skuId, true) / 1E06;
            // The price from TrackerFacade is divided by one million, so 4990000 becomes 4.99;
            // nothing is sent for a result at or below zero.
            if (amount <= 0) {
                return;
            }

            String itemCurrency = TrackerFacade.getString(skuId);
            String itemId = purchase.getOrderId();

            String itemName;
            try {
                // Builds a one-element JSON array holding an object with the order id and the
                // integer 1, and passes its text as the item parameter; on failure an empty string
                // is passed instead.
                JSONArray items = new JSONArray();
                JSONObject json = new JSONObject();
                json.put(StringDecoder.decode("", ""), itemId);
                json.put(StringDecoder.decode("", ""), 1);
                items.put(json);
                itemName = items.toString();
            } catch (Exception ex) {
                ex.printStackTrace();
                itemName = "";
            }

            logPurchaseAmount(amount, itemCurrency, itemName);
        }
    }

    /**
     * Copies top-level JSON values into the Bundle by type, keeping only String, Double, Float and
     * Integer; booleans, longs, nulls, nested objects and arrays are dropped.
     */
    public void logEventWithParams(String uniqueEventName, String jsonPayload) {
        if (Services.getAnalytics() == null) {
            return;
        }

        Bundle extra = new Bundle();
        try {
            JSONObject json = new JSONObject(jsonPayload);
            Iterator<String> itemKeys = json.keys();
            while (itemKeys.hasNext()) {
                String key = itemKeys.next();
                if (!TextUtils.isEmpty(key) && json.has(key)) {
                    Object value = json.get(key);
                    if (value instanceof String) {
                        extra.putString(key, (String)value);
                    } else if (value instanceof Double) {
                        extra.putDouble(key, (double)value);
                    } else if (value instanceof Float) {
                        extra.putFloat(key, (float)value);
                    } else if (value instanceof Integer) {
                        extra.putInt(key, (int)value);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // With no usable parameters the event is sent by name alone rather than with an empty
        // Bundle.
        if (!extra.isEmpty()) {
            Services.getAnalytics().logEvent(uniqueEventName, extra);
        } else {
            Services.getAnalytics().logEvent(uniqueEventName);
        }
    }

}
