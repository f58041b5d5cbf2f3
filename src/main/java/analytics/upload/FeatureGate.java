/*
 * Answers the uploader's feature questions from app state and ConfigManager: whether the app is
 * active, the tag list and the gate version. The context argument is ignored by the last two.
 */
package analytics.upload;

import android.content.Context;
import android.text.TextUtils;

import app.config.ConfigManager;
import config.AppState;

/** The feature tags the uploader reports, which are ConfigManager's (from config.FeatureGate). */
final class FeatureGate {
    private FeatureGate() {
    }

    static boolean isEnabled(Context context) {
        return AppState.isActive(context);
    }

    static String getFeatureList(Context context) {
        String[] tags = ConfigManager.getInstance().getTags();
        // Null tags give an empty string; tags a and b give a,b.
        return tags == null ? "" : TextUtils.join(",", tags);
    }

    static int getGateVersion(Context context) {
        return config.FeatureGate.VERSION;
    }
}
