/*
 * Tests a WebSocketClient subclass over OkHttp against a MockWebServer that upgrades each enqueued
 * response to a WebSocket run by a scripted server listener. The subclass records each callback as
 * a string in events and marks any that arrive off the main thread, so the whole-list asserts fail
 * on a wrong thread. A test enqueues one upgrade per expected connection, drives the client, then
 * pumps the main looper through await or settle until the expected entries are in.
 * serverSocketDone lets a test wait until the server's own socket has closed or failed.
 */
package websocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** WebSocketClient over real OkHttp against a loopback WebSocket server. */
@RunWith(RobolectricTestRunner.class)
public class WebSocketClientTest {
    /**
     * Each test instance gets its own server, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private final List<String> events = new ArrayList<>();
    /**
     * Count 1, so the first close or failure on the server side releases it; only the server-close
     * test waits on it.
     */
    private final CountDownLatch serverSocketDone = new CountDownLatch(1);

    /** Records the callbacks; each must arrive on the main thread. */
    private class Client extends WebSocketClient {
        Client(String url) {
            super(url);
        }

        private void record(String event) {
            // A callback off the main thread is stored with a prefix, so it no longer matches the
            // expected entry.
            events.add(Looper.myLooper() == Looper.getMainLooper() ? event : "off main thread: " + event);
        }

        @Override
        public void onBinaryMessage(ByteBuffer message) {
            // Copies the remaining bytes and moves the buffer's position to its end.
            byte[] bytes = new byte[message.remaining()];
            message.get(bytes);
            // The bytes 1, 2 and 0xff are recorded as "binary 0102ff".
            record("binary " + ByteString.of(bytes).hex());
        }

        @Override
        public void onConnected() {
            record("connected");
        }

        @Override
        public void onDisconnected(int code, String reason) {
            record("disconnected " + code + " " + reason);
        }

        @Override
        public void onError(String err) {
            // The error text is dropped, so every failure is recorded as the same "error" entry.
            record("error");
        }
    }

    /** Server side: echoes binary frames, answers a close; closes at once when closeOnOpen. */
    private WebSocketListener serverSide(final boolean closeOnOpen) {
        return new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                if (closeOnOpen) {
                    // Sends a close with code 1000 and reason "bye" right after the handshake,
                    // without waiting for the client.
                    webSocket.close(1000, "bye");
                }
            }

            @Override
            public void onMessage(WebSocket webSocket, ByteString bytes) {
                // Sends each binary frame straight back; text frames fall to the listener's
                // default, which does nothing.
                webSocket.send(bytes);
            }

            @Override
            public void onClosing(WebSocket webSocket, int code, String reason) {
                // Answers the client's close with the same code and reason, which completes the
                // closing handshake.
                webSocket.close(code, reason);
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                serverSocketDone.countDown();
            }

            @Override
            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                serverSocketDone.countDown();
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private String url() {
        // A ws URL on the mock server's host and port with path "/".
        return "ws://" + server.getHostName() + ":" + server.getPort() + "/";
    }

    /** Runs the main looper until the condition holds or 5 s pass. */
    private void await(BooleanSupplier condition) throws InterruptedException {
        // The looper is idled before each check, so a condition that already holds returns after
        // one pass; on timeout the method returns quietly and the next assert reports the failure.
        long end = System.currentTimeMillis() + 5000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** Lets late socket events reach the main looper. */
    private void settle() throws InterruptedException {
        // A fixed 300 ms wait, then one idle, lets late callbacks such as a second disconnect or
        // an error show up in events before the asserts.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectedClientSendsAndReceivesBinaryOnMainThread() throws Exception {
        // MockWebServer serves the enqueued responses in order, one per connection.
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide(false)));
        Client client = new Client(url());
        client.connect();
        await(() -> events.contains("connected"));

        // send returns true while connected, and the three bytes come back as an echo.
        assertTrue(client.send(new byte[] {1, 2, (byte) 0xff}));
        // Two entries: connected, then the echoed frame.
        await(() -> events.size() == 2);

        assertEquals(Arrays.asList("connected", "binary 0102ff"), events);
    }

    @Test
    public void serverCloseIsAnsweredAndReportedOnce() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide(true)));
        new Client(url()).connect();

        // The server's socket completes only when the client answers its close frame
        assertTrue(serverSocketDone.await(5, TimeUnit.SECONDS));
        // Runs the disconnect callback the client posted, and would also catch a second report of
        // the same close.
        settle();

        // A single disconnect entry carries the server's code 1000 and reason "bye".
        assertEquals(Arrays.asList("connected", "disconnected 1000 bye"), events);
    }

    @Test
    public void reconnectReportsNoErrorFromTheDroppedSocketAndDisconnectClosesCleanly() throws Exception {
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide(false)));
        // Two upgrades for the two connect calls.
        server.enqueue(new MockResponse().withWebSocketUpgrade(serverSide(false)));
        Client client = new Client(url());
        client.connect();
        await(() -> events.size() == 1);
        // A second connect while connected must add only another connected entry, with no
        // disconnected or error entry from the first socket.
        client.connect();
        await(() -> events.size() == 2);
        // The disconnect must report code 1000 with an empty reason.
        client.disconnect();
        await(() -> events.size() == 3);
        settle();

        // the disconnect closes with the handshake, which the server answers
        assertEquals(Arrays.asList("connected", "connected", "disconnected 1000 "), events);
        // After disconnect, send returns false.
        assertFalse(client.send(new byte[] {1}));
    }

    @Test
    public void unreachableServerReportsErrorAndSendFails() throws Exception {
        // The URL is read while the server is running, because its port comes from the server;
        // after shutdown nothing listens there.
        String url = url();
        server.shutdown();
        Client client = new Client(url);
        // Before any connect, send returns false.
        assertFalse(client.send(new byte[] {1}));

        client.connect();
        await(() -> !events.isEmpty());

        // The only entry is the error: no connected or disconnected.
        assertEquals(Arrays.asList("error"), events);
    }
}
