/* Stand-in: the hidden-string decoder under the name LookupStrings.StringDecoder; hands on to strings.StringDecoder. */
package LookupStrings;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static String decode(String data, String key) {
        return strings.StringDecoder.decode(data, key);
    }
}
