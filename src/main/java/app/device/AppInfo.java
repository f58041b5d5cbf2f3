/*
 * Static helpers that read facts about the running app and device: package version data, an app
 * id, a shortened locale, the APK's archive comment, the OS release and the debuggable flag.
 * getVersionCode and getVersionName both go through getPackageInfo and use its result directly,
 * without a null check.
 */
package app.device;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import app.config.ConfigManager;
import strings.StringDecoder;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public class AppInfo {

	/**
	 * Looks up this app's own package with flags 0, so only the basic PackageInfo fields are
	 * filled; returns null after printing the stack trace if the lookup throws
	 * NameNotFoundException.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		PackageManager manager = context.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return info;
	}

	public static int getVersionCode(Context context) {
		// From API 28, the long version code is turned into text and parsed back to int; older
		// releases read the versionCode field directly.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			return Integer.parseInt(String.valueOf(getPackageInfo(context).getLongVersionCode()));
		} else {
			return getPackageInfo(context).versionCode;
		}
	}

	public static String getAppId(Context context) {
		// When config.AppState.isActive reports true, the id comes from ConfigManager's user id
		// instead of the package name.
		if (config.AppState.isActive(context)) {
			return ConfigManager.getInstance().getUserId();
		}
		return context.getPackageName();
	}

	public static String getVersionName(Context context) {
		return getPackageInfo(context).versionName;
	}

	public static String getLocale(Context context) {
		String locale = context.getResources().getConfiguration().locale.toString();

		// An empty locale string is returned as it is; otherwise it has one decoded substring
		// replaced and is then split on another.
		if (!TextUtils.isEmpty(locale)) {
			locale = locale.replace(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
			String[] splite = locale.split(StringDecoder.decode("", ""));
			// For example, parts a, b and c become a, separator, b, while a result of one or two
			// parts keeps the replaced string whole.
			if (splite.length > 2) {
				// 只保留前两段
				locale = splite[0] + StringDecoder.decode("", "") + splite[1];
			}
		}
		return locale;
	}

	public static String getApkComment(Context context) {
		// getPackageCodePath gives the path of the installed APK, which is opened as a zip so its
		// archive comment can be read.
		File apkFile = new File(context.getPackageCodePath());
		try {
			try (ZipFile zf = new ZipFile(apkFile)) {
				return zf.getComment();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when opening or reading the APK throws an IOException.
		return StringDecoder.decode("", "");
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE;
	}


	public static boolean isDebuggable(Context context) {
		// Tests the FLAG_DEBUGGABLE bit from the app's manifest flags.
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}
}
