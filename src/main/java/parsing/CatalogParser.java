/*
 * Turns the catalog reply text into a ParsedResult whose data holds the product and subscription
 * lists. Only each item's id and skuInfo.sku are read. If the outer JSON cannot be parsed, the
 * result is null rather than partly filled.
 */
package parsing;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import catalog.ProductCatalog;
import protocol.ParsedResult;

/** Reads the catalog reply {code, message, data: {products: [...], subscriptions: [...]}}; null when unreadable. */
public class CatalogParser<T> {

    public ParsedResult parse(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            ParsedResult result = new ParsedResult();
            // A missing code reads as 0.
            result.code = obj.optLong("code");
            // message wins over msg. When neither key exists, the result is the empty string.
            result.message = obj.optString("message", obj.optString("msg"));
            JSONObject data = obj.optJSONObject("data");
            // Without a data object, data stays null while code and message are still filled in.
            if (data != null) {
                ProductCatalog.Data catalog = new ProductCatalog.Data();
                catalog.products = products(data.optJSONArray("products"));
                catalog.subscriptions = products(data.optJSONArray("subscriptions"));
                result.data = catalog;
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static List<ProductCatalog.Product> products(JSONArray arr) {
        if (arr == null) {
            // A missing array stays null rather than becoming empty, so callers can tell an absent
            // list from an empty one.
            return null;
        }
        List<ProductCatalog.Product> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (o == null) {
                continue;
            }
            ProductCatalog.Product product = new ProductCatalog.Product();
            // -1 marks a missing id. Example: {"skuInfo":{"sku":"a"}} gives id -1 and sku "a".
            product.id = o.optLong("id", -1);
            JSONObject info = o.optJSONObject("skuInfo");
            if (info != null) {
                product.skuInfo = new ProductCatalog.SkuInfo();
                product.skuInfo.sku = info.optString("sku");
            }
            out.add(product);
        }
        return out;
    }
}
