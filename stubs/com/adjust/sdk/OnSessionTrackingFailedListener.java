/* Stand-in for the Adjust SDK (com.adjust.sdk) callback OnSessionTrackingFailedListener. */
package com.adjust.sdk;

public interface OnSessionTrackingFailedListener {
    void onSessionTrackingFailed(AdjustSessionFailure failure);
}
