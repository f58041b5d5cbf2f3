/* Stand-in for Amazon APS's com.amazon.device.ads.AdError (handed on as a MAX local extra parameter; no members are called). */
package com.amazon.device.ads;

public class AdError {
}
