package app.fieldtypes;

import java.util.Locale;

/**
 * Label of a schema entry: the first token of a key ("<label> <type> <name>" for a field,
 * "<label> <Name>" for a nested message definition).
 */
public enum FieldType {
    REQUIRED,
    OPTIONAL,
    REPEATED,
    OBJECT;

    /** Reads a label in any case; "message" names a nested message definition. */
    public static FieldType of(String label) {
        String name = label.toUpperCase(Locale.ROOT);
        return "MESSAGE".equals(name) ? OBJECT : valueOf(name);
    }
}
