/*
 * Adapts app.fieldtypes.FieldDescriptor to this package: the constructor passes label, type and
 * number through unchanged. toJson writes the descriptor under the keys JsonFieldParser defines,
 * so the writer and the parser share one key set.
 */
package codec;

import org.json.JSONException;
import org.json.JSONObject;

/** Schema vocabulary of the codec package. */
public final class WireFormat {
    private WireFormat() {
    }

    public static class FieldDescriptor extends app.fieldtypes.FieldDescriptor {
        public FieldDescriptor(String label, String type, int number) {
            super(label, type, number);
        }

        /** Written under JsonFieldParser's three descriptor keys (hidden strings). */
        @Override
        public JSONObject toJson() throws JSONException {
            return toJson(JsonFieldParser.headerKey, JsonFieldParser.typeKey, JsonFieldParser.countKey);
        }
    }
}
