/*
 * Converts a compact schema into a lookup form keyed by field name; its keys pack a label, value
 * type and name, and its values are field ids. parseSchema builds one descriptor per field,
 * recurses into nested object definitions and records an id-to-name map. It stores those two maps
 * under KEY_NESTED and KEY_TAG_NAMES. parseSchemas applies it to every top-level message type.
 */
package app.payload;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import app.fieldtypes.FieldDescriptor;
import app.fieldtypes.FieldType;
import strings.StringDecoder;

public class SchemaParser {

    public static final String KEY_NESTED = StringDecoder.decode("", "");
    public static final String KEY_TAG_NAMES = StringDecoder.decode("", "");
    public static final String KEY_RESERVED = StringDecoder.decode("", "");
    public static final String KEY_SPARE = StringDecoder.decode("", "");
    public static final String KEY_EXTRA = StringDecoder.decode("", "");

    /**
     * Charset.forName throws during class initialization if the name is unsupported, so a bad name
     * fails the first use of this class.
     */
    public static final Charset CHARSET = Charset.forName(StringDecoder.decode("", ""));

    public static JSONObject parseSchema(JSONObject jsonSchema) throws JSONException {
        JSONObject resultObject = new JSONObject();
        JSONObject objects = new JSONObject();
        JSONObject refs = new JSONObject();

        Iterator<String> keys = jsonSchema.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object fieldDef = jsonSchema.get(key);

            // Keys have the form "<label> <type> <name>", nested schemas "<label> <name>"
            String[] parts = key.split(" ");
            String typeStr = parts[0];

            FieldType type = FieldType
                .valueOf(typeStr);

            switch (type) {
                case REQUIRED:
                case OPTIONAL:
                case REPEATED:
                    String id = fieldDef.toString();
                    // A non-numeric id throws NumberFormatException.
                    int tag = Integer.parseInt(id);

                    // Keys without exactly three parts are skipped, as is any key whose id is
                    // already in refs, so only the first key met in iteration keeps a given id.
                    // For "required int32 count": 1, the result gains "count" and refs maps "1" to
                    // "count".
                    if (parts.length == 3 && refs.isNull(id)) {
                        String name = parts[2];
                        String fieldType = parts[1];

                        FieldDescriptor field =
                            new FieldDescriptor(
                                typeStr,
                                fieldType,
                                tag
                            );
                        // The descriptor is rebuilt from its string form into a fresh JSONObject.
                        resultObject.put(name, new JSONObject(field.toJson().toString()));

                        refs.put(id, name);
                    }

                    break;

                case OBJECT:

                    String objectName = parts.length != 2 ? "" : parts[1];

                    // Object keys must have exactly two parts or they are ignored, and the value
                    // must be a JSON object or the cast throws.
                    if (parts.length != 2) break;

                    JSONObject subObject = parseSchema((JSONObject) fieldDef);
                    objects.put(objectName, subObject);

                    break;

            }
        }

        resultObject.put(KEY_NESTED, objects);
        resultObject.put(KEY_TAG_NAMES, refs);
        return resultObject;
    }

    public static JSONObject parseSchemas(JSONObject jsonSchemas) throws JSONException {
        JSONObject result = new JSONObject();

        Iterator<String> keys = jsonSchemas.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            result.put(key, parseSchema(jsonSchemas.getJSONObject(key)));
        }

        return result;
    }

}
