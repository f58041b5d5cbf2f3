/*
 * Declares the callbacks that LoginManager2.initialize passes to LogSink. The boolean methods let
 * an implementer answer a question, and the void ones only notify. BaseEventCallback routes all of
 * them to one dispatch method, and NoopCallback only logs them.
 */
package app.bridge;

public interface EventCallback {
    boolean canClose(String message);

    boolean canOpen(String message);

    boolean isAllowed(String message);

    boolean isReady(String message);

    void onCancel(String message);

    void onClose();

    /**
     * The only callback that takes a number instead of a string message.
     */
    void onCode(int code);

    void onEvent(String message);

    void onFail(String message);

    void onHide(String message);

    boolean onIntercept(String message);

    boolean onLaunch(String message);

    void onLoad(String message);

    void onMessage(String message);

    void onProgress(String message);

    boolean onRequest(String message);

    void onShow(String message);

    void onStart();

    boolean onSubmit(String message);

    void onSuccess(String message);

    void onUpdate(String message);

    boolean onVerify(String message);

    void onRemove(String message);
}
