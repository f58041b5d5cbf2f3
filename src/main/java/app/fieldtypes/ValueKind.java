/*
 * Maps a field's type name to a value kind and the protobuf wire type used to encode it: 0 varint,
 * 1 64-bit, 2 length-delimited, 5 32-bit.
 */
package app.fieldtypes;

import java.util.Locale;

/** Value kind of a schema field type name, with its protobuf wire type. */
public enum ValueKind {
    INT32(0),
    UINT32(0),
    SINT32(0),
    FLOAT(5),
    DOUBLE(1),
    STRING(2),
    MESSAGE(2);

    private final int wireType;

    ValueKind(int wireType) {
        this.wireType = wireType;
    }

    public int wireType() {
        return wireType;
    }

    /** Scalar names in any case; any other name (a message type or an unsupported scalar) is MESSAGE. */
    public static ValueKind fromName(String name) {
        // A null name becomes "" and falls through to MESSAGE; "Sint32" matches SINT32, while
        // "int64" or "bool" gets MESSAGE.
        String upper = name == null ? "" : name.toUpperCase(Locale.ROOT);
        for (ValueKind kind : values()) {
            if (kind != MESSAGE && kind.name().equals(upper)) {
                return kind;
            }
        }
        return MESSAGE;
    }
}
