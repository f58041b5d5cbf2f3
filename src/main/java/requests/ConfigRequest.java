/*
 * Posted as {"locales":[...]}; a null list leaves the key out.
 */
package requests;

import java.util.List;

/** Catalog request to the game server. */
public class ConfigRequest {
    public List<String> locales;
}
