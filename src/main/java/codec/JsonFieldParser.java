package codec;

import java.nio.charset.Charset;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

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
        JSONObject key = new JSONObject();
        JSONObject fields = new JSONObject();
        JSONObject index = new JSONObject();
        Iterator<String> keyIterator = descript.keys();
        while (keyIterator.hasNext()) {
            String next = keyIterator.next();
            Object fld = descript.get(next);
            String[] temp = next.split(" ");
            String tag = temp[0];
            WireFormat.Cardinality type = WireFormat.Cardinality.valueOf(tag);
            switch (type) {
                case HHr:
                    if (temp.length == 2) {
                        fields.put(temp[1], parseFields((JSONObject) fld));
                        break;
                    } else {
                        break;
                    }
                case Jg:
                case A9iOEV0t:
                case VQWaXgvO:
                    String strIndex = fld.toString();
                    int iIndex = Integer.parseInt(strIndex);
                    if (temp.length == 3 && index.isNull(strIndex)) {
                        String name = temp[2];
                        WireFormat.FieldDescriptor fieldDescr = new WireFormat.FieldDescriptor(tag, temp[1], iIndex);
                        key.put(name, new JSONObject(fieldDescr.toJson().toString()));
                        index.put(strIndex, name);
                        break;
                    } else {
                        continue;
                    }
            }
        }
        key.put(fieldsKey, fields);
        key.put(indexKey, index);
        return key;
    }

    public static JSONObject parseAll(JSONObject messages) throws JSONException {
        JSONObject key = new JSONObject();
        Iterator<String> keys = messages.keys();
        while (keys.hasNext()) {
            String msgName = keys.next();
            key.put(msgName, parseFields(messages.getJSONObject(msgName)));
        }
        return key;
    }
}
