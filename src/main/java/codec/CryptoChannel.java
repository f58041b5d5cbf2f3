/*
 * Pairs a JsonEncoder and a JsonDecoder so messages can be encoded to bytes or to ISO-8859-1
 * strings and decoded back, with each call naming the message it handles.
 */
package codec;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class CryptoChannel {
    private JsonDecoder decryptor;
    private JsonEncoder encryptor;

    public CryptoChannel(JsonEncoder encryptor, JsonDecoder decryptor) {
        this.encryptor = encryptor;
        this.decryptor = decryptor;
    }

    /**
     * Leaves both codecs null, so updateKeys must run before any encrypt or decrypt call, or that
     * call throws NullPointerException.
     */
    public CryptoChannel() {
    }

    public byte[] encryptBytes(String msgName, String src) throws Exception {
        return this.encryptor.encode(msgName, src);
    }

    /**
     * Builds each codec on the first call and afterwards swaps its schema in place, so anything
     * sharing that encoder or decoder sees the new keys too.
     */
    public void updateKeys(JSONObject encryptKey, JSONObject decryptKey) {
        JsonEncoder jsonEncoder = this.encryptor;
        if (jsonEncoder == null) {
            this.encryptor = new JsonEncoder(encryptKey);
        } else {
            jsonEncoder.setSchema(encryptKey);
        }
        JsonDecoder jsonDecoder = this.decryptor;
        if (jsonDecoder == null) {
            this.decryptor = new JsonDecoder(decryptKey);
        } else {
            jsonDecoder.setSchema(decryptKey);
        }
    }

    public String encryptToString(String msgName, String src) throws Exception {
        return new String(this.encryptor.encode(msgName, src), StandardCharsets.ISO_8859_1); // one char a byte, so the bytes come back whole
    }

    public String decryptToString(String msgName, byte[] bytes) throws Exception {
        return this.decryptor.decode(msgName, bytes);
    }

    public String decryptString(String msgName, String src) throws Exception {
        // Reverses encryptToString's char-per-byte mapping before decoding.
        return this.decryptor.decode(msgName, src.getBytes(StandardCharsets.ISO_8859_1));
    }
}
