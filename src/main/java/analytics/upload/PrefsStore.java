package analytics.upload;

import android.content.Context;

import app.device.AppInfo;
import app.device.AppUtils;

/** The uploader's preferences (AppUtils) and the app version. */
class PrefsStore extends AppUtils {
    /** Version of what the uploader keeps in preferences. */
    private static final int VERSION = 1;

    static long getLong(Context context, String key, long def) {
        return getLong3(context, key, def);
    }

    static void putLong(Context context, String key, long value) {
        putLong2(context, key, value);
    }

    static int getVersion() {
        return VERSION;
    }

    static int getAppVersion() {
        return AppInfo.getVersionCode(AppContext.get());
    }
}
