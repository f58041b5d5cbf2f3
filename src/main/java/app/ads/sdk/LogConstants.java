/*
 * Holds one shared log tag constant.
 */
package app.ads.sdk;

public class LogConstants {
    public static final String TAG = LookupStrings.StringDecoder.decode("", "");
}
