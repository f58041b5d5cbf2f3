/*
 * Picks a fresh or a cached ad loader on each loadAds call and passes the current loader's result
 * to one listener, ignoring callbacks from loaders that a later call has replaced. It also keeps a
 * list of usage counts per key, parsed from a stored JSON string when the single instance is
 * built, summed by getCount, extended by recordUsage and written back by saveCounts. All state
 * lives in one lazily created instance. onResponse and onRequestFailed only act after loadAds has
 * set the loader they are compared with.
 */
package app.ads.load;

import androidx.collection.ArrayMap;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.upload.Logger;
import appcontext.AppContext;
import app.device.AppUtils;

public class AdRequestManager {
    private static AdRequestManager INSTANCE;

    protected AdRequestManager() {
        // Field initializers run before this body, so this timestamp replaces the 0 given at the
        // declaration. After the first load, which is always fresh, the five-minute window is
        // measured from construction until a timed refresh resets it.
        lastLoadTime = System.currentTimeMillis();
        loadCounts();
    }

    String[] adUnitIds;

    private AdRequestListener listener;

    /**
     * The first call builds the instance, which stamps lastLoadTime and reads the stored counts;
     * every later call returns that same object.
     */
    public static AdRequestManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new AdRequestManager();
        }
        return INSTANCE;
    }

    private long lastLoadTime = 0;

    private boolean firstLoad = true;
    /**
     * 5 * 60 * 1000 = 300,000 ms, that is five minutes.
     */
    private static final long LOAD_INTERVAL_MS = 5 * 60 * 1000L;

    public interface AdRequestListener {
        void onFailure();

        void onSuccess(BannerInfo bannerInfo, Response response);
    }

    private AdLoader loader;
    private static final String LOG_TAG=LookupStrings.StringDecoder.decode("","");

    /**
     * Mutable holder for one count; recordUsage hands out new entries with count 0 for the caller
     * to fill in.
     */
    public static class CountEntry {
        public int count;

        public void setCount(int count) {
            this.count = count;
        }
    }

    /**
     * Maps a key to its entries, oldest first; recordUsage caps a list at MAX_ENTRIES_PER_KEY, but
     * lists read by loadCounts are not trimmed.
     */
    private final Map<String, List<CountEntry>> countsByKey = new ArrayMap<>();

    /**
     * Text that is not a JSON object, including an empty string, throws in the JSONObject
     * constructor, so the map stays empty.
     */
    private void loadCounts() {
        String countsStr = AppUtils.getString(AppContext.getContext(), LookupStrings.StringDecoder.decode("",""), "");
        try {
            JSONObject obj = new JSONObject(countsStr);
            Iterator<String> keyIter = obj.keys();
            while (keyIter.hasNext()) {
                String key = keyIter.next();
                List<CountEntry> countList = new LinkedList<>();
                // The list is stored before the value is checked, so a key whose value is not an
                // array keeps an empty list that getCount sums to 0.
                countsByKey.put(key, countList);
                JSONArray arr = obj.optJSONArray(key);
                if (arr == null) {
                    continue;
                }
                for (int i = 0; i < arr.length(); i++) {
                    CountEntry entry = new CountEntry();
                    // Array elements that are not numbers are read as 0.
                    entry.setCount(arr.optInt(i, 0));
                    countList.add(entry);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds up every entry for the key, skipping null entries; an unknown key gives 0. Example:
     * stored [2, 3] gives 5.
     */
    public int getCount(String key) {
        if (!countsByKey.containsKey(key)) {
            return 0;
        }
        List<CountEntry> countList = countsByKey.get(key);
        if (countList == null) {
            return 0;
        }

        int count = 0;

        for (CountEntry entry : countList) {
            if (entry == null) {
                continue;
            }
            count += entry.count;
        }

        return count;
    }

    private static final int MAX_ENTRIES_PER_KEY = 10;


    /**
     * Writes each key's counts in list order, for example {"k":[2,3]}, which is the same shape
     * loadCounts parses.
     */
    public void saveCounts() {
        try {
            JSONObject countsObj = new JSONObject();
            for (Map.Entry<String, List<CountEntry>> entry : countsByKey.entrySet()) {
                String key = entry.getKey();
                List<CountEntry> entries = entry.getValue();
                JSONArray obj = new JSONArray();
                for (CountEntry countEntry : entries) {
                    obj.put(countEntry.count);
                }
                countsObj.put(key, obj);
            }
            AppUtils.putString(AppContext.getContext(), LookupStrings.StringDecoder.decode("",""), countsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a new zero entry and returns it so the caller can set its count. The 11th entry
     * pushes the size to 11, so the oldest is removed and the newest 10 remain. Changes persist
     * only after saveCounts.
     */
    CountEntry recordUsage(String key) {
        CountEntry entry = new CountEntry();
        List<CountEntry> entries;

        if (!countsByKey.containsKey(key)) {
            entries = new LinkedList<>();
            countsByKey.put(key, entries);
        } else {
            entries = countsByKey.get(key);
        }
        entries.add(entry);
        if (entries.size() > MAX_ENTRIES_PER_KEY) {
            entries.remove(0);
        }

        return entry;
    }

    /**
     * The listener and ids are replaced on every call, so only the latest caller is notified.
     */
    public void loadAds(String[] adUnitIds, AdRequestListener listener) {
        this.listener = listener;
        this.adUnitIds = adUnitIds;
        if (firstLoad) {
            firstLoad = false;
            loader = new FreshLoader(this);
        } else {
            // Example: built at minute 0 and first loaded at minute 1, a call at minute 4 uses the
            // cache, while a call at minute 6 loads fresh and restarts the window.
            if (System.currentTimeMillis() - lastLoadTime > LOAD_INTERVAL_MS) {
                loader = new FreshLoader(this);
                lastLoadTime = System.currentTimeMillis();
            } else {
                loader = new CachedLoader(this);
            }
        }
        loader.load();
    }


    public void onResponse(AdLoader source, BannerInfo bannerInfo, Response response) {
        if (loader != source) {
            //这是老的回调
            return;
        }
        // Logs the loader's name and its request URL before the listener is told.
        Logger.log(LOG_TAG, source.getName() + LookupStrings.StringDecoder.decode("","") + source.request.url);
        if (listener != null) {
            listener.onSuccess(bannerInfo, response);
        }
    }

    /**
     * Failures are handled the same way: only the current loader's failure reaches the listener.
     */
    public void onRequestFailed(AdLoader source) {

        if (loader != source) {
            return;
        }
        if (listener != null)
            listener.onFailure();
    }

    public void cancel() {
    }
}
