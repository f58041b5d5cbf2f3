/* Stand-in for the Adjust SDK (com.adjust.sdk) callback OnSdkVersionReadListener. */
package com.adjust.sdk;

public interface OnSdkVersionReadListener {
    void onSdkVersionRead(String sdkVersion);
}
