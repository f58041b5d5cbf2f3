/*
 * Holds one process-wide set of session settings, which refresh() builds from built-in defaults
 * and, when allowed, from a JSON string stored through AppUtils. refresh() first reloads that
 * stored JSON into a string map, then writes default values into a SessionState. If AppState
 * enables it and the map has an app id and token, it overlays the app id, extras, channel and
 * session id from the map. The public getters only read the SessionState, so they return null
 * until refresh() has run once. storeData and storeNonEmpty write raw strings to storage for a
 * later refresh to read.
 */
package app.config;

import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.device.AppUtils;

import org.json.JSONObject;

import config.FeatureGate;
import config.AppContext;
import config.AppState;
import analytics.upload.Logger;
import strings.StringDecoder;

public class ConfigManager {
    /**
     * Created eagerly; the private constructor leaves getInstance() as the only way to reach it.
     */
    private static final ConfigManager INSTANCE = new ConfigManager();
    /**
     * These strings come from StringDecoder once per instance; appIdKey, tokenKey and idKey index
     * the cache map in hasCachedConfig and refresh.
     */
    private final String logTag = StringDecoder.decode("", "");
    private final String appIdKey = StringDecoder.decode("", "");
    private final String prefsName = StringDecoder.decode("", "");
    private final String storageKey = StringDecoder.decode("", "");
    private final String tokenKey = StringDecoder.decode("", "");
    private final String idKey = StringDecoder.decode("", "");
    /**
     * Flat string map parsed from the stored JSON; it starts empty and is replaced only by a
     * non-empty parse result, so a failed or empty load keeps the previous map.
     */
    private Map<String, String> cache = new HashMap<>();
    /**
     * Holds the values the getters read; every field is null until refresh() sets it.
     */
    private SessionState state = new SessionState();

    private ConfigManager() {
    }

