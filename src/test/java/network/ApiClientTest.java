/*
 * Runs the ApiClient singleton against a local GameServer that is seeded from a temporary
 * one-product catalog file. Each test posts a request object and checks the reply body, the
 * request the server logged, or whether post accepted the request at all. setUp points the
 * client's base URL at the started server and tearDown stops it. call posts to an empty path and
 * polls for up to about 5 s, idling the main looper so the posted callback can run, then requires
 * exactly one callback, run on the main thread.
 */
package network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gameserver.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import protocol.Response;
import request.BindRequest;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private GameServer server;

    @Before
    public void setUp() throws Exception {
        File catalog = File.createTempFile("catalog", ".json");
        // The catalog holds one product, id 7 with sku "gems".
        Files.write(catalog.toPath(), "{\"products\":[{\"id\":7,\"skuInfo\":{\"sku\":\"gems\"}}]}".getBytes());
        server = new GameServer(catalog);
        // start() returns the server's base URL, which every later post goes to.
        ApiClient.getInstance().setBaseUrl(server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Response call(Object request) throws Exception {
        final List<Response> got = new ArrayList<>();
        final List<Boolean> onMain = new ArrayList<>();
        // post returns true once the request is accepted for sending; a bad base URL makes it
        // return false.
        assertTrue(ApiClient.getInstance().post("", request, r -> {
            got.add(r);
            onMain.add(Looper.myLooper() == Looper.getMainLooper());
        }));
        // The loop has at most 500 passes of 10 ms and stops as soon as a reply arrives; with no
        // reply, onMain stays "[]" and the assert below fails before get(0) would throw.
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // "[true]" also rules out a second callback for the same post.
        assertEquals("[true]", onMain.toString());
        return got.get(0);
    }

    @Test
    public void roundTripPostsSetFieldsAsJsonAndHandsBackTheReply() throws Exception {
        BindRequest bind = new BindRequest();
        bind.primaryId = "g1";
        // The reply body is JSON whose code is 0 for this bind.
        assertEquals(0, new JSONObject(call(bind).body).getInt("code"));
        // Only the field that was set appears in the logged body, and the server logs method, path
        // and body under the tag "GameServer".
        assertEquals("POST / {\"primaryId\":\"g1\"}", ShadowLog.getLogsForTag("GameServer").get(0).msg);
    }

    @Test
    public void unreachableServerGivesNullBody() throws Exception {
        // With the server already stopped, the callback still arrives, but with a null body.
        server.stop();
        assertNull(call(new BindRequest()).body);
    }

    @Test
    public void badBaseUrlIsNotSent() {
        ApiClient.getInstance().setBaseUrl("not a url");
        // A rejected URL makes post return false, and the empty callback is never run.
        assertFalse(ApiClient.getInstance().post("", new BindRequest(), r -> { }));
    }
}
