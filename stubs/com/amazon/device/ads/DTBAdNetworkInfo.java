/* Stand-in for Amazon APS's com.amazon.device.ads.DTBAdNetworkInfo: holds the network it is given. */
package com.amazon.device.ads;

public class DTBAdNetworkInfo {
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network) {
        this.network = network;
    }

    DTBAdNetwork getAdNetwork() {
        return network;
    }
}
