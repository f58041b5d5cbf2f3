/* Stand-in for the Adjust SDK (com.adjust.sdk) callback OnEventTrackingFailedListener. */
package com.adjust.sdk;

public interface OnEventTrackingFailedListener {
    void onEventTrackingFailed(AdjustEventFailure failure);
}
