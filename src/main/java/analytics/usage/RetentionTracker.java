/*
 * Records one-time retention events based on whole hours since first launch. The first-launch time
 * is stored in preferences the first time the hour count is checked. trackRetention runs the
 * day-one check and then the day-two check. The day-one check logs to FirebaseAnalytics, so it
 * needs initAnalytics to have run first. The day-two check reports through AdjustTracker and
 * Tracker. Each event has its own stored boolean flag, so it is sent at most once while the
 * preferences persist.
 */
package analytics.usage;

import attribution.AdjustTracker;

import com.google.firebase.analytics.FirebaseAnalytics;

import analytics.upload.Tracker;
import app.context.ContextHolder;
import app.device.AppState;
import app.device.AppUtils;
import storage.PrefsHelper;
import strings.StringDecoder;

public class RetentionTracker {

    //region Constants
    private static final RetentionTracker INSTANCE = new RetentionTracker();

    private final String tag = StringDecoder.decode("", "");

    private static final String dayOneFlagKey = StringDecoder.decode("", "");
    private static final String dayTwoFlagKey = StringDecoder.decode("", "");
    private static final String firstLaunchTimeKey = StringDecoder.decode("", "");
    //endregion

    //region Public variables
    public boolean enabled = false;
    //endregion

    //region Private variables
    private FirebaseAnalytics analytics = null;
    //endregion

    //region Constructor
    private RetentionTracker() {
    }
    //endregion

    //region Public methods
    public static RetentionTracker getInstance() {
        return INSTANCE;
    }
    //endregion

    //region Private methods
    private void logDayOneRetention() {
        if (analytics == null) {
            return;
        }

        // The window is hours 25 through 48. For example, a first launch at hour 100 and a check
        // at hour 130 gives 30, so the event is logged.
        if (hoursSinceFirstLaunch() > 24 && hoursSinceFirstLaunch() <= 48
                && !PrefsHelper.getBoolean(AppUtils.getContext(), dayOneFlagKey, Boolean.FALSE)) {

            analytics.logEvent(StringDecoder.decode("", ""), null);
            PrefsHelper.putBoolean(AppUtils.getContext(), dayOneFlagKey, true);
        }
    }

    // Stores the first launch time on the first call and returns 0 then
    private int hoursSinceFirstLaunch() {
        // A stored value of 0 means no launch time has been recorded yet.
        long firstLaunch = PrefsHelper.getLong(AppUtils.getContext(), firstLaunchTimeKey, 0L);
        long now = System.currentTimeMillis();

        // Both times are cut to whole epoch hours before subtracting. So a launch at 10:59 and a
        // check at 11:01 count as one hour apart.
        int nowHours = (int) (now / 1000 / 3600);
        int firstLaunchHours = (int) (firstLaunch / 1000 / 3600);

        if (firstLaunch == 0) {
            Tracker.sendKeyValue(tag, StringDecoder.decode("", ""));
            PrefsHelper.putLong(AppUtils.getContext(), firstLaunchTimeKey, now);
            return 0;
        }

        return nowHours - firstLaunchHours;
    }
    //endregion

    //region Public Methods
    public void logDayTwoRetention() {
        // The window is hours 49 through 72. Unlike the day-one check, this path does not use the
        // analytics field.
        if (hoursSinceFirstLaunch() > 48 && hoursSinceFirstLaunch() <= 72
                && !PrefsHelper.getBoolean(AppUtils.getContext(), dayTwoFlagKey, Boolean.FALSE)) {

            AdjustTracker.trackEvent(StringDecoder.decode("", ""));
            PrefsHelper.putBoolean(AppUtils.getContext(), dayTwoFlagKey, true);
            Tracker.sendFlags(StringDecoder.decode("", ""), true, true, false);
        }
    }

    public void trackRetention() {
        logDayOneRetention();
        logDayTwoRetention();
    }

    public void initAnalytics() {
        // An existing instance is kept, and nothing is created while AppState is disabled.
        if (AppState.isEnabled() && analytics == null) {
            analytics = FirebaseAnalytics.getInstance(ContextHolder.getApplication());
        }
    }
    //endregion
}
