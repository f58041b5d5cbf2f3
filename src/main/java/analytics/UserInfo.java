/*
 * Reads the signed-in user's id and token from preferences through AppUtils, using the context
 * AppContextHolder holds.
 */
package analytics;

import android.content.Context;

import app.ads.sdk.AppContextHolder;
import app.device.AppUtils;

/** The signed-in game user: id (0 when none) and token, kept in the app preferences. */
public final class UserInfo {
    /** Preference keys of the user id and token (AppUtils.initDefaults clears them). */
    public static final String KEY_USER_ID = "user_id";
    public static final String KEY_USER_TOKEN = "user_token";

    private UserInfo() {
    }

    public static long getUserId() {
        Context context = AppContextHolder.getContext();
        // Without a held context the id is 0 and the token is empty, the same values a missing
        // preference gives.
        return context == null ? 0L : AppUtils.getLong(context, KEY_USER_ID, 0L);
    }

    public static String getUserToken() {
        Context context = AppContextHolder.getContext();
        return context == null ? "" : AppUtils.getString(context, KEY_USER_TOKEN, "");
    }
}
