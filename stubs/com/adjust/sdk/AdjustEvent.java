/* Stand-in for the Adjust SDK (com.adjust.sdk) AdjustEvent: an event token (6 characters) with optional revenue and order id. */
package com.adjust.sdk;

import android.util.Log;

public class AdjustEvent {
    private static final String TAG = "AdjustEvent";

    final String eventToken;
    Double revenue;
    String currency;
    String orderId;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
        Log.d(TAG, "new event token=" + eventToken);
    }

    public void setRevenue(double revenue, String currency) {
        Log.d(TAG, "setRevenue " + revenue + " " + currency);
        if (revenue < 0 || currency == null || currency.isEmpty()) {
            Log.e(TAG, "Invalid revenue " + revenue + " " + currency);
            return;
        }
        this.revenue = revenue;
        this.currency = currency;
    }

    public void setOrderId(String orderId) {
        Log.d(TAG, "setOrderId " + orderId);
        this.orderId = orderId;
    }

    boolean isValid() {
        return eventToken != null && eventToken.length() == 6;
    }
}
