/* Stand-in for the Adjust SDK (com.adjust.sdk) callback OnAdidReadListener. */
package com.adjust.sdk;

public interface OnAdidReadListener {
    void onAdidRead(String adid);
}
