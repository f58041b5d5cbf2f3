/*
 * Runs the billing path end to end through the program's classes. A GameServer on loopback serves
 * a catalog file, BillingClient holds the products and purchases added through its test hooks, and
 * LogSink's callback records everything that reaches the host in five lists. setUp resets the log
 * and the billing client, writes the catalog to a temporary file, points ApiClient at the server
 * and installs the callback, then registers PurchaseManager and subscribes it to messages;
 * tearDown stops the server and removes the callback. Replies arrive on other threads and are
 * handed to the main looper, so the tests poll log lines and host lists through waitFor instead of
 * asserting at once.
 */
package billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;


import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ads.sdk.AppContextHolder;
import app.bridge.LogSink;
import app.bridge.NoopCallback;
import billing.sync.PurchaseManager;
import events.AppEventSender;
import gameserver.GameServer;
import network.ApiClient;
import protocol.Response;

/**
 * Billing and purchase sync through the program's own classes: the game server stand-in on loopback, Play Billing's
 * stand-in, the host's callback. Hidden strings are "": product types, JSON keys and push actions read as "". The
 * stand-in answers with its own keys, so where PurchaseManager reads a reply under a hidden key, that is where it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    /**
     * The catalog lists one in-app product, gems with id 1, and two subscriptions, pass with id 2
     * and club with id 3. These ids are what the order request sends, for example {"productId":2}
     * for pass.
     */
    private static final String CATALOG = "{\"products\":[{\"id\":1,\"skuInfo\":{\"sku\":\"gems\"}}],"
            + "\"subscriptions\":[{\"id\":2,\"skuInfo\":{\"sku\":\"pass\"}},{\"id\":3,\"skuInfo\":{\"sku\":\"club\"}}]}";
    // Play's product JSON with Play's product types; the code asks for the hidden type "", which Play knows no product of.
    private static final String PASS = "{\"productId\":\"pass\",\"type\":\"subs\",\"subscriptionOfferDetails\":[{\"basePlanId\":"
            + "\"monthly\",\"offerIdToken\":\"ot1\",\"pricingPhases\":[{\"formattedPrice\":\"$0.99\",\"priceAmountMicros\":990000,"
            + "\"priceCurrencyCode\":\"USD\"},{\"formattedPrice\":\"$4.99\",\"priceAmountMicros\":4990000,\"priceCurrencyCode\":\"USD\"}]}]}";
    /**
     * Reuses the PASS JSON and swaps in the gems product id and the inapp type, so the offer and
     * pricing data are the same.
     */
    private static final String GEMS = PASS.replace("\"pass\"", "\"gems\"").replace("\"subs\"", "\"inapp\"");
    /**
     * Uses the flat price, price_amount_micros and price_currency_code fields of sku details
     * instead of offer details, for the test where product details are reported as unsupported.
     */
    private static final String CLUB = "{\"productId\":\"club\",\"type\":\"subs\",\"price\":\"€1.99\",\"price_amount_micros\":1990000,"
            + "\"price_currency_code\":\"EUR\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * products, subscriptions, owned, updates and errors are filled by the callback's onLoad,
     * onProgress, onSuccess, onUpdate and onFail respectively.
     */
    private final List<String> products = new ArrayList<>();
    private final List<String> subscriptions = new ArrayList<>();
    private final List<String> owned = new ArrayList<>();
    private final List<String> updates = new ArrayList<>();
    private final List<String> errors = new ArrayList<>();
    private GameServer server;
    private PurchaseManager pm;

    @Before
    public void setUp() throws Exception {
        ShadowLog.clear();
        BillingClient.testReset();
        AppContextHolder.setContext(app);
        File catalog = File.createTempFile("catalog", ".json");
        Files.write(catalog.toPath(), CATALOG.getBytes("UTF-8"));
        server = new GameServer(catalog);
        ApiClient.getInstance().setBaseUrl(server.start());
        LogSink.getInstance().setCallback(new NoopCallback() {
            @Override
            public void onLoad(String json) {
                products.add(json);
            }

            @Override
            public void onProgress(String json) {
                subscriptions.add(json);
            }

            @Override
            public void onSuccess(String json) {
                owned.add(json);
            }

            @Override
            public void onUpdate(String json) {
                updates.add(json);
            }

            @Override
            public void onFail(String message) {
                errors.add(message);
            }
        });
        // register and subscribeMessages come after the callback and base URL are set, so that
        // anything PurchaseManager sends or requests goes to this test's server and lists.
        pm = PurchaseManager.getInstance();
        pm.register();
        pm.subscribeMessages();
    }

    @After
    public void tearDown() {
        server.stop();
        LogSink.getInstance().setCallback(null);
    }

    /**
     * Polls up to 300 times, sleeping 10 ms and then draining the main looper each round, about
     * three seconds in all. The final assertion fails the test if the condition never became true.
     * Draining the looper matters because results posted to the main thread run only when it
     * idles.
     */
    private static void waitFor(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Keeps only the messages under the tag that start with the prefix. BillingClient lines end
     * with " -> code", so a prefix can also pin the result code.
     */
    private static List<String> log(String tag, String prefix) {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) {
                out.add(item.msg);
            }
        }
        return out;
    }

    /** Connects billing, then the server's push 5/37 loads the catalog and Play's product details. */
    private void connectAndLoadCatalog() throws Exception {
        TrackerFacade.init(app);
        // Lets the billing connection callbacks posted by init run before the catalog push is
        // sent.
        shadowOf(Looper.getMainLooper()).idle();
        AppEventSender.getInstance().send(5, 37);
        // Waits until Play has been queried and TrackerFacade reports ready; the idle after it
        // delivers any callbacks those replies posted.
        waitFor(() -> !log("BillingClient", "query").isEmpty() && TrackerFacade.isReady());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Builds a Play purchase JSON for the sku, pending acknowledgement with purchaseState 0. For
     * example, purchase("gems", "pt2") yields orderId GPA.1-pt2 and purchaseToken pt2.
     */
    private static String purchase(String sku, String token) {
        return "{\"orderId\":\"GPA.1-" + token + "\",\"productId\":\"" + sku + "\",\"purchaseState\":0,\"purchaseToken\":\""
                + token + "\",\"acknowledged\":false}";
    }

    @Test
    public void catalogLoadStopsAtPlaysQueriesForTheHiddenProductType() throws Exception {
        BillingClient.testAddProduct(PASS);
        BillingClient.testAddProduct(GEMS);
        BillingClient.testAddPurchase("inapp", purchase("gems", "pt2"), "sig2");
        BillingClient.testAddPurchase("subs", purchase("pass", "pt3"), "sig3");
        connectAndLoadCatalog();
        // Waits for two purchase-history queries, both answered with code 0.
        waitFor(() -> log("BillingClient", "queryPurchaseHistoryAsync  -> 0").size() == 2);
        // The server's catalog reaches Play, asked under the hidden product type "" (BillingManager:75/716), of which
        // Play knows no product and no purchase: no price is known, nothing is restored or reported, and no owned
        // purchase is acknowledged or consumed: the consume job stops here. (Were one restored, BillingManager:722
        // would take its sku for a subscription, as every sku starts with "", and acknowledge it, not consume it.)
        assertEquals(1, log("BillingClient", "queryProductDetailsAsync gems/ -> 0").size());
        // The two subscription skus go out together in one details query, and the in-app sku goes
        // out in a separate one.
        assertEquals(1, log("BillingClient", "queryProductDetailsAsync pass/ club/ -> 0").size());
        assertEquals("", TrackerFacade.getFormattedPrice("pass"));
        assertTrue(products.isEmpty() && subscriptions.isEmpty());
        // Only one POST reaches the game server, the catalog request, so nothing was reported back
        // to it.
        assertEquals(1, log("GameServer", "POST ").size());
        assertTrue(log("BillingClient", "acknowledgePurchase").isEmpty() && log("BillingClient", "consumeAsync").isEmpty());
    }

    @Test
    public void withoutProductDetailsSupportTheSkuDetailsBackEndIsAsked() throws Exception {
        // With the product-details feature switched off, the catalog load must use
        // querySkuDetailsAsync. The checks below confirm that the subscription skus [pass, club]
        // went that way and that no product-details query was made.
        BillingClient.testSetFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS, false);
        BillingClient.testAddProduct(CLUB);
        connectAndLoadCatalog();
        waitFor(() -> !log("BillingClient", "querySkuDetailsAsync [pass, club]/ -> 0").isEmpty());
        assertTrue(log("BillingClient", "queryProductDetailsAsync").isEmpty());
        assertEquals("", TrackerFacade.getFormattedPrice("club"));
    }

    @Test
    public void aPurchaseFlowThatEndsWithoutSuccessReachesTheHostAsAnError() throws Exception {
        connectAndLoadCatalog();
        // Delivers USER_CANCELED through the purchases-updated listener as if a flow had ended.
        BillingClient.testPurchasesUpdated(BillingClient.BillingResponseCode.USER_CANCELED, "user cancelled");
        waitFor(() -> !errors.isEmpty());
        // The host receives exactly one error, carrying code 1 (the USER_CANCELED response code)
        // and the message unchanged.
        assertEquals("[{\"code\":1,\"msg\":\"user cancelled\"}]", errors.toString());
    }

    /** Replies of the game-server stand-in, as ApiClient logged them. */
    private static List<String> replies(String part) {
        // Collects ApiClient's "reply " lines that contain the fragment, so a test can wait for a
        // particular server answer.
        List<String> out = new ArrayList<>();
        for (String msg : log("ApiClient", "reply ")) {
            if (msg.contains(part)) {
                out.add(msg);
            }
        }
        return out;
    }

    @Test
    public void buyingStopsAtTheOrderReplyWhoseOrderNumberIsReadUnderAHiddenKey() throws Exception {
        BillingClient.testAddProduct(PASS);
        connectAndLoadCatalog();
        // Starts a purchase of pass from a fully set-up activity, with the remaining arguments
        // null.
        pm.startPurchase(Robolectric.buildActivity(Activity.class).setup().get(), "pass", null, null, null);
        waitFor(() -> !replies("\"orderNo\":1000").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The order request carried pass's catalog id 2, not its sku.
        assertEquals(1, log("GameServer", "POST / {\"productId\":2}").size());
        // PurchaseManager:380 reads data under "": none there, so it returns (:381-382) and no Play purchase flow starts.
        assertTrue(log("BillingClient", "launchBillingFlow").isEmpty());
    }

    @Test
    public void serverPushesOfOrdersStopAtTheHiddenActionNames() throws Exception {
        // The game hands on the server's pushes with the server's action names; PurchaseManager:177 and :180 compare
        // the action with hidden "" names, so neither list reaches the host.
        AppEventSender.getInstance().send(16, new Response("owned", "{\"orders\":[{\"sku\":\"pass\",\"id\":7,\"orderId\":\"GPA.7\"}]}"));
        AppEventSender.getInstance().send(16, new Response("updates", "{\"updates\":[{\"state\":1,\"id\":8,\"sku\":\"gems\"}]}"));
        // The pushes are delivered through the main looper, so the host lists are read only after
        // it idles.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(owned.isEmpty() && updates.isEmpty());
    }

    @Test
    public void consumingAServerOrderSendsTheConsumeRequest() throws Exception {
        // Asks the server to consume order 1000, then waits for its "no open order 1000" error
        // reply.
        pm.consumeId("1000");
        waitFor(() -> !replies("no open order 1000").isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        // The consume request body carries the order number as the numeric id 1000.
        assertEquals(1, log("GameServer", "POST / {\"id\":1000}").size());
        // The stand-in made no order 1000 and answers an error, which PurchaseManager:743 reads under the hidden code key.
    }
}
