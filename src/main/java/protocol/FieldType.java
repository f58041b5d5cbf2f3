package protocol;

import app.fieldtypes.ValueKind;

/**
 * The codec package's name for {@link ValueKind}: the same kinds in the same order
 * (int32, uint32, sint32, float, double, string, message), under the names its callers spell.
 */
public enum FieldType {
    A9iOEV0t,
    VQWaXgvO,
    HHr,
    Zhbiy,
    le8xp,
    uqt,
    UR2M4wO;

    /** Never null: unknown names are the message kind. */
    public static FieldType of(String name) {
        return values()[ValueKind.fromName(name).ordinal()];
    }

    public int wireType() {
        return ValueKind.values()[ordinal()].wireType();
    }
}
