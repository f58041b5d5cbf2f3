/*
 * The nested Logger only forwards log(tag, msg) to analytics.upload.Logger; neither class can be
 * instantiated.
 */
package websocket;

/** WebSocketClient's name for the one logger, analytics.upload.Logger. */
public final class Logging {
    private Logging() {
    }

    public static final class Logger {
        private Logger() {
        }

        public static void log(String tag, String msg) {
            analytics.upload.Logger.log(tag, msg);
        }
    }
}
