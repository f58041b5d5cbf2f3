/*
 * Turns game JSON messages into AppEventSender events. parse reads the code and picks the payload.
 * The three public methods differ only in how they check for a listener. prepare stores one parse
 * under the exact message text, so a canHandle call followed by handle on that same text reads the
 * JSON only once. The cache fields and the lookup share the instance lock.
 */
package messaging;

import android.app.Activity;
import analytics.upload.Logger;

import org.json.JSONObject;

import events.AppEventSender;
import protocol.Response;

/**
 * Routes the game's string messages onto the event bus. A message is JSON {"code": int, ...}: with
 * "action"/"body" it travels as a protocol.Response (a server push), else its "data" value travels as is.
 * prepare() parses a message once; canHandle() says whether a listener waits for its code.
 */
public class MessageRouter {
    private static final String TAG = "MessageRouter";
    private static final MessageRouter instance = new MessageRouter();
    /**
     * A one-entry cache. Both fields are always written together, under the lock.
     */
    private String preparedText;
    private Parsed prepared;

    private static final class Parsed {
        final int code;
        final Object payload;

        Parsed(int code, Object payload) {
            this.code = code;
            this.payload = payload;
        }
    }

    public static MessageRouter getInstance() {
        return instance;
    }

    public synchronized void prepare(String message) {
        preparedText = message;
        prepared = parse(message);
    }

    public boolean canHandle(String message) {
        Parsed parsed = parsed(message);
        // Unreadable text and a code with no listener both answer false.
        return parsed != null && AppEventSender.getInstance().hasListener(parsed.code);
    }

    /** Sends a message that canHandle accepted. */
    public void handle(Activity activity, String message) {
        Parsed parsed = parsed(message);
        // handle does no listener check of its own, and drops an unreadable message without
        // logging it.
        if (parsed != null) {
            AppEventSender.getInstance().send(parsed.code, parsed.payload);
        }
    }

    /** Sends a message without the canHandle check; an unreadable one is dropped. */
    public void deliver(Activity activity, String message) {
        Parsed parsed = parsed(message);
        if (parsed == null) {
            Logger.warn(TAG, "dropped unreadable message " + message);
            return;
        }
        // A missing listener is only logged here; the send still goes out.
        if (!AppEventSender.getInstance().hasListener(parsed.code)) {
            Logger.warn(TAG, "no listener for code " + parsed.code);
        }
        AppEventSender.getInstance().send(parsed.code, parsed.payload);
    }

    private synchronized Parsed parsed(String message) {
        // The match is by string equality. Any other text is parsed fresh, and the cache is left
        // unchanged.
        if (prepared != null && message != null && message.equals(preparedText)) {
            return prepared;
        }
        return parse(message);
    }

    private static Parsed parse(String message) {
        try {
            JSONObject obj = new JSONObject(message);
            if (!obj.has("code")) {
                return null;
            }
            int code = obj.getInt("code");
            // Example: {"code":5,"action":"push"} gives Response("push", ""), because optString
            // turns a missing body into an empty string. {"code":5,"data":3} gives the payload 3.
            if (obj.has("action") || obj.has("body")) {
                return new Parsed(code, new Response(obj.optString("action"), obj.optString("body")));
            }
            Object data = obj.opt("data");
            // A JSON null, or no data key at all, both give a null payload.
            return new Parsed(code, data == JSONObject.NULL ? null : data);
        } catch (Exception e) {
            // Bad JSON, or a code that cannot be read as an int, ends here as null.
            return null;
        }
    }
}
