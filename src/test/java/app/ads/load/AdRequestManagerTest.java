package app.ads.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.sdk.AppContextHolder;
import network.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class AdRequestManagerTest {
    private HttpServer server;
    private final List<String> queries = new ArrayList<>();
    private final List<Object> results = new ArrayList<>();
    private int status = 200;

    private final AdRequestManager.AdRequestListener listener = new AdRequestManager.AdRequestListener() {
        @Override
        public void onFailure() {
            results.add("failure");
        }

        @Override
        public void onSuccess(BannerInfo bannerInfo, Response response) {
            results.add(bannerInfo);
        }
    };

    @Before
    public void setUp() throws Exception {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        resetManager();
        AdLoader.cachedInfo = null;
        AdLoader.cachedResponse = null;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/ads", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "{\"ads\":[{\"image\":\"banner.png\"}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        ApiClient.getInstance().setBaseUrl("http://" + loopback.getHostAddress() + ":" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void resetManager() throws Exception {
        Field f = AdRequestManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void loadAndWait(String... units) throws InterruptedException {
        int before = results.size();
        AdRequestManager.getInstance().loadAds(units, listener);
        for (int i = 0; i < 100 && results.size() == before; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void adsAreFetchedOnceThenServedFromCacheAndServingsAreCounted() throws Exception {
        loadAndWait("home");
        loadAndWait("home");
        assertEquals(2, results.size());
        assertEquals("banner.png", ((BannerInfo) results.get(0)).data.getJSONArray("ads").getJSONObject(0).getString("image"));
        assertSame(results.get(0), results.get(1));
        assertEquals("[unit=home&count=0]", queries.toString());
        resetManager();
        assertEquals(1, AdRequestManager.getInstance().getCount("home"));
    }

    @Test
    public void aFailedFetchReportsFailure() throws Exception {
        status = 500;
        loadAndWait("home");
        assertEquals("[failure]", results.toString());
    }
}
