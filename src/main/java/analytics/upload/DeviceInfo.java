/*
 * Builds two JSON objects for an upload body: device facts from Build and AppInfo, and identity
 * from the Android ID and the package name.
 */
package analytics.upload;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONException;
import org.json.JSONObject;

import app.device.AppInfo;

/** Device facts for the upload body. */
final class DeviceInfo {
    private DeviceInfo() {
    }

    static JSONObject getDeviceInfoJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("manufacturer", Build.MANUFACTURER);
        json.put("model", Build.MODEL);
        json.put("os_version", AppInfo.getOsVersion());
        json.put("sdk_int", Build.VERSION.SDK_INT);
        json.put("locale", AppInfo.getLocale(context));
        json.put("app_version", AppInfo.getVersionName(context));
        return json;
    }

    static JSONObject getIdentityJson(Context context) throws JSONException {
        JSONObject json = new JSONObject();
        // Settings.Secure.getString can return null, and JSONObject.put with a null value removes
        // the key, so android_id may be absent from the object.
        json.put("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        json.put("package", context.getPackageName());
        return json;
    }
}
