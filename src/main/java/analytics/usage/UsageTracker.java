/*
 * Records app launches through AppUtils and turns launch counts into one-off analytics events sent
 * to Firebase Analytics, AdjustTracker and Tracker. recordLaunch is the main path. It stamps the
 * first-launch time and rolls a 24-hour anchor that resets the daily launch count. It then bumps
 * the daily and total counts and checks thresholds, milestones, first-two-day feature counts and
 * day-one reminder counts, in that order. Day numbers are whole 24-hour periods since the first
 * launch, not calendar dates. The milestone set and Firebase field are cached on the single shared
 * instance; every other value is kept through AppUtils.
 */
package analytics.usage;

import attribution.AdjustTracker;

import analytics.upload.Tracker;

import app.device.AppUtils;

import android.os.Bundle;
import android.text.format.DateUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Set;

public class UsageTracker {

    /**
     * Keys for values kept through AppUtils; each names one counter, timestamp or once-only flag
     * that the methods below read and write.
     */
    private static final String firstLaunchKey = LookupStrings.StringDecoder.decode("", "");
    private static final String dailyCountKey = LookupStrings.StringDecoder.decode("", "");
    private static final String sessionCountKey = LookupStrings.StringDecoder.decode("", "");
    private static final String reminderCountKey = LookupStrings.StringDecoder.decode("", "");
    private static final String promptShownKey = LookupStrings.StringDecoder.decode("", "");
    private static final String promptAt15Key = LookupStrings.StringDecoder.decode("", "");
    private static final String promptAt20Key = LookupStrings.StringDecoder.decode("", "");
    private static final String lastResetKey = LookupStrings.StringDecoder.decode("", "");

    /**
     * Public, so other classes can read the total launch count under the same key.
     */
    public static final String launchCountKey = LookupStrings.StringDecoder.decode("", "");
    private static final String featureCountKey = LookupStrings.StringDecoder.decode("", "");
    private static final String featureShownKey = LookupStrings.StringDecoder.decode("", "");

    /**
     * Eagerly created single instance; the private constructor makes getInstance the only way in,
     * so every caller shares the cached milestone set and Firebase field.
     */
    private static final UsageTracker INSTANCE = new UsageTracker();

    /**
     * Key passed to Tracker.sendKeyValue on each recorded launch.
     */
    private final String tag = LookupStrings.StringDecoder.decode("", "");

    // launch counts that trigger milestone events
    private Set<Integer> milestones;
    /**
     * Stays null until initFirebase runs while the app is in the foreground. While it is null,
     * logMilestone skips only its Firebase calls, but logFeatureEvents skips everything.
     */
    private FirebaseAnalytics firebaseAnalytics = null;

    private UsageTracker() {
    }

