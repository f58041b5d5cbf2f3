/*
 * Decodes a byte array into a JSON string, using a JSON schema that maps each message name to its
 * field definitions. decode wraps the bytes, resets the read position and calls readFields.
 * readFields reads one tag byte per field, finds the field's name and definition through the
 * schema, and passes each value to readValue, or to readArray for repeated fields. Nested messages
 * recurse into readFields with an end offset taken from a length byte. buffer and position are
 * instance state shared by every read, so one instance must not run overlapping decode calls.
 */
package codec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.fieldtypes.FieldType;
import app.fieldtypes.ValueKind;
import strings.StringDecoder;
import android.text.TextUtils;

/**
 * JSON解码器——将字节流解码到Json
 */
public class JsonDecoder {
    /**
     * Wraps the caller's array; relative get calls move this buffer's own position.
     */
    private ByteBuffer buffer;
    /**
     * Mirrors the buffer's position so that absolute reads such as getFloat(position) and relative
     * reads stay in step.
     */
    private int position;   //当前字节位置
    private JSONObject schema;


    /**
     * Splits one unsigned tag byte into its low three bits and the remaining upper bits; e.g. byte
     * 0x12 = 18 gives 18 & 7 = 2 and 18 >> 3 = 2.
     */
    private JSONObject readTag() throws JSONException {
        int tag = readByte() & 0xff;
        JSONObject ret = new JSONObject();
        ret.put(StringDecoder.decode("", ""), tag & 7);   // 获取字段类型
        ret.put(StringDecoder.decode("", ""), tag >> 3);      // 分割字段类型及字段编号
        return ret;
    }

    /**
     * Same split as readTag, but the tag comes from the four bytes at position, and position does
     * not move.
     */
    private JSONObject readIntTag() throws JSONException {
        int tag = ByteCodec.bytesToInt(peekInt());
        JSONObject ret = new JSONObject();
        ret.put(StringDecoder.decode("", ""), tag & 7);   // 获取字段类型
        ret.put(StringDecoder.decode("", ""), tag >> 3); // 分割字段类型及字段编号
        return ret;
    }

    /**
     * 读取Tag的封装
     */
    private JSONObject readFieldTag() throws JSONException {
        // Like readIntTag, but it consumes the four bytes.
        int tag = ByteCodec.bytesToInt(readRaw(false));
        JSONObject ret = new JSONObject();
        ret.put(StringDecoder.decode("", ""), tag & 7);   // 获取字段类型
        ret.put(StringDecoder.decode("", ""), tag >> 3);      // 分割字段类型及字段编号
        return ret;
    }

    /**
     * 判断tag是否为空
     */
    private boolean isFieldNull() throws JSONException {
        // isNull is true when the peeked tag's number has no entry, or a JSON null entry, in that
        // root schema section; position is left unchanged.
        return schema.getJSONObject(StringDecoder.decode("", "")).isNull("" + readIntTag().getInt(StringDecoder.decode("", "")));
    }

    /**
     * 预读四个字节，不移动当前位置
     */
    private byte[] peekInt() {
        return readRaw(true);
    }

    public JsonDecoder() {

    }

    public JSONObject getSchema() {
        return this.schema;
    }

    public void setSchema(JSONObject schema) {
        this.schema = schema;
    }

    /**
     * 构造函数——用于将字节流解码到Json
     * schema  解码时解析的Schema
     */
    public JsonDecoder(JSONObject schema) {
        this.schema = schema;
    }

    /**
     * 解码方法——将字节流解码到Json
     *
     * @param messageName 消息名称
     * @param buff        编码数据
     * @return 解析后的Json字符串
     */
    public String decode(String messageName, byte buff[]) throws Exception {

        // Rejects an empty name or a null array before any state changes; the message name is
        // added to the exception text.
        if (TextUtils.isEmpty(messageName) || buff == null) {
            throw new Exception(StringDecoder.decode("", "") + messageName);
        }
        buffer = ByteBuffer.wrap(buff);
        // Reset on every call so a reused decoder starts at byte zero of the new array.
        position = 0;
        if (schema != null) {
            // getJSONObject throws JSONException when the schema has no entry for messageName.
            JSONObject messageSchema = schema.getJSONObject(messageName);

            // 读取根节点数据
            JSONObject result = readFields(new JSONObject(), messageSchema, buff.length);
            return result.toString();
        }
        return null;
    }

