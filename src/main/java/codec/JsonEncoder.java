/*
 * Encodes a JSON string into bytes, using the same schema layout the decoder reads: message name
 * to field definitions to nested type definitions. encode checks its arguments and the message
 * name, parses the JSON and runs validate, which walks the schema recursively and fails when a
 * required field is missing. writeFields then walks the data's keys and writes each field's tag
 * and value through a ProtoWriter. Repeated string and message fields get one tag per element,
 * while other repeated types get one tag, an element count and then the values. Nested messages
 * are first encoded into a separate writer so that their byte length can be written before them.
 */
package codec;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fieldtypes.FieldType;
import app.fieldtypes.ValueKind;
import strings.StringDecoder;
import android.text.TextUtils;

/**
 * JSON编码器——编码Json到字节流
 */
public class JsonEncoder {

    /**
     * Root schema keyed by message name; encode dereferences it, so it must be set through the
     * constructor or setSchema first.
     */
    private JSONObject schema;

    public JsonEncoder() {
    }

    public JSONObject getSchema() {
        return this.schema;
    }

    /**
     * 构造函数——用于将Json编码到字节流
     *
     * @param schema
     * 编码时所需要的协议定义
     */
    public JsonEncoder(JSONObject schema) {
        this.schema = schema;
    }

    /**
     * setSchema函数——用于将Json编码到字节流
     *
     * @param schema
     * 编码时所需要的协议定义
     */
    public void setSchema(JSONObject schema) {
        this.schema = schema;
    }

    /**
     * 将Json编码成字节流的函数
     *
     * @param messageName
     * 报文名
     * @param json
     * JSON格式数据
     */
    public byte[] encode(String messageName, String json) throws Exception {
        // 检查参数
        if (TextUtils.isEmpty(messageName) || TextUtils.isEmpty(json)) {
            // Empty name or JSON text is rejected, and both values go into the exception text.
            throw new Exception(StringDecoder.decode("", "") + json + StringDecoder.decode("", "") + messageName);
        }
        // isNull is true both when the name is absent and when it maps to JSON null.
        if (schema.isNull(messageName)) {
            throw new Exception(StringDecoder.decode("", "") + json + StringDecoder.decode("", "") + messageName);
        }
        JSONObject messageSchema = schema.getJSONObject(messageName);
        // Throws JSONException when the text is not a valid JSON object.
        JSONObject data = new JSONObject(json);
        // 检查数据合法性
        if (!validate(data, messageSchema)) {
            // Reached when validate finds a missing required field at any nesting depth.
            throw new Exception(StringDecoder.decode("", "") + json + StringDecoder.decode("", "") + messageName);
        }
        // Collects the encoded bytes for the root message.
        ProtoWriter writer = new ProtoWriter();
        // 如果schema对应根节点的定义
        if (messageSchema != null) {
            // 读取Schema及JSON数据并编码
            writeFields(writer, messageSchema, data);
            // The root message is written without a length prefix; only nested messages get one.
            return writer.toByteArray();
        }
        return null;
    }