    public static UsageTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Called once per launch. Every step runs inside one catch that only prints the stack trace,
     * so a failure stops the remaining steps for this launch without reaching the caller.
     */
    public void recordLaunch() {
        try {
            Tracker.sendKeyValue(tag, LookupStrings.StringDecoder.decode("", ""));

            // Must run first: it stores the first-launch time daysSinceFirstLaunch needs, builds
            // the set logMilestone checks and creates the Firebase instance used later.
            initMilestones();

            // The daily count is zeroed before it is incremented, so the first launch after a
            // rollover counts as 1. On the very first launch no anchor is stored, so the rollover
            // fires and only sets the anchor.
            if (advanceDayIfDue()) {
                AppUtils.putInt(AppHost.AppContext.getApplication(), dailyCountKey, 0);
            }

            // launchCount is per 24-hour window; totalLaunchCount is never reset here.
            int launchCount = AppUtils.getInt(AppHost.AppContext.getApplication(), dailyCountKey, 0) + 1;
            AppUtils.putInt(AppHost.AppContext.getApplication(), dailyCountKey, launchCount);
            int totalLaunchCount = AppUtils.getInt(AppHost.AppContext.getApplication(), launchCountKey, 0) + 1;
            AppUtils.putInt(AppHost.AppContext.getApplication(), launchCountKey, totalLaunchCount);

            // These checks use >=, so once the daily count reaches 5 or 8 the events go out again
            // on every later launch in the same window; the ninth launch of a window sends both.
            if (launchCount >= 5) {
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
            }
            if (launchCount >= 8) {
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
            }

            // Own catch, so a failure building or logging this event does not skip the milestone,
            // feature and session steps below.
            try {

                // Uses the Firebase instance held by AppHost, not this class's field, so it does
                // not depend on initFirebase having run in the foreground. It runs on every launch
                // from the eighth in total onward.
                if (totalLaunchCount >= 8 && AppHost.AppContext.getFirebaseAnalytics() != null) {
                    float totalDurationMinutes = AppUtils.getFloat(AppHost.AppContext.getApplication(), LookupStrings.StringDecoder.decode("", ""), 0.00f);
                    // The stored duration is read as minutes and sent as hours; 90 becomes 1.5.
                    float totalDurationHours = totalDurationMinutes / 60f;
                    Bundle params = new Bundle();
                    params.putString(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
                    params.putFloat(LookupStrings.StringDecoder.decode("", ""), totalDurationHours);
                    params.putString(LookupStrings.StringDecoder.decode("", ""), Tracker.getStoredId());
                    params.putString(LookupStrings.StringDecoder.decode("", ""), Tracker.getVersion());
                    params.putLong(LookupStrings.StringDecoder.decode("", ""), System.currentTimeMillis());

                    AppHost.AppContext.getFirebaseAnalytics().logEvent(LookupStrings.StringDecoder.decode("", ""), params);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // Passes the daily count, so milestones match the launch number within the current
            // window, not the total.
            logMilestone(launchCount);
            logFeatureEvents(true);
            trackMilestoneEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only the feature step without counting: it can send the day-1 feature events but never
     * adds to the count.
     */
    public void recordSession() {
        logFeatureEvents(false);
    }

    private void initMilestones() {
        // The first-launch time is written only while it is still 0, so later calls keep the
        // original stamp.
        if (AppUtils.getLong(AppHost.AppContext.getApplication(), firstLaunchKey, 0L) == 0L) {
            AppUtils.putLong(AppHost.AppContext.getApplication(), firstLaunchKey, System.currentTimeMillis());
        }
        // Built once per process and kept; only exact members of the set get past logMilestone's
        // guard.
        if (milestones == null) {
            milestones = new HashSet<>();
            milestones.add(3);
            milestones.add(5);
            milestones.add(10);
            milestones.add(15);
            milestones.add(20);
            milestones.add(25);
            milestones.add(30);
        }
        initFirebase();
    }

    public void initFirebase() {
        // Outside the foreground this returns without creating the instance, leaving the field
        // null; a later foreground call can still set it.
        if (lifecycle.AppState.isInForeground() == false) return;
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(AppHost.AppContext.getApplication());
        }
    }

    private long daysSinceFirstLaunch() {
        // Integer division gives whole 24-hour periods; 47 hours after the first launch gives 1.
        // Returns 0 when no first launch is stored.
        long first = AppUtils.getLong(AppHost.AppContext.getApplication(), firstLaunchKey, 0L);
        if (first == 0L) return 0L;
        long diffMs = System.currentTimeMillis() - first;
        return diffMs / DateUtils.DAY_IN_MILLIS;
    }

    // Log milestone events based on days since first launch.
    private void logMilestone(int milestone) {
        if (milestones == null) return;
        if (!milestones.contains(milestone)) return;

        // Only day 0 and day 2 log anything: on day 0 all seven counts have events, on day 2 only
        // 3, 5 and 10. When the field is null only the Firebase call is skipped; AdjustTracker and
        // Tracker still get their events.
        long days = daysSinceFirstLaunch();
        if (days == 0) {
            if (milestone == 3) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            } else if (milestone == 5) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            } else if (milestone == 10) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            } else if (milestone == 15) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            } else if (milestone == 20) {
                // From 20 up, only AdjustTracker.trackEvent and Tracker are used, with a false
                // first flag, unlike the lower counts.
                AdjustTracker.trackEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
            } else if (milestone == 25) {
                AdjustTracker.trackEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
            } else if (milestone == 30) {
                AdjustTracker.trackEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
            }
        } else if (days == 2) {
            if (milestone == 3) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            } else if (milestone == 5) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            } else if (milestone == 10) {
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(LookupStrings.StringDecoder.decode("", ""), null);
                }
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), true, true, false);
            }
        }
    }

    // Counts launches on the first day; on the second day logs one event per reached
    // threshold, only once.
    private void logFeatureEvents(boolean launchRecorded) {
        // Runs only on days 0 and 1, and only once the Firebase field is set; without it no launch
        // is counted either.
        long days = daysSinceFirstLaunch();
        if (days > 1) return;
        if (firebaseAnalytics == null) return;

        int count = AppUtils.getInt(AppHost.AppContext.getApplication(), featureCountKey, 0);

        // On day 0 each recorded launch adds one and stops. A call from recordSession falls
        // through and, because the day is 0, ends without doing anything.
        if (days == 0 && launchRecorded) {
            AppUtils.putInt(AppHost.AppContext.getApplication(), featureCountKey, count + 1);
            return;
        }
        // With fewer than 3 day-0 launches no events go out and the shown flag is never set.
        if (count < 3) return;

        if (days == 1) {
            if (AppUtils.getBoolean(AppHost.AppContext.getApplication(), featureShownKey, Boolean.FALSE)) return;
            int[] thresholds = {3, 5, 8, 12, 15, 20, 25};


            // Each threshold at or below the count logs its own event, and the switch index
            // matches the thresholds array. A count of 9 reaches 3, 5 and 8, so it logs the events
            // for indices 0, 1 and 2.
            for (int i = 0; i < thresholds.length; i++) {
                if (count >= thresholds[i]) {
                    String eventName;
                    switch (i) {
                        case 0: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        case 1: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        case 2: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        case 3: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        case 4: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        case 5: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        case 6: eventName = LookupStrings.StringDecoder.decode("", ""); break;
                        default: eventName = ""; break;
                    }
                    firebaseAnalytics.logEvent(eventName, null);
                    Tracker.sendFlags(eventName, true, false, false);
                }
            }
            // Set after the loop, so the day-1 events go out on the first qualifying call only.
            AppUtils.putBoolean(AppHost.AppContext.getApplication(), featureShownKey, true);
        }
    }

    /**
     * Returns true once at least 24 hour buckets have passed since the stored anchor. Hours are
     * whole-hour indices since the epoch, so real elapsed time may be under 24 hours. An anchor at
     * 10:59 and a call at 10:00 the next day differ by 24 buckets after 23 hours and 1 minute.
     */
    private boolean advanceDayIfDue() {
        long lastReset = AppUtils.getLong(AppHost.AppContext.getApplication(), lastResetKey, 0L);
        long now = System.currentTimeMillis();

        int lastHour = (int) (lastReset / DateUtils.HOUR_IN_MILLIS);
        int currentHour = (int) (now / DateUtils.HOUR_IN_MILLIS);
        int hoursDiff = currentHour - lastHour;

        if (hoursDiff >= 24) {
            long newAnchor;
            // The anchor moves forward by whole days rather than to now, keeping its time of day.
            // An anchor at hour 100 with now at hour 150 gives 50 hours, 2 days and a new anchor
            // 48 hours later.
            int daysToAdvance = hoursDiff / 24;

            long advanceAmount = daysToAdvance * 24 * 60 * 60 * 1000L;
            newAnchor = lastReset + advanceAmount;

            // With no anchor stored the difference is huge, so the anchor is set to the current
            // time instead.
            if (lastReset == 0) {
                newAnchor = now;
            }
            AppUtils.putLong(AppHost.AppContext.getApplication(), lastResetKey, newAnchor);
            return true;
        }
        return false;
    }

    private void trackMilestoneEvents() {
        // Called once per launch. Day-0 launches add to the session count, which then stays fixed.
        // On day 1, if at least 10 were counted, each launch adds one reminder.
        long days = daysSinceFirstLaunch();
        int sessionCount = AppUtils.getInt(AppHost.AppContext.getApplication(), sessionCountKey, 0);

        if (days == 0) {
            int nextSessionCount = sessionCount + 1;
            AppUtils.putInt(AppHost.AppContext.getApplication(), sessionCountKey, nextSessionCount);
        } else if (days == 1 && sessionCount >= 10) {
            int reminderCount = AppUtils.getInt(AppHost.AppContext.getApplication(), reminderCountKey, 0);

            // The count stops at 21: once it reaches 21 the method returns before incrementing, so
            // each exact-match check below is reached at most once.
            if (reminderCount > 20) { return; }

            reminderCount += 1;
            AppUtils.putInt(AppHost.AppContext.getApplication(), reminderCountKey, reminderCount);

            // Each of the three events needs the exact reminder count plus an unset stored flag,
            // so it fires once. The 15 and 20 events also need at least that many day-0 sessions.
            if (reminderCount == 10 && !AppUtils.getBoolean(AppHost.AppContext.getApplication(), promptShownKey, Boolean.FALSE)) {
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
                AppUtils.putBoolean(AppHost.AppContext.getApplication(), promptShownKey, true);
            }
            if (reminderCount == 15 && sessionCount >= 15 && !AppUtils.getBoolean(AppHost.AppContext.getApplication(), promptAt15Key, Boolean.FALSE)) {
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
                AppUtils.putBoolean(AppHost.AppContext.getApplication(), promptAt15Key, true);
            }
            if (reminderCount == 20 && sessionCount >= 20 && !AppUtils.getBoolean(AppHost.AppContext.getApplication(), promptAt20Key, Boolean.FALSE)) {
                AdjustTracker.trackPlainEvent(LookupStrings.StringDecoder.decode("", ""));
                Tracker.sendFlags(LookupStrings.StringDecoder.decode("", ""), false, true, false);
                AppUtils.putBoolean(AppHost.AppContext.getApplication(), promptAt20Key, true);
            }
        }
    }
}
