package app.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.ads.sdk.AppContextHolder;
import config.AppState;
import config.FeatureGate;

@RunWith(RobolectricTestRunner.class)
public class ConfigManagerTest {
    private final ConfigManager config = ConfigManager.getInstance();

    @Before
    public void setUp() {
        AppContextHolder.setContext(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        AppState.setEnabled(true);
    }

    @Test
    public void refreshSetsTheBuildDefaults() {
        config.refresh();
        assertArrayEquals(FeatureGate.TAGS, config.getTags());
        assertEquals("", config.getAppId());
        assertEquals("", config.getChannel());
        assertNull("no default extras", config.getExtras());
    }

    /** The stored config overrides only while the SDK is enabled and it carries the id and token keys. */
    @Test
    public void storedConfigOverridesNothingWhileDisabledOrIncomplete() {
        config.storeData("{\"base_url\":\"http://127.0.0.1:9/api\"}");
        AppState.setEnabled(false);
        config.refresh();
        assertNull(config.getExtras());
        AppState.setEnabled(true);
        config.refresh();
        assertNull(config.getExtras());
        assertEquals("RetryingRequest finds no server", "", config.getBaseUrl());
    }
}