    /**
     * 检查数据类型合法性
     */
    private boolean validate(JSONObject data, JSONObject messageSchema) throws Exception {
        // A null argument throws rather than returning false, so callers get an exception instead
        // of a validation failure.
        if (null == data || messageSchema == null) {
            throw new Exception(StringDecoder.decode("", "") + data + StringDecoder.decode("", "") + messageSchema);
        }
        // Iterates the schema's fields, not the data's, so required fields absent from the data
        // are found; data keys with no schema entry are rejected later, by writeFields.
        Iterator<?> keys = messageSchema.keys();
        while (keys.hasNext()) {
            String fieldName = (String) keys.next();
            JSONObject fieldSchema = messageSchema.getJSONObject(fieldName);
            // 字段定义中缺少此项时跳过该字段
            if (fieldSchema.isNull(StringDecoder.decode("", ""))) {
                // Field definitions without this section are not checked.
                continue;
            }
            String cardinality = fieldSchema.getString(StringDecoder.decode("", ""));
            String fieldType = fieldSchema.getString(StringDecoder.decode("", ""));
            // Nested type definitions, keyed by type name, come from the field definition; a
            // missing section means no recursion for this field.
            JSONObject subTypes = fieldSchema.isNull(StringDecoder.decode("", "")) ? new JSONObject() : fieldSchema.getJSONObject(StringDecoder.decode("", ""));
            // 读取但未使用
            JSONObject ignoredSection = fieldSchema.isNull(StringDecoder.decode("", "")) ? new JSONObject() : fieldSchema.getJSONObject(StringDecoder.decode("", ""));
            FieldType fCardinality = FieldType.valueOf(cardinality);
            switch (fCardinality) {
                case REQUIRED:
                    // REQUIRED falls through into OPTIONAL once presence is confirmed, so present
                    // required fields get the same nested check.
                    if (data.isNull(fieldName)) {
                        return false;
                    }
                case OPTIONAL:
                    if (data.isNull(fieldName)) {
                        continue;
                    }
                    if (!data.isNull(fieldName) && !subTypes.isNull(fieldType)) {
                        // getJSONObject throws JSONException when the value is not a JSON object.
                        if (!validate(data.getJSONObject(fieldName), subTypes.getJSONObject(fieldType))) {
                            return false;
                        }
                    }
                    break;
                case REPEATED:
                    if (data.isNull(fieldName)) {
                        continue;
                    }
                    if (!data.isNull(fieldName) && !subTypes.isNull(fieldType)) {
                        // Every element must be a JSON object, and the first element that fails
                        // validation stops the check with false.
                        JSONArray jsonarr = data.getJSONArray(fieldName);
                        for (int i = 0; i < jsonarr.length(); i++) {
                            if (!validate(jsonarr.getJSONObject(i), subTypes.getJSONObject(fieldType))) {
                                return false;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        // Reached only when no field check failed.
        return true;
    }

    /**
     * writeFields函数——生成编码
     *
     * @param writer
     * 编码过程中数据保存的地方
     * @param messageSchema
     * 消息的Schema定义
     * @param data
     * 待编码的数据
     */
    private void writeFields(ProtoWriter writer, JSONObject messageSchema, JSONObject data) throws JSONException {
        // Fields are written in the order data.keys() yields them, not sorted by field number.
        Iterator<?> keys = data.keys();

        while (keys.hasNext()) {
            String key = (String) keys.next();
            Object value = data.get(key);
            // Throws JSONException for a data key that has no definition in the message schema.
            JSONObject fieldSchema = messageSchema.getJSONObject(key);
            String cardinality = fieldSchema.getString(StringDecoder.decode("", ""));
            String fieldType = fieldSchema.getString(StringDecoder.decode("", ""));
            int fieldTag = fieldSchema.getInt(StringDecoder.decode("", ""));

            FieldType fCardinality = FieldType.valueOf(cardinality);
            switch (fCardinality) {
                case REQUIRED:
                case OPTIONAL: {
                    // Singular fields write their tag, then their value.
                    writer.writeUInt32(makeTag(fieldType, fieldTag)); // 写tag
                    writeValue(value, fieldType, writer, messageSchema);
                    break;
                }
                case REPEATED: {
                    // Null, JSON null and empty arrays write nothing; any other non-array value
                    // makes the cast throw ClassCastException.
                    if (value != null && value != JSONObject.NULL) {
                        JSONArray jsonarr = (JSONArray) value;
                        if (0 < jsonarr.length()) {
                            writeRepeated(jsonarr,fieldSchema,writer,messageSchema);
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * 生成编写 repeated 类型数据的编码
     *
     * @param jsonarr
     *            ArryList中的数据
     * @param fieldSchema
     *            消息的Schema定义中属于repeated 类型数组的定义
     * @param writer
     *            编码过程中数据保存的地方
     * @param messageSchema
     *            消息的Schema定义
     * @throws
     *            JSONException
     */
    private void writeRepeated(JSONArray jsonarr, JSONObject fieldSchema, ProtoWriter writer, JSONObject messageSchema) throws JSONException {
        String fieldType = fieldSchema.getString(StringDecoder.decode("", ""));
        int fieldTag = fieldSchema.getInt(StringDecoder.decode("", ""));

        ValueKind ftFieldType = ValueKind.fromName(fieldType);
        // e.g. ["a","b"] becomes tag, length, a, tag, length, b, while an int32 array [1,2,3]
        // becomes one tag, count 3, then 1, 2, 3.
        if (ftFieldType == ValueKind.STRING || ftFieldType == ValueKind.MESSAGE) {
            for (int j = 0; j < jsonarr.length(); j++) {
                writer.writeTag(makeTag(fieldType, fieldTag));
                writeValue(jsonarr.get(j), fieldType, writer, messageSchema);
            }
        } else {
            writer.writeTag(makeTag(fieldType, fieldTag));
            writer.writeUInt32(jsonarr.length()); // 写入个数
            for (int j = 0; j < jsonarr.length(); j++) {
                writeValue(jsonarr.get(j), fieldType, writer, messageSchema);
            }
        }
    }

    /**
     * 生成编码
     *
     * @param value
     *            Value to encode
     * @param fieldType
     *            Field type
     * @param writer
     *            编码过程中数据保存的地方
     * @param messageSchema
     *            消息的Schema定义
     * @throws
     *            JSONException
     */
    private void writeValue(Object value, String fieldType, ProtoWriter writer, JSONObject messageSchema) throws JSONException {
        // Uses the same prefixed lookup as the decoder's readValue.
        ValueKind ftFieldType = ValueKind.fromName(StringDecoder.decode("", "") + fieldType);

        switch (ftFieldType) {
          case UINT32:
          case SINT32:
              // Values are parsed from toString, so JSON numbers and numeric strings are both
              // accepted; anything else throws NumberFormatException.
              writer.writeSInt32Varint(Integer.parseInt(value.toString()));
              break;
            case INT32:
                 writer.writeUInt32(Integer.parseInt(value.toString()));
                 break;
            case FLOAT:
                writer.writeFloat(Float.parseFloat(value.toString()));
                 break;
             case DOUBLE:
                 writer.writeDouble(Double.parseDouble(value.toString()));
                 break;
             case STRING:
                String str = value.toString();
                // The length written is the byte count in the shared charset, which can differ
                // from the character count.
                byte[] buff = str.getBytes(JsonFieldParser.charset);
                writer.writeUInt32(buff.length);
                writer.writeBytes(buff);
                 break;
            default:
                // Nested types come from the message schema here; when the type name is absent,
                // nothing follows the tag that was already written.
                JSONObject subTypes = messageSchema.isNull(StringDecoder.decode("", "")) ? new JSONObject() : messageSchema.getJSONObject(StringDecoder.decode("", ""));
                if (!subTypes.isNull(fieldType)) {
                    // A separate writer is used because the nested byte length has to be written
                    // before the nested bytes.
                    ProtoWriter nestedWriter = new ProtoWriter();
                    JSONObject nestedSchema = subTypes.getJSONObject(fieldType);
                    // 如果为嵌套类型
                    writeFields(nestedWriter, nestedSchema, (JSONObject) value);
                    byte[] buf = nestedWriter.toByteArray();
                    writer.writeUInt32(buf.length);
                    writer.writeBytes(buf);
                }
                break;
        }
    }

    /**
     * 生成tag（字段类型+（字段Number<<3））
     *
     * @param fieldType
     *            字段类型
     * @param fieldTag
     *            字段的Number
     * @return 生成tag
     */
    private int makeTag(String fieldType, int fieldTag) {
        // Puts the field number above the three wire-type bits; e.g. field 5 with wire type 0
        // gives 40, and field 2 with wire type 2 gives 18.
        int wireType = ValueKind.fromName(StringDecoder.decode("", "") + fieldType).wireType();
        return (fieldTag << 3) | wireType;
    }


}
