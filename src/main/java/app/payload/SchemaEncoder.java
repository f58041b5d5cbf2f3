/*
 * Turns JSON message text into protocol-buffer bytes using a JSON schema keyed by message type
 * name, where each field entry carries a label, a value type and a field id. encode checks its
 * inputs, validates the parsed message against the schema recursively, then walks the message's
 * own keys through writeFields. writeFields writes a tag from tagFor and passes each value to
 * writeValue, or to writeArray for repeated fields. Nested messages re-enter writeFields with a
 * fresh ProtoWriter, so their byte length is known before it is written as a prefix.
 */
package app.payload;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fieldtypes.FieldType;
import app.fieldtypes.ValueKind;
import app.stringchecks.Blank;
import strings.StringDecoder;

public class SchemaEncoder {

    /**
     * Holds the schema for every message type, keyed by type name; setJson replaces it whole, so
     * encode reads whatever was set last.
     */
    private JSONObject json;

    public SchemaEncoder() {}

    public JSONObject getJson() {
        return json;
    }

    public SchemaEncoder(JSONObject json) {
        this.json = json;
    }

    public void setJson(JSONObject json) {
        this.json = json;
    }

    public byte[] encode(String type, String message) throws Exception {
        // A blank type or message is rejected before any lookup, and the thrown message embeds
        // both inputs.
        if (Blank.isBlank(type) || Blank.isBlank(message))
            throw new Exception(
                new StringBuilder(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    message
                ).append(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    type
                ).toString()
            );

        // A type with no schema entry, or with an explicit JSON null entry, is rejected before the
        // message text is parsed.
        if (json.isNull(type))
            throw new Exception(
                new StringBuilder(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    message
                ).append(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    type
                ).toString()
            );

        JSONObject schemaJson = json.getJSONObject(type);
        // Throws JSONException if the message text is not a JSON object.
        JSONObject jsonObject = new JSONObject(message);

        if (!validate(jsonObject, schemaJson))
            throw new Exception(
                new StringBuilder(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    message
                ).append(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    type
                ).toString()
            );

        // One writer receives the whole root message; writeValue gives each nested message its own
        // writer.
        ProtoWriter writer = new ProtoWriter();
        // Write fields of the root message

        if (schemaJson != null) {
            writeFields(writer, schemaJson, jsonObject);

            return writer.getBuffer();
        }

        return null;
    }

    private boolean validate(
        JSONObject jsonObject,
        JSONObject schema
    ) throws
        Exception {
        // Null can arrive here when a nested lookup yields nothing; both sides are reported in the
        // thrown message.
        if (jsonObject == null || schema == null)
            throw new Exception(
                new StringBuilder(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    jsonObject
                ).append(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ).append(
                    schema
                ).toString()
            );

        // Iterate over the fields in the schema
        Iterator<String> keys = schema.keys();

        while (keys.hasNext()) {
            String fieldName = keys.next();
            // Every schema entry must itself be a JSON object, or getJSONObject throws instead of
            // returning false.
            JSONObject fieldInfo = schema.getJSONObject(fieldName);

            // Schema entries lacking this key are not checked at all.
            if (!fieldInfo.isNull(
                StringDecoder.decode(
                    "",
                    ""
                )
            )) {
                String fieldType = fieldInfo.getString(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                );
                String type = fieldInfo.getString(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                );
                // A missing nested-message map becomes an empty object, so the isNull lookups
                // below simply report the type as absent.
                JSONObject messages = fieldInfo.isNull(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ) ?
                    new JSONObject() : fieldInfo.getJSONObject(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                );

                JSONObject enums = fieldInfo.isNull(StringDecoder.decode("", "")) ? new JSONObject() : fieldInfo
                    .getJSONObject(StringDecoder.decode("", ""));

                // Enum valueOf throws IllegalArgumentException for a label that names no constant.
                FieldType fieldKind =
                    FieldType.valueOf(
                        fieldType
                    );

                switch (fieldKind) {
                    case REQUIRED:
                        // isNull is true for both a missing key and an explicit JSON null, so
                        // either one fails a required field.
                        if (jsonObject.isNull(fieldName))
                            return false; // Field is required but not present in JSON
                        break;

                    case OPTIONAL:
                        break;

                    case REPEATED:
                        // Only arrays whose element type names a nested message are checked, each
                        // element against that same nested schema; arrays of scalars pass. The
                        // continue skips the single-object check below, which would fail on an
                        // array.
                        if (!jsonObject.isNull(fieldName) && !messages.isNull(type)) {
                            JSONArray repeatedField = jsonObject.getJSONArray(fieldName);
                            for (int i = 0; i < repeatedField.length(); i++) {
                                if (!validate(repeatedField.getJSONObject(i), messages.getJSONObject(type))) {
                                    return false; // Repeated field has invalid item
                                }
                            }
                        }
                        continue;

                    default:
                        continue;
                }

                // Only required and optional fields reach this point. A present value whose type
                // names a nested message must itself validate, recursing to any depth.
                if (!jsonObject.isNull(fieldName)) {
                    if (!jsonObject.isNull(fieldName) && !messages.isNull(type)) {
                        // Implementation to validate the message within the field
                        if (!validate(jsonObject.getJSONObject(fieldName), messages.getJSONObject(type))) {
                            return false; // Validation failed for field
                        }
                    }
                }
            }
        }

        return true;
    }


