/*
 * Rewrites the resources' display metrics in place so layouts scale to a fixed design width. Each
 * getInstance call wraps the given context anew, and refresh must run again after every
 * configuration change.
 */
package display;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen adaptation of the account screens: sets the density of the context's resources so that the shorter side of
 * the screen is DESIGN_WIDTH_DP wide whatever the device, keeping the user's font scale. A configuration change resets
 * the resources' metrics, so the screens call refresh() again before they rebuild their views.
 */
public class ConfigurationHelper {
    private static final float DESIGN_WIDTH_DP = 360f;
    private final Context context;

    private ConfigurationHelper(Context context) {
        this.context = context;
    }

    public static ConfigurationHelper getInstance(Context context) {
        return new ConfigurationHelper(context);
    }

    public void refresh() {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // For example, a 1080 by 2400 screen gives min 1080 / 360 = 3.0, so 1 dp becomes 3 px in
        // either orientation.
        float density = Math.min(metrics.widthPixels, metrics.heightPixels) / DESIGN_WIDTH_DP;
        // Zero metrics give a density of 0; returning here keeps the device's own values rather
        // than a zero scale.
        if (density <= 0) {
            return;
        }
        metrics.density = density;
        // With a font scale of 1.15 and a density of 3.0, scaledDensity becomes 3.45, so sp text
        // still follows the user's setting.
        metrics.scaledDensity = density * context.getResources().getConfiguration().fontScale;
        // A density of 3.0 gives 3.0 × 160, rounded to 480.
        metrics.densityDpi = Math.round(density * DisplayMetrics.DENSITY_DEFAULT);
    }
}
