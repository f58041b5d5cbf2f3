/*
 * Pairs a schema-driven encoder with a decoder behind one facade, turning JSON text into encoded
 * bytes for a named message type and back again. The no-argument constructor leaves both
 * collaborators null, so configure must run before any encode or decode call, or that call fails
 * with a NullPointerException.
 */
package app.payload;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import codec.JsonDecoder;

public class PayloadCodec {
    private SchemaEncoder encoder;
    private JsonDecoder decoder;

    public PayloadCodec() {
    }

    public PayloadCodec(SchemaEncoder encoder, JsonDecoder decoder) {
        this.encoder = encoder;
        this.decoder = decoder;
    }

    public byte[] encode(String messageType, String jsonString) throws Exception {
        return encoder.encode(messageType, jsonString);
    }

    public String encodeToString(String messageType, String jsonString) throws Exception {
        return new String(encoder.encode(messageType, jsonString), StandardCharsets.ISO_8859_1); // one char a byte, so the bytes come back whole
    }

    public String decode(String messageType, byte[] byteArray) throws Exception {
        return decoder.decode(messageType, byteArray);
    }

    public String decodeText(String messageType, String protoMessage) throws Exception{
        // ISO-8859-1 maps each char below 256 back to exactly one byte, which undoes
        // encodeToString so the decoder sees the original bytes.
        return decoder.decode(messageType, protoMessage.getBytes(StandardCharsets.ISO_8859_1));
    }

    /**
     * An existing collaborator is kept and only has its schema JSON swapped, so references to it
     * stay valid; a new one is built only when the field is still null.
     */
    public void configure(JSONObject encoderJson, JSONObject decoderJson) {
        if (encoder == null) {
            this.encoder = new SchemaEncoder(encoderJson);
        } else {
            this.encoder.setJson(encoderJson);
        }

        if (decoder == null) {
            this.decoder = new JsonDecoder(decoderJson);
        }else {
            this.decoder.setSchema(decoderJson);
        }

    }
}
