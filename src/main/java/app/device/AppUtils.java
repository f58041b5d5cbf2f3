/*
 * Static helpers over one private SharedPreferences file and the app's internal files, plus
 * manifest meta-data and clipboard access. Every preference call reopens the same named file
 * through prefs(). Writes use apply(), so readers see a new value at once while the disk write
 * happens in the background. Methods without a Context argument use the shared holder's context.
 */
package app.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import analytics.UserInfo;
import analytics.upload.Logger;
import app.ads.sdk.AppContextHolder;

/**
 * The project's preferences and small private files.
 */
public class AppUtils {
    private static final String TAG = "AppUtils";
    /**
     * This file is shared: InstallTimeRecorder and the attribution store write their keys here
     * too, so clearPrefs also wipes their values.
     */
    static final String PREFS_NAME = "app_prefs";

    protected AppUtils() {
    }

    public static Context getContext() {
        return AppContextHolder.getContext();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Reading a key that was stored under another type makes SharedPreferences throw
     * ClassCastException rather than return the default.
     */
    public static String getString(Context context, String key, String def) {
        return prefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean def) {
        return prefs(context).getBoolean(key, def);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int def) {
        return prefs(context).getInt(key, def);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long def) {
        return prefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static float getFloat(Context context, String key, float def) {
        return prefs(context).getFloat(key, def);
    }

    public static void putFloat(Context context, String key, float value) {
        prefs(context).edit().putFloat(key, value).apply();
    }

    /** The Facebook id the account center's bind saved (AccountCenterActivity:389/392 write it under this key). */
    public static String getSavedText() {
        return getString(getContext(), strings.StringDecoder.decode("",""), "");
    }

    /** The Google id the account center's bind saved (AccountCenterActivity:398/401 write it under this key). */
    public static String getSavedString() {
        return getString(getContext(), strings.StringDecoder.decode("",""), "");
    }

    /** Reads a private file of the app; null when it can't be read. */
    public static String readFile(Context context, String name) {
        // A missing file throws FileNotFoundException, which is an IOException, so it comes back
        // as null like any other read error; an empty file gives an empty string.
        try (FileInputStream in = context.openFileInput(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at end of stream; the test also stops on 0, which only a zero-length
            // buffer would return.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            // Bytes are gathered first and decoded once, so a multi-byte character split across
            // two 4096-byte reads still decodes correctly.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "readFile " + name + ": " + e);
            return null;
        }
    }

    /** Replaces a private file of the app with data. */
    public static void writeFile(Context context, String name, String data) {
        // MODE_PRIVATE truncates an existing file, and null data leaves the file empty rather than
        // absent.
        try (FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(data == null ? new byte[0] : data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            Logger.warn(TAG, "writeFile " + name + ": " + e);
        }
    }

    /** A value from the manifest's application meta-data, or null. */
    public static String readValue(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData == null || info.metaData.get(key) == null) {
                return null;
            }
            // Meta-data values keep their manifest types; String.valueOf turns, for example, an
            // integer 5 into "5" and true into "true".
            return String.valueOf(info.metaData.get(key));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static void copyToClipboard(String text) {
        Context context = getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
        }
    }

    /** Back to the signed-out defaults: no user id, no token. */
    public static void initDefaults() {
        // Only these two keys are removed; every other preference, such as the install time,
        // stays.
        prefs(getContext()).edit().remove(UserInfo.KEY_USER_ID).remove(UserInfo.KEY_USER_TOKEN).apply();
    }

    public static void clearPrefs() {
        // Clears the whole file, including the install time, so InstallTimeRecorder would store
        // and report a new value after this.
        prefs(getContext()).edit().clear().apply();
    }
}
