package app.bridge;

public interface EventCallback {
    boolean canClose(String str);

    boolean canOpen(String str);

    boolean isAllowed(String str);

    boolean isReady(String str);

    void onCancel(String str);

    void onClose();

    void onCode(int i);

    void onEvent(String str);

    void onFail(String str);

    void onHide(String str);

    boolean onIntercept(String str);

    boolean onLaunch(String str);

    void onLoad(String str);

    void onMessage(String str);

    void onProgress(String str);

    boolean onRequest(String str);

    void onShow(String str);

    void onStart();

    boolean onSubmit(String str);

    void onSuccess(String str);

    void onUpdate(String str);

    boolean onVerify(String str);

    void onRemove(String str);
}
