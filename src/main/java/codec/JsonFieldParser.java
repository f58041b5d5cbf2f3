/*
 * Turns a JSON description of messages into lookup tables. For each message, every field name maps
 * to the JSON of a WireFormat.FieldDescriptor, fieldsKey holds the nested message tables built
 * recursively, and indexKey maps each field number to its name. parseAll applies parseFields to
 * every top-level entry.
 */
package codec;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.fieldtypes.FieldType;
import strings.StringDecoder;

public class JsonFieldParser {
    public static final String fieldsKey = StringDecoder.decode("", "");
    public static final String indexKey = StringDecoder.decode("", "");
    public static final String headerKey = StringDecoder.decode("", "");
    public static final String typeKey = StringDecoder.decode("", "");
    public static final String countKey = StringDecoder.decode("", "");
    public static final Charset charset = Charset.forName(StringDecoder.decode("", ""));

    // Keys have the form "<cardinality> <type> <name>" for fields or "<cardinality> <name>" for nested messages
    public static JSONObject parseFields(JSONObject descript) throws JSONException {
        JSONObject result = new JSONObject();
        JSONObject fields = new JSONObject();
        JSONObject index = new JSONObject();
        Iterator<String> keyIterator = descript.keys();
        while (keyIterator.hasNext()) {
            String next = keyIterator.next();
            Object fld = descript.get(next);
            String[] parts = next.split(" ");
            String label = parts[0];
            // An unknown label makes valueOf throw IllegalArgumentException, and any FieldType
            // value that matches no case below is skipped.
            FieldType cardinality = FieldType.valueOf(label);
            switch (cardinality) {
                case OBJECT:
                    // A nested message needs exactly two key parts, and its value must be a
                    // JSONObject. Its table lands under fields, not directly in result.
                    if (parts.length == 2) {
                        fields.put(parts[1], parseFields((JSONObject) fld));
                        break;
                    } else {
                        break;
                    }
                case REQUIRED:
                case OPTIONAL:
                case REPEATED:
                    String strIndex = fld.toString();
                    // This is parsed before the checks, so a non-numeric value throws
                    // NumberFormatException even when the key is then skipped.
                    int iIndex = Integer.parseInt(strIndex);
                    // The first field seen with a given number wins, and a later duplicate number
                    // or a key without exactly three parts is skipped. For the key "REQUIRED T a"
                    // with value 3, result gets "a" and index maps "3" to "a".
                    if (parts.length == 3 && index.isNull(strIndex)) {
                        String name = parts[2];
                        WireFormat.FieldDescriptor fieldDescr = new WireFormat.FieldDescriptor(label, parts[1], iIndex);
                        result.put(name, new JSONObject(fieldDescr.toJson().toString()));
                        index.put(strIndex, name);
                        break;
                    } else {
                        continue;
                    }
            }
        }
        result.put(fieldsKey, fields);
        result.put(indexKey, index);
        return result;
    }

    public static JSONObject parseAll(JSONObject messages) throws JSONException {
        JSONObject result = new JSONObject();
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            String msgName = keys.next();
            result.put(msgName, parseFields(messages.getJSONObject(msgName)));
        }
        return result;
    }
}
