/*
 * Thin static front for attribution code: preference calls pass straight to AppUtils' shared file,
 * debug mode follows the app's debuggable flag, and putJson absorbs JSON errors.
 */
package attribution;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.AppInfo;
import app.device.AppUtils;

/**
 * The attribution store: its preference part is app.device.AppUtils; putJson is a JSON put that
 * never throws (a bad value, e.g. NaN, is left out).
 */
public final class SecureStore {
    private SecureStore() {
    }

    public static String getString(Context context, String key, String defValue) {
        return AppUtils.getString(context, key, defValue);
    }

    /**
     * Alias of getString; both read the same key in the same file.
     */
    public static String getValue(Context context, String key, String defValue) {
        return getString(context, key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        AppUtils.putString(context, key, value);
    }

    public static long getLong(Context context, String key, long defValue) {
        return AppUtils.getLong(context, key, defValue);
    }

    public static void putLong(Context context, String key, long value) {
        AppUtils.putLong(context, key, value);
    }

    /** Debug settings (Adjust sandbox, verbose logs) are on in a debuggable build. */
    public static boolean isDebugEnabled(Context context) {
        // A null context counts as a non-debug build.
        return context != null && AppInfo.isDebuggable(context);
    }

    public static void putJson(JSONObject json, String key, Object value) {
        try {
            // On Android's org.json, a null value removes the key instead of storing null.
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }
}
