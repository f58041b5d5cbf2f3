/*
 * Connects in-app purchase handling to a billing tracker facade, a backend API client and an app
 * message bus, with all state held in one lazily created instance. Bus code 5 with value 37
 * fetches the product catalog; its SKU lists go to the facade, and then cached purchase reports
 * are sent again. Bus code 16 delivers lists of owned orders or order updates, which are forwarded
 * as JSON batches to a log sink and recorded in sku-to-id and order-to-id maps that consumption
 * later reads. Purchase reports waiting for server confirmation sit in a token-keyed cache that is
 * written to a file on pause and read back on resume. Consumed ids are kept in a separate
 * delimited file.
 */
package billing.sync;

import analytics.upload.Logger;
import analytics.upload.Tracker;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import billing.CurrencyConverter;
import billing.EventConstants;
import billing.EventListener;
import billing.TrackerFacade;

import app.bridge.LogSink;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import requests.ConfigRequest;
import requests.FeatureGate;
import requests.PurchaseReport;

import app.revenue.events.RevenueLogger;

import socket.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as both the facade's callback listener and a bus listener, so the one instance from
 * getInstance receives facade callbacks, bus messages and direct calls.
 */
public class PurchaseManager implements EventListener, events.MsgListener {
    /**
     * Created by the first getInstance call and reused after that.
     */
    private static PurchaseManager instance;
    private static final String logTag = LookupStrings.StringDecoder.decode("", "");

    /**
     * Purchase report bodies keyed by purchase token. recordPurchase adds an entry before posting.
     * The entry is removed when the server answers with a zero code, when an update with state 3
     * carries that token, or when flushCache takes it out to resend it.
     */
    private final Map<String, PurchaseReport.Body> cachedItems = new HashMap<>();
    /**
     * Owned orders that had not expired when queued. queueEntry adds them under a lock on this
     * list, and removeExpired prunes them against the server clock.
     */
    private final List<orders.OwnedOrders.Order> pendingEntries = new LinkedList<>();
    /**
     * Filled by handleOwnedPurchases with each order's sku as the key. handlePurchaseResult and
     * isNewPurchase look it up with a string read from purchase JSON, and a hit that has not
     * expired is requeued instead of being reported.
     */
    private final Map<String, orders.OwnedOrders.Order> entriesById = new HashMap<>();
    /**
     * Both maps hold the numeric order id as a string. removeMapping searches their values to find
     * the sku and order id for the consumed event, and then drops only the sku entry.
     */
    private final Map<String, String> idBySku = new HashMap<>();
    private final Map<String, String> idByOrderId = new HashMap<>();

    /**
     * The last catalog accepted by applyConfig. findSkuId returns -1 and reportCachedItems returns
     * early while this is null.
     */
    private catalog.ProductCatalog.Data pendingConfig;
    /**
     * Kept so that refreshSkuLists can push the last applied lists to the facade again.
     */
    private String[] skuIds = null;
    private String[] subscriptionIds = null;

    public static PurchaseManager getInstance() {
        if (instance == null) {
            instance = new PurchaseManager();
        }
        return instance;
    }

