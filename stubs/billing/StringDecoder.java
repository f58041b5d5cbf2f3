/* Stand-in: the hidden-string decoder under the name StringDecoder.Decoder (billing); hands on to strings.StringDecoder. */
package billing;

public final class StringDecoder {
    private StringDecoder() {
    }

    public static final class Decoder {
        private Decoder() {
        }

        public static String decode(String data, String key) {
            return strings.StringDecoder.decode(data, key);
        }
    }
}
