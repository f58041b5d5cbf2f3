/*
 * Resolves a resource id from three decoded strings and converts it with getDimensionPixelOffset,
 * which truncates the dimension to whole pixels.
 */
package app.device;

import android.content.Context;

import strings.StringDecoder;

public class DimensionUtils {
    /**
     * 按名称查找尺寸资源并返回其像素值，找不到时返回 0
     */
    public static int getResourceDimension(Context context) {
        int resourceId = context.getResources().getIdentifier(StringDecoder.decode("", ""), StringDecoder.decode("", ""), StringDecoder.decode("", ""));
        if (resourceId > 0) {
            return context.getResources().getDimensionPixelOffset(resourceId);
        }
        return 0;
    }
}
