/* Stand-in for the Adjust SDK (com.adjust.sdk) log level: the level the project sets. */
package com.adjust.sdk;

public enum LogLevel {
    /**
     * Only VERBOSE here; Adjust's LogLevel also has other levels, such as DEBUG and ERROR.
     */
    VERBOSE
}
