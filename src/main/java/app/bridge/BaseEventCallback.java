/*
 * Turns each EventCallback method into one call to the abstract dispatch, with a method label
 * looked up through LookupStrings.StringDecoder and the payload as a string, so a subclass can
 * handle every event in one place. Boolean callbacks return whatever dispatch returns, and void
 * ones ignore it.
 */
package app.bridge;

public abstract class BaseEventCallback implements EventCallback {
    /**
     * Subclasses implement this; method is the label chosen by the calling callback and message is
     * the payload, which may be empty. Its result becomes the answer of every boolean callback.
     */
    protected abstract boolean dispatch(String method, String message);

    public void onStart() {
        // onStart has no argument, so a second looked-up string is sent as the message.
        dispatch(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
    }

    public void onMessage(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean onRequest(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean onVerify(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean onLaunch(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onLoad(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onEvent(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onFail(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean isReady(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onRemove(String message) {
        // The incoming message is dropped and an empty string is sent instead; onHide and onCancel
        // do the same.
        dispatch(LookupStrings.StringDecoder.decode("", ""), "");
    }

    public void onUpdate(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onShow(String message) {
        // Concatenating with "" turns a null message into the text "null" instead of passing null
        // to dispatch.
        dispatch(LookupStrings.StringDecoder.decode("", ""), "" + message);
    }

    public boolean canOpen(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean canClose(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onHide(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), "");
    }

    public boolean onIntercept(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean onSubmit(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onCancel(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), "");
    }

    public void onSuccess(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onProgress(String message) {
        dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public boolean isAllowed(String message) {
        return dispatch(LookupStrings.StringDecoder.decode("", ""), message);
    }

    public void onClose() {
        // onClose has no payload, so an empty message is sent.
        dispatch(LookupStrings.StringDecoder.decode("", ""), "");
    }

    public void onCode(int code) {
        // The int is sent as its decimal text, so a code of 404 arrives as "404".
        dispatch(LookupStrings.StringDecoder.decode("", ""), "" + code);
    }
}
