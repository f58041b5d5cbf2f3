/* Stand-in for the Facebook SDK (com.facebook.LoggingBehavior): the log category the project turns on. */
package com.facebook;

public enum LoggingBehavior {
    APP_EVENTS
}
