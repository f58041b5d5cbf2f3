/*
 * Tells whether the process counts as foreground by asking ActivityManager for its own importance.
 */
package lifecycle;

import android.app.ActivityManager;

/** Whether the app's process is in the foreground (an Activity of it is visible). */
public final class AppState {
    private AppState() {
    }

    public static boolean isInForeground() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance values mean more important, so both IMPORTANCE_FOREGROUND and
        // IMPORTANCE_VISIBLE count, while background levels do not.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }
}
