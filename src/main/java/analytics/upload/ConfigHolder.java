/*
 * Lets upload classes reach the config through one package-private accessor that returns the
 * ConfigManager singleton.
 */
package analytics.upload;

import app.config.ConfigManager;

/** The uploader's config, which is ConfigManager's. */
final class ConfigHolder {
    private ConfigHolder() {
    }

    static ConfigManager getInstance() {
        return ConfigManager.getInstance();
    }
}
