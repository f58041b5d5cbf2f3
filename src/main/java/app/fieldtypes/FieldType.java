/*
 * Four labels, one for each kind of schema entry the parser recognizes.
 */
package app.fieldtypes;

/**
 * Label of a schema entry: the first token of a key ("<label> <type> <name>" for a field,
 * "<label> <Name>" for a nested message definition).
 */
public enum FieldType {
    REQUIRED,
    OPTIONAL,
    REPEATED,
    OBJECT
}
