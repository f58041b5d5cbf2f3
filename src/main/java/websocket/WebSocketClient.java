/*
 * Wraps an OkHttp WebSocket for subclasses that implement four callbacks, each posted through
 * mainHandler so it runs on Android's main thread. connect opens a new socket and cancels the one
 * it replaces, and disconnect closes the current one. When onClosed and onFailure runnables run,
 * isStale checks them against the current socket and the int state, so events of a replaced
 * socket, or arriving after CLOSED, are dropped. Text frames are only logged, while binary frames
 * reach onBinaryMessage.
 */
package websocket;

import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import strings.StringDecoder;

public abstract class WebSocketClient {
    private final String logTag = StringDecoder.decode("", "");
    /**
     * Holds the current socket; isStale compares incoming sockets to it by identity, and connect
     * replaces it.
     */
    private WebSocket mSocket;
    private String mUrl = "";
    // Socket callbacks arrive on OkHttp's threads; results are posted to the main thread
    private final WebSocketListener mListener = new WebSocketListener() {
        @Override
        public void onClosed(WebSocket webSocket, final int code, final String reason) {
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", "") + code + StringDecoder.decode("", "") + reason);
            WebSocketClient.this.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Checked when the runnable runs, not when the event arrives. After onClosing
                    // has set CLOSED, this also keeps the same close from being reported twice.
                    if (WebSocketClient.this.isStale(webSocket)) return;
                    WebSocketClient.this.setState(ConnectionState.CLOSED);
                    WebSocketClient.this.onDisconnected(code, reason);
                }
            });
        }

        @Override
        public void onClosing(WebSocket webSocket, final int code, final String reason) {
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", "") + code + StringDecoder.decode("", "") + reason);
            WebSocketClient.this.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Unlike onClosed and onFailure, this reports without an isStale check.
                    WebSocketClient.this.setState(ConnectionState.CLOSED);
                    WebSocketClient.this.onDisconnected(code, reason);
                }
            });
            webSocket.close(1000, null); // answer the server's close frame (after the post: onClosed's post comes later)
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            WebSocketClient.this.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // A failure from a socket that connect has replaced no longer matches mSocket
                    // and is dropped. State is left as it was.
                    if (WebSocketClient.this.isStale(webSocket)) return;
                    WebSocketClient.this.onError(StringDecoder.decode("", "") + t);
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // Text frames are logged only, and subclasses never receive them.
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            Logging.Logger.log(StringDecoder.decode("", ""), text);
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", "") + WebSocketClient.this.mUrl);
            Logging.Logger.log(StringDecoder.decode("", ""), response.message());
            WebSocketClient.this.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // State turns OPEN before onConnected runs, and this event is not filtered by
                    // isStale.
                    WebSocketClient.this.setState(ConnectionState.OPEN);
                    WebSocketClient.this.onConnected();
                }
            });
        }

        @Override
        public void onMessage(WebSocket webSocket, final ByteString bytes) {
            Logging.Logger.log(StringDecoder.decode("", ""), StringDecoder.decode("", ""));
            Logging.Logger.log(StringDecoder.decode("", ""), "" + bytes);
            WebSocketClient.this.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // Binary frames are not filtered by isStale, and the payload arrives as a
                    // ByteBuffer positioned at 0.
                    WebSocketClient.this.onBinaryMessage(ByteBuffer.wrap(bytes.toByteArray()));
                }
            });
        }
    };
    private int mState = ConnectionState.IDLE;
    /**
     * Bound to the main looper, so it can be created on any thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public WebSocketClient(String url) {
        this.mUrl = url;
    }

    // Opens a new socket and cancels the previous one, if any
    public void connect() {
        // mSocket is swapped before the old socket is cancelled, so events the old one still
        // raises fail isStale's identity test.
        WebSocket socketTemp = this.mSocket;
        // Leaving CLOSED here lets events of the new socket pass isStale.
        setState(ConnectionState.CONNECTING);
        // A new OkHttpClient is built on every call. It pings every 60 s, gives up connecting
        // after 15 s, and retries on connection failure.
        this.mSocket = new OkHttpClient().newBuilder().pingInterval(60L, TimeUnit.SECONDS).connectTimeout(15L, TimeUnit.SECONDS).retryOnConnectionFailure(true).build().newWebSocket(new Request.Builder().url(this.mUrl).build(), this.mListener);
        if (socketTemp != null) {
            socketTemp.cancel();
        }
    }

    public Handler getMainHandler() {
        return this.mainHandler;
    }

    private void setState(int state) {
        this.mState = state;
    }

    // Failures and closes of a replaced socket, or once the state is CLOSED (reported or asked for), are not passed on
    private boolean isStale(WebSocket webSocket) {
        return webSocket != this.mSocket || this.mState == ConnectionState.CLOSED;
    }

    public void disconnect() {
        // Before any connect mSocket is null and nothing happens. Close errors are swallowed, and
        // CLOSED makes later onClosed and onFailure runnables drop out.
        WebSocket webSocket = this.mSocket;
        if (webSocket != null) {
            try {
                webSocket.close(1000, null);
            } catch (Exception e) {
            }
            setState(ConnectionState.CLOSED);
        }
    }

    public boolean send(byte[] bytes) {
        try {
            // Before the first connect mSocket is null, so the exception is caught and false is
            // returned, as it is when OkHttp does not accept the frame.
            return this.mSocket.send(ByteString.of(bytes));
        } catch (Exception e) {
            return false;
        }
    }

    public abstract void onBinaryMessage(ByteBuffer message);

    public abstract void onConnected();

    public abstract void onDisconnected(int code, String reason);

    public abstract void onError(String err);

    public interface ConnectionState {
        public static final int CLOSED = 67;
        public static final int CONNECTING = 65;
        public static final int IDLE = 64;
        public static final int OPEN = 66;
    }
}
