/*
 * Wraps the parsed JSON of one ad answer, built by FreshLoader and kept for CachedLoader.
 */
package app.ads.load;

import org.json.JSONObject;

/**
 * The ad payload the game's server answered for an ad request, parsed.
 */
public class BannerInfo {
    public final JSONObject data;

    public BannerInfo(JSONObject data) {
        this.data = data;
    }
}
