/*
 * Holds one queued event: its name, its callback (whose getValue supplies the uploaded payload),
 * the app version captured at creation, and the sequence number assigned during batching, where 0
 * means not yet numbered.
 */
package analytics.upload;

/**
 * 表示等待发送的事件
 */
class PendingEvent {
    /**
     * 序列号，如果未申请到序列号，为0
     */
    private long seqId = 0;
    private String eventName;

    private Callbacks.Callback listener;
    private int status = 0;

    // 创建事件时记录当前的版本号
    private int versionCode = PrefsStore.getAppVersion();

    private String tag;

    PendingEvent(String eventName, Callbacks.Callback listener) {
        this.eventName = eventName;
        this.listener = listener;
    }

    long getSeqId() {
        return seqId;
    }

    public String getTag() {
        return tag;
    }

    int getVersionCode() {
        return versionCode;
    }

    Callbacks.Callback getListener() {
        return listener;
    }

    String getEventName() {
        return eventName;
    }

    public int getStatus() {
        return status;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * EventQueue sets this while building a batch and resets it to 0 when the server rejects the
     * sequence, which lets the next batch renumber the event.
     */
    void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