    // Sends again every purchase report that is still waiting in the cache.
    private void flushCache() {
        if (cachedItems == null || cachedItems.isEmpty()) {
            return;
        }
        Map<String, PurchaseReport.Body> snapshot = new HashMap<>(cachedItems);
        Iterator<Map.Entry<String, PurchaseReport.Body>> it = snapshot.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, PurchaseReport.Body> e = it.next();
            cachedItems.remove(e.getKey());
            PurchaseReport.Body req = e.getValue();
            Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
            recordPurchase(req.orderInfo, req.purchaseData);
            it.remove();
        }
    }

    /**
     * Writes the whole cache as one JSON object to a file and then empties the map, so until
     * loadCache runs the reports exist only in the file. If the write throws, clear is skipped and
     * the map stays as it was.
     */
    private void persistCache() {
        try {
            if (cachedItems == null) {
                return;
            }
            String json = new JSONObject(cachedItems).toString();
            if (!TextUtils.isEmpty(json)) {
                device.AppUtils.writeFile(config.AppContext.get(), LookupStrings.StringDecoder.decode("", ""), json);
                cachedItems.clear();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Splits raw on the delimiter that joinIds writes, so joinIds and parseIdSet round-trip a set.
     * Repeated ids collapse into one entry. A null raw throws, which readIdSet catches.
     */
    public static HashSet<String> parseIdSet(String raw) {
        HashSet<String> out = new HashSet<>();
        String[] parts = raw.split(LookupStrings.StringDecoder.decode("", ""));
        for (String s : parts) {
            out.add(s);
        }
        return out;
    }

    /**
     * Merges the stored reports into the in-memory cache. Entries already in memory stay, unless
     * the file has the same token, in which case the stored body replaces them. Any read or parse
     * exception leaves the cache unchanged.
     */
    private void loadCache() {
        try {
            String raw = device.AppUtils.readFile(config.AppContext.get(), LookupStrings.StringDecoder.decode("", ""));
            if (!TextUtils.isEmpty(raw)) {
                Map<String, PurchaseReport.Body> restored = new HashMap<>();
                JSONObject obj = new JSONObject(raw);
                Iterator<String> iter = obj.keys();
                while (iter.hasNext()) {
                    String key = iter.next();
                    restored.put(key, (PurchaseReport.Body) obj.get(key));
                }
                if (!restored.isEmpty()) {
                    cachedItems.putAll(restored);
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Returns an empty set on any failure, including a missing file, so callers can always add to
     * the result and save it.
     */
    private HashSet<String> readIdSet() {
        try {
            String raw = device.AppUtils.readFile(config.AppContext.get(), LookupStrings.StringDecoder.decode("", ""));
            HashSet<String> ids = parseIdSet(raw);
            return ids == null ? new HashSet<>() : ids;
        } catch (Exception e) {
            return new HashSet<>();
        }
    }

    /**
     * Posts a request carrying two locale strings. A non-empty response body is handed to
     * applyConfig, which installs the catalog and then resends cached reports.
     */
    private void queryPurchases() {
        ConfigRequest req = new ConfigRequest();
        List<String> locales = new LinkedList<>();
        locales.add(LookupStrings.StringDecoder.decode("", ""));
        locales.add(LookupStrings.StringDecoder.decode("", ""));
        req.locales = locales;
        network.ApiClient.getInstance().post(LookupStrings.StringDecoder.decode("", ""), req, new ResponseCallback() {
            @Override
            public void onResponse(protocol.Response response) {
                if (!TextUtils.isEmpty(response.body)) {
                    applyConfig(response.body);
                }
            }
        });
    }

    /**
     * Installs this instance as the facade's listener.
     */
    public void register() {
        TrackerFacade.setListener(this);
    }

    /**
     * Subscribes to bus codes 9, 16, 5 and 8. onMsg acts on 5, 8 and 16, and any other code falls
     * through with no effect.
     */
    public void subscribeMessages() {
        events.AppEventSender.getInstance().register(this, 9);
        events.AppEventSender.getInstance().register(this, 16);
        events.AppEventSender.getInstance().register(this, 5);
        events.AppEventSender.getInstance().register(this, 8);
    }

    /**
     * Does nothing until applyConfig has stored at least one non-null SKU list.
     */
    public void refreshSkuLists() {
        if (skuIds != null || subscriptionIds != null) {
            TrackerFacade.updatePermissions(skuIds, subscriptionIds);
        }
    }

    public boolean isEnabled() {
        return TrackerFacade.isReady();
    }

    /**
     * The code-5 payload is unboxed as an int, and only 37 starts a catalog fetch. Code 8 prunes
     * expired queued orders.
     */
    @Override
    public void onMsg(int code, Object payload) {
        if (code == 5) {
            onCodeReceived((int) payload);
            return;
        }
        if (code == 8) {
            removeExpired();
            return;
        }
        if (code == 16) {
            // The action string selects the handler for owned orders or for order updates, and
            // other actions are ignored. Any exception, such as one from a null action or a bad
            // body, is printed and sent to the error reporter together with its message.
            protocol.Response message = (protocol.Response) payload;
            try {
                String action = message.action;
                boolean ownedPurchase = action.equals(LookupStrings.StringDecoder.decode("", ""));
                if (ownedPurchase) {
                    handleOwnedPurchases(message.body);
                } else if (action.equals(LookupStrings.StringDecoder.decode("", ""))) {
                    processPurchaseUpdates(message.body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reporting.ErrorReporter.report(LookupStrings.StringDecoder.decode("", "") + e.getMessage());
            }
        }
    }

    /**
     * Parses the catalog and stops on a null result, on a non-zero code (which is logged) or on
     * null data. It then builds SKU arrays for the facade.
     */
    private void applyConfig(String payload) {
        parsing.CatalogParser<catalog.ProductCatalog.Data> parser = new parsing.CatalogParser<>();
        protocol.ParsedResult result = parser.parse(payload);
        if (result == null) {
            return;
        }
        if (result.code != 0) {
            Logger.error(logTag, result.message);
            return;
        }
        if (result.data == null) {
            return;
        }
        // The catalog is stored before the SKU check below, so even a catalog with empty lists
        // replaces the previous one for findSkuId and reportCachedItems.
        pendingConfig = (catalog.ProductCatalog.Data) result.data;
        List<catalog.ProductCatalog.Product> items = pendingConfig.products;
        List<catalog.ProductCatalog.Product> subs = pendingConfig.subscriptions;

        String[] purchaseSkus = null;
        String[] subscriptionSkus = null;

        // Each array index matches its product index, and a product without skuInfo leaves a null
        // slot. For three products where the second lacks skuInfo, the array is [s1, null, s3].
        if (items != null && items.size() > 0) {
            purchaseSkus = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).skuInfo != null) {
                    purchaseSkus[i] = items.get(i).skuInfo.sku;
                }
            }
        }
        if (subs != null && subs.size() > 0) {
            subscriptionSkus = new String[subs.size()];
            for (int i = 0; i < subs.size(); i++) {
                if (subs.get(i).skuInfo != null) {
                    subscriptionSkus[i] = subs.get(i).skuInfo.sku;
                }
            }
        }
        // The stored lists and the facade are updated only when at least one list is non-empty. An
        // empty catalog keeps the earlier SKU lists.
        if (purchaseSkus != null || subscriptionSkus != null) {
            skuIds = purchaseSkus;
            subscriptionIds = subscriptionSkus;
            TrackerFacade.setChannel("" + app.config.ConfigManager.getInstance().getChannel());
            TrackerFacade.updatePermissions(purchaseSkus, subscriptionSkus);
        }
        // Flush and the resend of cached reports run on every accepted catalog, after the facade
        // has received any new SKU lists.
        TrackerFacade.flush();
        flushCache();
    }

    /**
     * For each update, state 1 is reported unless its id is already in the consumed-id file. State
     * 3 drops the cached report whose token sits inside the receipt, and other states are ignored.
     */
    private void processPurchaseUpdates(String payload) {
        parsing.OrderUpdatesParser<orders.OrderUpdates> parser = new parsing.OrderUpdatesParser<>();
        orders.OrderUpdates result = parser.parse(payload);
        if (result == null || result.updates == null || result.updates.isEmpty()) {
            return;
        }
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        // The consumed-id file is read once per batch, so ids consumed during this loop are not
        // seen until the next batch.
        HashSet<String> seen = readIdSet();
        JSONArray batch = new JSONArray();
        for (orders.OrderUpdates.Update entry : result.updates) {
            if (entry.state == 1) {
                if (seen.contains("" + entry.id)) {
                    Logger.debug(logTag, LookupStrings.StringDecoder.decode("", "") + entry.id);
                    reporting.ErrorReporter.report(LookupStrings.StringDecoder.decode("", "") + entry.id);
                } else {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put(LookupStrings.StringDecoder.decode("", ""), entry.sku);
                        obj.put(LookupStrings.StringDecoder.decode("", ""), "" + entry.id);
                        obj.put(LookupStrings.StringDecoder.decode("", ""), entry.orderId);
                        obj.put(LookupStrings.StringDecoder.decode("", ""), entry.extra);
                        try {
                            // The receipt is re-serialized as JSON and Base64-encoded without line
                            // breaks. If the receipt is not valid JSON, the object is still added
                            // without that field.
                            String receipt = Base64.encodeToString(new JSONObject(entry.receipt).toString().getBytes(), Base64.NO_WRAP);
                            obj.put(LookupStrings.StringDecoder.decode("", ""), receipt);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        batch.put(obj);
                    } catch (Exception ignored) {}
                    // The event and the id mappings are recorded even when building the JSON
                    // object failed, because they sit outside that try. Facade amounts are divided
                    // by 1E06, so a stored 1990000 becomes 1.99.
                    TrackerFacade.logEvent(EventConstants.PURCHASE_SYNCED, null, entry.sku, LookupStrings.StringDecoder.decode("", ""), entry.id, entry.orderId, TrackerFacade.getLong(entry.sku) / 1E06, TrackerFacade.getString(entry.sku), 0, null, null);
                    idBySku.put(entry.sku, "" + entry.id);
                    idByOrderId.put(entry.orderId, "" + entry.id);
                }
            } else if (entry.state == 3) {
                Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
                try {
                    JSONObject receipt = new JSONObject(entry.receipt);
                    JSONObject payloadObj = receipt.getJSONObject(LookupStrings.StringDecoder.decode("", ""));
                    String token = payloadObj.optString(LookupStrings.StringDecoder.decode("", ""));
                    if (cachedItems != null) {
                        cachedItems.remove(token);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        // The batch is sent even when every update was skipped, in which case the sink receives an
        // empty JSON array.
        LogSink.getInstance().sendPurchaseUpdates(batch.toString());
    }

    /**
     * The order id is required and the token is optional. An order id that maps to an unexpired
     * owned order is requeued and returns early, with nothing logged or posted.
     */
    private void handlePurchaseResult(String data) {
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", "") + data);
        String orderId = null;
        String token = null;
        try {
            JSONObject obj = new JSONObject(data);
            orderId = obj.getString(LookupStrings.StringDecoder.decode("", ""));
            if (obj.has(LookupStrings.StringDecoder.decode("", ""))) {
                token = obj.getString(LookupStrings.StringDecoder.decode("", ""));
            }
            // If the JSON fails to parse, orderId can stay null. The method then skips the event
            // and the price fields but still counts and posts the raw data.
            if (entriesById != null && !entriesById.isEmpty()) {
                orders.OwnedOrders.Order existing = entriesById.get(orderId);
                if (existing != null && existing.expireTime >= ServerClock.getInstance().currentTime()) {
                    Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
                    queueEntry(existing);
                    return;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // PURCHASE_RESULT is logged only when both the order id and the token were found. The
        // price and timestamp use the same 1E06 scaling as elsewhere.
        if (!TextUtils.isEmpty(orderId) && !TextUtils.isEmpty(token)) {
            TrackerFacade.logEvent(EventConstants.PURCHASE_RESULT, null, orderId, LookupStrings.StringDecoder.decode("", ""), -1, token, TrackerFacade.getLong(orderId) / 1E06, TrackerFacade.getString(orderId), TrackerFacade.getTimestamp(orderId) / 1E06, null, null);
        }
        Tracker.trackCountOptional(LookupStrings.StringDecoder.decode("", ""), 1, true);
        FeatureGate gate = new FeatureGate();
        FeatureGate.Payload inner = new FeatureGate.Payload();
        if (!TextUtils.isEmpty(orderId)) {
            inner.price = TrackerFacade.getLong(orderId) / 1E06;
            inner.currency = TrackerFacade.getString(orderId);
        }
        gate.payload = inner;
        inner.data = data;
        // The raw response text travels inside the payload. The response callback counts a success
        // only when the returned code is zero, and logs the message otherwise.
        boolean ok = network.ApiClient.getInstance().post(LookupStrings.StringDecoder.decode("", ""), gate, new ResponseCallback() {
            @Override
            public void onResponse(protocol.Response response) {
                try {
                    if (!TextUtils.isEmpty(response.body)) {
                        JSONObject obj = new JSONObject(response.body);
                        if (obj.optLong(LookupStrings.StringDecoder.decode("", "")) != 0) {
                            Logger.error(LookupStrings.StringDecoder.decode("", ""), obj.optString(LookupStrings.StringDecoder.decode("", "")));
                        } else {
                            Tracker.trackCountOptional(LookupStrings.StringDecoder.decode("", ""), 1, true);
                        }
                    }
                } catch (Exception ignored) {}
            }
        });
        // This counter depends only on the client accepting the request, not on any server reply.
        if (ok) {
            Tracker.trackCountOptional(LookupStrings.StringDecoder.decode("", ""), 1, true);
        }
    }

    public void onActivityPaused(Activity activity) {
        // Moves the cache to disk and clears it in memory, pairing with loadCache on resume.
        persistCache();
    }

    public void onActivityResumed(Activity activity) {
        // Restores reports saved by persistCache, merging them into whatever is already cached.
        loadCache();
    }

    /**
     * The facade's verify result selects the subscription endpoint and list. findSkuId needs a
     * loaded catalog, so a call before applyConfig logs an error and returns without posting.
     */
    public void startPurchase(Activity activity, String sku, String token, String campaign, String source) {
        String itemId = LookupStrings.StringDecoder.decode("", "");
        boolean subscription = TrackerFacade.verify(sku);
        if (subscription) {
            itemId = LookupStrings.StringDecoder.decode("", "");
        }
        long skuId = findSkuId(sku, subscription);
        if (skuId < 0) {
            Logger.error(logTag, LookupStrings.StringDecoder.decode("", ""));
            return;
        }
        requests.OrderRequest req = new requests.OrderRequest();
        req.productId = skuId;
        if (!TextUtils.isEmpty(token)) {
            req.token = token;
        }
        TrackerFacade.logEvent(EventConstants.ORDER_REQUESTED, null, sku, subscription ? LookupStrings.StringDecoder.decode("", "") : LookupStrings.StringDecoder.decode("", ""), -1, null, -1, null, 0, null, null);
        network.ApiClient.getInstance().post(itemId, req, new ResponseCallback() {
            @Override
            public void onResponse(protocol.Response response) {
                if (!TextUtils.isEmpty(response.body)) {
                    handlePurchaseResult(response.body);
                }
            }

            // This is the anonymous callback's own method and shadows the outer
            // handlePurchaseResult, so onResponse calls this one. It logs ORDER_CREATED with the
            // product id from the response, and then passes the activity, user id and campaign
            // data to the facade.
            private void handlePurchaseResult(String data) {
                try {
                    JSONObject obj = new JSONObject(data);
                    if (obj.optLong(LookupStrings.StringDecoder.decode("", "")) != 0) {
                        Logger.error(LookupStrings.StringDecoder.decode("", ""), obj.optString(LookupStrings.StringDecoder.decode("", "")));
                    } else {
                        JSONObject payload = obj.optJSONObject(LookupStrings.StringDecoder.decode("", ""));
                        if (payload == null) {
                            return;
                        }
                        long productId = payload.optLong(LookupStrings.StringDecoder.decode("", ""));
                        TrackerFacade.logEvent(EventConstants.ORDER_CREATED, null, sku, subscription ? LookupStrings.StringDecoder.decode("", "") : LookupStrings.StringDecoder.decode("", ""), productId, null, -1, null, 0, null, null);
                        TrackerFacade.reportEventAsync(activity, sku, app.config.ConfigManager.getInstance().getUserId(), productId, token, campaign, source);
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    // Drops queued entries whose expiry time has already passed.
    private void removeExpired() {
        // Flush is called only when at least one order was removed. Each iteration reads the
        // server clock again.
        try {
            if (pendingEntries.size() <= 0) {
                return;
            }
            boolean dirty = false;
            Iterator<orders.OwnedOrders.Order> it = pendingEntries.iterator();
            while (it.hasNext()) {
                orders.OwnedOrders.Order current = it.next();
                if (current.expireTime < ServerClock.getInstance().currentTime()) {
                    it.remove();
                    dirty = true;
                }
            }
            if (dirty) {
                TrackerFacade.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the facade's SKU error text unchanged to the log sink.
     */
    @Override
    public void onSkuError(String msg) {
        LogSink.getInstance().sendSkuError(msg);
    }

    /**
     * Wraps handlePurchaseResult so that an exception from it is printed rather than thrown back
     * to the facade.
     */
    @Override
    public void onPurchaseResponse(String data) {
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        try {
            handlePurchaseResult(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A linear search returns the catalog id of the first product whose skuInfo sku matches. It
     * returns -1 for no catalog, an empty list or no match, and startPurchase treats any negative
     * result as not found.
     */
    private long findSkuId(String sku, boolean subscription) {
        if (pendingConfig == null) {
            return -1;
        }
        List<catalog.ProductCatalog.Product> list = pendingConfig.products;
        if (subscription) {
            list = pendingConfig.subscriptions;
        }
        if (list != null && list.size() > 0) {
            int i = 0;
            while (i < list.size()) {
                catalog.ProductCatalog.Product item = list.get(i);
                catalog.ProductCatalog.SkuInfo skuData = item.skuInfo;
                if (skuData != null && TextUtils.equals(skuData.sku, sku)) {
                    return item.id;
                }
                i++;
            }
        }
        return -1;
    }

    /**
     * Unlike processPurchaseUpdates, this checks no consumed-id file. Every order is batched with
     * its expiry time, indexed, queued if unexpired, logged as synced and mapped to its id.
     */
    private void handleOwnedPurchases(String payload) {
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        parsing.OwnedOrdersParser<orders.OwnedOrders> parser = new parsing.OwnedOrdersParser<>();
        orders.OwnedOrders result = parser.parse(payload);
        if (result == null || result.orders == null || result.orders.isEmpty()) {
            return;
        }
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        JSONArray batch = new JSONArray();
        for (orders.OwnedOrders.Order entry : result.orders) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(LookupStrings.StringDecoder.decode("", ""), entry.sku);
                obj.put(LookupStrings.StringDecoder.decode("", ""), "" + entry.id);
                obj.put(LookupStrings.StringDecoder.decode("", ""), entry.orderId);
                obj.put(LookupStrings.StringDecoder.decode("", ""), entry.expireTime);
                obj.put(LookupStrings.StringDecoder.decode("", ""), entry.extra);
                try {
                    String receipt = Base64.encodeToString(new JSONObject(entry.receipt).toString().getBytes(), Base64.NO_WRAP);
                    obj.put(LookupStrings.StringDecoder.decode("", ""), receipt);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                batch.put(obj);
            } catch (Exception ignored) {}
            // Indexing and queueing happen even if building this order's JSON failed, because they
            // sit outside the try.
            entriesById.put(entry.sku, entry);
            queueEntry(entry);
            TrackerFacade.logEvent(EventConstants.PURCHASE_SYNCED, null, entry.sku, LookupStrings.StringDecoder.decode("", ""), entry.id, entry.orderId, TrackerFacade.getLong(entry.sku) / 1E06, TrackerFacade.getString(entry.sku), 0, null, null);
            idBySku.put(entry.sku, "" + entry.id);
            idByOrderId.put(entry.orderId, "" + entry.id);
        }
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        LogSink.getInstance().sendOwnedPurchases(batch.toString());
    }

    /**
     * Overwrites the consumed-id file with the whole set. A failed write is ignored, and the file
     * keeps its earlier contents.
     */
    private void saveIdSet(HashSet<String> ids) {
        try {
            String csv = joinIds(ids);
            device.AppUtils.writeFile(config.AppContext.get(), LookupStrings.StringDecoder.decode("", ""), csv);
        } catch (Exception ignored) {}
    }

    /**
     * The first argument is parsed as a JSON object holding a token and a product field. Price and
     * currency come from the facade using that product field.
     */
    private void recordPurchase(final String orderId, final String purchaseData) {
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        Tracker.trackCountOptional(LookupStrings.StringDecoder.decode("", ""), 1, true);
        try {
            PurchaseReport.Body data = new PurchaseReport.Body();
            data.orderInfo = orderId;
            data.purchaseData = purchaseData;
            data.packageName = config.AppContext.get().getPackageName();
            String token = null;
            try {
                JSONObject obj = new JSONObject(orderId);
                token = obj.optString(LookupStrings.StringDecoder.decode("", ""), "");
                String payload = obj.optString(LookupStrings.StringDecoder.decode("", ""), "");
                if (!TextUtils.isEmpty(payload)) {
                    data.price = TrackerFacade.getLong(payload) / 1E06;
                    data.currency = TrackerFacade.getString(payload);
                }
                if (!TextUtils.isEmpty(token)) {
                    // Caching happens before the post, so the report survives until a zero-code
                    // response removes it. A report without a token is posted but never cached or
                    // resent.
                    cachedItems.put(token, data);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            PurchaseReport req = new PurchaseReport();
            req.body = data;
            final String cachedToken = token;
            boolean ok = network.ApiClient.getInstance().post(LookupStrings.StringDecoder.decode("", ""), req, new ResponseCallback() {
                @Override
                public void onResponse(protocol.Response response) {
                    try {
                        if (!TextUtils.isEmpty(response.body)) {
                            JSONObject obj = new JSONObject(response.body);
                            if (obj.optLong(LookupStrings.StringDecoder.decode("", "")) != 0) {
                                Logger.error(LookupStrings.StringDecoder.decode("", ""), obj.optString(LookupStrings.StringDecoder.decode("", "")));
                            } else {
                                Tracker.trackCountOptional(LookupStrings.StringDecoder.decode("", ""), 1, true);
                                if (!TextUtils.isEmpty(cachedToken)) {
                                    // The callback removes only the token captured for this call,
                                    // so a later recordPurchase for the same token re-adds it.
                                    cachedItems.remove(cachedToken);
                                }
                            }
                        }
                    } catch (Exception ignored) {}
                }
            });
            // Counts the request as sent when the client accepts it, separately from the success
            // counter in the callback.
            if (ok) {
                Tracker.trackCountOptional(LookupStrings.StringDecoder.decode("", ""), 1, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes true, so an id already in the consumed-id file is skipped without a request.
     */
    public void consumeId(String tokenId) {
        acknowledgeId(tokenId, true);
    }

    /**
     * Sends one JSON array of products and one of subscriptions to the log sink. An item is
     * skipped when it lacks skuInfo or the facade has no formatted price for its sku, and an array
     * is sent only when it has at least one item.
     */
    @Override
    public void reportCachedItems() {
        if (pendingConfig == null) {
            return;
        }
        if (pendingConfig.products != null) {
            JSONArray arr = new JSONArray();
            for (catalog.ProductCatalog.Product item : pendingConfig.products) {
                String price = null;
                if (item.skuInfo != null) {
                    price = TrackerFacade.getFormattedPrice(item.skuInfo.sku);
                }
                if (TextUtils.isEmpty(price)) {
                    continue;
                }
                try {
                    JSONObject obj = new JSONObject();
                    obj.put(LookupStrings.StringDecoder.decode("", ""), item.skuInfo.sku);
                    obj.put(LookupStrings.StringDecoder.decode("", ""), price);
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getLong(item.skuInfo.sku));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getValue(item.skuInfo.sku));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getTimestamp(item.skuInfo.sku));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getString(item.skuInfo.sku));
                    arr.put(obj);
                } catch (Exception ignored) {}
            }
            if (arr.length() > 0) {
                LogSink.getInstance().sendProducts(arr.toString());
            }
        }
        if (pendingConfig.subscriptions != null) {
            JSONArray arr = new JSONArray();
            for (catalog.ProductCatalog.Product item : pendingConfig.subscriptions) {
                String price = null;
                if (item.skuInfo != null) {
                    price = TrackerFacade.getFormattedPrice(item.skuInfo.sku);
                }
                if (TextUtils.isEmpty(price)) {
                    continue;
                }
                try {
                    JSONObject obj = new JSONObject();
                    obj.put(LookupStrings.StringDecoder.decode("", ""), item.skuInfo.sku);
                    obj.put(LookupStrings.StringDecoder.decode("", ""), price);
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getLong(item.skuInfo.sku));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getValue(item.skuInfo.sku));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getTimestamp(item.skuInfo.sku));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), LookupStrings.StringDecoder.decode("", ""));
                    obj.put(LookupStrings.StringDecoder.decode("", ""), TrackerFacade.getString(item.skuInfo.sku));
                    // Only subscriptions carry this list, which is built from the facade's JSON
                    // array for the sku.
                    obj.put(LookupStrings.StringDecoder.decode("", ""), parsePurchases(TrackerFacade.getJsonArray(item.skuInfo.sku)));
                    arr.put(obj);
                } catch (Exception ignored) {}
            }
            if (arr.length() > 0) {
                LogSink.getInstance().sendSubscriptions(arr.toString());
            }
        }
    }

    /**
     * Maps each array element to a record. Missing fields become an empty string or 0 through the
     * opt getters, and a null or empty array gives an empty list.
     */
    private List<config.PurchaseRecord> parsePurchases(JSONArray arr) {
        List<config.PurchaseRecord> out = new ArrayList<>();
        if (arr == null || arr.length() <= 0) {
            return out;
        }
        for (int i = 0; i < arr.length(); i++) {
            config.PurchaseRecord item = new config.PurchaseRecord();
            JSONObject obj = arr.optJSONObject(i);
            String timeId = obj.optString(LookupStrings.StringDecoder.decode("", ""));
            String orderId = obj.optString(LookupStrings.StringDecoder.decode("", ""));
            String token = obj.optString(LookupStrings.StringDecoder.decode("", ""));
            long time = obj.optLong(LookupStrings.StringDecoder.decode("", ""));
            String sku = obj.optString(LookupStrings.StringDecoder.decode("", ""));
            String tx = obj.optString(LookupStrings.StringDecoder.decode("", ""));
            long duration = obj.optLong(LookupStrings.StringDecoder.decode("", ""));
            String planId = obj.optString(LookupStrings.StringDecoder.decode("", ""));
            item.timeId = timeId;
            item.orderId = orderId;
            item.token = token;
            item.time = time;
            item.sku = sku;
            item.tx = tx;
            item.planId = planId;
            item.duration = duration;
            out.add(item);
        }
        return out;
    }

    /**
     * Returns false, after requeuing the order, when the id read from the purchase JSON matches an
     * unexpired owned order. It also returns false when the JSON cannot be read, and true
     * otherwise.
     */
    private boolean isNewPurchase(Purchase purchase) {
        try {
            JSONObject obj = new JSONObject(purchase.getOriginalJson());
            String orderId = obj.getString(LookupStrings.StringDecoder.decode("", ""));
            if (entriesById != null && !entriesById.isEmpty()) {
                orders.OwnedOrders.Order existing = entriesById.get(orderId);
                if (existing != null && existing.expireTime >= ServerClock.getInstance().currentTime()) {
                    Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
                    queueEntry(existing);
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reports revenue for a purchase that passes every filter. A filtered-out purchase returns
     * silently, and any exception is printed.
     */
    @Override
    public void onPurchaseUpdated(Purchase purchase, String type) {
        if (purchase == null) {
            return;
        }
        try {
            if (!isNewPurchase(purchase)) {
                return;
            }
            String orderId = purchase.getOrderId();
            if (TextUtils.isEmpty(orderId)) {
                return;
            }
            // Order ids without the expected prefix are ignored, and only the first SKU of the
            // purchase is used.
            if (!orderId.startsWith(LookupStrings.StringDecoder.decode("", ""))) {
                return;
            }
            ArrayList<String> skus = purchase.getSkus();
            String skuId = "";
            if (skus.size() > 0) {
                skuId = skus.get(0);
            }
            if (TextUtils.isEmpty(skuId)) {
                return;
            }
            // The facade value is divided by 1e6, so 4990000 becomes 4.99 before CurrencyConverter
            // adjusts it using the currency code.
            double value = ((double) TrackerFacade.getDuration(skuId, true)) / 1e6;
            String currency = TrackerFacade.getString(skuId);
            double adjusted = CurrencyConverter.convert(currency, value);
            // Conversion and revenue reports run only for a positive value, and the revenue
            // tracker also needs reporting enabled. The error reporter event below runs even at
            // zero.
            if (value > 0) {
                if (!TextUtils.isEmpty(purchase.getOrderId())) {
                    new conversion.ConversionReporter().report(type, adjusted, orderId);
                }
                RevenueLogger.getInstance().logPurchase(purchase, type, skuId);
                if (!TextUtils.isEmpty(purchase.getOrderId()) && config.AppState.isReportingEnabled()) {
                    revenue.RevenueTracker.getInstance().trackEvent(type, adjusted);
                }
            }
            // The scope label changes only when the type equals one specific string.
            String scope = LookupStrings.StringDecoder.decode("", "");
            if (TextUtils.equals(type, LookupStrings.StringDecoder.decode("", ""))) {
                scope = LookupStrings.StringDecoder.decode("", "");
            }
            try {
                // Joins the formatted price, currency code and raw facade amount with separators
                // into one event string.
                String report = TrackerFacade.getFormattedPrice(skuId) + LookupStrings.StringDecoder.decode("", "") + currency + LookupStrings.StringDecoder.decode("", "") + TrackerFacade.getLong(skuId);
                reporting.ErrorReporter.reportEvent(config.AppContext.get(), scope, report);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards to recordPurchase, which caches the report by token and posts it.
     */
    @Override
    public void onPurchaseRecorded(String orderId, String purchaseData) {
        Logger.debug(logTag, LookupStrings.StringDecoder.decode("", ""));
        recordPurchase(orderId, purchaseData);
    }

    // When allowDuplicate is true, ids already in the stored set are skipped.
    private void acknowledgeId(String idStr, boolean allowDuplicate) {
        // The id must parse as a non-negative long. An unparseable id leaves -1, which logs an
        // error and stops before any state changes.
        long token = -1;
        HashSet<String> ids = readIdSet();
        if (allowDuplicate && ids.contains(idStr)) {
            return;
        }
        try {
            token = Long.parseLong(idStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (token < 0) {
            Logger.error(logTag, LookupStrings.StringDecoder.decode("", ""));
            return;
        }
        // The mapping is dropped and the id is saved before the request is posted. For "42", the
        // file then contains 42 and 42 is posted, even if the server later answers with an error.
        removeMapping(idStr, token);
        ids.add(idStr);
        saveIdSet(ids);
        requests.ConsumeRequest req = new requests.ConsumeRequest();
        req.id = token;
        network.ApiClient.getInstance().post(LookupStrings.StringDecoder.decode("", ""), req, new ResponseCallback() {
            @Override
            public void onResponse(protocol.Response response) {
                try {
                    if (!TextUtils.isEmpty(response.body)) {
                        JSONObject obj = new JSONObject(response.body);
                        if (obj.optLong(LookupStrings.StringDecoder.decode("", "")) != 0) {
                            Logger.error(LookupStrings.StringDecoder.decode("", ""), obj.optString(LookupStrings.StringDecoder.decode("", "")));
                        }
                    }
                } catch (Exception ignored) {}
            }
        });
    }

    /**
     * Finds the first order id and the first sku whose mapped value equals idStr.
     * PURCHASE_CONSUMED is logged only when a sku is found, with an empty order id if none
     * matched.
     */
    private void removeMapping(String idStr, long id) {
        String sku = "";
        String orderId = "";
        for (Map.Entry<String, String> entry : idByOrderId.entrySet()) {
            if (idStr.equals(entry.getValue())) {
                orderId = entry.getKey();
                break;
            }
        }
        for (Map.Entry<String, String> entry : idBySku.entrySet()) {
            if (idStr.equals(entry.getValue())) {
                sku = entry.getKey();
                TrackerFacade.logEvent(EventConstants.PURCHASE_CONSUMED, null, sku, LookupStrings.StringDecoder.decode("", ""), id, orderId, TrackerFacade.getLong(sku) / 1E06, TrackerFacade.getString(sku), 0, null, null);
                break;
            }
        }
        // Only the sku mapping is removed, and the order-id mapping for the same id stays.
        if (!TextUtils.isEmpty(sku)) {
            idBySku.remove(sku);
        }
    }

    /**
     * Appends the delimiter after each id and then deletes one character at the last delimiter
     * position. An empty set yields an empty string, and the id order follows HashSet iteration.
     */
    public static String joinIds(HashSet<String> ids) {
        StringBuilder sb = new StringBuilder();
        for (String id : ids) {
            sb.append(id).append(LookupStrings.StringDecoder.decode("", ""));
        }
        int last = sb.lastIndexOf(LookupStrings.StringDecoder.decode("", ""));
        if (last >= 0) {
            sb.deleteCharAt(last);
        }
        return sb.toString();
    }

    /**
     * Only code 37 starts a catalog fetch, and other codes are ignored.
     */
    private void onCodeReceived(int code) {
        if (code == 37) {
            queryPurchases();
        }
    }

    /**
     * A null entry is ignored. Expired entries are logged and not queued, and the list keeps
     * repeated adds of the same order.
     */
    private void queueEntry(orders.OwnedOrders.Order entry) {
        if (entry == null) {
            return;
        }
        synchronized (pendingEntries) {
            if (entry.expireTime >= ServerClock.getInstance().currentTime()) {
                pendingEntries.add(entry);
                Logger.info(logTag, LookupStrings.StringDecoder.decode("", "") + entry.sku);
            } else {
                Logger.info(logTag, LookupStrings.StringDecoder.decode("", "") + entry.sku);
            }
        }
    }
}
