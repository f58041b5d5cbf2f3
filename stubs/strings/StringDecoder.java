/*
 * Stand-in for the project's hidden-string decoder. It decodes nothing: decode(data, key) returns data
 * unchanged, so every hidden string of the code is the empty string it is written as.
 */
package strings;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String data, String key) {
        return data;
    }
}
