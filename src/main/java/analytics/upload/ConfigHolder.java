package analytics.upload;

import app.config.ConfigManager;

/** The uploader's config, which is ConfigManager's (two accessor names). */
final class ConfigHolder {
    private ConfigHolder() {
    }

    static ConfigManager getInstance() {
        return ConfigManager.getInstance();
    }

    static ConfigManager get() {
        return ConfigManager.getInstance();
    }
}