    private void writeFields(
        ProtoWriter writer,
        JSONObject schemaJson,
        JSONObject jsonObject
    ) throws
        JSONException {
        // The loop follows the message's keys, not the schema's, so fields come out in JSON
        // iteration order rather than by id. A key absent from the schema makes getJSONObject
        // throw.
        Iterator<String> jsonKeys = jsonObject.keys();

        while (jsonKeys.hasNext()) {
            String fieldName = jsonKeys.next();
            Object fieldValue = jsonObject.get(fieldName);
            JSONObject fieldSchema = schemaJson.getJSONObject(fieldName);

            // The label, value type and numeric field id are all mandatory; any missing one throws
            // JSONException.
            String fieldType = fieldSchema.getString(StringDecoder.decode("", ""));
            String valueType = fieldSchema.getString(StringDecoder.decode("", ""));
            int fieldId = fieldSchema.getInt(StringDecoder.decode("", ""));

            FieldType type =
                FieldType.valueOf(
                    fieldType
                );

            switch (type) {
                case REQUIRED:
                case OPTIONAL:
                    // For field id 2 whose value type has wire type 2, the tag is 2<<3|2 = 18,
                    // written as the single varint byte 0x12.
                    int tag = tagFor(valueType, fieldId);
                    writer.writeInt32(tag); // Key (field id and wire type)
                    writeValue(fieldValue, valueType, writer, schemaJson);
                    break;

                case REPEATED:
                    // A missing, JSON null or empty array writes nothing, not even a tag. A
                    // non-array value fails the cast with ClassCastException.
                    if (fieldValue != null && fieldValue != JSONObject.NULL) {
                        JSONArray arrayValue = (JSONArray) fieldValue;
                        if (arrayValue.length() > 0) {
                            writeArray(arrayValue, fieldSchema, writer, schemaJson);
                        }
                    }

                    break;

                default:
                    break;
            }
        }
    }

