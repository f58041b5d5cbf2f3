/* Stand-in: the hidden-string decoder under the name PatchConfig.StringDecoder; hands on to strings.StringDecoder. */
package PatchConfig;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String data, String key) {
        return strings.StringDecoder.decode(data, key);
    }
}
