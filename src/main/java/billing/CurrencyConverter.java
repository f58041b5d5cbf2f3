/*
 * Turns a store-currency price into US dollars for revenue events by dividing it by a fixed
 * per-dollar rate from a static table. An unknown or null currency gives 0 with a warning, so that
 * revenue counts as nothing.
 */
package billing;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import analytics.upload.Logger;

/** Converts a store price to US dollars for revenue events, by units of each currency per dollar. */
public final class CurrencyConverter {
    /**
     * Keys are upper-case codes; convert upper-cases its input with the root locale before the
     * lookup, so "eur" finds "EUR".
     */
    private static final Map<String, Double> PER_USD = new HashMap<>();

    static {
        // Approximate reference rates (units per US dollar).
        PER_USD.put("USD", 1.0);
        PER_USD.put("EUR", 0.92);
        PER_USD.put("GBP", 0.79);
        PER_USD.put("JPY", 150.0);
        PER_USD.put("CNY", 7.2);
        PER_USD.put("HKD", 7.85);
        PER_USD.put("TWD", 32.0);
        PER_USD.put("KRW", 1350.0);
        PER_USD.put("CAD", 1.36);
        PER_USD.put("AUD", 1.52);
        PER_USD.put("INR", 83.0);
        PER_USD.put("BRL", 5.0);
        PER_USD.put("RUB", 92.0);
        PER_USD.put("SGD", 1.34);
    }

    private CurrencyConverter() {
    }

    /** The value in US dollars; 0 when the currency is unknown. */
    public static double convert(String currency, double value) {
        // A null currency skips the lookup and takes the missing-rate path below.
        Double rate = currency == null ? null : PER_USD.get(currency.toUpperCase(Locale.ROOT));
        if (rate == null) {
            Logger.warn("CurrencyConverter", "no rate for " + currency);
            return 0;
        }
        // Units per dollar divide the value, e.g. 1500 JPY / 150.0 = 10.0 USD.
        return value / rate;
    }
}
