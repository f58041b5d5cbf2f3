/*
 * Buffers named events in memory and uploads them to a server in batches on a dedicated worker
 * thread, keeping first-in-first-out order. enqueue appends to the shared pending list and posts
 * message 1. The worker's handler then calls flushPending, which, when the network is up and a
 * positive user id exists, drains the whole list and hands it to sendBatch. buildBatchJson gives
 * each unnumbered event the next sequence number from a counter persisted in preferences, first
 * fetching a starting value from the server when that counter is 0. Failed batches go back to the
 * head of the list, and startWorker must run before enqueue or scheduleMessage.
 */
package analytics.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.UserInfo;

/**
 * 这个类用来管理发送队列，保证事件先进先出
 */

class EventQueue {
    /**
     * Shared between enqueue callers and the worker thread; every access is synchronized on this
     * list, and failed batches are reinserted at index 0 so they go out before newer events.
     */
    private final List<PendingEvent> pending = new LinkedList<>();
    private static String logTag = igq.Yp4u.Jg("", "");
    private Context context = AppContext.get();
    /**
     * The thread and handler are assigned only in startWorker; until then scheduleMessage has no
     * handler to post to.
     */
    private HandlerThread workerThread;
    private Handler workerHandler;

    /**
     * Runs on the worker thread with a batch already removed from pending. A failure before a
     * parseable reply (no JSON built, a null HTTP result, or an unparsable reply) puts the whole
     * batch back at the head of pending. A nonzero reply code is logged, and only code -1 puts
     * anything back.
     */
    private void sendBatch(final List<PendingEvent> batch) {
        // 记录尚未分配序列号的事件，序列号被重置时把它们重新入队
        final List<PendingEvent> needRegList = new LinkedList<>();
        // This list is built before buildBatchJson runs, because that call numbers these events;
        // afterwards they could not be told apart from events numbered in an earlier attempt.
        for(PendingEvent pendingEvent : batch) {
            if(pendingEvent.getSeqId() == 0) {
                needRegList.add(pendingEvent);
            }
        }

        JSONObject theJson = buildBatchJson(batch);
        if(theJson == null) {
            Logger.e(logTag, igq.Yp4u.Jg("", ""));
            synchronized (pending) {
                pending.addAll(0, batch);
            }
            return;
        }
        final String jsonStr = theJson.toString();
        Logger.d(logTag, igq.Yp4u.Jg("", "") + jsonStr);

        final String url = buildUrl(igq.Yp4u.Jg("", ""));
        String retVal = HttpHelper.post(url, jsonStr);
        if (retVal == null) {
            Logger.d(logTag, igq.Yp4u.Jg("", "") + jsonStr);
            // 说明异常了，重新塞回队列，等待下次发送
            synchronized (pending) {
                pending.addAll(0, batch);
            }
            return;
        }

        try {
            final JSONObject jsonObject = new JSONObject(retVal);
            int errorCode = jsonObject.getInt(igq.Yp4u.Jg("", ""));
            Logger.d(logTag, igq.Yp4u.Jg("", "") + retVal);
            if (errorCode != 0) {
                Logger.e(logTag, igq.Yp4u.Jg("", "") + retVal);
            }
            // On -1 the stored counter is cleared so the next buildBatchJson asks the server for a
            // fresh starting value. Only the events numbered in this attempt are reset and
            // requeued; the rest of the batch is not put back.
            if(errorCode == -1) {
                // 重置序列号，未分配序列号的事件重新入队
                saveSeqId(0);

                for(PendingEvent pendingEvent : needRegList) {
                    pendingEvent.setSeqId(0);
                }

                synchronized (pending) {
                    pending.addAll(0, needRegList);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            synchronized (pending) {
                pending.addAll(0, batch);
            }
        }
    }

    /**
     * 将内存待发送的队列事件打包发送给服务器
     */
    private void flushPending() {
        final boolean connected = NetworkUtil.isNetworkConnected(context);
        // Returns with pending untouched when offline or without a positive user id, so events
        // keep accumulating until a later message finds both conditions met.
        if (!connected || UserInfo.getUserId() <= 0) {
            Logger.d(logTag, igq.Yp4u.Jg("", ""));
            return;
        }

        final List<PendingEvent> batch;
        synchronized (pending) {
            if (pending.size() == 0) {
                return;
            }
            // The list is copied and cleared under the lock so enqueue can keep adding events
            // while the network calls run outside it.
            batch = new LinkedList<>(pending);
            pending.clear();
        }

        sendBatch(batch);
    }

    /**
     * 启动一个工作线程，执行队列工作
     */
    public void startWorker() {
        workerThread = new HandlerThread(igq.Yp4u.Jg("", ""));
        workerThread.start();
        // The handler is bound to the worker thread's looper, so flushPending and its blocking
        // HTTP calls never run on the caller's thread.
        workerHandler = new Handler(workerThread.getLooper()) {
            @Override
            public void handleMessage(final Message msg) {
                super.handleMessage(msg);

                if (msg.what == 1) {
                    // 正常提交数据的消息
                    flushPending();
                }
            }
        };
    }

    void stopWorker() {
        if (workerHandler != null) {
            workerHandler.removeCallbacksAndMessages(workerHandler);
        }
        if (workerThread != null) {
            workerThread.quit();
        }
    }

    /**
     * 把事件放到发送队列中
     *
     * @param eventName event名
     * @param listener  listener，用来保存相关信息的
     */
    void enqueue(final String eventName, final Callbacks.Callback listener) {
        synchronized (pending) {
            pending.add(new PendingEvent(eventName, listener));
        }
        Logger.d(logTag, igq.Yp4u.Jg("", ""));
        scheduleMessage(1);
    }

    /**
     * 给定一个消息类型，发送一个消息到队列的
     */
    void scheduleMessage(final int msgWhat) {
        // 先移除同类型的旧消息
        workerHandler.removeMessages(msgWhat);
        // Bursts are coalesced: ten quick enqueue calls leave at most one pending message 1
        // waiting, and the single flush that follows takes all ten events.
        workerHandler.sendEmptyMessage(msgWhat);
    }

    /**
     * 创建上传的json
     *
     * @param pendingEventList 发送队列
     */
    private JSONObject buildBatchJson(final List<PendingEvent> pendingEventList) {
        final String userId = String.valueOf(UserInfo.getUserId());
        final int versionCode = PrefsStore.getAppVersion();

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonRetVal = new JSONObject();

        try {
            // The counter holds the last number handed out; 0 means none is known, and one must be
            // fetched from the server.
            long seqId = loadSeqId();

            if (seqId == 0) {
                JSONObject jsonToken = new JSONObject();
                jsonToken.put(igq.Yp4u.Jg("", ""), userId);

                Logger.d(logTag, igq.Yp4u.Jg("", ""));
                String theJsonTokenStr = jsonToken.toString();
                final String url = buildUrl(igq.Yp4u.Jg("", ""));
                String retVal = HttpHelper.post(url, theJsonTokenStr);
                if (retVal == null) {
                    Logger.e(logTag, igq.Yp4u.Jg("", ""));
                    // A null return makes sendBatch put the whole batch back for a later attempt.
                    return null;
                }

                final JSONObject jsonObject = new JSONObject(retVal);
                final int errorCode = jsonObject.optInt(igq.Yp4u.Jg("", ""));

                if (errorCode != 0) {
                    Logger.e(logTag, igq.Yp4u.Jg("", "") + errorCode);
                    return null;
                }

                seqId = jsonObject.optLong(igq.Yp4u.Jg("", ""));
            }

            // The header carries the first number this batch may use: with a stored value of 5 it
            // sends 6.
            jsonRetVal.put(igq.Yp4u.Jg("", ""), seqId + 1); // 启始内容，下次别人传进来的值要从这个值后面开始

            Logger.d(logTag, igq.Yp4u.Jg("", "") + (seqId + 1) + igq.Yp4u.Jg("", "") + pendingEventList.size());
            for (final PendingEvent pendingEvent : pendingEventList) {
                // Events numbered in an earlier failed attempt keep their number, and only those
                // at 0 get the next one. Example: with a stored value of 5, events [unnumbered,
                // already 3, unnumbered] become 6, 3 and 7, and 7 is saved.
                if (pendingEvent.getSeqId() == 0) {
                    // 说明还未注册过，需要注册
                    seqId++; // 用来累加别人使用去，注意是要+1才能这个值哦，因此上方传到服务器的值都是+1后的
                    pendingEvent.setSeqId(seqId);
                }

                JSONObject jsonEvent = new JSONObject();
                jsonEvent.put(igq.Yp4u.Jg("", ""), pendingEvent.getSeqId());
                jsonEvent.put(igq.Yp4u.Jg("", ""), pendingEvent.getVersionCode());
                jsonEvent.put(igq.Yp4u.Jg("", ""), pendingEvent.getEventName());
                jsonEvent.put(igq.Yp4u.Jg("", ""), pendingEvent.getListener().getValue());
                jsonArray.put(jsonEvent);
            }

            // The counter is saved before the upload, so numbers stay consumed even if the POST
            // fails; requeued events keep their numbers and are not renumbered.
            saveSeqId(seqId);

            jsonRetVal.put(igq.Yp4u.Jg("", ""), versionCode);
            jsonRetVal.put(igq.Yp4u.Jg("", ""), userId);
            jsonRetVal.put(igq.Yp4u.Jg("", ""), jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        return jsonRetVal;
    }

    private long loadSeqId() {
        return PrefsStore.getLong(context, igq.Yp4u.Jg("", ""), 0L);
    }

    private void saveSeqId(final long seqId) {
        PrefsStore.putLong(context, igq.Yp4u.Jg("", ""), seqId);
    }

    /**
     * 读取保存的前缀并拼接上路径
     */
    private String buildUrl(final String path) {
        // The stored prefix is prepended as is, with no separator added, so path must supply its
        // own.
        return PrefsStore.getString(context, igq.Yp4u.Jg("", ""), "") + path;
    }
}
