/*
 * Listener with ten callbacks, each taking one String: a tag, or progress text for onProgress.
 */
package callback;

public interface StringCallback {

    void onStart(String tag);

    void onFinish(String tag);

    void onFailure(String tag);

    void onSuccess(String tag);

    void onProgress(String progress);

    void onCancel(String tag);

    void onLoaded(String tag);

    void onShown(String tag);

    void onClosed(String tag);

    void onFinished(String tag);
}
