/* Stand-in for Amazon APS's com.amazon.device.ads.MRAIDPolicy. */
package com.amazon.device.ads;

public enum MRAIDPolicy {
    CUSTOM
}
