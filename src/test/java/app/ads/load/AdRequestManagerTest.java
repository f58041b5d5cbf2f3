/*
 * Tests AdRequestManager against a local GameServer that serves a JSON catalog from a temporary
 * file, with ApiClient's base URL pointed at that server. Listener results collect in results, and
 * loadAndWait polls until one more arrives while draining the main looper so that callbacks posted
 * to it run. setUp clears the singleton by reflection and empties the static cache on AdLoader, so
 * every test starts with a real fetch.
 */
package app.ads.load;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Response;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.ads.sdk.AppContextHolder;
import gameserver.GameServer;
import network.ApiClient;

@RunWith(RobolectricTestRunner.class)
public class AdRequestManagerTest {
    private GameServer server;
    private final List<Object> results = new ArrayList<>();

    /**
     * Stores the BannerInfo object itself, not a copy, so assertSame can tell that a second load
     * was served from the cache.
     */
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
        ShadowLog.clear();
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
        // Setting INSTANCE to null makes getInstance build a new manager, so cached data and
        // counts from an earlier test do not carry over.
        resetManager();
        AdLoader.cachedInfo = null;
        AdLoader.cachedResponse = null;
        File catalog = File.createTempFile("catalog", ".json");
        // The catalog holds two ads, one for unit "home" with an image and one for unit "shop"
        // without one.
        Files.write(catalog.toPath(), "{\"ads\":[{\"unit\":\"home\",\"image\":\"banner.png\"},{\"unit\":\"shop\"}]}"
                .getBytes(StandardCharsets.UTF_8));
        server = new GameServer(catalog);
        ApiClient.getInstance().setBaseUrl(server.start());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void resetManager() throws Exception {
        Field f = AdRequestManager.class.getDeclaredField("INSTANCE");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void loadAndWait(String... units) throws InterruptedException {
        int before = results.size();
        AdRequestManager.getInstance().loadAds(units, listener);
        // Up to 100 rounds of 50 ms, about five seconds, and it returns silently on a timeout so
        // the assertions report the missing result.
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
        JSONArray ads = ((BannerInfo) results.get(0)).data.getJSONArray("ads");
        // Only the "home" entry of the two comes back, so the server filters the catalog by the
        // requested unit.
        assertEquals(1, ads.length());
        assertEquals("banner.png", ads.getJSONObject(0).getString("image"));
        assertSame(results.get(0), results.get(1));
        List<ShadowLog.LogItem> asked = ShadowLog.getLogsForTag("GameServer");
        assertEquals(1, asked.size());
        // One request only, with count=0, because no serving had been counted when the first fetch
        // went out.
        assertEquals("GET /ads?unit=home&count=0 ", asked.get(0).msg);
        resetManager();
        // A new manager still reads 1 for "home", so the serving count outlives the manager
        // instance it was recorded through.
        assertEquals(1, AdRequestManager.getInstance().getCount("home"));
    }

    @Test
    public void aFailedFetchReportsFailure() throws Exception {
        // With the server stopped the fetch fails, and the listener gets onFailure once and no
        // BannerInfo.
        server.stop();
        loadAndWait("home");
        assertEquals("[failure]", results.toString());
    }
}
