/*
 * Buffers named events in memory and uploads them in batches over HTTP. Callers add events through
 * enqueue, and enqueue, the lifecycle callbacks and a 60-second timer on the main handler all post
 * one coalesced flush message to a private HandlerThread, which runs flushQueue. Before any batch
 * goes out, the asynchronous request in sendRequest must succeed; that success sets the registered
 * flag and seeds the acknowledged sequence number, and until then flushQueue only starts that
 * request. sendBatch numbers events from the last acknowledged sequence and posts them
 * synchronously. Events from a failed post, and first-attempt events the server rejects, go back
 * to the head of pendingEvents, which is guarded by its own monitor while lock spans each whole
 * flush.
 */
package analytics.upload;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import strings.StringDecoder;

import analytics.UserInfo;

/**
 * 事件上报器
 */
public class EventUploader implements Decryptor {

    /**
     * Number of enqueue calls after which enqueue forces a flush instead of waiting for the timer.
     */
    private static final int BATCH_SIZE = 10;
    /**
     * The only message code the background handler acts on; it triggers flushQueue.
     */
    private static final int MSG_FLUSH = 1;
    private final Context context;
    /**
     * 待发送的事件队列
     */
    private final List<PendingEvent> pendingEvents = new LinkedList<>();
    /**
     * 事件分组
     */
    private final Map<String, List<PendingEvent>> eventsByKey = new HashMap<>();
    /**
     * Held across the drain, send and restore steps of flushQueue, while pendingEvents keeps its
     * own monitor so enqueue is not blocked during the network post.
     */
    private final Object lock = new Object();
    /**
     * Runs on the main handler every 60 seconds: it posts a flush to the background thread, then
     * re-arms itself, so the timer keeps going until cancelScheduledFlush removes it.
     */
    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            requestFlush();
            scheduleFlush();
        }
    };
    /**
     * Tag passed to each Logger call through getLogTag; subclasses can override getLogTag instead.
     */
    public String logTag = StringDecoder.decode("", "");
    protected String sessionId;
    /**
     * Set by restoreState; when non-empty, it and sessionId are added to each batch payload.
     */
    protected String savedToken;
    long lastFlushTime = 0L;
    int retryCount = 0;
    // 待发送的事件数量
    private int pendingCount = 0;
    /**
     * Bound to handlerThread's looper in initHandler; scheduleMessage uses it directly, so it must
     * exist before anything calls requestFlush.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    // 是否已注册
    private volatile boolean registered = false;
    // 是否正在请求中
    private volatile boolean requestInFlight = false;
    // 是否已启用
    private boolean enabled = true;
    private boolean sdkEnabled = false;
    // 序列号(表示上传的序列号)
    private long sequence = System.currentTimeMillis();
    /**
     * 已确认的序列号
     */
    private long lastAckSequence = 0L;

    /**
     * Order matters: context is needed by FeatureGate and the network checks, and initHandler must
     * run before the timer or a successful sendRequest can call requestFlush. The first request
     * fires when isRegistered() is true and the device is not on Wi-Fi, or when it is false and
     * the device is on Wi-Fi; in this class isRegistered() returns false, so only Wi-Fi starts it
     * here.
     */
    public EventUploader() {
        context = AppContext.get();
        sdkEnabled = FeatureGate.isEnabled(context);
        initHandler();
        scheduleFlush();
        if (isRegistered()) {
            if (!isWifi()) {
                sendRequest();
            }
        } else if (isWifi()) {
            sendRequest();
        }
    }

    /**
     * 发送上报请求
     */
    private void flushQueue() {
        if (!NetworkUtil.isNetworkConnected(context)) {
            // 网络不可用，跳过请求
            Logger.debug(getLogTag(), StringDecoder.decode("", ""));
            return;
        }
        // Batches go out only when isRegistered() or Wi-Fi holds and the registered field is true.
        // While the field is false, the method starts sendRequest instead and returns; it skips
        // that only when isRegistered() is true and the queue is empty. Events stay queued until
        // the request succeeds and asks for another flush.
        if (isRegistered() || isWifi()) {
            if (!registered) {
                if (!isRegistered() || pendingEvents.size() != 0) {
                    sendRequest();
                }
                return;
            }
        } else {
            Logger.debug(getLogTag(), StringDecoder.decode("", ""));
            return;
        }
        synchronized (lock) {
            if (!enabled) {
                Logger.debug(getLogTag(), StringDecoder.decode("", ""));
                // 仍然继续发送
            }
            List<PendingEvent> currentBatch;
            // All pending events move into currentBatch under the queue's monitor, so events
            // enqueued during the post land in the emptied queue and wait for a later batch;
            // BATCH_SIZE does not cap a batch.
            synchronized (pendingEvents) {
                if (this.pendingEvents.size() == 0) {
                    return;
                }
                currentBatch = new LinkedList<>();
                Iterator<PendingEvent> iterator = pendingEvents.iterator();
                while (iterator.hasNext()) {
                    currentBatch.add(iterator.next());
                    iterator.remove();
                }
            }
            if (!currentBatch.isEmpty()) {
                // The copy is what gets restored on failure. Each event is reset to seq id 0 and
                // status 0 so the next sendBatch numbers it again from lastAckSequence, which the
                // failed call already advanced. Example: with ack 5, a failed batch of three used
                // 6 to 8, and its retry uses 9 to 11.
                List<PendingEvent> savedEvents = new LinkedList<>(currentBatch);
                if (!sendBatch(currentBatch)) {
                    // 上报失败，将事件重新放回队列
                    for (PendingEvent event : savedEvents) {
                        event.setSeqId(0L);
                        event.setStatus(0);
                    }
                    synchronized (this.pendingEvents) {
                        // Inserted at index 0 so restored events stay ahead of anything enqueued
                        // during the failed post, in their original order.
                        this.pendingEvents.addAll(0, savedEvents);
                    }
                    currentBatch.clear();
                }
            }
        }
    }

    /**
     * synchronized together with the two flags allows at most one request outstanding and none
     * once registered. requestInFlight is set before the async call and cleared in both callbacks
     * and when building or starting the call throws.
     */
    private synchronized void sendRequest() {
        if (!registered && !requestInFlight) {
            if (!NetworkUtil.isNetworkConnected(context)) {
                return;
            }
            try {
                // 构建请求URL
                final String url = buildUrl(buildQuery());
                requestInFlight = true;
                HttpHelper.requestAsync(url, new okhttp3.Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        requestInFlight = false;
                        // isRetryAllowed returns false in this class, so nothing is retried here;
                        // a subclass returning true retries at once, with no delay or limit.
                        if (isRetryAllowed()) {
                            Logger.debug(getLogTag(), StringDecoder.decode("", ""));
                            sendRequest();
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // 标记请求结束
                        requestInFlight = false;
                        // Runs before the body is parsed, so the hook fires for each HTTP response
                        // whatever its content.
                        onRequestDone();
                        try {
                            String result = response.body().string();
                            if (result != null) {
                                JSONObject jsonObject = new JSONObject(result);
                                long status = jsonObject.getLong(StringDecoder.decode("", ""));
                                // Zero means success: the returned sequence id can only raise
                                // lastAckSequence, the registered flag then lets flushQueue send
                                // batches, and requestFlush sends whatever was queued meanwhile.
                                // Any other status is only reported.
                                if (status == 0) {
                                    // 请求成功
                                    long seqId = jsonObject.getJSONObject(StringDecoder.decode("", "")).getLong(StringDecoder.decode("", ""));
                                    updateLastAck(seqId);
                                    registered = true;
                                    // 立即发送事件
                                    requestFlush();
                                    Logger.debug(getLogTag(), StringDecoder.decode("", "") + seqId);
                                } else {
                                    // 请求失败
                                    try {
                                        NetworkUtil.reportError(AppContext.get(), StringDecoder.decode("", "") + status);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    NetworkUtil.reportError(AppContext.get(), StringDecoder.decode("", "") + url);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            // Parsing happens inside this try, so malformed JSON or a missing key
                            // ends here with registered left false.
                            requestInFlight = false;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                requestInFlight = false;
            }
        }
    }

    /**
     * Hook for subclasses; returning true makes onFailure call sendRequest again.
     */
    protected boolean isRetryAllowed() {
        return false;
    }

    /**
     * 调度刷新
     */
    private void scheduleFlush() {
        try {
            // Removing before posting keeps one pending timer even when scheduleFlush is called
            // repeatedly, for example through startScheduledFlush; exceptions from the main
            // handler are ignored.
            AppContext.getMainHandler().removeCallbacks(flushTask);
        } catch (Exception e) {
        }
        try {
            AppContext.getMainHandler().postDelayed(flushTask, 60000L);
        } catch (Exception e2) {
        }
    }

    /**
     * 初始化handler
     */
    private void initHandler() {
        HandlerThread thread = new HandlerThread(StringDecoder.decode("", ""));
        handlerThread = thread;
        thread.start();
        // Messages are handled on handlerThread, so flushQueue and its synchronous HttpHelper.post
        // do not run on the thread that asked for the flush.
        handler = new Handler(handlerThread.getLooper()) {
            @Override
            public void handleMessage(Message message) {
                super.handleMessage(message);
                if (message.what == MSG_FLUSH) {
                    flushQueue();
                }
            }
        };
    }

    /**
     * 请求刷新
     */
    private void requestFlush() {
        scheduleMessage(MSG_FLUSH);
    }

    /**
     * 是否已注册
     */
    protected boolean isRegistered() {
        // Returns false in this class. Subclasses can override it, which changes the constructor's
        // request condition, flushQueue's gating and the identity fields that sendBatch puts in
        // the payload.
        return false;
    }

    private boolean isWifi() {
        return WifiState.isWifi();
    }

    private long getLastAckSequence() {
        return this.lastAckSequence;
    }

    /**
     * 停止定时刷新事件
     */
    private void cancelScheduledFlush() {
        try {
            AppContext.getMainHandler().removeCallbacks(this.flushTask);
        } catch (Exception e) {
        }
    }

    protected String getLogTag() {
        return logTag;
    }

    protected String buildQuery() {
        // Query for the initial request: user id, token, current time and app id, joined with
        // fixed pieces from StringDecoder.
        return StringDecoder.decode("", "") + UserInfo.getUserId() + StringDecoder.decode("", "") + UserInfo.getUserToken() + StringDecoder.decode("", "") + System.currentTimeMillis() + StringDecoder.decode("", "") + ConfigHolder.getInstance().getAppId();
    }

    @Override
    public void onPause() {
        requestFlush();
    }

    protected String getBaseUrl() {
        // Read from preferences with an empty default; canonicalUrl takes scheme, host, path and
        // default query from it.
        return PrefsStore.getString(AppContext.get(), StringDecoder.decode("", ""), "");
    }

    @Override
    public void onSessionStart() {
        retryCount = 0;
        requestFlush();
    }

    @Override
    public void onSessionEnd() {
        requestFlush();
    }

    protected String buildEndpoint(String query) {
        return canonicalUrl(StringDecoder.decode("", ""), query);
    }

    private void scheduleMessage(int what) {
        // Dropping any flush that is still queued turns a burst of calls into one flushQueue run
        // instead of one per call.
        handler.removeMessages(what);
        handler.sendEmptyMessage(what);
    }

    /**
     * 上传事件
     */
    private boolean sendBatch(List<PendingEvent> pendingEvents) {
        // These values are read once per batch, before any event is numbered.
        long userId = UserInfo.getUserId();
        String featuresList = FeatureGate.getFeatureList(AppContext.get());
        int gateVersion = FeatureGate.getGateVersion(AppContext.get());
        int prefsVersion = PrefsStore.getVersion();
        JSONArray eventsArray = new JSONArray();
        JSONObject payload = new JSONObject();
        try {
            Iterator<PendingEvent> it = pendingEvents.iterator();
            // Numbering starts from the last acknowledged value. Each event with seq id 0 takes
            // the next number and advances the ack, while an already numbered event keeps its id.
            // Example: ack 5 and three new events give ids 6, 7, 8 and leave the ack at 8.
            long seqId = getLastAckSequence();
            long maxSeqId = seqId;
            // 遍历并计算序列号
            while (it.hasNext()) {
                PendingEvent next = it.next();
                // status counts send attempts; handleSendResponse requeues an event only while
                // this count is 1.
                next.setStatus(next.getStatus() + 1);
                if (next.getSeqId() == 0) {
                    seqId++;
                    updateLastAck(seqId);
                    next.setSeqId(seqId);
                    next.setTag(ConfigHolder.getInstance().getCurrentTag());
                }
                // maxSeqId takes the seq id of the last event iterated rather than a running
                // maximum.
                maxSeqId = next.getSeqId();
                JSONObject eventJson = new JSONObject();
                eventJson.put(StringDecoder.decode("", ""), next.getSeqId());
                eventJson.put(StringDecoder.decode("", ""), next.getTag());
                eventJson.put(StringDecoder.decode("", ""), next.getVersionCode());
                eventJson.put(StringDecoder.decode("", ""), next.getEventName());
                eventJson.put(StringDecoder.decode("", ""), next.getListener().getValue());
                eventsArray.put(eventJson);
            }
            // When isRegistered() is true, Wi-Fi sends the user id and token and other networks
            // send device and identity JSON; otherwise the user id and token are sent.
            if (isRegistered()) {
                if (WifiState.isWifi()) {
                    payload.put(StringDecoder.decode("", ""), userId);
                    payload.put(StringDecoder.decode("", ""), UserInfo.getUserToken());
                } else {
                    payload.put(StringDecoder.decode("", ""), DeviceInfo.getDeviceInfoJson(AppContext.get()));
                    payload.put(StringDecoder.decode("", ""), DeviceInfo.getIdentityJson(AppContext.get()));
                }
            } else {
                payload.put(StringDecoder.decode("", ""), userId);
                payload.put(StringDecoder.decode("", ""), UserInfo.getUserToken());
            }
            payload.put(StringDecoder.decode("", ""), ConfigHolder.getInstance().getAppId());
            payload.put(StringDecoder.decode("", ""), ConfigHolder.getInstance().getChannel());
            payload.put(StringDecoder.decode("", ""), ConfigHolder.getInstance().getAppVersion());
            if (!TextUtils.isEmpty(savedToken)) {
                payload.put(StringDecoder.decode("", ""), savedToken);
                payload.put(StringDecoder.decode("", ""), sessionId);
            }
            payload.put(StringDecoder.decode("", ""), maxSeqId);
            payload.put(StringDecoder.decode("", ""), prefsVersion);
            payload.put(StringDecoder.decode("", ""), featuresList);
            payload.put(StringDecoder.decode("", ""), gateVersion);
            payload.put(StringDecoder.decode("", ""), eventsArray);
            // Goes up by one per batch and is lifted to the current time when behind, so it never
            // repeats and never trails the clock: 1000 becomes 1001 at time 900, but 2000 at time
            // 2000.
            sequence += 1L;
            long currentTimeMillis = System.currentTimeMillis();
            if (sequence < currentTimeMillis) {
                sequence = currentTimeMillis;
            }
            payload.put(StringDecoder.decode("", ""), sequence);
            Logger.info(getLogTag(), StringDecoder.decode("", "") + maxSeqId + StringDecoder.decode("", "") + sequence);
            // 发送请求
            String payloadJson = payload.toString();
            String endpoint = buildEndpoint("");
            // Synchronous post on the handler thread; a null result counts as failure, so
            // flushQueue restores the whole batch.
            String sendResult = HttpHelper.post(endpoint, payloadJson);
            if (Logger.isDebugEnabled()) {
                Logger.debug(getLogTag(), StringDecoder.decode("", "") + sendResult);
            }
            if (sendResult == null) {
                // 上报请求异常
                try {
                    NetworkUtil.reportError(AppContext.get(), StringDecoder.decode("", "") + endpoint);
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
            // 处理返回结果
            try {
                JSONObject result = new JSONObject(sendResult);
                // Only a zero status counts as success; a non-zero status or an unparsable reply
                // returns false and the whole batch is requeued.
                if (result.getLong(StringDecoder.decode("", "")) == 0) {
                    handleSendResponse(result.getJSONObject(StringDecoder.decode("", "")), pendingEvents);
                    return true;
                }
                return false;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 处理发送结果
     */
    private void handleSendResponse(JSONObject result, List<PendingEvent> pendingEvents) {
        long lastSeqId;
        try {
            // If either key is missing, the exception skips the retries and the ack update, yet
            // sendBatch has already returned true for the batch.
            lastSeqId = result.getLong(StringDecoder.decode("", ""));
            JSONArray eventsArrays = result.getJSONArray(StringDecoder.decode("", ""));
            // 需要重新发送的事件
            List retryEvents = new LinkedList<>();
            if (eventsArrays != null && eventsArrays.length() > 0 && pendingEvents != null && pendingEvents.size() > 0) {
                for (int i = 0; i < eventsArrays.length(); i++) {
                    JSONObject item = eventsArrays.getJSONObject(i);
                    long seqId = item.getLong(StringDecoder.decode("", ""));
                    int status = item.getInt(StringDecoder.decode("", ""));
                    // Status -1 marks an event for resending; it is matched by seq id against
                    // every event in the batch.
                    if (status == -1) {
                        // 重试
                        Logger.info(getLogTag(), StringDecoder.decode("", "") + seqId);
                        for (PendingEvent event : pendingEvents) {
                            if (event.getSeqId() == seqId) {
                                Logger.info(getLogTag(), StringDecoder.decode("", "") + seqId + StringDecoder.decode("", "") + event.getStatus());
                                // Only first-attempt events are reset and requeued; an event
                                // rejected on a later attempt is not put back.
                                if (event.getStatus() == 1) {
                                    event.setSeqId(0L);
                                    event.setStatus(0);
                                    retryEvents.add(event);
                                }
                            }
                        }
                    }
                }
            }
            // 更新确认的序列号
            updateLastAck(lastSeqId);
            // 将需要重试的事件放回队列
            if (!retryEvents.isEmpty()) {
                // Placed at the head so retried events go out before newer ones.
                synchronized (this.pendingEvents) {
                    this.pendingEvents.addAll(0, retryEvents);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes events whose assigned seq id is at or below lastSeqId, while unnumbered events with
     * id 0 stay. Example: with 7, ids 0, 5 and 9 leave 0 and 9.
     */
    private void removeExpired(List<PendingEvent> list, int lastSeqId) {
        Iterator it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            PendingEvent next = (PendingEvent) it.next();
            if (next.getSeqId() != 0 && lastSeqId >= next.getSeqId()) {
                Logger.info(getLogTag(), StringDecoder.decode("", "") + next.getSeqId());
                it.remove();
            }
        }
    }

    /**
     * Runs removeExpired on each list and drops map entries whose list ends up empty; a null map
     * is ignored.
     */
    private void removeExpiredFromMap(Map<Long, List<PendingEvent>> seqMap, int lastSeqId) {
        if (seqMap == null) {
            return;
        }
        Iterator<Map.Entry<Long, List<PendingEvent>>> iterator = seqMap.entrySet().iterator();
        while (iterator.hasNext()) {
            List<PendingEvent> value = iterator.next().getValue();
            removeExpired(value, lastSeqId);
            if (value.isEmpty()) {
                iterator.remove();
            }
        }
    }

    /**
     * Joins scheme, a separator, host, the base path without one trailing slash, path, and then
     * the query. An empty query falls back to the base URL's own query; otherwise a base query
     * that differs from a fixed StringDecoder value is prefixed with a separator. Uri.getHost
     * omits port and user info, and any exception yields an empty string.
     */
    protected String canonicalUrl(String path, String query) {
        String result = "";
        try {
            String url = getBaseUrl();
            if (Logger.isDebugEnabled()) {
                Logger.debug(getLogTag(), StringDecoder.decode("", "") + url);
            }
            // 解析URL
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String endpoint = uri.getPath();
            String params = uri.getQuery();
            if (TextUtils.isEmpty(query)) {
                query = params;
            } else if (!TextUtils.isEmpty(params) && !TextUtils.equals(params, StringDecoder.decode("", ""))) {
                query = params + StringDecoder.decode("", "") + query;
            }
            if (Logger.isDebugEnabled()) {
                Logger.debug(getLogTag(), StringDecoder.decode("", "") + scheme + StringDecoder.decode("", "") + host + StringDecoder.decode("", "") + endpoint + StringDecoder.decode("", "") + query);
            }
            // 拼接完整地址
            if (!TextUtils.isEmpty(endpoint)) {
                // Example: a base path of "/api/" becomes "/api" before path is appended.
                if (endpoint.length() > 0 && endpoint.charAt(endpoint.length() - 1) == '/') {
                    endpoint = endpoint.substring(0, endpoint.length() - 1);
                }
            }
            result = scheme + StringDecoder.decode("", "") + host + endpoint + path + (TextUtils.isEmpty(query) ? "" : StringDecoder.decode("", "") + query);
            if (Logger.isDebugEnabled()) {
                Logger.debug(getLogTag(), StringDecoder.decode("", "") + path + StringDecoder.decode("", "") + result);
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 更新刷新确认序号
     */
    private void updateLastAck(long seqId) {
        // Keeps lastAckSequence from ever going down: a smaller or equal value is only logged.
        if (lastAckSequence < seqId) {
            lastAckSequence = seqId;
        } else {
            Logger.info(getLogTag(), StringDecoder.decode("", ""));
        }
    }

    protected String buildUrl(String query) {
        return canonicalUrl(StringDecoder.decode("", ""), query);
    }

    /**
     * 将事件添加到队列
     */
    @Override
    public void enqueue(String eventName, Callback callback, boolean flushImmediately) {
        // Counts calls since the last threshold flush, not the queue size, and is updated without
        // locking. Example: the ninth call leaves 9; the tenth reaches BATCH_SIZE, resets it to 0
        // and requests a flush.
        pendingCount++;
        synchronized (pendingEvents) {
            pendingEvents.add(new PendingEvent(eventName, callback));
        }
        Logger.debug(getLogTag(), StringDecoder.decode("", "") + eventName);
        // 如果达到上限，则立即上报
        if (pendingCount >= BATCH_SIZE || flushImmediately) {
            pendingCount = 0;
            requestFlush();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabling requests a flush at once; disabling does not stop flushQueue from sending.
        this.enabled = enabled;
        if (enabled) {
            requestFlush();
        }
    }

    @Override
    public void startScheduledFlush() {
        scheduleFlush();
    }

    @Override
    public void restoreState(Bundle state) {
        // Missing keys default to empty, which keeps the token and session out of batch payloads.
        if (state != null) {
            savedToken = state.getString(StringDecoder.decode("", ""), "");
            sessionId = state.getString(StringDecoder.decode("", ""), "");
        }
    }

    @Override
    public void onResume() {
    }

    @Override
    public boolean isSuspended() {
        return false;
    }

    /**
     * Hook for subclasses, called on each HTTP response to the initial request after
     * requestInFlight is cleared.
     */
    protected void onRequestDone() {
    }
}
