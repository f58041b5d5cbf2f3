/*
 * Implements every EventCallback method by writing a debug log line under one tag and doing
 * nothing else. Every boolean method returns false, so any question asked through it gets a no.
 * Some methods append the message to the log text and others leave it out.
 */
package app.bridge;

import analytics.upload.Logger;

public class NoopCallback implements EventCallback {
    /**
     * Looked up once when the class loads and shared by every log call below.
     */
    private static String TAG = LookupStrings.StringDecoder.decode("", "");

    @Override
    public void onStart() {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }

    @Override
    public void onMessage(String message) {
        // The message is appended after a looked-up prefix; a null message ends the text with
        // "null".
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public boolean onRequest(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        // Always false, so a caller sees the request as declined.
        return false;
    }

    @Override
    public boolean onVerify(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public boolean onLaunch(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public void onLoad(String message) {
        // Load, event, fail, update, success and progress messages are logged in full, in the same
        // way as onMessage.
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public void onEvent(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public void onFail(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public boolean isReady(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public void onRemove(String message) {
        // The message is ignored; only fixed text is logged.
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }

    @Override
    public void onUpdate(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public void onShow(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }

    @Override
    public boolean canOpen(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public boolean canClose(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public void onHide(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }

    @Override
    public boolean onIntercept(String message) {
        // Unlike the other boolean methods, this one logs the message, but it still returns false.
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
        return false;
    }

    @Override
    public boolean onSubmit(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public void onCancel(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }

    @Override
    public void onSuccess(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public void onProgress(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", "") + message);
    }

    @Override
    public boolean isAllowed(String message) {
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
        return false;
    }

    @Override
    public void onClose() {
        // onClose has no payload, so only fixed text is logged.
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }

    @Override
    public void onCode(int code) {
        // The code is not included in the log line.
        Logger.debug(TAG, LookupStrings.StringDecoder.decode("", ""));
    }
}
