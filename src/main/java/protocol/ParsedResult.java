/*
 * Holds one parsed server reply. The type of data depends on the parser; CatalogParser stores a
 * ProductCatalog.Data there.
 */
package protocol;

/** A game-server reply read as {code, message, data}. */
public class ParsedResult {
    public long code;
    public String message;
    public Object data;
}
