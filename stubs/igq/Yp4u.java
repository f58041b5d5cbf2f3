/* Stand-in: the hidden-string decoder under the name igq.Yp4u.Jg; hands on to strings.StringDecoder. */
package igq;

public final class Yp4u {
    private Yp4u() {
    }

    public static String Jg(String data, String key) {
        return strings.StringDecoder.decode(data, key);
    }
}
