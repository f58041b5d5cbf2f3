/* Stand-in for the Adjust SDK (com.adjust.sdk) callback OnAttributionReadListener. */
package com.adjust.sdk;

public interface OnAttributionReadListener {
    void onAttributionRead(AdjustAttribution attribution);
}
