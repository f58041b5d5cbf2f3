/*
 * Keeps extra properties for each event name in a static map and merges them into every tracked ad
 * event. Revenue is wrapped in JSON and handed to RevenueTracker, whose singleton init()
 * initializes.
 */
package belteVo;

import analytics.upload.Tracker;

import com.applovin.mediation.MaxAd;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import revenue.RevenueTracker;

/**
 * Reports the ad layer's events and its ad revenue: an event goes to the own backend (Tracker) with its ad format,
 * ad unit, placement and the properties set for that event name; ad revenue goes to RevenueTracker.
 */
public class AdEventLogger {
    /**
     * Maps an event name to its property map; it is read and written only under the class lock.
     */
    private static final Map<String, Map<String, Object>> properties = new HashMap<>();

    public static void init() {
        RevenueTracker.getInstance().init();
    }

    /**
     * Setting the same key again for an event overwrites the earlier value, and properties stay in
     * force for every later event of that name.
     */
    public static synchronized void setProperty(String name, String key, Object value) {
        Map<String, Object> map = properties.get(name);
        if (map == null) {
            map = new HashMap<>();
            properties.put(name, map);
        }
        map.put(key, value);
    }

    public static void logEvent(String format, String event, MaxAd ad) {
        Map<String, Object> map = new HashMap<>();
        synchronized (AdEventLogger.class) {
            Map<String, Object> set = properties.get(event);
            // Copied under the lock so tracking works on a snapshot; the three ad fields are put
            // afterwards, so they override properties with the same names.
            if (set != null) map.putAll(set);
        }
        map.put("ad_format", format);
        map.put("ad_unit_id", ad.getAdUnitId());
        map.put("placement", ad.getPlacement());
        Tracker.trackMap(event, map);
    }

    public static void logRevenue(MaxAd ad) {
        try {
            JSONObject json = new JSONObject();
            json.put("ad_unit_id", ad.getAdUnitId());
            json.put("placement", ad.getPlacement());
            json.put("revenue", ad.getRevenue());
            RevenueTracker.getInstance().trackRevenueFromJson(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
