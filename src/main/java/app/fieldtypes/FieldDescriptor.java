/*
 * Holds one parsed schema field immutably and serializes it to a flat JSON object, by default
 * under SchemaParser's keys.
 */
package app.fieldtypes;

import org.json.JSONException;
import org.json.JSONObject;

import app.payload.SchemaParser;

/** A parsed schema field: its label, type name and field number. */
public class FieldDescriptor {
    private final String label;
    private final String type;
    private final int number;

    public FieldDescriptor(String label, String type, int number) {
        this.label = label;
        this.type = type;
        this.number = number;
    }

    /** Written under the parser's three descriptor keys (hidden strings). */
    public JSONObject toJson() throws JSONException {
        return toJson(SchemaParser.KEY_RESERVED, SchemaParser.KEY_SPARE, SchemaParser.KEY_EXTRA);
    }

    /**
     * The key names are parameters, so a subclass can write the same three values under its own
     * keys; the number is stored as a JSON integer.
     */
    protected JSONObject toJson(String labelKey, String typeKey, String numberKey) throws JSONException {
        return new JSONObject().put(labelKey, label).put(typeKey, type).put(numberKey, number);
    }
}
