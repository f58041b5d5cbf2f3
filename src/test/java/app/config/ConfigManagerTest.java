/*
 * Tests ConfigManager.refresh, which fills the tags, app id, channel and extras from build
 * defaults, and checks whether a config saved with storeData changes those values on the next
 * refresh. The singleton is shared between tests, so each test calls refresh before reading.
 */
package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.sdk.AppContextHolder;
import config.FeatureGate;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final ConfigManager config = ConfigManager.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    @Test
    public void refreshSetsTheBuildDefaults() {
        config.refresh();
        // The tags equal FeatureGate.TAGS element by element, which assertArrayEquals checks.
        assertArrayEquals(FeatureGate.TAGS, config.getTags());
        assertEquals("", config.getAppId());
        assertEquals("", config.getChannel());
        assertNull("no default extras", config.getExtras());
    }

    /** The stored config would override the defaults, but only with its id and token keys, which are hidden "" names
     *  (ConfigManager:91, :94) that parseConfig (:64) never keeps: it overrides nothing. */
    @Test
    public void storedConfigStopsAtItsHiddenKeys() {
        config.storeData("{\"channel\":\"store\",\"token\":\"t1\"}");
        config.refresh();
        // After the stored JSON and a refresh, the extras and channel keep their defaults.
        assertNull(config.getExtras());
        assertEquals("", config.getChannel());
    }
}
