/*
 * Passes a conversion to the attribution tracker with the currency always "USD", so usd must
 * already be converted to dollars.
 */
package conversion;

import attribution.AdjustTracker;

/** Reports a purchase conversion (value in US dollars) to attribution. */
public class ConversionReporter {

    public void report(String type, double usd, String orderId) {
        AdjustTracker.trackEventByName(type, usd, "USD", orderId);
    }
}
