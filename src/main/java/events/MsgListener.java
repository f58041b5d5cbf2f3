/*
 * Callback for messages sent on AppEventSender, always called on the main thread with the code and
 * the sender's object.
 */
package events;

/** Receives the int-coded messages sent on {@link AppEventSender}. */
public interface MsgListener {
    void onMsg(int key, Object args);
}
