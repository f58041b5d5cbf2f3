/*
 * Holds the build-time feature tag set, empty here, and its version number for ConfigManager.
 */
package config;

/** Feature tags fixed at build time; ConfigManager hands them on as its tags. */
public final class FeatureGate {
    public static final String[] TAGS = {};
    /** Version of the tag set; raised whenever TAGS change. */
    public static final int VERSION = 1;

    private FeatureGate() {
    }
}
