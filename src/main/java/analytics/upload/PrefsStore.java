/*
 * Extends AppUtils so upload code can reach preferences through it, and adds a fixed storage
 * version and the app's version code read with the held context.
 */
package analytics.upload;

import app.device.AppInfo;
import app.device.AppUtils;

/** The uploader's preferences (AppUtils) and the app version. */
class PrefsStore extends AppUtils {
    /** Version of what the uploader keeps in preferences. */
    private static final int VERSION = 1;

    static int getVersion() {
        return VERSION;
    }

    static int getAppVersion() {
        return AppInfo.getVersionCode(AppContext.get());
    }
}