    /**
     * 读取字段方法
     *
     * @param result      存储读取的字段数据
     * @param schema      解码时解析的Schema
     * @param max         最大长度
     */
    private JSONObject readFields(JSONObject result, JSONObject schema, int max) throws JSONException {
        // max is an absolute end offset: the array length at the root, or the end of the enclosing
        // length-prefixed block for nested messages.
        while (position < max) {
            JSONObject tagObj = readTag();
            JSONObject messageFields = schema.getJSONObject(StringDecoder.decode("", ""));
            String fieldNum = "" + tagObj.getInt(StringDecoder.decode("", "")); //字段序号
            int fieldType = tagObj.getInt(StringDecoder.decode("", "")); //字段类型
            // A field number with no mapping throws JSONException, so an unknown field stops the
            // whole decode.
            String fieldName = messageFields.getString(fieldNum);// 读取字段名称
            JSONObject fieldSchema = schema.getJSONObject(fieldName); //对应Schema
            //其他类型数据需要进行解析
            String cardinality = fieldSchema.getString(StringDecoder.decode("", ""));
            String ftType = fieldSchema.getString(StringDecoder.decode("", ""));

            // valueOf throws IllegalArgumentException for a cardinality name that is not a
            // FieldType constant.
            FieldType cardType = FieldType.valueOf(cardinality);
            switch (cardType) {
                case REQUIRED:
                case OPTIONAL:
                    result.put(fieldName, readValue(ftType, schema)); // 读取并写入key-value对
                    break;
                case REPEATED:
                    // Repeated fields can arrive in several tagged chunks, so the array is created
                    // once and later chunks append to it.
                    if (result.isNull(fieldName)) {
                        result.put(fieldName, new JSONArray());
                    }
                    readArray(result.getJSONArray(fieldName), ftType, schema);
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * 读取数据
     *
     * @param ftType      字段类型
     * @param messageSchema  解码时解析的Schema
     */
    private Object readValue(String ftType, JSONObject messageSchema) throws JSONException {
        // The decoded prefix is added to the schema type name before the ValueKind lookup.
        ValueKind ftFieldType = ValueKind.fromName(StringDecoder.decode("", "") + ftType);

        switch (ftFieldType) {
          case UINT32:
          case SINT32:
            // Reads one byte as an unsigned value in the range 0 to 255.
            return readByte() & 0xff;
            case INT32:
                return readByte() & 0xff;
            case FLOAT: //float
                // Reads at the tracked offset in the buffer's default big-endian order, e.g. bytes
                // 3F 80 00 00 give 1.0f, then moves both positions by four.
                float ret = buffer.getFloat(position);
                position += 4;
                ((Buffer) buffer).position(position);
                return ret;
            case DOUBLE: //double
                double retd = buffer.getDouble(position);
                position += 8;
                ((Buffer) buffer).position(position);
                return retd;
            case STRING:
                // The length prefix is one unsigned byte, so a string holds at most 255 bytes.
                int subLen = readByte() & 0xff;
                byte[] byteBuf = new byte[subLen];
                buffer.get(byteBuf, 0, subLen);
                String str = new String(byteBuf, JsonFieldParser.charset);
                // buffer.get already moved the buffer, so only the mirror needs advancing here.
                position += subLen;
                return str;
            default:
                // A message schema without this section is treated as having no nested types.
                JSONObject subTypes = messageSchema.isNull(StringDecoder.decode("", "")) ? new JSONObject() : messageSchema.getJSONObject(StringDecoder.decode("", ""));
                if (!subTypes.isNull(ftType)) {
                    JSONObject nestedSchema = subTypes.getJSONObject(ftType);
                    // readByte has already moved position past this byte, so for a length byte at
                    // offset 10 with value 5 the nested fields end at 11 + 5 = 16.
                    int subLength = readByte() & 0xff; //嵌套类型的第一个字节为总长度
                    JSONObject subObj = new JSONObject();
                    readFields(subObj, nestedSchema, position + subLength);
                    return subObj;
                }
                // An unrecognised type returns null without consuming any value bytes.
                break;
        }
        return null;
    }

    /**
     * 解析数组
     *
     * @param array       数组
     * @param ftType      数组的类型
     * @param subSchema   子类型
     */
    private void readArray(JSONArray array, String ftType, JSONObject subSchema) throws JSONException {
        // Strings and messages carry one element per tag; other types carry a count byte followed
        // by that many values, e.g. count 3 reads three values.
        ValueKind fieldType = ValueKind.fromName(ftType);
        // 此类类型每个元素单独编码，只读取一个元素
        if (fieldType == ValueKind.STRING || fieldType == ValueKind.MESSAGE) {
            array.put(readValue(ftType, subSchema));
        }
        else {
            int count = readByte() & 0xff;
            for (int i = 0; i < count; i++) {
                array.put(readValue(ftType, subSchema));
            }
        }
    }

    /**
     * 读取一个字节
     */
    private byte readByte() {
        // The relative get moves the buffer, and position is moved with it.
        byte b = buffer.get();
        position++;
        return b;
    }

    /**
     * 读取字节流
     *
     * @param isLookOnly
     * 只读判断
     */
    private byte[] readRaw(boolean isLookOnly) {
        // getInt reads four bytes at pos without moving the buffer and throws
        // IndexOutOfBoundsException if fewer than four remain; both positions move only when
        // isLookOnly is false.
        ByteBuffer byteBuff = ByteBuffer.allocate(4);

        int pos = position;
        byteBuff.putInt(buffer.getInt(pos));
        pos += 4;

        if (!isLookOnly){
            position = pos;
            ((Buffer) buffer).position(position);
        }
        ((Buffer) byteBuff).flip();

        return byteBuff.array();
    }
}
