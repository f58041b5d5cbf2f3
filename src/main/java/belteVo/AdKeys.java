/*
 * Defines eleven public string constants, each computed once at class initialization by
 * StringDecoder.decode and fixed afterwards, so every read gets the same value for the life of the
 * class.
 */
package belteVo;

import strings.StringDecoder;

public class AdKeys {

    /**
     * Each constant is static and final, so the decode call runs a single time, not on every read.
     */
    public final static String AD_KEY_01 = (StringDecoder.decode("",""));
    public final static String AD_KEY_02 = (StringDecoder.decode("",""));
    public final static String AD_KEY_03 = (StringDecoder.decode("",""));
    public final static String AD_KEY_04 = (StringDecoder.decode("",""));
    public final static String AD_KEY_05 = (StringDecoder.decode("",""));
    public final static String AD_KEY_06 = (StringDecoder.decode("",""));
    public final static String AD_KEY_07 = (StringDecoder.decode("",""));
    public final static String AD_KEY_08 = (StringDecoder.decode("",""));
    public final static String AD_KEY_09 = (StringDecoder.decode("",""));
    public final static String AD_KEY_10 = (StringDecoder.decode("",""));
    public final static String AD_KEY_11 = (StringDecoder.decode("",""));
}
