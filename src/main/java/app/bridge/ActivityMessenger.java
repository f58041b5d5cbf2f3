/*
 * Forwards string messages from an activity to the shared MessageRouter and runs the handling on
 * the main thread through the runtime's main handler. sendMessage checks on the calling thread
 * whether the router can handle the message and returns that answer. postMessage skips the check
 * and always queues delivery. sendMessageDirect logs and then calls sendMessage.
 */
package app.bridge;

import android.app.Activity;

import analytics.upload.Logger;

public class ActivityMessenger {
    private static String TAG = LookupStrings.StringDecoder.decode("", "");

    public static boolean sendMessage(final Activity activity, final String message) {
        Logger.info(TAG, LookupStrings.StringDecoder.decode("", ""));
        // prepare runs before canHandle, so the check sees the prepared message; if canHandle says
        // no, nothing is queued and the caller gets false.
        messaging.MessageRouter.getInstance().prepare(message);
        if (!messaging.MessageRouter.getInstance().canHandle(message)) {
            return false;
        }
        runtime.AppRuntime.getMainHandler().post(new Runnable() {
            public void run() {
                messaging.MessageRouter.getInstance().handle(activity, message);
            }
        });
        // True only means handling was queued; handle runs later on the main thread.
        return true;
    }

    public static void postMessage(final Activity activity, final String message) {
        Logger.info(TAG, LookupStrings.StringDecoder.decode("", ""));
        runtime.AppRuntime.getMainHandler().post(new Runnable() {
            public void run() {
                messaging.MessageRouter.getInstance().deliver(activity, message);
            }
        });
    }

    public static void sendMessageDirect(Activity activity, String message) {
        Logger.info(TAG, LookupStrings.StringDecoder.decode("", ""));
        sendMessage(activity, message);
    }
}
