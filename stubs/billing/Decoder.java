/* Stand-in: the hidden-string decoder under the name billing.Decoder; hands on to strings.StringDecoder. */
package billing;

public final class Decoder {
    private Decoder() {
    }

    public static String decode(String data, String key) {
        return strings.StringDecoder.decode(data, key);
    }
}