    /**
     * True when the app's ApplicationInfo has FLAG_DEBUGGABLE set; refresh uses it to log the full
     * state only in debuggable builds.
     */
    private boolean isDebuggable() {
        // ApplicationInfo.FLAG_DEBUGGABLE
        return (AppContext.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    private void loadCache() {
        String json = "";
        try {
            json = AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
            // A missing or empty stored value leaves cache untouched.
            if (TextUtils.isEmpty(json)) return;
            Map<String, String> map = parseConfig(json);
            if (map != null && !map.isEmpty()) {
                cache = map;
            }
        } catch (Exception e) {
            // Any read or parse error is printed and swallowed, and the old cache stays in place.
            e.printStackTrace();
        }
    }

    /**
     * Turns a flat JSON object into a map of string values; it returns null for empty input or
     * text that is not a JSON object, and an empty map when no entry survives.
     */
    private Map<String, String> parseConfig(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(json);
                Map<String, String> result = new HashMap<>();
                Iterator<String> iterator = jsonObject.keys();

                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // Entries with an empty key are dropped.
                    if (!TextUtils.isEmpty(key)) {
                        try {
                            String value = "";
                            if (jsonObject.has(key)) {
                                value = jsonObject.getString(key);
                            }

                            // Values equal to this StringDecoder constant are left out of the map.
                            if (!TextUtils.equals(value, StringDecoder.decode("", ""))) {
                                result.put(key, value);
                            }
                        } catch (Exception e) {
                            // A failure on one key skips only that entry, and the remaining keys
                            // still parse.
                            e.printStackTrace();
                        }
                    }
                }
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Needs a non-empty stored string plus non-empty app id and token entries in cache, so
     * loadCache must run first, as refresh does; for example, stored text with an empty token
     * entry gives false.
     */
    private boolean hasCachedConfig() {
        String data = AppUtils.getString(AppContext.getContext(), StringDecoder.decode("", ""), "");
        if (TextUtils.isEmpty(data)) return false;

        String cachedAppId = cache.get(appIdKey);
        if (TextUtils.isEmpty(cachedAppId)) return false;

        String tokenValue = cache.get(tokenKey);
        if (TextUtils.isEmpty(tokenValue)) return false;

        return true;
    }

    public static ConfigManager getInstance() {
        return INSTANCE;
    }

    public void storeData(String data) {
        AppUtils.putString(AppContext.getContext(), StringDecoder.decode("", ""), data);
    }

    public String getChannel() {
        return state.getChannel();
    }

    public String getToken() {
        return state.getToken();
    }

    /**
     * Order matters: loadCache fills cache before hasCachedConfig reads it, and every default is
     * written before the overlay, so token, userId, tags and version keep their defaults.
     */
    public void refresh() {
        loadCache();
        state.setToken(StringDecoder.decode("", ""));
        state.setUserId(StringDecoder.decode("", ""));
        state.setTags(FeatureGate.TAGS);
        Logger.log(logTag, StringDecoder.decode("", ""));
        state.setVersion(StringDecoder.decode("", ""));
        state.setChannel(StringDecoder.decode("", ""));
        state.setSessionId(StringDecoder.decode("", ""));
        // parseConfig may return null here, which leaves extras null unless the cached overlay
        // replaces it.
        state.setExtras(parseConfig(StringDecoder.decode("", "")));
        state.setAppId(StringDecoder.decode("", ""));
        // Cached values override the defaults when available
        if (AppState.isEnabled() && hasCachedConfig()) {
            Logger.log(logTag, StringDecoder.decode("", ""));
            String cachedAppId = cache.get(appIdKey);
            // hasCachedConfig already required a non-empty app id, so this check passes whenever
            // the overlay runs.
            if (!TextUtils.isEmpty(cachedAppId)) {
                state.setAppId(cachedAppId);
            }

            // extras becomes the cache map itself, so changes to the map returned by getExtras
            // also change cache.
            state.setExtras(cache);
            // Channel may be null when cache has no idKey entry; the session id comes from the
            // tokenKey entry, which hasCachedConfig required to be non-empty.
            state.setChannel(cache.get(idKey));
            state.setSessionId(cache.get(tokenKey));
        }

        if (isDebuggable()) {
            Logger.log(logTag, StringDecoder.decode("", "") + state.describe());
        }
    }

    /**
     * Unlike storeData, this ignores null or empty input, so the stored value is not overwritten
     * with nothing.
     */
    public void storeNonEmpty(String data) {
        if (TextUtils.isEmpty(data)) return;
        AppUtils.putString(AppContext.getContext(), StringDecoder.decode("", ""), data);
    }

    public String getVersion() {
        return state.getVersion();
    }

    public String[] getTags() {
        return state.getTags();
    }

    public String getUserId() {
        return state.getUserId();
    }

    public Map<String, String> getExtras() {
        return state.getExtras();
    }

    public String getSessionId() {
        return state.getSessionId();
    }

    public String getAppId() {
        return state.getAppId();
    }

    /** The first feature tag, which the uploader stamps on new events ("" when there is none). */
    public String getCurrentTag() {
        String[] tags = getTags();
        return tags == null || tags.length == 0 ? "" : tags[0];
    }

    public int getAppVersion() {
        // Read through app.device.AppInfo on every call rather than taken from SessionState.
        return app.device.AppInfo.getVersionCode(AppContext.getContext());
    }

    /** The upload server of the remote config (extras "base_url"), "" when none is set. */
    public String getBaseUrl() {
        Map<String, String> extras = getExtras();
        // Returns "" before refresh, when extras parsed to null, or when the key is absent.
        String url = extras == null ? null : extras.get("base_url");
        return url == null ? "" : url;
    }

    /**
     * Returns the same value as getToken().
     */
    public String getAppKey() {
        return getToken();
    }

    /** Reloads defaults and the cached config, which may carry a new token. */
    public void refreshToken() {
        // The cached overlay in refresh changes the app id, extras, channel and session id; the
        // token is only ever set to its default there.
        refresh();
    }

    /**
     * Plain mutable holder with no checks; its setters keep the references they are given, so tags
     * and extras are shared with whoever passed them.
     */
    private class SessionState {
        private String appId;
        private String version;
        private Map<String, String> extras;
        private String[] tags;
        private String token;
        private String userId;
        private String channel;
        private String sessionId;

        public Map<String, String> getExtras() {
            return extras;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public void setTags(String[] tags) {
            this.tags = tags;
        }

        public String getVersion() {
            return version;
        }

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public String[] getTags() {
            return tags;
        }

        /**
         * Debug text covering appId, version, extras, tags, token and userId, but not channel or
         * sessionId; refresh logs it only when isDebuggable() holds.
         */
        public String describe() {
            return StringDecoder.decode("", "") + appId + '\''
                    + StringDecoder.decode("", "") + version + '\''
                    + StringDecoder.decode("", "") + extras + StringDecoder.decode("", "") + Arrays.toString(tags)
                    + StringDecoder.decode("", "") + token + '\''
                    + StringDecoder.decode("", "") + userId + '\'' + '}';
        }

        public void setToken(String token) {
            this.token = token;
        }

        public String getToken() {
            return token;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getChannel() {
            return channel;
        }

        public String getAppId() {
            return appId;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setVersion(String version) {
            this.version = version;
        }

        public void setExtras(Map<String, String> extras) {
            this.extras = extras;
        }

        public void setAppId(String appId) {
            this.appId = appId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