    private void writeArray(
        JSONArray values,
        JSONObject fieldSchema,
        ProtoWriter writer,
        JSONObject schemaJson
    ) throws
        JSONException {
        String type = fieldSchema.getString(StringDecoder.decode("", ""));
        int fieldId = fieldSchema.getInt(StringDecoder.decode("", ""));
        ValueKind valueKind =
            ValueKind.fromName(
                type
            );
        // Strings and messages are length-delimited, so each element repeats the tag before its
        // own length-prefixed body.
        if (valueKind == ValueKind.STRING || valueKind == ValueKind.MESSAGE) {
            // Non-packed repeated fields
            for (int i = 0; i < values.length(); i++) {
                writer.writeInt32(tagFor(type, fieldId)); // Use key-value pair format
                writeValue(values.get(i), type, writer, schemaJson);
            }
        } else {
            // Packed repeated fields
            writer.writeInt32(tagFor(type, fieldId)); // Single key for packed fields
            writer.writeInt32(values.length()); // Length prefix

            // After the one shared tag and the varint of values.length(), the elements follow back
            // to back with no tag of their own.
            for (int i = 0; i < values.length(); i++) {
                writeValue(values.get(i), type, writer, schemaJson);
            }
        }
    }


    private void writeValue(
        Object value,
        String type,
        ProtoWriter writer,
        JSONObject schemaJson
    ) throws
        JSONException {
        // The kind name is a fixed prefix joined to the schema's type string, so a given value
        // type resolves the same way here and in tagFor.
        ValueKind valueType =
            ValueKind.fromName(
                new StringBuilder(StringDecoder.decode("", "")).append(type).toString()
            );

        switch (valueType) {
            case INT32:
            case UINT32:
                // Integer.parseInt on the value's text accepts JSON numbers and numeric strings
                // alike; a fraction or out-of-range value throws NumberFormatException. int32 and
                // uint32 share writeInt32, so a negative number takes ten bytes.
                writer.writeInt32(
                    Integer.parseInt(
                        value.toString()
                    )
                );
                break;

            case SINT32:
                // Zigzag keeps small negatives short: -1 is written as the single byte 0x01.
                writer.writeSInt32(
                    Integer.parseInt(
                        value.toString()
                    )
                );
                break;

            case FLOAT:
                // A float is written as 4 little-endian bytes and a double as 8, through
                // writeFixed32 and writeFixed64.
                writer.writeFloat(
                    Float.parseFloat(
                        value.toString()
                    )
                );
                break;

            case DOUBLE:
                writer.writeDouble(
                    Double.parseDouble(
                        value.toString()
                    )
                );
                break;

            case STRING:
                // A string is written as a varint byte count followed by its bytes in
                // SchemaParser.CHARSET.
                byte[] stringBytes =
                    value.toString().getBytes(
                        SchemaParser.CHARSET
                    );
                writer.writeInt32(stringBytes.length);
                writer.writeBytes(stringBytes);
                break;

            default:
                // For any other type, assume it's a custom message type or unsupported

                JSONObject fields = schemaJson.isNull(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                ) ?
                    new JSONObject() : schemaJson.getJSONObject(
                    StringDecoder.decode(
                        "",
                        ""
                    )
                );


                // Nested message schemas are looked up by type name in a map stored inside the
                // enclosing schema, and that map is treated as empty when absent.
                if (!fields.isNull(type)) {
                    // A separate writer yields the nested byte length needed as the prefix before
                    // the bytes are copied out. Because the nested schema becomes schemaJson for
                    // the recursive call, deeper messages look up their types in that nested
                    // schema's own map.
                    ProtoWriter nestedWriter = new ProtoWriter();
                    // The cast throws ClassCastException if the value is not a JSON object.
                    writeFields(nestedWriter, fields.getJSONObject(type), (JSONObject) value);

                    byte[] nestedData = nestedWriter.getBuffer();
                    writer.writeInt32(nestedData.length); // Write length of nested data
                    writer.writeBytes(nestedData);
                }

                break;
        }
    }


    private int tagFor(
        String type,
        int id
    ) {
        ValueKind wireValueKind =
            ValueKind.fromName(
                new StringBuilder(StringDecoder.decode("", "")).append(type).toString()
            );
        // The field id sits in the upper bits and the wire type in the low three, so id 1 with
        // wire type 0 gives 8.
        return (id << 3) | wireValueKind.wireType();
    }
}
