/*
 * Mirrors the game server's product catalog as plain public fields. Data splits the entries into
 * one-time products and subscriptions, and each Product pairs a catalog id with its Play sku.
 * Unset lists and objects stay null.
 */
package catalog;

import java.util.List;

/** The game server's product catalog. */
public class ProductCatalog {

    public static class Data {
        public List<Product> products;
        public List<Product> subscriptions;
    }

    public static class Product {
        /** Catalog id, used when creating an order. */
        public long id;
        public SkuInfo skuInfo;
    }

    public static class SkuInfo {
        /** Play product id. */
        public String sku;
    }
}
