/* Stand-in for the Adjust SDK (com.adjust.sdk) callback OnAttributionChangedListener. */
package com.adjust.sdk;

public interface OnAttributionChangedListener {
    void onAttributionChanged(AdjustAttribution attribution);
}
